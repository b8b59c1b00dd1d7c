package app.presenter.contract;

/**
 * Loads the articles of a channel, or of all followed channels, page by page.
 */
public interface ArticlePresenter {
    /**
     * Loads the first page again.
     */
    void loadArticles();

    void loadNextPage();

    void destroy();
}
