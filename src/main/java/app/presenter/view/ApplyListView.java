/*
 * Callbacks a screen offers to code that queries its apply list. The screen supplies the phone,
 * the ID and its host activity, and receives either the resulting list or a failure.
 */
package app.presenter.view;

import ak.im.module.ApplyItem;
import ak.im.ui.activity.IBaseActivity;

import java.util.ArrayList;

public interface ApplyListView {
    void displayOperationView();

    void hideOperationView();

    void refreshUIAfterQuerySuccess(ArrayList<ApplyItem> applyList);

    void refreshUIAfterQueryFailed();

    void initView();

    IBaseActivity getIBaseActivity();

    String getPhone();

    String getID();
}
