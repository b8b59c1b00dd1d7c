/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging,
 * not on Maven Central): the service that a push message or a new token is delivered to. Here a push
 * arrives as an Intent started on the service (action com.google.firebase.MESSAGING_EVENT): its string
 * extras are the data of the message, "from" the sender; an extra "token" reports a new token.
 * Written from the callers in this project.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("token")) {
                onNewToken(extras.getString("token"));
            } else {
                Map<String, String> data = new HashMap<>();
                String from = null;
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object v = extras.get(key);
                        if ("from".equals(key)) from = v == null ? null : v.toString();
                        else if (v != null) data.put(key, v.toString());
                    }
                }
                onMessageReceived(new RemoteMessage(from, data, null));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
