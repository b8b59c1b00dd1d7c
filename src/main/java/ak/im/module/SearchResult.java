package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/**
 * A user found by an id or phone-number search: the user, the number searched and whether it was
 * an id (else a phone number). getInstance() holds the list of the last search, for the screen
 * that shows it.
 */
public class SearchResult {
    private static final SearchResult INSTANCE = new SearchResult(null, null, false);

    private final List<SearchResult> list = new ArrayList<>();
    private final User user;
    private final String num;
    private final boolean asimIdSearch;

    public SearchResult(User user, String num, boolean asimIdSearch) {
        this.user = user;
        this.num = num;
        this.asimIdSearch = asimIdSearch;
    }

    public static SearchResult getInstance() {
        return INSTANCE;
    }

    /** The results of the last search (on the instance only); callers may change it. */
    public List<SearchResult> getList() {
        return list;
    }

    public User getUser() {
        return user;
    }

    public String getNum() {
        return num;
    }

    public boolean isAsimIdSearch() {
        return asimIdSearch;
    }
}
