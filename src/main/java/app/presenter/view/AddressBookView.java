/*
 * Calls through which the address book screen is told what to show: the member list with the JIDs
 * already picked, search results, load state and totals, a querying dialog, and the confirm
 * button's state for the number of users picked.
 */
package app.presenter.view;

import ak.im.module.User;

import java.util.List;
import java.util.Set;

/**
 * The organization address book page, in display or select mode.
 */
public interface AddressBookView {
    void initAdapter(List<Object> userList, Set<String> selectedUserJidList);

    void fillData(String id, List<Object> userList);

    void fillDataInSearchMode(String id, List<User> users);

    void notifyDataSetChanged();

    void refreshViewAfterClickItem(int index, int newState);

    void setLoadStatus(int status, String id, long fatherId);

    void setTotalUser(long totalUser);

    void showQueryingDialog();

    void dismissQueryingDialog();

    void showToast(int resId);

    void doSomethingAfterClickUserInDisplayMode(User user);

    void updateConfirmBtnStatus(int size);
}
