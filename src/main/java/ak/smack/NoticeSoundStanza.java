/*
 * Sends one key/value pair as a set IQ. The reply decodes through AKPrivateSetIQ's parseResponse,
 * so isSuccess() and getVersionCode() on the reply report the outcome and the new version.
 */
package ak.smack;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

/**
 * Sets one of the user's notice sound settings, key to value.
 */
public class NoticeSoundStanza extends AKPrivateSetIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "notice-sound";

    static {
        register(NAMESPACE, NoticeSoundStanza::new);
    }

    private String key;
    private String value;

    public NoticeSoundStanza() {
        super(NAMESPACE);
    }

    public NoticeSoundStanza(String key, String value) {
        this();
        setType(Type.set);
        this.key = key;
        this.value = value;
    }

    @Override
    protected MessageLite requestMessage() {
        // key and value must both be non-null, because protobuf setters reject null.
        return Akeychat.NoticeSoundRequest.newBuilder().setKey(key).setValue(value).build();
    }
}
