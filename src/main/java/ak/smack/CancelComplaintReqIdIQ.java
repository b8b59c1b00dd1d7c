package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Asks for an SMS code to withdraw one complaint; the answer names the request (reqid) that
 * CancelComplaintSubmitIQ confirms with the code.
 */
public class CancelComplaintReqIdIQ extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "complain-cancel-req";

    static {
        register(NAMESPACE, CancelComplaintReqIdIQ::new);
    }

    private String id;
    public Akeychat.CancelComplainReqResponse mResponse;

    public CancelComplaintReqIdIQ() {
        super(NAMESPACE);
    }

    public CancelComplaintReqIdIQ(String id) {
        this();
        setType(Type.set);
        this.id = id;
    }

    @Override
    protected MessageLite requestMessage() {
        return Akeychat.CancelComplainReqRequest.newBuilder().addId(id).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.CancelComplainReqResponse.parseFrom(data);
    }

    public Akeychat.CancelComplainReqResponse getmResponse() {
        return mResponse;
    }
}
