/*
 * Red packets, pay passwords and pending checks are kept in memory only, so they are lost at
 * restart, and each balance, income and spending figure is recomputed on every request from the
 * packet list, with every account starting at START. A send has to follow a check_red_pocket by
 * the same user with the same count, and it pays the sum stored by that check rather than any sum
 * in the send request. Shares are handed out inside the synchronized detail method, where the last
 * share takes whatever is left, so the shares always add up to the packet's sum.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the wallet service of red packets (the app's WealedgerApi, on the app server's address): each
 * account's pay password (set once; the fortune data says whether it is) and wallet (START yuan to begin with), the packets sent (a check of the sum and count
 * comes before each send, which pays what was checked) and the shares taken. A packet's share goes to whoever
 * asks for its detail first and may take one: the single chat's receiver, or any member for a group packet; an
 * "ave" packet splits evenly, another at random. The fortune and the records are computed from these.
 */
final class Wallet {
    static final BigDecimal START = new BigDecimal("100.00");
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    static final class Packet {
        final String id = Long.toHexString(System.nanoTime());
        String from, to, sessionType, title, type, theme;
        BigDecimal sum;
        int num;
        final long created = System.currentTimeMillis();
        long updated = created;
        /** Who took a share, in order, and how much. */
        final Map<String, BigDecimal> taken = new java.util.LinkedHashMap<>();
        /** When each taker took his share. */
        final Map<String, Long> takenAt = new java.util.HashMap<>();

        /** Seconds from sending until the last share was taken; 0 while shares are left. */
        double spanTime() {
            return taken.size() == num ? (updated - created) / 1000.0 + 1 : 0;
        }
    }

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** The sum and count a user last checked: what the next send pays. */
    private final Map<String, String[]> checked = new ConcurrentHashMap<>();
    private final List<Packet> packets = new CopyOnWriteArrayList<>();
    private final Random random = new Random();

    /** The answer to the wallet request name (a path without its slash) of user; null for none of its names. */
    JsonObject answer(String name, Map<String, String> q, String user) {
        if (!name.equals("get_pocket_theme") && !name.equals("set_pay_password") && !name.equals("obtain_fortune_data")
                && !name.equals("obtain_pocket_list") && !name.equals("get_pocket_detail") && !name.equals("check_red_pocket")
                && !name.equals("send_red_pocket")) return null;
        if (user == null) return result(401, "not logged in");
        switch (name) {
            case "get_pocket_theme": {
                JsonObject r = result(0, "success");
                JsonArray themes = new JsonArray();
                themes.add(theme(1, "Best wishes"));
                themes.add(theme(2, "Happy new year"));
                r.add("data", themes);
                return r;
            }
            case "set_pay_password":
                if (q.getOrDefault("password", "").isEmpty()) return result(1, "a password is needed");
                if (passwords.putIfAbsent(user, q.get("password")) != null) return result(2, "the pay password is set already");
                return result(0, "success");
            case "obtain_fortune_data": {
                JsonObject f = new JsonObject();
                f.addProperty("income", income(user));
                f.addProperty("expend", expend(user));
                f.addProperty("balance", balance(user));
                f.addProperty("integral", 0);
                f.addProperty("coupon", 0);
                f.addProperty("pwdSet", passwords.containsKey(user) ? 1 : 0);
                JsonObject r = result(0, "success");
                r.add("data", f);
                return r;
            }
            case "obtain_pocket_list":
                return records(user, Integer.parseInt(q.getOrDefault("page", "0")));
            case "get_pocket_detail":
                return detail(user, q.getOrDefault("wallet_id", ""));
            case "check_red_pocket": {
                BigDecimal sum;
                int num;
                try {
                    sum = new BigDecimal(q.getOrDefault("sum", "")).setScale(2, RoundingMode.DOWN);
                    num = Integer.parseInt(q.getOrDefault("num", ""));
                } catch (NumberFormatException e) {
                    return result(1, "sum and number needed");
                }
                if (num < 1 || sum.compareTo(new BigDecimal("0.01").multiply(BigDecimal.valueOf(num))) < 0)
                    return result(2, "at least 0.01 a share");
                if (sum.doubleValue() > balance(user)) return result(3, "the balance is too low");
                checked.put(user, new String[] {sum.toPlainString(), String.valueOf(num)});
                JsonObject b = new JsonObject();
                b.addProperty("dcnAmount", String.valueOf(balance(user)));
                JsonObject r = result(0, "success");
                r.add("data", b);
                return r;
            }
            default: { // send_red_pocket
                String[] c = checked.get(user);
                if (c == null || !c[1].equals(q.get("num"))) return result(4, "check the packet first");
                if (!passwords.containsKey(user)) return result(5, "set a pay password first");
                if (!passwords.get(user).equals(q.get("pwd"))) return result(6, "wrong pay password");
                if (q.getOrDefault("to", "").isEmpty()) return result(7, "whom for?");
                if (new BigDecimal(c[0]).doubleValue() > balance(user)) return result(3, "the balance is too low");
                checked.remove(user);
                Packet p = new Packet();
                p.from = user;
                p.to = q.get("to");
                p.sessionType = q.getOrDefault("sessionType", "single");
                p.title = q.getOrDefault("title", "");
                p.type = q.getOrDefault("type", "random");
                p.theme = q.getOrDefault("theme", "1");
                p.sum = new BigDecimal(c[0]);
                p.num = Integer.parseInt(c[1]);
                packets.add(p);
                JsonObject body = new JsonObject();
                body.addProperty("walletid", p.id);
                body.addProperty("themeid", p.theme);
                body.addProperty("title", p.title);
                body.addProperty("groupRedpocketType", p.type);
                body.addProperty("number", p.num);
                if (!"group".equals(p.sessionType)) body.addProperty("reciver", p.to);
                body.addProperty("status", "canopen");
                JsonObject r = result(0, "success");
                r.add("data", body);
                return r;
            }
        }
    }

    /** The packet's detail; the asker takes a share first where it may. */
    private synchronized JsonObject detail(String user, String id) {
        Packet p = packets.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
        if (p == null) return result(1, "no such red packet");
        boolean may = "group".equals(p.sessionType) || local(p.to).equals(user);
        if (may && !p.taken.containsKey(user) && p.taken.size() < p.num) {
            BigDecimal left = p.sum.subtract(p.taken.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add));
            int sharesLeft = p.num - p.taken.size();
            BigDecimal share;
            if (sharesLeft == 1) share = left;
            else if ("ave".equals(p.type)) share = p.sum.divide(BigDecimal.valueOf(p.num), 2, RoundingMode.DOWN);
            else { // random, at least 0.01 for each share still to come
                BigDecimal most = left.subtract(new BigDecimal("0.01").multiply(BigDecimal.valueOf(sharesLeft - 1)));
                share = most.multiply(BigDecimal.valueOf(random.nextDouble())).setScale(2, RoundingMode.DOWN).max(new BigDecimal("0.01"));
            }
            p.taken.put(user, share);
            p.updated = System.currentTimeMillis();
            p.takenAt.put(user, p.updated);
        }
        JsonObject d = new JsonObject();
        d.addProperty("from", p.from);
        d.addProperty("title", p.title);
        d.addProperty("money", p.sum.toPlainString());
        d.addProperty("toMoney", p.taken.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add).toPlainString());
        d.addProperty("num", p.num);
        d.addProperty("spanTime", p.spanTime());
        d.addProperty("createTime", time(p.created));
        d.addProperty("updateTime", time(p.updated));
        d.add("theme", theme(Integer.parseInt(p.theme), p.title));
        JsonArray list = new JsonArray();
        p.taken.forEach((who, money) -> {
            JsonObject t = new JsonObject();
            t.addProperty("userName", who);
            t.addProperty("updateTime", time(p.takenAt.get(who)));
            t.addProperty("money", money.toPlainString());
            list.add(t);
        });
        d.add("list", list);
        JsonObject r = result(0, "success");
        r.add("data", d);
        return r;
    }

    /** The user's records, newest first, 20 a page: packets sent (1) and shares taken (2). */
    private JsonObject records(String user, int page) {
        List<Object[]> all = new ArrayList<>(); // time, record
        for (Packet p : packets) {
            if (p.from.equals(user)) {
                JsonObject o = new JsonObject();
                o.addProperty("type", 1);
                o.addProperty("money", p.sum.toPlainString());
                o.addProperty("time", time(p.created));
                o.addProperty("spanTime", p.spanTime());
                o.addProperty("num", p.num);
                all.add(new Object[] {p.created, o});
            }
            if (p.taken.containsKey(user)) {
                JsonObject o = new JsonObject();
                o.addProperty("type", 2);
                o.addProperty("money", p.taken.get(user).toPlainString());
                o.addProperty("time", time(p.takenAt.get(user)));
                o.addProperty("spanTime", p.spanTime());
                o.addProperty("num", p.num);
                all.add(new Object[] {p.takenAt.get(user), o});
            }
        }
        all.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        JsonObject d = new JsonObject();
        d.addProperty("currentPage", page);
        d.addProperty("totalPage", Math.max(0, (all.size() - 1) / 20));
        JsonArray list = new JsonArray();
        for (int i = page * 20; i < all.size() && i < page * 20 + 20; i++) list.add((JsonObject) all.get(i)[1]);
        d.add("list", list);
        JsonObject r = result(0, "success");
        r.add("data", d);
        return r;
    }

    private double income(String user) {
        BigDecimal s = BigDecimal.ZERO;
        for (Packet p : packets) if (p.taken.containsKey(user)) s = s.add(p.taken.get(user));
        return s.doubleValue();
    }

    private double expend(String user) {
        BigDecimal s = BigDecimal.ZERO;
        for (Packet p : packets) if (p.from.equals(user)) s = s.add(p.sum);
        return s.doubleValue();
    }

    private double balance(String user) {
        return START.add(BigDecimal.valueOf(income(user))).subtract(BigDecimal.valueOf(expend(user))).doubleValue();
    }

    private static String local(String jid) {
        return jid == null ? "" : jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid;
    }

    private static JsonObject theme(int id, String title) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("title", title);
        JsonObject url = new JsonObject();
        for (int i = 0; i < 8; i++) url.addProperty("x" + i, "");
        t.add("url", url);
        return t;
    }

    private static String time(long millis) {
        return new SimpleDateFormat(TIME).format(new Date(millis));
    }

    private static JsonObject result(int code, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("return_code", code);
        r.addProperty("description", description);
        return r;
    }
}
