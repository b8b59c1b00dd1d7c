package ak.im.sdk.manager;

import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.module.AKBot;
import ak.im.utils.Log;

/** The bots that the user follows, kept for the account. */
public class BotManager {
    private static final BotManager singleton = new BotManager();
    private final ConcurrentHashMap<String, AKBot> bots = new ConcurrentHashMap<>();

    public static BotManager getSingleton() {
        return singleton;
    }

    /** Loads the followed bots kept for the account. */
    public void init() {
        bots.clear();
        String json = AccountManager2.getInstance().getSimpleData("bots");
        if (json != null && !json.isEmpty()) {
            AKBot[] list = DatabaseHelper.GSON.fromJson(json, AKBot[].class);
            if (list != null) for (AKBot b : list) bots.put(b.name, b);
        }
        Log.i("BotManager", "bots " + bots.size());
    }
}
