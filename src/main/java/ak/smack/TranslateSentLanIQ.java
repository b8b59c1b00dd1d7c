package ak.smack;

import ak.im.module.TranslateConfigData;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Asks the server to translate content, typed for a session whose translation settings are config,
 * into the language toLan. randomId comes back in the answer, so a late answer to an older request
 * can be told apart.
 */
public class TranslateSentLanIQ extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "translate";

    static {
        register(NAMESPACE, TranslateSentLanIQ::new);
    }

    private String content;
    private String randomId;
    private String toLan;
    public Akeychat.TranslateInfoIQResponse mResponse;

    public TranslateSentLanIQ() {
        super(NAMESPACE);
    }

    public TranslateSentLanIQ(TranslateConfigData config, String content, String randomId, String toLan) {
        this();
        this.content = content;
        this.randomId = randomId;
        this.toLan = toLan;
    }

    @Override
    protected MessageLite requestMessage() {
        Akeychat.TranslateInfoRequest.Builder request = Akeychat.TranslateInfoRequest.newBuilder()
                .setRandomId(randomId).setContent(content);
        // with no language chosen the server translates into the user's own
        if (toLan != null) request.setTargetLan(toLan);
        return request.build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        mResponse = Akeychat.TranslateInfoIQResponse.parseFrom(data);
    }

    public Akeychat.TranslateInfoIQResponse getMResponse() {
        return mResponse;
    }
}
