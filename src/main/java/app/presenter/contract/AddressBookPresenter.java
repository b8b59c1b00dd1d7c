/*
 * Declares the address book's operations: querying by department id or keyword, loading pages with
 * or without clearing the adapter list, user counts per organization group and for users outside
 * any organization, and the select-mode selection, which is read back as objects or as jids and
 * changed by clicks or removal.
 */
package app.presenter.contract;

import ak.im.module.OrganizationBean;
import ak.im.module.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the organization address book page by page and keeps the users picked in select mode.
 */
public interface AddressBookPresenter {
    void queryDepartment(long department_id, boolean show_dialog);

    void queryAddressBook(String keyWords, boolean show_dialog);

    void loadAddressPage(int page, boolean show_dialog, boolean clear_adapter_list);

    void loadNextPage(long departmentId, int pageNO);

    void cancelQuery();

    int getChildUserCount(int groupPosition, OrganizationBean parentGroup);

    int getNoOrgUserCount();

    int getOrgPosition(OrganizationBean parentGroup);

    long getTotalUserCount();

    int indexOfUser(User user);

    List<Object> getSelectedUser();

    ArrayList<String> getSelectedUserJidList();

    void removeSelectedUser(User user);

    void handleItemClickWhenSelectMode(int position);

    void handleItemClickWhenDisplayMode(int position);

    void handleUserClickWhenSelectMode(User user);

    void handleSelectedItemClick(int index);

    void destroy();
}
