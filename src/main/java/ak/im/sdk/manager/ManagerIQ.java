package ak.im.sdk.manager;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import org.jivesoftware.smack.packet.IQ;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ak.smack.AKProtoIQ;
import io.reactivex.Observable;

/**
 * A request of a manager to the app server over the session: &lt;query xmlns="ak:iq:NAME"&gt; carrying
 * the parameters (an Akeychat.ParamRequest); the answer is the Akeychat message that the operation
 * returns.
 */
public class ManagerIQ<R extends MessageLite> extends AKProtoIQ {
    private static final Set<String> registered = ConcurrentHashMap.newKeySet();

    private final Map<String, String> params;
    private final Parser<R> parser;
    R response;

    private ManagerIQ(String name, Map<String, String> params, Parser<R> parser) {
        super(NAMESPACE_PREFIX + name);
        this.params = params;
        this.parser = parser;
    }

    @Override
    protected MessageLite requestMessage() {
        if (params == null) return null;
        Akeychat.ParamRequest.Builder b = Akeychat.ParamRequest.newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            b.addParams(Akeychat.Param.newBuilder().setKey(e.getKey()).setValue(e.getValue() == null ? "" : e.getValue()));
        }
        return b.build();
    }

    @Override
    protected void parseResponse(byte[] data) throws Exception {
        response = parser.parseFrom(data);
    }

    /** Sends the request NAME and waits for its answer; throws when there is none or it is an error. */
    @SuppressWarnings("unchecked")
    static <R extends MessageLite> R request(String name, Map<String, String> params, Parser<R> parser) throws Exception {
        String namespace = NAMESPACE_PREFIX + name;
        if (registered.add(namespace)) register(namespace, () -> new ManagerIQ<>(name, null, parser));
        ManagerIQ<R> iq = new ManagerIQ<>(name, params, parser);
        iq.setType(IQ.Type.set);
        IQ reply = XMPPConnectionManager.Companion.getInstance().sendIQDirectly(iq);
        return ((ManagerIQ<R>) reply).response;
    }

    /** The same, run when subscribed. */
    public static <R extends MessageLite> Observable<R> requestRx(String name, Map<String, String> params, Parser<R> parser) {
        return Observable.fromCallable(() -> request(name, params, parser));
    }
}
