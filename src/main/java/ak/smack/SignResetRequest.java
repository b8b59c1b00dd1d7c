/*
 * Wraps the group id in a MucSignInResetRequest sent as a set IQ. The reply is parsed into a new
 * instance whose mUpdateResult holds the decoded MucSignInResetResponse.
 */
package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Clears the sign-in records of group groupId.
 */
public class SignResetRequest extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "muc-signin-reset";

    static {
        register(NAMESPACE, SignResetRequest::new);
    }

    private String groupId;
    /**
     * Stays null on the request object and on a reply whose text fails to decode, so callers must
     * check it before reading the result.
     */
    public Akeychat.MucSignInResetResponse mUpdateResult;

    public SignResetRequest() {
        super(NAMESPACE);
    }

    public SignResetRequest(String groupId) {
        this();
        setType(Type.set);
        this.groupId = groupId;
    }

    @Override
    protected MessageLite requestMessage() {
        return Akeychat.MucSignInResetRequest.newBuilder().setMucroomname(groupId).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mUpdateResult = Akeychat.MucSignInResetResponse.parseFrom(data);
    }

    public Akeychat.MucSignInResetResponse getmUpdateResult() {
        return mUpdateResult;
    }
}
