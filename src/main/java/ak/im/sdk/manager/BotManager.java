package ak.im.sdk.manager;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.event.AKBotEvent;
import ak.im.module.AKBot;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import io.reactivex.Observable;

/**
 * The bots that the user follows, kept for the account, and the bots found by a search (the
 * temporary ones, until the user follows one). Following and searching go to the server.
 */
public class BotManager {
    private static final String TAG = "BotManager";
    private static final String KEY = "bots";
    private static final BotManager singleton = new BotManager();
    private final ConcurrentHashMap<String, AKBot> bots = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AKBot> tempBots = new ConcurrentHashMap<>();

    public static BotManager getSingleton() {
        return singleton;
    }

    /** Loads the followed bots kept for the account. */
    public void init() {
        bots.clear();
        String json = AccountManager2.getInstance().getSimpleData(KEY);
        if (json != null && !json.isEmpty()) {
            AKBot[] list = DatabaseHelper.GSON.fromJson(json, AKBot[].class);
            if (list != null) for (AKBot b : list) bots.put(b.name, b);
        }
        Log.i(TAG, "bots " + bots.size());
    }

    private void save() {
        AccountManager2.getInstance().updateSimpleData(KEY, DatabaseHelper.GSON.toJson(bots.values()));
    }

    /** A followed bot; null when the user does not follow it. */
    public AKBot getBotByName(String name) {
        return name == null ? null : bots.get(name);
    }

    /** A followed bot, from the account's store when it is not loaded yet. */
    public AKBot getBotAnyway(String name) {
        if (bots.isEmpty()) init();
        return getBotByName(name);
    }

    /** A bot found by the last searches. */
    public AKBot getTempBotByName(String name) {
        return name == null ? null : tempBots.get(name);
    }

    public boolean isFollowBot(String name) {
        return getBotByName(name) != null;
    }

    public void putBotIntoMap(AKBot bot) {
        if (bot == null) return;
        bots.put(bot.name, bot);
        save();
        EventBusUtils.sendEvent(new AKBotEvent(bot.name, "asdfasf"));
    }

    public void removeBotFromMap(String name) {
        if (name != null) bots.remove(name);
    }

    public void deleteABotFormDB(String name) {
        removeBotFromMap(name);
        save();
    }

    /** The followed bots by nickname. */
    public Observable<ArrayList<AKBot>> getSortedBotListByNickname() {
        return Observable.fromCallable(() -> {
            ArrayList<AKBot> list = new ArrayList<>(bots.values());
            Collections.sort(list, (a, b) -> a.getSortLetters().compareTo(b.getSortLetters()));
            return list;
        });
    }

    /** Pins (stickTime > 0) or unpins the bot's chat. */
    public void stickBot(String name, long stickTime) {
        AKBot bot = getBotByName(name);
        if (bot == null) return;
        bot.stickTime = stickTime;
        save();
    }

    /** The same, when subscribed; emits the stick time's sign (1 pinned, 0 not). */
    public Observable<Integer> stickBotWithRx(String name, long stickTime) {
        return Observable.fromCallable(() -> {
            stickBot(name, stickTime);
            return stickTime > 0 ? 1 : 0;
        });
    }

    /** Searches the server's bots by key (by name, or by inner id); the found ones are kept as temporary. */
    public Observable<ArrayList<AKBot>> searchBotFromServer(String key, Akeychat.BotQueryRequestType type) {
        return Observable.fromCallable(() -> {
            Map<String, String> p = new HashMap<>();
            p.put("key", key);
            p.put("type", type.name());
            ArrayList<AKBot> list = JsonListRequest.list("bot_query", p, AKBot.class);
            for (AKBot b : list) tempBots.put(b.name, b);
            return list;
        });
    }

    public Observable<Akeychat.OpBaseResult> followBot(String name) {
        return operate("bot_follow", name);
    }

    public Observable<Akeychat.OpBaseResult> unfollowBot(String name) {
        return operate("bot_unfollow", name);
    }

    private Observable<Akeychat.OpBaseResult> operate(String op, String name) {
        Map<String, String> p = new HashMap<>();
        p.put("name", name);
        return ManagerIQ.requestRx(op, p, Akeychat.OpBaseResult.parser());
    }
}
