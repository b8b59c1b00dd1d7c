package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server: its channels (publishing accounts, with their articles) and bots, as the run's
 * options make them (--channels name:nick,..., --articles channel:title,..., --bots name:nick,...), and who follows
 * which (channel_query / bot_query by name or nick, channel_follow / channel_unfollow, bot_follow / bot_unfollow,
 * channel_articles: a page of one channel's articles or of those the user follows; each article's page is a file of the
 * server, files/article-ID).
 */
final class Publishers {
    static final String[] NAMES = {"channel_query", "channel_follow", "channel_unfollow", "channel_articles",
            "bot_query", "bot_follow", "bot_unfollow", "workspace-apps"};
    /** name -> nick, for channels and for bots. */
    private final Map<String, String> channels = new ConcurrentHashMap<>(), bots = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> articles = new ConcurrentHashMap<>();
    /** user -> the channels and bots ("bot:" + name) followed. */
    private final Map<String, Set<String>> follows = new ConcurrentHashMap<>();

    void addChannel(String name, String nick) {
        channels.put(name, nick);
    }

    void addBot(String name, String nick) {
        bots.put(name, nick);
    }

    /** Whether there are channels or bots to show in the workspace. */
    boolean any() {
        return !channels.isEmpty() || !bots.isEmpty();
    }

    /** The nick of bot name, or null when there is no such bot. */
    String botNick(String name) {
        return bots.get(name);
    }

    void addArticle(String channel, String title) {
        List<String[]> l = articles.computeIfAbsent(channel, c -> new ArrayList<>());
        l.add(new String[]{channel + "-" + (l.size() + 1), title, String.valueOf(System.currentTimeMillis())});
        // the article's page, kept as a file of the server (its key is the article's address)
        Files.put("files/article-" + channel + "-" + l.size(), ("<html><body><h1>" + title + "</h1></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The answer to request name of user, or null when it is not one of these. */
    MessageLite answer(String name, String user, Map<String, String> p) {
        if (!java.util.Arrays.asList(NAMES).contains(name)) return null;
        boolean bot = name.startsWith("bot_");
        Map<String, String> all = bot ? bots : channels;
        String key = p.getOrDefault(p.containsKey("key") ? "key" : "name", "");
        Set<String> mine = follows.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
        Akeychat.JsonListResponse.Builder list = Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.ok());
        switch (name) {
            case "channel_query":
            case "bot_query":
                all.forEach((n, nick) -> {
                    if (key.isEmpty() || n.contains(key) || nick.contains(key)) list.addItems(item(bot, n, nick).toString());
                });
                return list.setTotalCount(list.getItemsCount()).build();
            case "workspace-apps": // the workspace's groups of apps: the channels (appType 2) and the bots (appType 3)
                for (Map<String, String> m : List.of(channels, bots)) {
                    if (m.isEmpty()) continue;
                    JsonObject cat = new JsonObject();
                    cat.addProperty("name", m == bots ? "Bots" : "Channels");
                    com.google.gson.JsonArray apps = new com.google.gson.JsonArray();
                    m.forEach((n, nick) -> {
                        JsonObject a = new JsonObject();
                        a.addProperty("appId", n);
                        a.addProperty("name", nick);
                        a.addProperty("appType", m == bots ? 3 : 2);
                        apps.add(a);
                    });
                    cat.add("apps", apps);
                    list.addItems(cat.toString());
                }
                return list.setTotalCount(list.getItemsCount()).build();
            case "channel_articles": {
                List<String[]> found = new ArrayList<>();
                for (String c : channels.keySet())
                    if (c.equals(p.get("channel")) || (p.get("channel") == null && mine.contains(c))) found.addAll(articles.getOrDefault(c, List.of()));
                found.sort((x, y) -> y[2].compareTo(x[2]));
                int from = Math.min(Integer.parseInt(p.getOrDefault("offset", "0")), found.size());
                for (String[] a : found.subList(from, Math.min(from + Integer.parseInt(p.getOrDefault("count", "20")), found.size()))) {
                    JsonObject j = new JsonObject();
                    j.addProperty("articleId", a[0]);
                    j.addProperty("articleTitle", a[1]);
                    j.addProperty("articleUrl", "files/article-" + a[0]);
                    j.addProperty("channelNick", channels.get(a[0].substring(0, a[0].lastIndexOf('-'))));
                    j.addProperty("timestamp", Long.parseLong(a[2]));
                    list.addItems(j.toString());
                }
                return list.setTotalCount(found.size()).build();
            }
            default: { // follow / unfollow
                if (!all.containsKey(key)) return AkIqs.fail(1, "no such " + (bot ? "bot" : "channel") + ": " + key);
                if (name.endsWith("_follow")) mine.add((bot ? "bot:" : "") + key);
                else mine.remove((bot ? "bot:" : "") + key);
                return AkIqs.ok();
            }
        }
    }

    private static JsonObject item(boolean bot, String name, String nick) {
        JsonObject j = new JsonObject();
        j.addProperty("name", name);
        j.addProperty("nick", nick);
        j.addProperty(bot ? "botID" : "channelID", name);
        j.addProperty("isPublic", true);
        return j;
    }
}
