/*
 * Keeps the followed channels in a concurrent map keyed by channel name. That map is stored as one
 * JSON array under the account's simple data key "channels", and the methods that persist a change
 * call save(), which rewrites the whole array. Channels that come from searches or updates and are
 * not followed go to a separate temporary map that is never stored. Searches and article pages are
 * wrapped in fromCallable, so they run only when subscribed. loadArticlesFromServer fills the
 * article cache and getCacheData reads it.
 */
package ak.im.sdk.manager;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.event.AKChannelEvent;
import ak.im.module.AKChannel;
import ak.im.module.IMMessage;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.PinyinUtils;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The channels (publishing accounts) that the user follows, kept for the account, the channels found
 * by a search (temporary, until followed), and the articles that the followed channels published.
 */
public class ChannelManager {
    private static final String TAG = "ChannelManager";
    private static final String KEY = "channels";
    /**
     * Size of the cached first page: the request asks for offset 0 and count 20.
     */
    private static final int ARTICLE_PAGE = 20;
    private static final ChannelManager singleton = new ChannelManager();
    /**
     * Keyed by channel name; a later put with the same name replaces the earlier channel.
     */
    private final ConcurrentHashMap<String, AKChannel> channels = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AKChannel> tempChannels = new ConcurrentHashMap<>();

    /** The first page of the articles of all followed channels, loaded after login. */
    public static class ArticleCache {
        public ArrayList<IMMessage.ArticleMsgInfo> articles;
    }

    /**
     * Written on an io thread by loadArticlesFromServer and read from others. It is null until the
     * first load succeeds and is replaced as a whole rather than changed in place.
     */
    private volatile ArticleCache cacheData;

    public static ChannelManager getSingleton() {
        return singleton;
    }

    /** Loads the followed channels kept for the account. */
    public void init() {
        // Cleared first, so after a reload the map holds only what the store holds.
        channels.clear();
        String json = AccountManager2.getInstance().getSimpleData(KEY);
        if (json != null && !json.isEmpty()) {
            AKChannel[] list = DatabaseHelper.GSON.fromJson(json, AKChannel[].class);
            // If the stored array holds two channels with the same name, the later one wins.
            if (list != null) for (AKChannel c : list) channels.put(c.name, c);
        }
        Log.i(TAG, "channels " + channels.size());
    }

    private void save() {
        AccountManager2.getInstance().updateSimpleData(KEY, DatabaseHelper.GSON.toJson(channels.values()));
    }

    public AKChannel getChannelByName(String name) {
        return name == null ? null : channels.get(name);
    }

    /** A followed channel, from the account's store when it is not loaded yet. */
    public AKChannel getChannelAnyway(String name) {
        // An empty map triggers a reread of the store, so when the user follows no channel, every
        // call reads the store again.
        if (channels.isEmpty()) init();
        return getChannelByName(name);
    }

    public AKChannel getTempChannelByName(String name) {
        return name == null ? null : tempChannels.get(name);
    }

    public boolean isFollowChannel(String name) {
        return getChannelByName(name) != null;
    }

    public void putChannelIntoMap(AKChannel channel) {
        if (channel == null) return;
        channels.put(channel.name, channel);
        save();
        EventBusUtils.sendEvent(new AKChannelEvent(channel.name, "asdfasf"));
    }

    public void removeChannelFromMap(String name) {
        // Changes memory only; deleteAChannelFormDB also saves the change.
        if (name != null) channels.remove(name);
    }

    public void deleteAChannelFormDB(String name) {
        removeChannelFromMap(name);
        save();
    }

    /** Takes the server's newer data of a channel: kept when followed, else as temporary. */
    public void update(AKChannel channel) {
        if (channel == null) return;
        AKChannel old = channels.get(channel.name);
        if (old != null) {
            // The incoming object carries its own stickTime, which would otherwise replace the
            // user's pin.
            channel.stickTime = old.stickTime;
            channels.put(channel.name, channel);
            save();
        } else {
            // A channel the user does not follow is only cached as temporary and is not saved.
            tempChannels.put(channel.name, channel);
        }
    }

    private static String sortKey(AKChannel c) {
        // A null or empty nick falls back to the name. The pinyin is uppercased so that letter
        // case does not change the order, and a null result becomes "", which sorts first.
        String py = PinyinUtils.getPingYin(c.nick == null || c.nick.isEmpty() ? c.name : c.nick);
        return py == null ? "" : py.toUpperCase();
    }

    public Observable<ArrayList<AKChannel>> getSortedChannelListByNickname() {
        return Observable.fromCallable(() -> {
            ArrayList<AKChannel> list = new ArrayList<>(channels.values());
            // sortKey runs on both sides of every comparison, so the pinyin is worked out again
            // for each compare.
            Collections.sort(list, (a, b) -> sortKey(a).compareTo(sortKey(b)));
            return list;
        });
    }

    public void stickChannel(String name, long stickTime) {
        AKChannel c = getChannelByName(name);
        if (c == null) return;
        c.stickTime = stickTime;
        save();
    }

    public Observable<Integer> stickChannelWithRx(String name, long stickTime) {
        return Observable.fromCallable(() -> {
            stickChannel(name, stickTime);
            // Emits from stickTime alone: for example, 0 emits 0 and 1700 emits 1, even when the
            // channel is not followed and nothing was changed.
            return stickTime > 0 ? 1 : 0;
        });
    }

    /** Searches the server's channels by key (by name, or by inner id); the found ones are kept as temporary. */
    public Observable<ArrayList<AKChannel>> searchChannelFromServer(String key, Akeychat.ChannelQueryRequestType type) {
        return Observable.fromCallable(() -> {
            Map<String, String> p = new HashMap<>();
            p.put("key", key);
            p.put("type", type.name());
            ArrayList<AKChannel> list = JsonListRequest.list("channel_query", p, AKChannel.class);
            for (AKChannel c : list) {
                // Followed channels are not copied into the temporary map, but every found channel
                // is returned.
                if (!channels.containsKey(c.name)) tempChannels.put(c.name, c);
            }
            return list;
        });
    }

    public Observable<ArrayList<AKChannel>> queryChannelFromServer(String key, Akeychat.ChannelQueryRequestType type) {
        return searchChannelFromServer(key, type);
    }

    public Observable<Akeychat.OpBaseResult> followChannel(String name) {
        return operate("channel_follow", name);
    }

    public Observable<Akeychat.OpBaseResult> unfollowChannel(String name) {
        return operate("channel_unfollow", name);
    }

    private Observable<Akeychat.OpBaseResult> operate(String op, String name) {
        Map<String, String> p = new HashMap<>();
        p.put("name", name);
        return ManagerIQ.requestRx(op, p, Akeychat.OpBaseResult.parser());
    }

    /** A page of the articles of one channel, or of all followed channels when channelName is null. */
    public Observable<ArrayList<IMMessage.ArticleMsgInfo>> queryArticles(String channelName, int offset, int pageSize) {
        return Observable.fromCallable(() -> {
            Map<String, String> p = new HashMap<>();
            // With a null channelName the parameter is left out, and the request covers all
            // followed channels.
            if (channelName != null) p.put("channel", channelName);
            p.put("offset", String.valueOf(offset));
            p.put("count", String.valueOf(pageSize));
            return JsonListRequest.list("channel_articles", p, IMMessage.ArticleMsgInfo.class);
        });
    }

    public ArticleCache getCacheData() {
        return cacheData;
    }

    /** Loads the first page of the followed channels' articles into the cache, in the background. */
    public void loadArticlesFromServer() {
        // A failed load only logs, and the previous cache stays as it was.
        queryArticles(null, 0, ARTICLE_PAGE)
                .subscribeOn(Schedulers.io())
                .subscribe(list -> {
                    ArticleCache cache = new ArticleCache();
                    cache.articles = list;
                    // The cache is published only after its list is set, so readers never see a
                    // half-built cache.
                    cacheData = cache;
                    Log.i(TAG, "articles cached " + list.size());
                }, e -> Log.w(TAG, "articles not loaded," + e.getMessage()));
    }
}
