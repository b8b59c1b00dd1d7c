package ak.push;

/** Result of registering for Google's push: the token when it worked. */
public interface FcmCallback {
    void onComplete(boolean success, String token);

    void onFailed();
}
