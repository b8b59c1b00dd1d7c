package ak.im.module;

/**
 * One row of the search screen. type is the row kind and the adapter's view type (1 user, 2 more
 * users, 3 group, 4 more groups, 5 message, 6 more messages, 10 call log, 11 more call logs,
 * 12 section title, 13/14 server user/group, 17 search-more, 19/20 channel, 23/24 bot, ...);
 * name is the matched user/group/channel/bot name, count the size a "more" row stands for and
 * displayName the text shown.
 */
public class SearchResultModel {
    private int type;
    private String name;
    private int count;
    private String displayName;

    public SearchResultModel() {
    }

    public SearchResultModel(int type, String name, int count, String displayName) {
        this.type = type;
        this.name = name;
        this.count = count;
        this.displayName = displayName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return "SearchResultModel{type=" + type + ", name=" + name + ", count=" + count + ", displayName=" + displayName + "}";
    }
}
