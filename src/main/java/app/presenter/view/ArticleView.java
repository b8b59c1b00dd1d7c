package app.presenter.view;

import ak.im.module.IMMessage;

import java.util.ArrayList;

/**
 * A list of channel articles, loaded page by page.
 */
public interface ArticleView {
    /**
     * Shows the first page; null or empty shows the empty hint.
     */
    void initAdapter(ArrayList<IMMessage.ArticleMsgInfo> articles);

    void addData(ArrayList<IMMessage.ArticleMsgInfo> articles);

    void setLoadStatus(int status);

    void notifyDataSetChanged();

    void showQueryingDialog();

    void dismissQueryingDialog();
}
