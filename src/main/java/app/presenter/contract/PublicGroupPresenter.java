package app.presenter.contract;

/**
 * Searches the public groups of the server, page by page.
 */
public interface PublicGroupPresenter {
    /**
     * Starts a new search; a null keyword lists all public groups.
     */
    void queryPublicGroup(String keyword, boolean showDialog);

    void loadNextPage();

    void cancelQuery();

    void destroy();
}
