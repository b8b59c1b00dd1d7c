package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;

import java.util.Map;

/**
 * Stand-in for the app's server: the requests of the settings screens (part 10) that AkIqs does not answer.
 * role_query: the roles the box's administrator set up; this box has one, role 0, which every account holds
 * and which allows all that a role can allow.
 */
public class SettingsIqs {
    public static final String[] NAMES = {"role_query"};

    /** The answer to request name of account a with parameters p; null when the name is not one of these. */
    public MessageLite answer(String name, Store.Account a, Map<String, String> p) {
        switch (name) {
            case "role_query": {
                Akeychat.JsonListResponse.Builder b = Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.ok());
                if ("0".equals(p.getOrDefault("role_id", "0"))) b.addItems(defaultRole().toString()).setTotalCount(1);
                return b.build();
            }
            default:
                return null;
        }
    }

    private static JsonObject defaultRole() {
        JsonObject r = new JsonObject();
        r.addProperty("id", 0);
        for (String allow : new String[]{"allow_group_send", "allow_remote_destroy", "allow_delete_message",
                "allow_delete_friend", "allow_create_group", "allow_close_receipt", "allow_app_set_storage_day",
                "allow_send_voice_message", "share_invitation_code"}) {
            r.addProperty(allow, true);
        }
        r.addProperty("add_friend_rule", 0);
        return r;
    }
}
