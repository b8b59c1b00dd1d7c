package ak.im.module;

import android.text.TextUtils;

import ak.im.utils.PinyinUtils;

/**
 * A channel: an account of an organisation that publishes articles to its followers.
 */
public class AKChannel {
    public String name;
    public String nick;
    public String channelID;
    public String avatarKey;
    public String description;
    public String org;
    public String orgDes;
    public boolean isPublic;
    public boolean isDefault;
    /**
     * The first pinyin letter of the nickname, upper case, or "#".
     */
    public String getSortLetters() {
        String py = PinyinUtils.getPingYin(TextUtils.isEmpty(nick) ? name : nick);
        if (TextUtils.isEmpty(py)) return "#";
        String letter = py.substring(0, 1).toUpperCase();
        return letter.matches("[A-Z]") ? letter : "#";
    }

    /**
     * When the channel's chat was pinned to the top, 0 when it is not.
     */
    public long stickTime;

    @Override
    public String toString() {
        return "AKChannel{" + name + "," + nick + "}";
    }
}
