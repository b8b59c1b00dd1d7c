package ak.im.receiver;

/**
 * The broadcast of the unstable (one-to-one call) chat's call state, sent under
 * ActionConstants.unstableChatCallStateAction: the screens read the call from its extra.
 */
public class UnStableChatStatusReceiver {
    /** The UnStableCallInfo of the call, a Parcelable extra. */
    public static final String EXTRA_CALL_INFO = "unstable_call_info";
}
