package ak.smack;

import android.util.Base64;

import com.google.protobuf.MessageLite;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.Callable;

/**
 * An IQ of the app's own protocol: its child element is &lt;query xmlns="ak:iq:NAME"&gt; whose text
 * is the Base64 of a protobuf message of Akeychat, the request when sent and the answer when
 * received. A subclass registers a Provider for its namespace, so the server's answer is parsed
 * into a new instance of the subclass, and the caller casts the reply it collects to its request's
 * class. An error reply without the child element is a plain IQ, so that cast fails.
 */
public abstract class AKProtoIQ extends IQ {
    public static final String ELEMENT = "query";
    public static final String NAMESPACE_PREFIX = "ak:iq:";

    /**
     * The payload of a received answer; null on a request, which encodes requestMessage().
     */
    byte[] payload;

    protected AKProtoIQ(String namespace) {
        super(ELEMENT, namespace);
    }

    /**
     * The request this IQ carries, built from its constructor's arguments; null for none.
     */
    protected MessageLite requestMessage() {
        return null;
    }

    /**
     * Reads the answer's payload into the subclass's response; an IQ whose answer nobody reads
     * keeps this.
     */
    protected void parseResponse(byte[] data) throws Exception {
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        byte[] data = payload;
        if (data == null) {
            MessageLite request = requestMessage();
            if (request != null) data = request.toByteArray();
        }
        if (data != null && data.length > 0) {
            xml.append(Base64.encodeToString(data, Base64.NO_WRAP));
        }
        return xml;
    }

    /**
     * Registers the provider that turns answers in namespace into instances made by factory.
     */
    protected static <I extends AKProtoIQ> void register(String namespace, Callable<I> factory) {
        ProviderManager.addIQProvider(ELEMENT, namespace, new Provider<>(factory));
    }

    static class Provider<I extends AKProtoIQ> extends IQProvider<I> {
        private final Callable<I> factory;

        Provider(Callable<I> factory) {
            this.factory = factory;
        }

        @Override
        public I parse(XmlPullParser parser, int initialDepth) throws Exception {
            I iq = factory.call();
            String text = parser.nextText().trim();
            try {
                byte[] data = Base64.decode(text, Base64.DEFAULT);
                iq.payload = data;
                iq.parseResponse(data);
            } catch (Exception e) {
                // not an answer, e.g. the request echoed in an error reply: the response stays null
                e.printStackTrace();
            }
            return iq;
        }
    }
}
