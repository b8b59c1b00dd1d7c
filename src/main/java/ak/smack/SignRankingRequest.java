/*
 * Sends a get IQ naming a group and a RankingType, and keeps the server's MucSignInRankingResult
 * in mResult. Unlike most sibling IQs, the parsed answer field is called mResult and is read
 * through getmResult().
 */
package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Queries the sign-in ranking of group groupId, ordered as rankingType says.
 */
public class SignRankingRequest extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "muc-signin-ranking";

    static {
        register(NAMESPACE, SignRankingRequest::new);
    }

    private String groupId;
    /**
     * This is passed to the protobuf enum setter as is, so a null value throws
     * NullPointerException when the request is serialized.
     */
    private Akeychat.RankingType rankingType;
    public Akeychat.MucSignInRankingResult mResult;

    public SignRankingRequest() {
        super(NAMESPACE);
    }

    public SignRankingRequest(String groupId, Akeychat.RankingType rankingType) {
        this();
        setType(Type.get);
        this.groupId = groupId;
        this.rankingType = rankingType;
    }

    @Override
    protected MessageLite requestMessage() {
        return Akeychat.MucSignInRankingRequest.newBuilder().setMucroomname(groupId).setRankingType(rankingType).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResult = Akeychat.MucSignInRankingResult.parseFrom(data);
    }

    /**
     * Null when the reply carried no decodable payload, and always null on the request object.
     */
    public Akeychat.MucSignInRankingResult getmResult() {
        return mResult;
    }
}
