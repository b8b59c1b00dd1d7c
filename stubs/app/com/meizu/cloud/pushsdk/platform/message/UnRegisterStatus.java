/*
 * Stand-in for Meizu push's UnRegisterStatus (com.meizu.flyme.internet:push-internal, not on Maven
 * Central): the result code of an unregistration. Written from the callers in this project.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
    private final String code;

    public UnRegisterStatus(String code) {
        this.code = code;
    }
}
