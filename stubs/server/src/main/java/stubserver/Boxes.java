package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the box's administration on the app server: the box master (the account --box-master names)
 * checks the administrator password (the master's own), lists, adds and removes the box's accounts. Added
 * accounts are accounts of the store (they log in as any other); answers as the app's BoxInfoBean and
 * BoxMemberListBean read them. The box's links with other boxes (--box-links id:status[:description], the status as
 * the box list reads it: pending = that box asks to connect, applying = this box asked, done = connected, reject =
 * declined) are listed for the box list.
 */
public class Boxes {
    private final Store store;
    private final StubServer.Config cfg;

    public Boxes(Store store, StubServer.Config cfg) {
        this.store = store;
        this.cfg = cfg;
    }

    /** check_box_master (code: the password typed), box_info, box_member_manager and box_member_manager_base (op). */
    public JsonObject answer(String path, Map<String, String> q, String user) {
        Store.Account master = store.accounts.get(cfg.boxMaster);
        if (path.endsWith("get_record_info") || path.endsWith("request_other_box_info")) {
            // the other boxes' requests waiting for this box's master; this box's own requests and links (no user: the box's)
            boolean waiting = path.endsWith("request_other_box_info");
            if (waiting && (master == null || !master.username.equals(user))) return result(403, "Only the box master manages the box.");
            JsonArray list = new JsonArray();
            for (String[] l : cfg.boxLinks) {
                if (waiting != l[1].equals("pending")) continue;
                JsonObject b = new JsonObject();
                b.addProperty("server_id", l[0]);
                b.addProperty("status", l[1]);
                b.addProperty("description", l.length > 2 ? l[2] : "");
                b.addProperty("allow_self_add_friend", l[1].equals("done"));
                b.addProperty("allow_other_add_friend", l[1].equals("done"));
                list.add(b);
            }
            JsonObject r = result(0, "success");
            r.add("list", list);
            return r;
        }
        boolean check = path.endsWith("check_box_master");
        if (check || path.endsWith("box_info")) {
            if (master == null || (check ? !master.password.equals(Store.md5(q.getOrDefault("code", ""))) : !master.username.equals(user)))
                return result(1, check ? "The administrator password is wrong." : "Only the box master manages the box.");
            JsonObject r = result(0, "success"), info = new JsonObject();
            info.addProperty("server_id", cfg.serverId);
            info.addProperty("license_endtime", 0L);
            info.addProperty("license_max_user_count", 0);
            info.addProperty("current_user_count", store.accounts.size());
            r.add("server_info", info);
            return r;
        }
        if (master == null || !master.username.equals(user)) return result(403, "Only the box master manages the box.");
        String op = q.getOrDefault("op", "");
        if (op.equals("add")) {
            if (!store.addAccount(q.get("akeyid"), q.getOrDefault("password", ""), q.get("mobile"))) {
                JsonObject r = result(1, "This account ID is taken.");
                r.addProperty("errorfield", "akeyid");
                return r;
            }
            store.accounts.get(q.get("akeyid")).nickname = q.getOrDefault("name", q.get("akeyid"));
            return result(0, "success");
        }
        if (op.equals("delete") || op.equals("cancel")) {
            String name = q.getOrDefault("username", "");
            if (name.equals(master.username) || store.accounts.remove(name) == null) return result(1, "No such member: " + name);
            return result(0, "success");
        }
        // list: a page (index, len) of the members, by name
        List<Store.Account> members = new ArrayList<>(store.accounts.values());
        members.sort((a, b) -> a.username.compareTo(b.username));
        int len = Integer.parseInt(q.getOrDefault("len", "10")), from = Integer.parseInt(q.getOrDefault("index", "0")) * len;
        JsonArray list = new JsonArray();
        for (Store.Account a : members.subList(Math.min(from, members.size()), Math.min(from + len, members.size()))) {
            JsonObject m = new JsonObject();
            m.addProperty("username", a.username);
            m.addProperty("nickname", a.nickname);
            m.addProperty("akeyid", a.username);
            m.addProperty("creationdate", "");
            m.addProperty("register_type", "box");
            m.addProperty("photo_thumb_url", "");
            list.add(m);
        }
        JsonObject r = result(0, "success");
        r.addProperty("totalCount", members.size());
        r.add("user_list", list);
        return r;
    }

    private static JsonObject result(int code, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("return_code", code);
        r.addProperty("description", description);
        return r;
    }
}
