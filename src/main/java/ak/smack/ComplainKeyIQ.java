/*
 * Sends a get IQ carrying one complaint id and keeps the decoded ComplainKeyResponse in mResponse
 * of the instance parsed from the reply.
 */
package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Asks for the key that the contents of complaints are encrypted with.
 */
public class ComplainKeyIQ extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "complain-key";

    static {
        register(NAMESPACE, ComplainKeyIQ::new);
    }

    private String id;
    public Akeychat.ComplainKeyResponse mResponse;

    public ComplainKeyIQ() {
        super(NAMESPACE);
    }

    public ComplainKeyIQ(String id) {
        this();
        setType(Type.get);
        this.id = id;
    }

    @Override
    protected MessageLite requestMessage() {
        return Akeychat.ComplainKeyRequest.newBuilder().setId(id).build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.ComplainKeyResponse.parseFrom(data);
    }

    /**
     * This is null until a reply with a decodable payload is parsed. It stays null on the request
     * object, because the answer always arrives as a separate instance.
     */
    public Akeychat.ComplainKeyResponse getmResponse() {
        return mResponse;
    }
}
