/*
 * Sends a get IQ with one complaint id and stores the ComplainDetailsResponse from the reply in
 * mResponse of the instance the provider builds.
 */
package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Queries one complaint with its handling state and replies.
 */
public class QueryNewComplaintIQ extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "complain-details";

    static {
        register(NAMESPACE, QueryNewComplaintIQ::new);
    }

    private String id;
    public Akeychat.ComplainDetailsResponse mResponse;

    /**
     * The provider uses this to create reply instances. Its id stays null, so sending it would
     * throw NullPointerException in requestMessage.
     */
    public QueryNewComplaintIQ() {
        super(NAMESPACE);
    }

    public QueryNewComplaintIQ(String id) {
        this();
        setType(Type.get);
        this.id = id;
    }

    @Override
    protected MessageLite requestMessage() {
        return Akeychat.ComplainDetailsRequest.newBuilder().setId(id).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.ComplainDetailsResponse.parseFrom(data);
    }
}
