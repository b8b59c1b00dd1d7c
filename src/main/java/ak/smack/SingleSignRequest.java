/*
 * Sends a get IQ naming a group and a member's user name. The provider turns the reply into a new
 * instance whose mResponse holds the MucSignInRecordResponse.
 */
package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Queries one member's sign-in records and counts in group groupId.
 */
public class SingleSignRequest extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "muc-signin-record";

    static {
        register(NAMESPACE, SingleSignRequest::new);
    }

    private String groupId;
    private String username;
    public Akeychat.MucSignInRecordResponse mResponse;

    public SingleSignRequest() {
        super(NAMESPACE);
    }

    public SingleSignRequest(String groupId, String username) {
        this();
        setType(Type.get);
        this.groupId = groupId;
        this.username = username;
    }

    @Override
    protected MessageLite requestMessage() {
        // Both groupId and username must be non-null, since protobuf string setters throw
        // NullPointerException on null.
        return Akeychat.MucSignInRecordRequest.newBuilder().setMucroomname(groupId).setUsername(username).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.MucSignInRecordResponse.parseFrom(data);
    }

    /**
     * Null until a reply is parsed, so read it from the reply the caller collects, not from the
     * request it built.
     */
    public Akeychat.MucSignInRecordResponse getMResponse() {
        return mResponse;
    }
}
