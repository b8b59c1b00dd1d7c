package app.presenter.view;

import ak.im.module.Group;

import java.util.List;

/**
 * The list of public groups, searched by keyword and loaded page by page.
 */
public interface PublicGroupView {
    /**
     * Binds the list the presenter keeps filling.
     */
    void initAdapter(List<Group> groups);

    void notifyDataSetChanged();

    /**
     * 1 loading, 2 the total shown, 3 nothing found (info is the keyword, or null), 4 all loaded.
     */
    void setLoadStatus(int status, String info);

    void setTotalUser(long total);

    void showQueringDialog();

    void dismissQueringDialog();
}
