/*
 * Stand-in for Meizu push's MzPushMessageReceiver (com.meizu.flyme.internet:push-internal, not on Maven
 * Central): the broadcast receiver that the push service reports to. onReceive hands each action of
 * PushManager's broadcasts to its callback: the result of a registration, and a push message that
 * arrived or was clicked (extras "title", "content", "selfDefineContentString").
 * Written from the callers in this project.
 */
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTER_FEEDBACK = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    public static final String ACTION_UNREGISTER_FEEDBACK = "com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK";
    public static final String ACTION_MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";
    public static final String ACTION_CLICK = "com.meizu.flyme.push.intent.CLICK";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTER_FEEDBACK.equals(action)) {
            RegisterStatus status = new RegisterStatus(intent.getStringExtra("code"), intent.getStringExtra("message"),
                    intent.getStringExtra("pushId"));
            onRegisterStatus(context, status);
            if ("200".equals(status.getCode())) onRegister(context, status.getPushId());
        } else if (ACTION_UNREGISTER_FEEDBACK.equals(action)) {
            onUnRegisterStatus(context, new UnRegisterStatus(intent.getStringExtra("code")));
            onUnRegister(context, "200".equals(intent.getStringExtra("code")));
        } else if (ACTION_MESSAGE.equals(action) || ACTION_CLICK.equals(action)) {
            MzPushMessage message = new MzPushMessage(intent.getStringExtra("title"), intent.getStringExtra("content"),
                    intent.getStringExtra("selfDefineContentString"));
            PushNotificationBuilder builder = new PushNotificationBuilder();
            // The builder is dropped after this callback and no notification is shown, unlike the
            // Meizu SDK, which uses the builder's settings for the notification it posts.
            onUpdateNotificationBuilder(builder);
            if (ACTION_MESSAGE.equals(action)) onNotificationArrived(context, message);
            else onNotificationClicked(context, message);
        }
    }

    public void onRegister(Context context, String pushId) {
    }

    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
    }

    /**
     * onReceive has no branch that reaches this, onSubTagsStatus or onSubAliasStatus, while the
     * Meizu SDK reports push-switch, tag and alias results through them.
     */
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
    }

    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
    }

    public void onUnRegister(Context context, boolean success) {
    }

    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
    }

    public void onNotificationArrived(Context context, MzPushMessage message) {
    }

    public void onNotificationClicked(Context context, MzPushMessage message) {
    }

    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
    }

    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
    }
}
