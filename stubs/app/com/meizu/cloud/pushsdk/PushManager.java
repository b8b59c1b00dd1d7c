/*
 * Stand-in for Meizu push's PushManager (com.meizu.flyme.internet:push-internal, not on Maven Central):
 * registers the app for pushes. Without the Meizu push service the stand-in gives this install its own
 * push id and reports the registration to the app's MzPushMessageReceiver, as the service does.
 * Written from the callers in this project.
 */
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    public static void register(Context context, String appId, String appKey) {
        String pushId = context.getSharedPreferences("mz_push", Context.MODE_PRIVATE).getString("push_id", null);
        if (pushId == null) {
            pushId = UUID.randomUUID().toString().replace("-", "");
            context.getSharedPreferences("mz_push", Context.MODE_PRIVATE).edit().putString("push_id", pushId).apply();
        }
        Intent intent = new Intent(MzPushMessageReceiver.ACTION_REGISTER_FEEDBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra("code", "200");
        intent.putExtra("message", "");
        intent.putExtra("pushId", pushId);
        context.sendBroadcast(intent);
    }

    public static void unRegister(Context context, String appId, String appKey) {
        context.getSharedPreferences("mz_push", Context.MODE_PRIVATE).edit().remove("push_id").apply();
        Intent intent = new Intent(MzPushMessageReceiver.ACTION_UNREGISTER_FEEDBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra("code", "200");
        context.sendBroadcast(intent);
    }
}
