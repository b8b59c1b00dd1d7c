package ak.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * Queries the user's pending application to cancel the account. A server that does not know the
 * query answers with an error, whose code getErrorCode() gives.
 */
public class QueryCancelUserIQ extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "cancel-user-query";

    static {
        register(NAMESPACE, QueryCancelUserIQ::new);
    }

    public Akeychat.QueryCancelUserResponse mResponse;

    public QueryCancelUserIQ() {
        super(NAMESPACE);
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.QueryCancelUserResponse.parseFrom(data);
    }

    public Akeychat.QueryCancelUserResponse getmResponse() {
        return mResponse;
    }

    /**
     * The reply's error as its legacy code: "501" when the server does not implement the query, the
     * condition's name for other errors, null without error.
     */
    public String getErrorCode() {
        XMPPError error = getError();
        if (error == null) return null;
        return error.getCondition() == XMPPError.Condition.feature_not_implemented ? "501"
                : error.getCondition().toString();
    }
}
