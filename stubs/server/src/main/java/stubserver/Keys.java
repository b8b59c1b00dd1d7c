package stubserver;

import com.google.protobuf.MessageLite;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server: the security keys bound to the accounts (ManagerIQ requests akey-bind,
 * akey-unbind and akey-passcode-verify, parameters as AKeyManager sends them), kept in memory while the server runs. A key is bound to
 * one account at a time (a phone's software key to each account that binds it); unbinding needs the passcode (its MD5) given at binding.
 */
public class Keys {
    public static final String[] NAMES = {"akey-bind", "akey-unbind", "akey-passcode-verify"};

    private static class Binding {
        String id;
        String passcode;
        String type;
        String passcodeSwitch;
    }

    private final Map<String, Binding> bindings = new ConcurrentHashMap<>();

    /** The answer to request name of user with parameters p; null when the name is not one of these. */
    public MessageLite answer(String name, String user, Map<String, String> p) {
        switch (name) {
            case "akey-bind": {
                String id = p.getOrDefault("binding_id", "");
                if (id.isEmpty()) return AkIqs.fail(1, "no key named");
                // a device key belongs to one account; the phones' software keys ("akey.sw") share their name
                for (Map.Entry<String, Binding> e : bindings.entrySet()) {
                    if (!e.getKey().equals(user) && e.getValue().id.equals(id) && !"akey.sw".equals(p.get("type")))
                        return AkIqs.fail(2, "key bound to another account");
                }
                Binding b = new Binding();
                b.id = id;
                b.passcode = p.getOrDefault("passcode", "");
                b.type = p.getOrDefault("type", "");
                b.passcodeSwitch = p.getOrDefault("passcode_switch", "off");
                bindings.put(user, b);
                return AkIqs.ok();
            }
            case "akey-passcode-verify": {
                Binding b = bindings.get(user);
                if (b == null) return AkIqs.fail(3, "no key bound");
                return b.passcode.equals(p.getOrDefault("passcode", "")) ? AkIqs.ok() : AkIqs.fail(4, "wrong passcode");
            }
            case "akey-unbind": {
                Binding b = bindings.get(user);
                if (b == null) return AkIqs.fail(3, "no key bound");
                if (!b.passcode.equals(p.getOrDefault("passcode", ""))) return AkIqs.fail(4, "wrong passcode");
                bindings.remove(user);
                return AkIqs.ok();
            }
            default:
                return null;
        }
    }
}
