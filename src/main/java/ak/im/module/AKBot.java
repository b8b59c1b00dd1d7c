package ak.im.module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ak.im.utils.PinyinUtils;

/**
 * A bot (automated account) the user can chat with: a built-in one of the server or a custom AI bot.
 */
public class AKBot {
    public String name;
    public String nick;
    public String botID;
    public String avatarKey;
    public String description;
    public boolean isCustom;
    public boolean isPublic;
    public boolean isDefault;
    public boolean enable = true;
    /**
     * When the bot's chat was pinned to the top, 0 when it is not.
     */
    public long stickTime;
    /**
     * The bot's menu, as the server sent it: a list of {name, type, content}.
     */
    public JSONArray menu;

    public boolean isEnable() {
        return enable;
    }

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
     * The items of a bot menu; entries that are not objects are skipped.
     */
    public static List<BotMenu> getBotMenuList(JSONArray menu) {
        List<BotMenu> list = new ArrayList<>();
        if (menu == null) return list;
        for (int i = 0; i < menu.size(); i++) {
            Object o = menu.get(i);
            if (o instanceof JSONObject) {
                JSONObject j = (JSONObject) o;
                list.add(new BotMenu(j.getString("name"), j.getIntValue("type"), j.getString("content")));
            }
        }
        return list;
    }

    /**
     * One menu item: type 0 opens content as a web page, type 1 puts it in the input box.
     */
    public static class BotMenu {
        public final String name;
        public final int type;
        public final String content;

        public BotMenu(String name, int type, String content) {
            this.name = name;
            this.type = type;
            this.content = content;
        }
    }

    @Override
    public String toString() {
        return "AKBot{" + name + "," + nick + ",custom=" + isCustom + ",enable=" + enable + "}";
    }
}
