package ak.im.listener;

/** Takes the error code and message of a failed request, so the caller can show them later. */
public interface ErrorInfoListener {
    void setErrorInfo(int errorCode, String errorMessage);
}
