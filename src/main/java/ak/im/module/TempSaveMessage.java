package ak.im.module;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The unsent drafts of the chats, kept while the app runs: per chat (keyed by its JID) the input
 * text, the burn mode it was written in and, in groups, the users it @-mentions.
 */
public class TempSaveMessage {
    private static final TempSaveMessage INSTANCE = new TempSaveMessage();

    private final Map<String, CharSequence> tempSaveMapList = new HashMap<>();
    private final Map<String, String> tempSaveForBurnList = new HashMap<>();
    private final Map<String, List<User>> tempSaveForAtMessageUserList = new HashMap<>();

    private TempSaveMessage() {
    }

    public static TempSaveMessage getInstance() {
        return INSTANCE;
    }

    public Map<String, CharSequence> getTempSaveMapList() {
        return tempSaveMapList;
    }

    public Map<String, String> getTempSaveForBurnList() {
        return tempSaveForBurnList;
    }

    public Map<String, List<User>> getTempSaveForAtMessageUserList() {
        return tempSaveForAtMessageUserList;
    }

    /**
     * Saves the draft of the chat with (a copy of the text, with its spans). The @ users are kept
     * for a group chat only, as an ArrayList; a group draft without them drops any kept list.
     */
    public void saveMessage(String with, CharSequence message, String burnMode, List<User> atUsers, boolean isGroup) {
        tempSaveMapList.put(with, new SpannableStringBuilder(message));
        if (burnMode != null) {
            tempSaveForBurnList.put(with, burnMode);
        } else {
            tempSaveForBurnList.remove(with);
        }
        if (isGroup && atUsers != null && !atUsers.isEmpty()) {
            tempSaveForAtMessageUserList.put(with, new ArrayList<>(atUsers));
        } else {
            tempSaveForAtMessageUserList.remove(with);
        }
    }

    /** Drops the whole draft of the chat with. */
    public void removeList(String with) {
        tempSaveMapList.remove(with);
        tempSaveForBurnList.remove(with);
        tempSaveForAtMessageUserList.remove(with);
    }
}
