/*
 * Presenter for an organization address book. It keeps departments and their users in one flat
 * list shared with the view's adapter, and it handles picking users to add to a group.
 * queryDepartment loads the top level, fetching and inflating the organization tree first when the
 * id is not positive, or else a department's first page. loadNextPage fetches further pages of a
 * department, and queryAddressBook runs a keyword search of public users. One loading flag and one
 * disposable serialize these loads: a call made while a load is running is dropped, and each new
 * load disposes the previous observer. Queries run on the io scheduler, and results reach the view
 * on the main thread.
 */
package app.presenter;

import ak.im.module.AddressBookInfo;
import ak.im.module.Group;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;
import ak.smack.PageResult;

import android.text.TextUtils;

import ak.im.utils.StringUtils;

import app.presenter.contract.AddressBookPresenter;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import ak.im.R;

import ak.im.listener.UserSelectListener;

import app.presenter.view.AddressBookView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AddressBookOrgPresenter implements AddressBookPresenter {
    /**
     * When set, members of this group are shown as unselectable.
     */
    public String groupSimpleName;
    public String queryKeyword;
    private final AddressBookView view;
    private String logTag = "IAddressBookOrgArchPresenterImpl";
    private final int pageSize = 20;
    /**
     * Mixed list of OrganizationBean headers and User rows, handed to the adapter in the
     * constructor. The position-based counts below expect each department's users to follow its
     * header.
     */
    private List<Object> users;
    /**
     * Set while a request is in flight; onNext, onError, onComplete or cancelQuery clear it.
     */
    private boolean loading;
    private long departmentId;
    private ApiObserver disposable;
    /**
     * Stays null when there is no group name or the group is not found.
     */
    private Set<String> groupMemberNames;
    /**
     * Server-reported total that loadNextPage compares with the loaded users to stop paging.
     */
    private long totalUserCount;

    public AddressBookOrgPresenter(AddressBookView v, String group_simple_name) {
        this.view = v;
        this.groupSimpleName = group_simple_name;
        this.users = new ArrayList<>();
        initGroupMembers();
    }

    /**
     * Counts only User rows, so department headers do not inflate the loaded count.
     */
    private long countUsers() {
        if (users == null) {
            return 0L;
        }
        int count = 0;
        for (Object user : users) {
            if (user instanceof User) {
                count++;
            }
        }
        return count;
    }

    /**
     * 初始化添加到群组的用户列表
     */
    private void initGroupMembers() {
        if (!TextUtils.isEmpty(groupSimpleName)) {
            Group group = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
            if (group != null) {
                groupMemberNames = group.getMemberNamesSet();
            }
        }
        view.initAdapter(users, groupMemberNames);
    }

    /**
     * A blocking call run on the io thread; loadAddressPage passes its page number here as the
     * offset.
     */
    private void queryPublicUsers(int offset, ObservableEmitter e) throws Exception {
        e.onNext(UserManager.getInstance().queryPublicUser(queryKeyword, offset, pageSize, Boolean.TRUE, null));
        e.onComplete();
    }

    @Override
    public int getChildUserCount(int groupPosition, OrganizationBean parentGroup) {
        // A null parent at position 0 counts the whole list. Otherwise the scan moves forward from
        // groupPosition and counts users of parentGroup's department. It stops at a user of the
        // parent's own parent or at a header with the same parent. Example: [A, u1(A), u2(A), B]
        // where B shares A's parent, starting at 1, gives 2.
        if (groupPosition == 0 && parentGroup == null) {
            return users.size();
        }
        int c = 0;
        for (int i = groupPosition; i < users.size(); i++) {
            Object obj = users.get(i);
            if (obj instanceof User) {
                User cuser = (User) obj;
                if (Long.toString(cuser.getmDepartment()).equals(parentGroup.mId)) {
                    c++;
                } else if (Long.toString(cuser.getmDepartment()).equals(parentGroup.mParentId)) {
                    break;
                }
            } else if (obj instanceof OrganizationBean) {
                if (((OrganizationBean) obj).getmParentId().equals(parentGroup.getmParentId())) {
                    break;
                }
            }
        }
        return c;
    }

    @Override
    public int getNoOrgUserCount() {
        // Counts the users after the last department header, scanning from the end: [A, u1, B, u2,
        // u3] gives 2, and a list with no header counts every user.
        if (this.users == null) {
            return 0;
        }
        int count = 0;
        for (int i = this.users.size() - 1; i >= 0; i--) {
            final Object obj = this.users.get(i);
            if (obj instanceof User) {
                count++;
            } else if (obj instanceof OrganizationBean) {
                break;
            }
        }
        return count;
    }

    @Override
    public int getOrgPosition(OrganizationBean parentGroup) {
        // Tries equals first, then matches by department id, so another instance of the same
        // department still resolves; returns -1 if it is absent.
        int parentGroupId = this.users.indexOf(parentGroup);
        if (parentGroupId != -1) {
            return parentGroupId;
        }
        for (Object obj : users) {
            if (obj instanceof OrganizationBean) {
                OrganizationBean findBean = (OrganizationBean) obj;
                if (findBean.getmId().equals(parentGroup.getmId())) {
                    return users.indexOf(obj);
                }
            }
        }
        return -1;
    }

    @Override
    public List<Object> getSelectedUser() {
        return UserManager.getInstance().getSelectedUserList();
    }

    @Override
    public ArrayList<String> getSelectedUserJidList() {
        ArrayList<String> jidList = new ArrayList<>();

        // The double cast treats the selected list as Users without checking its elements.
        ArrayList<User> users = (ArrayList<User>) (ArrayList) UserManager.getInstance().getSelectedUserList();
        for (User user : users) {
            jidList.add(user.getJID());
        }
        return jidList;
    }

    @Override
    public long getTotalUserCount() {
        return totalUserCount;
    }

    @Override
    public void handleItemClickWhenSelectMode(int position) {
        // position must point at a User row; a header row would fail the cast.
        final Object object = users.get(position);
        handleUserClickWhenSelectMode((User) object);
    }

    @Override
    public void handleItemClickWhenDisplayMode(int position) {
    }

    @Override
    public void handleSelectedItemClick(int index) {
        User user = (User) UserManager.getInstance().getSelectedUserList().get(index);
        handleUserClickWhenSelectMode(user);

    }

    @Override
    public void handleUserClickWhenSelectMode(User user) {
        // position is -1 when the user is not in the loaded list, and it is passed to the view as
        // is.
        int position = indexOfUser(user);
        ArrayList<UserSelectListener> userSelectListeners = UserManager.getInstance().getUserSelectListeners();
        //如果用户之前没有被选择，则添加
        if (!UserManager.getInstance().isUserSelected(user)) {
            //如果没有在选择的列表和群组列表中，才他被选中。
            if (!AccountManager2.getInstance().getUsername().equals(user.getName())
                    && ((groupMemberNames == null) || !groupMemberNames.contains(user.getName()))) {

                // This method does not add the user to the selected list itself; it tells each
                // listener with true and then refreshes the row.
                if (userSelectListeners != null) {
                    for (UserSelectListener listener : userSelectListeners) {
                        listener.callback(user, true);
                    }
                }
                view.refreshViewAfterClickItem(position, -1);
            } else { //如果在群组列表和选择列表中，则忽略本动作
                Log.w(logTag, "user is already in the group.user name:" + user.getName());
            }
        } else {
            //否则，移除该用户
            removeSelectedUser(user);
            // The user is removed from UserManager before the listeners are told false.
            if (userSelectListeners != null) {
                for (UserSelectListener l : userSelectListeners) {
                    l.callback(user, false);
                }
            }
            view.refreshViewAfterClickItem(position, -1);
        }
    }

    /**
     * 获取用户的索引号
     *
     * @param user 用户
     * @return 索引号
     */
    @Override
    public int indexOfUser(User user) {
        // Falls back to matching by name when equals finds nothing, skipping header rows; returns
        // -1 if there is still no match.
        int position_in_list = users.indexOf(user);
        if (position_in_list == -1) {
            int size = users.size();
            for (int i = 0; i < size; i++) {
                if (!(users.get(i) instanceof User)) {
                    continue;
                }
                User user1 = (User) users.get(i);
                if (user1.getName().equals(user.getName())) {
                    return i;
                }
            }
        }
        return position_in_list;
    }

    @Override
    public void loadAddressPage(int page, boolean show_dialog, boolean clear_adapter_list) {
        // The dialog is shown even when the call is then dropped because a load is running.
        if (show_dialog) {
            view.showQueryingDialog();
        }
        if (loading) {
            Log.w(logTag, "loading address book");
            return;
        }
        loading = true;
        // The old observer is disposed so only the newest load updates the view.
        if (disposable != null) {
            disposable.dispose();
        }
        disposable = new ApiObserver<AddressBookInfo>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueryingDialog();
                view.showToast(R.string.load_err_try_later);
                view.setLoadStatus(3, null, 16842960L);
                loading = false;
            }


            @Override
            public void onNext(AddressBookInfo addressBookInfo) {
                loading = false;
                view.dismissQueryingDialog();
                totalUserCount = addressBookInfo.mTotalCount;
                List<User> result = addressBookInfo.mUsers;
                // The list is cleared only when results arrive, so the old rows stay visible while
                // the search runs.
                if (clear_adapter_list) {
                    users.clear();
                    view.notifyDataSetChanged();
                }
                if (null != result) {
                    view.fillDataInSearchMode(queryKeyword, result);
                }
            }

            @Override
            public void onComplete() {
                loading = false;
                view.dismissQueryingDialog();
            }
        };


        Observable.create(e -> queryPublicUsers(page, e))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(disposable);
    }

    @Override
    public void loadNextPage(long departmentId, int pageNO) {
        Log.i(logTag, "total count is:" + totalUserCount + ",current size:" + users.size());
        // Paging stops once the User rows, headers excluded, reach the server total, and the view
        // is given status 2 for this department.
        if (totalUserCount <= countUsers()) {
            Log.w(logTag, "load all users do not need load more");
            view.setLoadStatus(2,
                    null, departmentId);
            return;
        }
        if (loading) {
            Log.w(logTag, "loading next page address book");
            return;
        }
        loading = true;

        if (disposable != null) {
            disposable.dispose();
        }

        // k is the department id as a string, used as the key for fillData.
        final String k = departmentId + StringUtils.getEmptyStr();
        disposable = new ApiObserver<PageResult>() {
            @Override
            public void onError(Throwable e) {
                loading = false;
                e.printStackTrace();
                view.showToast(R.string.load_err_try_later);
                view.dismissQueryingDialog();
                view.setLoadStatus(3,
                        null, departmentId);
            }


            @Override
            public void onNext(PageResult pageResultBean) {
                loading = false;
                List<Object> datas = pageResultBean.items;
                view.dismissQueryingDialog();
                view.fillData(k, datas);

            }

            @Override
            public void onComplete() {
                view.dismissQueryingDialog();
                loading = false;
            }
        };
        Observable orgObservable = UserManager.getInstance().queryDepartment(departmentId, pageNO, pageSize, false);
        orgObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposable);

    }

    @Override
    public void queryAddressBook(String keyWords, boolean show_dialog) {
        // A new search replaces the keyword and reloads from offset 0, with the list cleared on
        // arrival.
        queryKeyword = keyWords;
        loadAddressPage(0, show_dialog, true);
    }

    @Override
    public void queryDepartment(long department_id, boolean show_dialog) {
        if (show_dialog) {
            view.showQueryingDialog();
        }
        if (loading) {
            Log.w(logTag, "loading address book");
            return;
        }
        loading = true;
        if (disposable != null) {
            disposable.dispose();
        }
        // The id is stored before the request so that inflateDepartments and later pages use it.
        departmentId = department_id;
        disposable = new ApiObserver<PageResult>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueryingDialog();
                view.showToast(R.string.load_err_try_later);
                loading = false;

            }

            @Override
            public void onNext(PageResult result) {
                loading = false;
                view.dismissQueryingDialog();
                if (result == null) {
                    Log.w(logTag, "query result is empty");
                    return;
                }
                // Only a root query (id 0) resets the total and clears the list; a department
                // query passes its first page to fillData under its id key.
                if (department_id == 0L) {
                    totalUserCount = result.getTotalCount();
                    view.setTotalUser(totalUserCount);
                    users.clear();
                    view.notifyDataSetChanged();//清空
                }
                List<Object> datas = result.items;
                if (null != datas) {
                    view.fillData(department_id + StringUtils.getEmptyStr(), datas);
                }
            }

            @Override
            public void onComplete() {
                view.dismissQueryingDialog();
                loading = false;
            }
        };
        Observable orgObservable;
        // Non-positive ids fetch the organization tree, inflate it in EnterpriseManager, then
        // query the stored id's first page with the last flag true; positive ids only query page
        // 1.
        if (department_id <= 0) {
            orgObservable = EnterpriseManager.getInstance().queryOrganizationFromServer().flatMap(this::inflateDepartments);
        } else {
            orgObservable = UserManager.getInstance().queryDepartment(departmentId, 1, pageSize, false);
        }
        orgObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposable);
    }

    private ObservableSource inflateDepartments(ArrayList<OrganizationBean> groups) throws Exception {
        EnterpriseManager.getInstance().inflateOrganizationData(groups, true);
        return UserManager.getInstance().queryDepartment(departmentId, 1, pageSize, true);
    }

    @Override
    public void removeSelectedUser(User user) {
        UserManager.getInstance().removeSelectedUser(user);
    }

    @Override
    public void cancelQuery() {
        // loading is cleared here only when there was an observer to dispose.
        if (disposable != null) {
            disposable.dispose();
            loading = false;
        }
    }

    @Override
    public void destroy() {
        // Unlike cancelQuery, this leaves the loading flag as it is.
        if (disposable != null) {
            disposable.dispose();
        }
    }


}
