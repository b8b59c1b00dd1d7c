/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging, not
 * on Maven Central): hands out the push token of this install. Without Google's service there is no
 * token: the task fails, and the app falls back to its own connection.
 * Written from the callers in this project.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Task.forException(new IllegalStateException("Google push service is not available"));
    }
}
