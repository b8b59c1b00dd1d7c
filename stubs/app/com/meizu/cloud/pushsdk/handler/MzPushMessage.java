/*
 * Stand-in for Meizu push's MzPushMessage (com.meizu.flyme.internet:push-internal, not on Maven Central):
 * a push message with its title, content and the app's own payload (selfDefineContentString).
 * Written from the callers in this project.
 */
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private final String title;
    private final String content;
    private final String selfDefineContentString;

    public MzPushMessage(String title, String content, String selfDefineContentString) {
        this.title = title;
        this.content = content;
        this.selfDefineContentString = selfDefineContentString;
    }

    public String getSelfDefineContentString() {
        return selfDefineContentString;
    }

    @Override
    public String toString() {
        return "MzPushMessage{title=" + title + ", content=" + content + ", self=" + selfDefineContentString + "}";
    }
}
