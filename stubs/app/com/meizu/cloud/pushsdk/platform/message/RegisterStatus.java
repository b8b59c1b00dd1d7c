/*
 * Stand-in for Meizu push's RegisterStatus (com.meizu.flyme.internet:push-internal, not on Maven
 * Central): the result of a registration: code "200" and the push id, or an error code and message.
 * Written from the callers in this project.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private final String code;
    private final String message;
    private final String pushId;

    public RegisterStatus(String code, String message, String pushId) {
        this.code = code;
        this.message = message;
        this.pushId = pushId;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getPushId() {
        return pushId;
    }
}
