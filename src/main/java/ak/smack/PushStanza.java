package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Tells the server what to do with pushes for this session; "add" registers it after login.
 */
public class PushStanza extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "push";

    private final String op;

    public PushStanza(String op) {
        super(NAMESPACE);
        setType(Type.set);
        this.op = op;
    }

    @Override
    protected MessageLite requestMessage() {
        return Akeychat.PushRequest.newBuilder().setOp(op).build();
    }
}
