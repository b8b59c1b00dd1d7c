package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server: the enterprise's organisation tree, as the run's options make it
 * (--departments id:name[:parent id],... with 0 for the top; --staff user:department id[:duty],...). app/getdepartments
 * lists the departments, each with the count of the people in it and below it; department-users answers a page of a
 * department's people (department 0: those in none), after its sub-departments when withChildren is asked;
 * public-users, a page of the people whose name or nickname holds the keyword (the address book's search).
 */
final class Departments {
    static final String[] NAMES = {"department-users", "public-users"};
    /** id -> {name, parent id}, in the order given. */
    private final Map<String, String[]> departments = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    /** user -> {department id, duty, the user's own group there}. */
    private final Map<String, String[]> staff = new ConcurrentHashMap<>();

    void addDepartment(String[] d) {
        departments.put(d[0], new String[]{d[1], d.length > 2 ? d[2] : "0"});
    }

    void addStaff(String[] s) {
        staff.put(s[0], new String[]{s[1], s.length > 2 ? s[2] : "", s.length > 3 ? s[3] : ""});
    }

    /** The department list of app/getdepartments. */
    JsonArray list() {
        JsonArray a = new JsonArray();
        int priority = 0;
        for (Map.Entry<String, String[]> d : new ArrayList<>(departments.entrySet())) {
            JsonObject j = new JsonObject();
            j.addProperty("mId", d.getKey());
            j.addProperty("mParentId", d.getValue()[1]);
            j.addProperty("mDepartment", d.getValue()[0]);
            j.addProperty("mCount", count(d.getKey()));
            j.addProperty("mPriority", priority++);
            a.add(j);
        }
        return a;
    }

    /** The people of the department and of those below it. */
    private int count(String id) {
        int n = 0;
        for (String[] s : staff.values()) if (s[0].equals(id)) n++;
        for (Map.Entry<String, String[]> d : new ArrayList<>(departments.entrySet())) if (d.getValue()[1].equals(id)) n += count(d.getKey());
        return n;
    }

    /** The answer to request name of a user, or null when it is not one of these. */
    MessageLite answer(String name, Map<String, String> p, Store store) {
        if ("public-users".equals(name)) {
            String key = p.getOrDefault("keyword", "");
            List<Store.Account> found = new ArrayList<>();
            for (Store.Account a : store.accounts.values()) if (!key.isEmpty() && (a.username.contains(key) || a.nickname.contains(key))) found.add(a);
            found.sort((x, y) -> x.username.compareTo(y.username));
            int from = Math.min(Integer.parseInt(p.getOrDefault("offset", "0")), found.size());
            Akeychat.JsonListResponse.Builder b = Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.ok()).setTotalCount(found.size());
            for (Store.Account a : found.subList(from, Math.min(from + Integer.parseInt(p.getOrDefault("pageSize", "20")), found.size()))) b.addItems(user(a).toString());
            return b.build();
        }
        if (!"department-users".equals(name)) return null;
        String id = p.getOrDefault("departmentId", "0");
        if (Long.parseLong(id) <= 0) id = "0";
        Akeychat.JsonListResponse.Builder b = Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.ok());
        if (Boolean.parseBoolean(p.get("withChildren"))) {
            for (com.google.gson.JsonElement d : list()) if (d.getAsJsonObject().get("mParentId").getAsString().equals(id)) b.addItems(d.toString());
        }
        List<Store.Account> people = new ArrayList<>();
        for (Store.Account a : store.accounts.values()) {
            String[] s = staff.get(a.username);
            if ((s == null || !departments.containsKey(s[0]) ? "0" : s[0]).equals(id)) people.add(a);
        }
        people.sort((x, y) -> x.username.compareTo(y.username));
        // pageNO is the place (from 1) of the first person the page holds
        int from = Math.min(Math.max(Integer.parseInt(p.getOrDefault("pageNO", "1")) - 1, 0), people.size());
        int size = Integer.parseInt(p.getOrDefault("pageSize", "20"));
        for (Store.Account a : people.subList(from, Math.min(from + size, people.size()))) b.addItems(user(a).toString());
        return b.setTotalCount("0".equals(id) ? store.accounts.size() : people.size()).build();
    }

    private JsonObject user(Store.Account a) {
        JsonObject j = new JsonObject();
        j.addProperty("name", a.username);
        j.addProperty("JID", a.username + "@" + StubServer.domain);
        j.addProperty("nickName", a.nickname);
        j.addProperty("region", a.publicInfo.getOrDefault("25", "")); // as user-public-set keeps them
        j.addProperty("akeyId", a.publicInfo.getOrDefault("17", ""));
        String[] s = staff.get(a.username);
        if (s != null && departments.containsKey(s[0])) {
            j.addProperty("mDepartment", Long.parseLong(s[0]));
            j.addProperty("duty", s[1]);
            j.addProperty("mGroup", s[2]);
            String path = departments.get(s[0])[0];
            for (String[] d = departments.get(departments.get(s[0])[1]); d != null; d = departments.get(d[1])) path = d[0] + "/" + path;
            j.addProperty("detailOrgName", path);
            JsonObject dep = new JsonObject();
            dep.addProperty("id", Long.parseLong(s[0]));
            dep.addProperty("name", departments.get(s[0])[0]);
            dep.addProperty("duty", s[1]);
            JsonArray groups = new JsonArray();
            groups.add(dep);
            j.add("newGroup", groups);
        }
        return j;
    }
}
