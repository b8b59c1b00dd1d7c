package ak.im.sdk.manager;

import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.module.AKChannel;
import ak.im.utils.Log;

/** The channels (publishing accounts) that the user follows, kept for the account. */
public class ChannelManager {
    private static final ChannelManager singleton = new ChannelManager();
    private final ConcurrentHashMap<String, AKChannel> channels = new ConcurrentHashMap<>();

    public static ChannelManager getSingleton() {
        return singleton;
    }

    /** Loads the followed channels kept for the account. */
    public void init() {
        channels.clear();
        String json = AccountManager2.getInstance().getSimpleData("channels");
        if (json != null && !json.isEmpty()) {
            AKChannel[] list = DatabaseHelper.GSON.fromJson(json, AKChannel[].class);
            if (list != null) for (AKChannel c : list) channels.put(c.name, c);
        }
        Log.i("ChannelManager", "channels " + channels.size());
    }

    /** The articles of the followed channels come as messages of their channel chats. */
    public void loadArticlesFromServer() {
        Log.i("ChannelManager", "articles of " + channels.size() + " channels come with their chats");
    }
}
