/*
 * A single shared instance asks Firebase Messaging for the token and reports to the FcmCallback:
 * onComplete(true, token) on success, onComplete(false, exception as text) when the task fails,
 * and onFailed when the call itself throws.
 */
package ak.push;

import com.google.firebase.messaging.FirebaseMessaging;

import ak.im.utils.Log;

/** Registers the app with Google's push service (FCM) and reports the token. */
public class PushRegistrar {
    private static final PushRegistrar instance = new PushRegistrar();

    public static PushRegistrar getInstance() {
        return instance;
    }

    public void registerFcm(FcmCallback callback) {
        try {
            // The listener runs later, when the token task finishes, so registerFcm returns before
            // any callback.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    callback.onComplete(true, task.getResult());
                } else {
                    Log.w("PushRegistrar", "fcm token failed," + task.getException());
                    callback.onComplete(false, String.valueOf(task.getException()));
                }
            });
        } catch (Exception e) {
            Log.w("PushRegistrar", "fcm register failed," + e.getMessage());
            callback.onFailed();
        }
    }
}
