/*
 * Sends the reqid from an earlier SMS-code request together with the code the user typed, as a set
 * IQ. The provider registered below turns the reply into a fresh instance, whose mResponse holds
 * the decoded CanceledComplainResponse.
 */
package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Withdraws the complaints of request reqid (or the complaint of that id) with the SMS code sent
 * for it.
 */
public class CancelComplaintSubmitIQ extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "complain-cancel-submit";

    static {
        register(NAMESPACE, CancelComplaintSubmitIQ::new);
    }

    private String reqid;
    private String code;
    public Akeychat.CanceledComplainResponse mResponse;

    public CancelComplaintSubmitIQ() {
        super(NAMESPACE);
    }

    public CancelComplaintSubmitIQ(String reqid, String code) {
        this();
        setType(Type.set);
        this.reqid = reqid;
        this.code = code;
    }

    @Override
    protected MessageLite requestMessage() {
        // Both reqid and code must be non-null, since protobuf string setters throw
        // NullPointerException on null. So the no-arg instance, which the provider uses only for
        // replies, cannot itself be sent.
        return Akeychat.CancelComplainSubmitRequest.newBuilder().setReqid(reqid).setCode(code).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.CanceledComplainResponse.parseFrom(data);
    }

    public Akeychat.CanceledComplainResponse getmResponse() {
        return mResponse;
    }
}
