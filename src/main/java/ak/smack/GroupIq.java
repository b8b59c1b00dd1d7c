package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Turns the pushes of a user's or group's messages on ("open") or off ("close").
 */
public class GroupIq extends AKPrivateSetIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "push-status";

    static {
        register(NAMESPACE, GroupIq::new);
    }

    private String jid;
    private String op;

    public GroupIq() {
        super(NAMESPACE);
    }

    public GroupIq(String jid, String op) {
        this();
        setType(Type.set);
        this.jid = jid;
        this.op = op;
    }

    @Override
    protected MessageLite requestMessage() {
        return Akeychat.PushStatusRequest.newBuilder().setJid(jid).setOp(op).build();
    }
}
