/*
 * Stand-in for Meizu push's PushNotificationBuilder (com.meizu.flyme.internet:push-internal, not on Maven
 * Central): how the service draws the app's push notifications (its status bar icon).
 * Written from the callers in this project.
 */
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {
    private int statusBarIcon;

    public void setStatusBarIcon(int icon) {
        this.statusBarIcon = icon;
    }
}
