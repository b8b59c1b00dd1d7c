package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Signs the user in for today in group groupId; isNeedChatNote asks the server to post the
 * sign-in as a note in the group's chat.
 */
public class SignInRequest extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "muc-signin";

    static {
        register(NAMESPACE, SignInRequest::new);
    }

    private String groupId;
    private boolean isNeedChatNote;
    public Akeychat.MucSignInResponse mResponse;

    public SignInRequest() {
        super(NAMESPACE);
    }

    public SignInRequest(String groupId, boolean isNeedChatNote) {
        this();
        setType(Type.set);
        this.groupId = groupId;
        this.isNeedChatNote = isNeedChatNote;
    }

    @Override
    protected MessageLite requestMessage() {
        return Akeychat.MucSignInRequest.newBuilder().setMucroomname(groupId).setIsNeedChatNote(isNeedChatNote).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.MucSignInResponse.parseFrom(data);
    }

    public Akeychat.MucSignInResponse getMResponse() {
        return mResponse;
    }
}
