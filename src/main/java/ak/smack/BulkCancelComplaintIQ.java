/*
 * Builds the set IQ that asks for one SMS code covering several complaints: the ids go out as a
 * repeated id field, and the provider parses the answer into a new instance whose mResponse holds
 * the decoded CancelComplainReqResponse.
 */
package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

import java.util.List;

/**
 * Asks for one SMS code to withdraw several complaints at once; see CancelComplaintReqIdIQ.
 */
public class BulkCancelComplaintIQ extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "complain-bulk-cancel-req";

    static {
        register(NAMESPACE, BulkCancelComplaintIQ::new);
    }

    private List<String> ids;
    public Akeychat.CancelComplainReqResponse mResponse;

    public BulkCancelComplaintIQ() {
        super(NAMESPACE);
    }

    public BulkCancelComplaintIQ(List<String> ids) {
        this();
        setType(Type.set);
        this.ids = ids;
    }

    @Override
    protected MessageLite requestMessage() {
        // This runs when the IQ is serialized. ids must be non-null and hold no null element,
        // because protobuf's addAllId throws NullPointerException on either.
        return Akeychat.CancelComplainReqRequest.newBuilder().addAllId(ids).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.CancelComplainReqResponse.parseFrom(data);
    }
}
