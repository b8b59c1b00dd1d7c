/*
 * Wraps id and start in a ComplainHistoryRequest sent as a get IQ. The provider turns the reply
 * into a new instance whose mResponse holds a ComplainDetailsResponse, the same type a single
 * complaint query returns.
 */
package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Queries one page of the complaints about id, from the 1-based position start.
 */
public class ComplainHistoryIQ extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "complain-history";

    static {
        register(NAMESPACE, ComplainHistoryIQ::new);
    }

    private String id;
    private int start;
    public Akeychat.ComplainDetailsResponse mResponse;

    public ComplainHistoryIQ() {
        super(NAMESPACE);
    }

    public ComplainHistoryIQ(String id, int start) {
        this();
        setType(Type.get);
        this.id = id;
        this.start = start;
    }

    @Override
    protected MessageLite requestMessage() {
        // A null id throws NullPointerException here. start is sent exactly as given, so a caller
        // fetching the next page must compute the new position itself.
        return Akeychat.ComplainHistoryRequest.newBuilder().setId(id).setStart(start).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.ComplainDetailsResponse.parseFrom(data);
    }
}
