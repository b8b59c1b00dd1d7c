/*
 * Runs the search screen's lookups and keeps their rows for later reads. Local searches run inside
 * Observable.fromCallable, so nothing happens until subscription. Each sub-search stores its rows
 * under (searchId, kind) through keep, and searchDataBySearchType also returns all of them joined.
 * Server searches wrap a remote list request or another manager's observable in the same way.
 * getSearchedData and the message helpers (filterMessageModel, getMessageModelGroup) then read and
 * reshape those kept lists until clearSearchedData drops the whole search.
 */
package ak.im.sdk.manager;

import android.text.TextUtils;
import android.util.SparseArray;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.BotSearchResultModel;
import ak.im.module.ChannelSearchResultModel;
import ak.im.module.ChatMessage;
import ak.im.module.GSearchResultModel;
import ak.im.module.Group;
import ak.im.module.MSearchResultModel;
import ak.im.module.SearchResultModel;
import ak.im.module.StgBotSearchResultModel;
import ak.im.module.StgChannelSearchResultModel;
import ak.im.module.StgGSearchResultModel;
import ak.im.module.StgUSearchResultModel;
import ak.im.module.USearchResultModel;
import ak.im.module.User;
import io.reactivex.Observable;

/**
 * The search screen's searches: the local ones (contacts, joined groups, followed channels and bots,
 * chat messages) and the server's (public users, groups, channels, bots). Results are kept per search
 * (its id) and kind, so the sub-pages of a search read them again; the screen clears them when it
 * closes. Row types and content keys are those of SearchResultAdapter: 1 user (4097 phone, 4098 id,
 * 4099 nickname), 3 group (4353 id), 5 message (4609 content with its sender), 19 channel, 23 bot,
 * 13/14/20/24 the server's users/groups/channels/bots.
 */
public class SearchManager {
    private static final SearchManager instance = new SearchManager();
    /**
     * Kept rows: the outer key is the search id and the inner key is a kind string such as
     * "user_search" or "ch-m-s". Both levels are concurrent maps, so callbacks of different
     * observables can write to them without extra locking.
     */
    private final Map<Long, Map<String, ArrayList<SearchResultModel>>> searched = new ConcurrentHashMap<>();

    public static SearchManager getInstance() {
        return instance;
    }

    /**
     * Returns the kept list itself, not a copy, so changes made by the caller show in later reads.
     * An unknown search id or kind gives a fresh empty list, never null.
     */
    public ArrayList<SearchResultModel> getSearchedData(long searchId, String kind) {
        Map<String, ArrayList<SearchResultModel>> m = searched.get(searchId);
        ArrayList<SearchResultModel> list = m == null ? null : m.get(kind);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Drops every kind kept under the id at once; the type argument plays no part.
     */
    public void clearSearchedData(long searchId, String searchType) {
        searched.remove(searchId);
    }

    /**
     * A second keep for the same search and kind replaces the earlier list rather than appending
     * to it.
     */
    private void keep(long searchId, String kind, ArrayList<SearchResultModel> list) {
        searched.computeIfAbsent(searchId, k -> new ConcurrentHashMap<>()).put(kind, list);
    }

    /**
     * Case-insensitive substring test. A null on either side gives false, while an empty key
     * matches any non-null string.
     */
    private static boolean has(String s, String key) {
        return s != null && key != null && s.toLowerCase().contains(key.toLowerCase());
    }

    /**
     * Exact, case-sensitive comparison. A null type matches nothing, because the listed types are
     * the receivers of equals.
     */
    private static boolean in(String type, String... types) {
        for (String t : types) if (t.equals(type)) return true;
        return false;
    }

    /** Searches the local data for key, as the search type asks; the rows are kept under searchId. */
    public Observable<ArrayList<SearchResultModel>> searchDataBySearchType(String key, long searchId, String searchType, String targetJid) {
        // Branches are not exclusive. For example, "u_g_search" runs the users and groups branches
        // only, and "global_search" runs every branch. Rows are appended in the order users,
        // groups, channels, bots, messages.
        return Observable.fromCallable(() -> {
            ArrayList<SearchResultModel> all = new ArrayList<>();
            if (in(searchType, "global_search", "user_search", "u_g_search")) all.addAll(searchUsers(key, searchId));
            if (in(searchType, "global_search", "group_search", "u_g_search")) all.addAll(searchGroups(key, searchId));
            if (in(searchType, "global_search", "l_c_search", "stg_channel_search")) all.addAll(searchChannels(key, searchId));
            if (in(searchType, "global_search", "l_b_search", "stg_bot_search")) all.addAll(searchBots(key, searchId));
            if (in(searchType, "global_search", "msg_search", "single_msg_search", "group_msg_search", "ch-m-s", "b-m-s",
                    "session_msg_search")) {
                all.addAll(searchMessages(key, searchId, targetJid));
            }
            // No call log is searched here; an empty list is stored so that kind has an entry for
            // this search.
            if (in(searchType, "global_search", "calllog_search")) keep(searchId, "calllog_search", new ArrayList<>());
            return all;
        });
    }

    private ArrayList<SearchResultModel> searchUsers(String key, long searchId) {
        ArrayList<SearchResultModel> list = new ArrayList<>();
        for (User u : UserManager.getInstance().getFriendList()) {
            SparseArray<String> content = new SparseArray<>();
            if (has(u.getPhone(), key)) content.put(4097, u.getPhone());
            if (has(u.getAkeyId(), key)) content.put(4098, u.getAkeyId());
            if (has(u.getNickName(), key)) content.put(4099, u.getNickName());
            // A friend is listed when the phone, id or nickname matches, or when only the display
            // name does. In that last case the row carries empty content. For example, key "li"
            // with nickname "Lily" puts 4099 → "Lily".
            if (content.size() == 0 && !has(u.getDisplayName(), key)) continue;
            USearchResultModel m = new USearchResultModel(1, u.getName(), content, 1, u.getDisplayName());
            m.setUser(u);
            list.add(m);
        }
        keep(searchId, "user_search", list);
        return list;
    }

    private ArrayList<SearchResultModel> searchGroups(String key, long searchId) {
        ArrayList<SearchResultModel> list = new ArrayList<>();
        for (Group g : GroupManager.getInstance().getAllGroup()) {
            SparseArray<String> content = new SparseArray<>();
            if (has(g.getAkeyId(), key)) content.put(4353, g.getAkeyId());
            // A group matches on its id (recorded as content 4353) or on its nickname alone.
            if (content.size() == 0 && !has(g.getNickName(), key)) continue;
            list.add(new GSearchResultModel(3, g.getSimpleName(), content, 1, g.getNickName()));
        }
        keep(searchId, "group_search", list);
        return list;
    }

    private ArrayList<SearchResultModel> searchChannels(String key, long searchId) {
        ArrayList<SearchResultModel> list = new ArrayList<>();
        // blockingFirst waits for the manager's first emitted list, blocking whichever thread runs
        // the callable.
        for (AKChannel c : ChannelManager.getSingleton().getSortedChannelListByNickname().blockingFirst()) {
            if (has(c.nick, key) || has(c.name, key)) list.add(new ChannelSearchResultModel(19, c.name, null, 1, c.nick));
        }
        keep(searchId, "l_c_search", list);
        return list;
    }

    private ArrayList<SearchResultModel> searchBots(String key, long searchId) {
        ArrayList<SearchResultModel> list = new ArrayList<>();
        for (AKBot b : BotManager.getSingleton().getSortedBotListByNickname().blockingFirst()) {
            if (has(b.nick, key) || has(b.name, key)) list.add(new BotSearchResultModel(23, b.name, null, 1, b.nick));
        }
        keep(searchId, "l_b_search", list);
        return list;
    }

    /** The chat messages whose text holds key, by the kind of their chat; only those with targetJid when given. */
    private ArrayList<SearchResultModel> searchMessages(String key, long searchId, String targetJid) {
        // All four message kinds are pre-filled so each one is kept, even when empty. This
        // replaces any earlier rows of that kind for the same search.
        Map<String, ArrayList<SearchResultModel>> kinds = new LinkedHashMap<>();
        for (String k : new String[]{"single_msg_search", "group_msg_search", "ch-m-s", "b-m-s"}) kinds.put(k, new ArrayList<>());
        // Placeholders are, in order: the pattern on the raw data column, the excluded "hide"
        // status, and the chat only when targetJid is given. The params arrays below follow that
        // order, and newest rows come first.
        String sql = "SELECT * FROM im_msg_his WHERE data LIKE ? AND status!=?" + (targetJid == null ? "" : " AND with=?")
                + " ORDER BY timestamp DESC";
        String like = "%" + key + "%";
        String[] params = targetJid == null ? new String[]{like, "hide"} : new String[]{like, "hide", targetJid};
        MessageManager mm = MessageManager.getInstance();
        List<ChatMessage> found = mm.queryForList(mm.chatMessageRowMapper, sql, params);
        ArrayList<SearchResultModel> all = new ArrayList<>();
        for (ChatMessage msg : found) {
            // A % or _ in key acts as a wildcard in LIKE, and the data column holds JSON fields
            // besides the text. This plain substring check keeps only messages whose text really
            // contains key.
            if (!has(msg.getContent(), key)) continue; // the row's data holds the message as JSON: only its text counts
            String with = msg.getWith() == null ? "" : msg.getWith();
            // The chat is the part before '@', so "alice@host" gives "alice". A missing with gives
            // "".
            String name = with.split("@")[0];
            String kind;
            String display;
            // Any chat type other than group, channel or bot, null included, is filed as a single
            // chat. The display name falls back to the bare name when the contact, group, channel
            // or bot is not found.
            if ("group".equals(msg.getChatType())) {
                kind = "group_msg_search";
                Group g = GroupManager.getInstance().getGroupBySimpleName(name);
                display = g == null ? name : g.getNickName();
            } else if ("channel".equals(msg.getChatType())) {
                kind = "ch-m-s";
                AKChannel c = ChannelManager.getSingleton().getChannelByName(name);
                display = c == null ? name : c.nick;
            } else if ("bot".equals(msg.getChatType())) {
                kind = "b-m-s";
                AKBot b = BotManager.getSingleton().getBotByName(name);
                display = b == null ? name : b.nick;
            } else {
                kind = "single_msg_search";
                User u = UserManager.getInstance().getUserInfoByName(name);
                display = u == null ? name : u.getDisplayName();
            }
            SparseArray<String> content = new SparseArray<>();
            content.put(4609, msg.getContent());
            MSearchResultModel m = new MSearchResultModel(5, name, content, 1, display);
            m.setmChatType(msg.getChatType());
            m.setUniqueId(msg.getUniqueId());
            m.setmSrc(msg.getFrom() == null ? null : msg.getFrom().split("@")[0]);
            m.setmSecurity(msg.getSecurity());
            m.setmDestroy(msg.getDestroy());
            m.setmMsgCount(1);
            // The same model object goes into its kind's list and into the joined result.
            kinds.get(kind).add(m);
            all.add(m);
        }
        for (Map.Entry<String, ArrayList<SearchResultModel>> e : kinds.entrySet()) keep(searchId, e.getKey(), e.getValue());
        return all;
    }

    /** The message rows of one chat (its simple name). */
    public ArrayList<SearchResultModel> filterMessageModel(String with, ArrayList<SearchResultModel> list) {
        // Exact match on the row's name. A null with or a null list gives an empty result.
        ArrayList<SearchResultModel> out = new ArrayList<>();
        if (list == null) return out;
        for (SearchResultModel m : list) {
            if (with != null && with.equals(m.getName())) out.add(m);
        }
        return out;
    }

    /** One row per chat: a chat with several matching messages shows their number instead of a message. */
    public ArrayList<SearchResultModel> getMessageModelGroup(ArrayList<SearchResultModel> list) {
        // byChat keeps the first row per chat, which is the newest given the query's order, in
        // first-seen order. counts tallies rows per chat, and rows that are not message models are
        // skipped.
        Map<String, MSearchResultModel> byChat = new LinkedHashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        if (list != null) {
            for (SearchResultModel m : list) {
                if (!(m instanceof MSearchResultModel)) continue;
                byChat.putIfAbsent(m.getName(), (MSearchResultModel) m);
                counts.merge(m.getName(), 1, Integer::sum);
            }
        }
        ArrayList<SearchResultModel> out = new ArrayList<>();
        for (Map.Entry<String, MSearchResultModel> e : byChat.entrySet()) {
            MSearchResultModel first = e.getValue();
            int n = counts.get(e.getKey());
            // Example: three rows for "alice" and one for "bob" give a new alice row with count 3
            // and the original bob row.
            if (n == 1) {
                out.add(first);
                continue;
            }
            // The merged row reuses the first row's content array, and only the chat type and
            // sender are copied. The unique id, security and destroy fields are left as the
            // constructor sets them.
            MSearchResultModel g = new MSearchResultModel(5, first.getName(), first.getmContentArray(), n, first.getDisplayName());
            g.setmChatType(first.getmChatType());
            g.setmSrc(first.getmSrc());
            g.setmMsgCount(n);
            out.add(g);
        }
        return out;
    }

    // ------------------------------------------------------------------ the server's searches

    private Observable<ArrayList<SearchResultModel>> searchUsersOnServer(String kind, Map<String, String> p, long searchId) {
        return Observable.fromCallable(() -> {
            ArrayList<SearchResultModel> list = new ArrayList<>();
            // Each user found gets row type 13, with its id as content 4098 when it has one. The
            // whole list is kept under the caller's kind.
            for (User u : JsonListRequest.list("user_search", p, User.class)) {
                SparseArray<String> content = new SparseArray<>();
                if (!TextUtils.isEmpty(u.getAkeyId())) content.put(4098, u.getAkeyId());
                StgUSearchResultModel m = new StgUSearchResultModel(13, u.getName(), content, 1, u.getDisplayName());
                m.setUser(u);
                list.add(m);
            }
            keep(searchId, kind, list);
            return list;
        });
    }

    /** The server's users matching keys (the key, and for a phone number its country code). */
    public Observable<ArrayList<SearchResultModel>> searchPublicUserFromServerWithRx(String[] keys, long searchId) {
        Map<String, String> p = new HashMap<>();
        // An empty keys array sends an empty key. A second element is sent as the country code,
        // and any further elements are ignored.
        p.put("key", keys.length > 0 ? keys[0] : "");
        if (keys.length > 1) p.put("country_code", keys[1]);
        return searchUsersOnServer("stg_user_search", p, searchId);
    }

    /** Both searches, their users once each. */
    public Observable<ArrayList<SearchResultModel>> searchPublicUserFromServerWithRxAll(String[] keys, String[] phoneKeys, long searchId) {
        // Each inner search first keeps its own rows under "stg_user_search". When both have
        // emitted, zip pairs their results and the merged list overwrites that entry.
        return Observable.zip(searchPublicUserFromServerWithRx(keys, searchId), searchPublicUserFromServerWithRx(phoneKeys, searchId),
                (a, b) -> {
                    ArrayList<SearchResultModel> out = new ArrayList<>(a);
                    for (SearchResultModel m : b) {
                        boolean dup = false;
                        // A phone-search user is dropped only when a user of the same name is
                        // already in the first list. For example, [u1, u2] and [u2, u3] give [u1,
                        // u2, u3]. Rows within the second list are not compared with each other.
                        for (SearchResultModel o : a) dup |= o.getName() != null && o.getName().equals(m.getName());
                        if (!dup) out.add(m);
                    }
                    keep(searchId, "stg_user_search", out);
                    return out;
                });
    }

    /** A user of another server (by its id) by name. */
    public Observable<ArrayList<SearchResultModel>> searchUserFromOtherServerWithRx(String name, long searchId, String serverId) {
        // Kept under "stg_other_user_search", apart from the public user search.
        Map<String, String> p = new HashMap<>();
        p.put("key", name);
        p.put("server_id", serverId);
        return searchUsersOnServer("stg_other_user_search", p, searchId);
    }

    /**
     * Public groups become row type 14 with no content keys.
     */
    public Observable<ArrayList<SearchResultModel>> searchPublicGroupFromServerWithRx(String key, long searchId) {
        return Observable.fromCallable(() -> {
            Map<String, String> p = new HashMap<>();
            p.put("key", key);
            ArrayList<SearchResultModel> list = new ArrayList<>();
            for (Group g : JsonListRequest.list("group_search", p, Group.class)) {
                list.add(new StgGSearchResultModel(14, g.getSimpleName(), null, 1, g.getNickName()));
            }
            keep(searchId, "stg_group_search", list);
            return list;
        });
    }

    /**
     * The search goes by channel inner id. map runs for each list the manager emits, and each one
     * replaces the kept "stg_channel_search" rows.
     */
    public Observable<ArrayList<SearchResultModel>> searchChannelFromServerWithRx(String key, long searchId) {
        return ChannelManager.getSingleton().searchChannelFromServer(key, Akeychat.ChannelQueryRequestType.ChannelInnerIdType)
                .map(channels -> {
                    ArrayList<SearchResultModel> list = new ArrayList<>();
                    for (AKChannel c : channels) list.add(new StgChannelSearchResultModel(20, c.name, null, 1, c.nick));
                    keep(searchId, "stg_channel_search", list);
                    return list;
                });
    }

    /**
     * The search goes by bot inner id. As with channels, every emitted list replaces the kept
     * "stg_bot_search" rows.
     */
    public Observable<ArrayList<SearchResultModel>> searchBotFromServerWithRx(String key, long searchId) {
        return BotManager.getSingleton().searchBotFromServer(key, Akeychat.BotQueryRequestType.BotInnerIdType)
                .map(bots -> {
                    ArrayList<SearchResultModel> list = new ArrayList<>();
                    for (AKBot b : bots) list.add(new StgBotSearchResultModel(24, b.name, null, 1, b.nick));
                    keep(searchId, "stg_bot_search", list);
                    return list;
                });
    }
}
