package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

import java.util.Map;

/**
 * PLAIN STAND-IN for the server's AI translation service (no translation service can be had here): the
 * "translation" of a text is the text itself, marked with the language it was asked into ("[en-US] text"). It lets the
 * app's translate path run; it translates nothing. Also the sessions' translation switches (session-translate-set),
 * kept in the account's settings.
 */
final class Translations {
    static final String[] NAMES = {"session-translate-set"};

    private Translations() { }

    /** The languages the service translates into (its key, its name in itself). */
    static final String[][] LANGUAGES = {{"en-US", "English"}, {"fr-FR", "Français"}, {"de-DE", "Deutsch"}};

    static com.google.gson.JsonArray languages() {
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (String[] l : LANGUAGES) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("key", l[0]);
            o.addProperty("nativeName", l[1]);
            list.add(o);
        }
        return list;
    }

    /** translate: into the language asked for, else the account's own (translate-rcv-lan), else en-US. */
    static MessageLite translate(Store.Account a, byte[] data) throws Exception {
        Akeychat.TranslateInfoRequest r = Akeychat.TranslateInfoRequest.parseFrom(data);
        String lan = r.getTargetLan();
        if (lan.isEmpty()) lan = a.privateSettings.getOrDefault("translate-rcv-lan", "");
        if (lan.isEmpty() || "null".equals(lan)) lan = "en-US";
        return Akeychat.TranslateInfoIQResponse.newBuilder().setResult(AkIqs.ok())
                .setTransInfoRespsonse(Akeychat.TranslateInfoResponse.newBuilder().setRandomId(r.getRandomId())
                        .setTranRes(Akeychat.TranslateResultType.TranslateSucceeded).setTranslation("[" + lan + "] " + r.getContent()))
                .build();
    }

    /** The answer to request name of account a with parameters p; null when the name is not one of these. */
    static MessageLite answer(String name, Store.Account a, Map<String, String> p) {
        if (!"session-translate-set".equals(name)) return null;
        String with = p.getOrDefault("with", "");
        if (with.isEmpty()) return AkIqs.fail(1, "no session");
        a.privateSettings.put("session-translate." + with + "." + p.getOrDefault("direction", ""), p.getOrDefault("open", "false"));
        if (p.containsKey("lan")) a.privateSettings.put("session-translate." + with + ".lan", p.get("lan"));
        return AkIqs.ok();
    }
}
