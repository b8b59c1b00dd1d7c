/*
 * Sends a set IQ listing the complaint ids to mark. The reply, parsed into a new instance by the
 * provider registered below, carries a ComplainSetReadResponse in mResponse.
 */
package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

import java.util.List;

/**
 * Marks complaints as read.
 */
public class ComplainSetReadIQ extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "complain-set-read";

    static {
        register(NAMESPACE, ComplainSetReadIQ::new);
    }

    private List<String> ids;
    public Akeychat.ComplainSetReadResponse mResponse;

    public ComplainSetReadIQ() {
        super(NAMESPACE);
    }

    public ComplainSetReadIQ(List<String> ids) {
        this();
        setType(Type.set);
        this.ids = ids;
    }

    @Override
    protected MessageLite requestMessage() {
        // An empty list gives an empty message, so the query element goes out with no text. A null
        // list or a null element throws NullPointerException.
        return Akeychat.ComplainSetReadRequest.newBuilder().addAllId(ids).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.ComplainSetReadResponse.parseFrom(data);
    }
}
