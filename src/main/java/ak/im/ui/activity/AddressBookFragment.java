/*
 * Shows the enterprise address book as an expandable organization tree in a RecyclerView.
 * Depending on the public action field, it lets the user browse contacts, pick users for a group
 * invite, a new group or a plain result, or pick a department. The fragment builds an
 * AddressBookOrgPresenter, asks it for department or search data, and receives results through the
 * AddressBookView methods such as initAdapter, fillData and setLoadStatus. Rx subscriptions and
 * the user-select listener are released in onDestroy. The action, departmentId and groupSimpleName
 * fields are read while the view is built, so they must be set before onCreateView runs.
 */
package ak.im.ui.activity;

import ak.im.module.AddressLoadStatus;
import ak.im.module.Group;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import app.im.task.BackgroundTask;
import app.im.task.CreateGroupTask;
import ak.im.ui.view.HorizontalListView;
import ak.im.ui.view.OrgTreeAdapter;
import ak.im.ui.view.ProgressDialog;
import ak.im.ui.view.SelectedUserAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.presenter.contract.AddressBookPresenter;
import app.presenter.AddressBookOrgPresenter;
import app.presenter.view.AddressBookView;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxAdapterView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import ak.im.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ak.im.listener.BaseUserSelectListener;
import ak.im.listener.UserSelectListener;

import ak.im.utils.StringUtils;

public class AddressBookFragment extends BaseFragment implements AddressBookView {
    private View rootView;
    private RecyclerView addressListView = null;
    private HorizontalListView selectedUserListView = null;
    private TextView confirmButton = null;//确认
    private OrgTreeAdapter adapter;
    private ProgressDialog progressDialog;
    private EditText searchEditText;
    private View bottomSelectView;
    /**
     * Time in milliseconds of the last accepted tree item click; onItemClick drops clicks that
     * come less than 500 ms after it.
     */
    long lastClickTime;
    private Activity hostActivity;
    //查询模式
    public static int searchMode = 3;
    private AddressBookPresenter presenter;
    /**
     * Boxed flag read from the arguments and handed to BaseUserSelectListener; it stays null when
     * the fragment has no arguments.
     */
    private Boolean radioMode;
    /**
     * Chooses the bottom bar, the confirm handler and the select mode in initViews and
     * initAdapter; the values compared are add_group_member, select_any_users, create_group and
     * set_department, and any other value gives a list with no bottom bar.
     */
    public String action;
    /**
     * Department queried with the second argument true, right after the root query, when action is
     * set_department.
     */
    public long departmentId;
    public String groupSimpleName;
    /**
     * Holds the confirm, strip-click and search subscriptions so onDestroy can clear them
     * together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private UserSelectListener userSelectListener;
    private SelectedUserAdapter selectedUserAdapter = null;
    /**
     * JIDs from the forbidden_list argument; for select_any_users they seed the adapter's selected
     * set when the presenter passes none.
     */
    private ArrayList<String> forbiddenList;
    // 用于指定最大选择用户数
    private int maxCount = -1;
    // 用于提示消息中使用的前缀
    private String hintPrefix;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        hostActivity = getActivity();
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: no forbidden list, radioMode null,
        // maxCount -1 (which skips the limit check in confirmSelection) and no hint prefix.
        if (args != null) {
            forbiddenList = args.getStringArrayList("forbidden_list");
            radioMode = args.getBoolean("radioMode", false);
            maxCount = args.getInt("EXTRA_INT_MAX_COUNT", -1);
            hintPrefix = args.getString("hint_prefix");
        }
        rootView = inflater.inflate(R.layout.fragment_address_book_org_arch, container,false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Wires the widgets for the current action, subscribes the search box, then creates the
     * presenter and asks for the root department, id 0.
     */
    private void initViews(View view) {
        addressListView = view.findViewById(R.id.address_book_listview);
        searchEditText = view.findViewById(R.id.search_enterprise_address_book);
        bottomSelectView = view.findViewById(R.id.bottom_select_view);
        selectedUserListView = view.findViewById(R.id.selected_user_list);
        if ("add_group_member".equals(action) || "select_any_users".equals(action)) {
            bottomSelectView.setVisibility(View.VISIBLE);
            confirmButton = view.findViewById(R.id.confirm_btn);
            // throttleFirst passes the first click and ignores further clicks for 500 ms, so one
            // quick double tap confirms only once.
            Disposable confirmDisp = RxView.clicks(confirmButton)
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe(this::confirmSelection);
            // Starts disabled with zero selected; the select listener's callback updates the label
            // and state as the selection changes.
            updateConfirmBtnStatus(0);
            disposables.add(confirmDisp);
        } else if ("create_group".equals(action)) {
            bottomSelectView.setVisibility(View.VISIBLE);
            confirmButton = view.findViewById(R.id.confirm_btn);
            Disposable confirmDisp = RxView.clicks(confirmButton)
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe(this::onConfirmClick);
            disposables.add(confirmDisp);
        } else if ("set_department".equals(action)) {
            // Department picking shows no confirm bar and hides the search box too.
            bottomSelectView.setVisibility(View.GONE);
            searchEditText.setVisibility(View.GONE);
        } else {
            bottomSelectView.setVisibility(View.GONE);
        }

        bindSearchInput();

        presenter = new AddressBookOrgPresenter(this, groupSimpleName);
        //初始化界面显示
        presenter.queryDepartment(0,false);

        if ("set_department".equals(action)) {
            // Runs after the root query, with the second argument true, to load the preset
            // department.
            presenter.queryDepartment(departmentId, true);
        }
    }

    /**
     * Shows the users held in UserManager's selected list in the horizontal strip and registers a
     * listener whose callback refreshes that strip and the confirm button count after each
     * selection change; tapping a strip item goes to the presenter through onSelectedItemClick.
     */
    private void initSelectedUserList() {
        selectedUserAdapter = new SelectedUserAdapter(hostActivity, UserManager.getInstance().getSelectedUserList());
        if (selectedUserListView.getAdapter() == null)
            selectedUserListView.setAdapter(selectedUserAdapter);

        userSelectListener = new BaseUserSelectListener(hostActivity, radioMode) {
            @Override
            public void callback(Object obj, boolean isFinished) {
                super.callback(obj, isFinished);
                selectedUserAdapter.notifyDataSetChanged();
                updateConfirmBtnStatus(selectedUserAdapter.getCount());
            }
        };

        UserManager.getInstance().registerUserSelectListener(userSelectListener);
        Disposable itemClickDisp = RxAdapterView.itemClicks(selectedUserListView)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(this::onSelectedItemClick);
        disposables.add(itemClickDisp);
    }

    /**
     * throttleLast(737 ms) emits only the latest text of each window, so fast typing causes at
     * most one query per window; values move to the main thread before onSearchTextChanged runs,
     * and errors go to AkeyChatUtils.logRXException.
     */
    private void bindSearchInput() {
        //输入框输入文字
        Disposable disposable = RxTextView.textChanges(searchEditText)
                .throttleLast(737, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSearchTextChanged, AkeyChatUtils::logRXException);
        disposables.add(disposable);
        //输入框输入键盘
        searchEditText.setOnKeyListener(this::onSearchKey);
    }

    /**
     * Builds the tree adapter in show mode 7, the mode in which onItemClick hands user taps to the
     * presenter's selection handling instead of opening the user card, then sets up the
     * selected-user strip.
     */
    private void initSelectMode(List<Object> userList, Set<String> selectedUserJidList) {
        if ("select_any_users".equals(action)) {
            // 选择任意用户时，把禁止列表放入已选集合
            if (forbiddenList != null && selectedUserJidList == null) {
                // A new set is built only when the presenter passed null; a non-null set is used
                // as given and the forbidden list is not merged into it.
                selectedUserJidList = new HashSet<>();
                selectedUserJidList.addAll(forbiddenList);
            }
        }
        adapter = new OrgTreeAdapter(hostActivity, userList, false, selectedUserJidList);
        adapter.setShowMode(7);
        initSelectedUserList();
    }

    /**
     * 显示提示信息。
     * @param msg 提示信息
     */
    private void showHint(String msg) {
        // Requires the host to be an AddressBookActivity; any other host makes this cast throw.
        AddressBookActivity activity = (AddressBookActivity) getActivity();
        activity.getIBaseActivity().showHintDialog(msg);
    }

    /**
     * 将选择的用户入群。
     */
    private void inviteMembers() {
        // Any failure, including a group not found by groupSimpleName, ends in the catch block,
        // which shows the exception message, or its toString when the message is null.
        try {
            //邀请xx 加入 xx群
            Group group = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
            // Invites the JIDs the presenter currently holds as selected into the group found by
            // groupSimpleName.
            String errorMsg = GroupManager.getInstance().inviteMemberIntoExistGroup(group.getName(), presenter.getSelectedUserJidList());
            // Null or the string success counts as done: every registered select listener is told
            // to finish its activity and clear the selection, and no hint is shown; any other
            // string is shown as the hint.
            if (errorMsg == null || "success".equals(errorMsg)) {
                ArrayList<UserSelectListener> userSelectListeners = UserManager.getInstance().getUserSelectListeners();
                if (userSelectListeners != null) {
                    for (UserSelectListener selectListener : userSelectListeners) {
                        selectListener.finishActivityAndClearSelectedData();
                    }
                }
                return;
            }

            getActivity().runOnUiThread(() -> showHint(errorMsg));
        } catch (Exception e) {
            e.printStackTrace();
            // The fragment may be detached by now, so the hint is only posted when an activity is
            // still attached.
            Activity activity = getActivity();
            if (activity != null) {
                String hint = e.getMessage() != null ? e.getMessage() : e.toString();
                activity.runOnUiThread(() -> showHint(hint));
            }
        }
    }

    /**
     * Handles the confirm button for add_group_member and select_any_users. Example: maxCount 5
     * with 6 users in the strip shows the over-limit toast and nothing else; with 5 or fewer, or
     * maxCount -1, the selected JIDs go into the result intent under aim_user_list.
     */
    private void confirmSelection(Object obj) throws Exception {
        if (maxCount > 0 && selectedUserAdapter.getCount() > maxCount) {
            // The prefixed message is used only when a non-empty hint_prefix was given; otherwise
            // the plain message gets just the limit.
            if (hintPrefix != null && !TextUtils.isEmpty(hintPrefix))
                showToast(ResourceUtils.getString(mContext, R.string.xx_over_max_count, hintPrefix, maxCount));
            else
                showToast(String.format(ResourceUtils.getString(mContext, R.string.cc_max_count), maxCount));
        } else {
            Intent intent = new Intent();
            intent.putExtra("aim_user_list", presenter.getSelectedUserJidList());
            // The result is set before either branch, so it is in place whether the activity
            // finishes now or after the invite.
            hostActivity.setResult(Activity.RESULT_OK, intent);
            if (action.equals("add_group_member")) {
                // The invite runs as a BackgroundTask showing the inviting string; on success the
                // activity is finished by inviteMembers through the select listeners, not here.
                BackgroundTask task = new BackgroundTask(this::inviteMembers, R.string.inviteing_group, false, ((AddressBookActivity) getActivity()).getIBaseActivity());
                task.execute("invite-member");
            } else {
                // For select_any_users, returning the result is all that is done.
                hostActivity.finish();
            }
        }
    }

    private void onConfirmClick(Object obj) throws Exception {
        createGroupFromSelection();
    }

    @SuppressWarnings("unchecked")
    private void createGroupFromSelection() {
        List<Object> selectedUser = presenter.getSelectedUser();
        List<User> selectedUser4 = new ArrayList<>(selectedUser.size());
        for (User user: (List<User>) (List) selectedUser)
            selectedUser4.add(user);
        // Only an ActivityHost supplies the IBaseActivity the task needs; any other host just logs
        // a warning and no group is created.
        if (getActivity() instanceof ActivityHost) {
            ActivityHost activity = (ActivityHost) getActivity();
            CreateGroupTask createGroupTask = new CreateGroupTask(activity.getIBaseActivity(), selectedUser4, null, true);
            // The listeners are notified right after execute, without waiting for the task's
            // result.
            createGroupTask.execute("CreateGroup");
            ArrayList<UserSelectListener> userSelectListeners = UserManager.getInstance().getUserSelectListeners();
            if (userSelectListeners != null) {
                for (UserSelectListener selectListener : userSelectListeners) {
                    selectListener.finishActivityAndClearSelectedData();
                }
            }
        } else {
            Log.w("AddressBookFragment", "illegal activity");
        }
    }

    /**
     * 组织列表项单击事件。
     * @param view item view
     */
    private void onItemClick(View view) {
        // 过滤掉太快的事件
        long currentTime = System.currentTimeMillis();
        // The gap is measured from lastClickTime, which changes only for clicks that pass; e.g.
        // clicks at 1000, 1300 and 1600 ms keep the first and the third.
        long duration = currentTime - lastClickTime;
        if (duration < 500) {
            return;
        }
        lastClickTime = currentTime;

        // Three child views are tried in order, contact name, name, then status; the first one
        // found supplies the tag that picks the branch below.
        View child = view.findViewById(R.id.contact_name_txt);
        if (child == null) {
            child = view.findViewById(R.id.name);
        }
        if (child == null) {
            child = view.findViewById(R.id.tv_status);
        }
        if (child == null) {
            Log.w("AddressBookFragment", "child view still is null do not continue");
            return;
        }
        Object tag = child.getTag();
        Intent intent = new Intent();

        // A user row opens the user card in show mode 3 and goes to the presenter's selection
        // handling in show mode 7; other modes ignore it.
        if (tag instanceof User) {
            User any = (User) tag;
            if (3 == adapter.getShowMode()) {//显示到用户名片
                AkeyChatUtils.startUserInfoActivity(hostActivity, any.getJID());
            } else if (7 == adapter.getShowMode()) {
                presenter.handleUserClickWhenSelectMode(any);
            }
        } else if (tag instanceof OrganizationBean) {
            OrganizationBean organ = (OrganizationBean) tag;
            // An expanded department collapses: its flag is cleared and the adapter closes the
            // node by its id.
            if (organ.isExpanded()) {//收缩
                organ.setExpanded(!organ.isExpanded());
                adapter.closeOrgNode(organ.mId);
            } else {
                // A collapsed department must have a known row; -1 from the presenter leaves
                // everything unchanged.
                int p = presenter.getOrgPosition(organ);
                if (p == -1) {
                    Log.w("AddressBookFragment", "illegal p");
                    return;
                }

                organ.setExpanded(true);
                adapter.notifyItemChanged(p);//更新是否展开的标志

                //获取子部门，并插入到表格中，显示出来
                ArrayList<String> childIds = organ.getChildIds(); //所有子部门，不包括人
                // Each child department is looked up, forced collapsed and inserted right below
                // the parent row before the department's own users are requested from the
                // presenter.
                List<Object> childs = new ArrayList<>(childIds.size());
                for (String id : childIds) {
                    OrganizationBean orgById = EnterpriseManager.getInstance().getOrganizationById(id);
                    orgById.setExpanded(false);
                    childs.add(orgById);
                }

                adapter.insertData(childs, p + 1);

                //查询该部门的数据
                presenter.queryDepartment(Long.parseLong(organ.mId), false);
            }
        } else if (tag instanceof AddressLoadStatus) {//需要加载更多
            AddressLoadStatus usersLoad = (AddressLoadStatus) tag;
            // Only a load-more row in status 0 or 3 fetches another page; other statuses are
            // logged and ignored.
            if (usersLoad.getStatus() != 0 && usersLoad.getStatus() != 3) {
                Log.w("AddressBookFragment", "other status do not load more" + usersLoad.getStatus());
                return;
            }
            int count;
            // Id 0 is the top-level row, whose offset is the presenter's no-org user count; any
            // other id uses the count of users already under that department.
            if ("0".equals(usersLoad.getId())) {
                count = presenter.getNoOrgUserCount();
            } else {
                OrganizationBean orgById = EnterpriseManager.getInstance().getOrganizationById(usersLoad.getId());
                int p = presenter.getOrgPosition(orgById);
                count = presenter.getChildUserCount(p + 1, orgById);
            }
            // 当前处于普通搜索模式，继续获取普通分页模式下的数据
            if (searchMode == 3) {
                // The next page starts at count + 1, e.g. 20 users shown gives a start of 21;
                // searchMode 3 pages the department by id, searchMode 7 pages the current search
                // results.
                presenter.loadNextPage(Long.parseLong(usersLoad.getId()), count + 1);
            } else if (searchMode == 7) {
                presenter.loadAddressPage(count + 1, false, false);
            }
        }
    }

    // 处理在已选择用户列表中的用户被点击的事件。
    private void onSelectedItemClick(Integer position) throws Exception {
        presenter.handleSelectedItemClick(position);
    }

    // 处理搜索框中文字发生变化的事件。
    private void onSearchTextChanged(CharSequence text) throws Exception {
        // Blank or whitespace-only text returns to searchMode 3 and reloads the root department;
        // any other text is trimmed and queried, and searchMode becomes 7 so load-more rows page
        // search results. searchMode is static, so all instances share it.
        String val = null;
        if (text != null)
            val = text.toString().trim();
        // 没有搜索关键字，使用普通的分页模式获取地址簿数据
        if (TextUtils.isEmpty(val)) {
            searchMode = 3;
            presenter.queryDepartment(0, false);
            return;
        }
        // 使用当前文本获取地址簿数据
        presenter.queryAddressBook(val, false);
        // 设置搜索模式
        searchMode = 7;
    }

    // 处理搜索框的按键事件。
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        // Enter searches only when the trimmed text has at least two characters; returning false
        // leaves the key event to the EditText's normal handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            String text = searchEditText.getText().toString().trim();
            // 文本不为空，且长度不小于2才去搜索
            if (!TextUtils.isEmpty(text) && text.length() >= 2) {
                // 发生搜索请求
                presenter.queryAddressBook(text, false);
            }
        }

        return false;
    }


    // 取消查询地址簿的处理。
    private void onQueryCancel(DialogInterface di) {
        // Runs when the progress dialog is cancelled, so the presenter can drop the running query.
        Log.i("AddressBookFragment", "cancel querying address book");
        // 通知presenter取消查询地址簿
        presenter.cancelQuery();
    }

    @Override
    public void dismissQueryingDialog() {
        // Null before the first showQueryingDialog call; dismiss is skipped when the dialog is not
        // showing.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void doSomethingAfterClickUserInDisplayMode(User user) {
        // A user without a JID cannot open a user card, so the click is only logged.
        if (user.getJID() == null) {
            Log.w("AddressBookFragment","jid is null so can not display it");
            return;
        }
        AkeyChatUtils.startUserInfoActivity(hostActivity, user.getJID());
    }

    @Override
    public void fillData(String id, List<Object> userList) {
        // Id 0 is the top-level list. The first fill appends a new load-more row with status 0
        // after the users; later fills set the existing last row to 2 when the page is empty or 0
        // otherwise, and insert the page just above it.
        if ("0".equals(id)) {
            int itemCount = adapter.getItemCount();
            if (itemCount == 0) {
                AddressLoadStatus addressLoadStatus = AddressLoadStatus.getLoadStatus("0", 0);
                addressLoadStatus.setStatus(0);
                userList.add(addressLoadStatus);
                adapter.insertData(userList, itemCount);
            } else {
                Object object = adapter.getObject(itemCount - 1);
                if (object instanceof AddressLoadStatus) {
                    if (userList.size() == 0) {
                        ((AddressLoadStatus) object).setStatus(2);
                    } else {
                        ((AddressLoadStatus) object).setStatus(0);
                    }
                    adapter.notifyItemChanged(itemCount - 1);
                }

                adapter.insertData(userList, itemCount - 1);
            }

            //判断是否加载完成
            long total = presenter.getTotalUserCount();
            // current leaves out the one status row, e.g. 21 rows before (20 users and the status
            // row) plus 10 new gives 30; when it equals the presenter's total, the last row is set
            // to status 2.
            int current = itemCount + userList.size() - 1;
            if (total == current) {
                Object loadStatus = adapter.getObject(adapter.getItemCount() - 1);
                if (loadStatus instanceof AddressLoadStatus) {
                    ((AddressLoadStatus) loadStatus).setStatus(2);
                    adapter.notifyItemChanged(adapter.getItemCount() - 1);
                }
            }
        } else {
            // A department fill: the node is marked expanded and its row redrawn, then the page is
            // placed among the rows under it.
            OrganizationBean orgById = EnterpriseManager.getInstance().getOrganizationById(id);
            orgById.setExpanded(true);
            int anInt = adapter.getOrgPosition(orgById);
            adapter.notifyItemChanged(anInt);

            int p = anInt + 1;
            int orgChildCount = adapter.getOrgNodeDirectChildCount(p, orgById);
            int orgDirectUserCount = presenter.getChildUserCount(p, orgById);
            int orgDirectOrgCount = orgById.getChildIds().size();
            int orgChildCountExceptForDirectChild = EnterpriseManager.getInstance().getOrgNodeChildCountExceptForDirectChild(orgById);

            // index is the node's row plus its direct children that are not departments, e.g. a
            // node at 4 with 14 direct children, 3 of them departments, gives 15; a load-more row
            // found there is replaced by the page.
            int index = anInt + (orgChildCount - orgDirectOrgCount);
            Object object = adapter.getObject(index);
            boolean isLocalLoadMore = object instanceof AddressLoadStatus;

            Log.i("AddressBookFragment", "check some count,c-c:" + orgChildCount + ",c-u-c:" + orgDirectUserCount + ",c-o-c:" + orgDirectOrgCount +
                ",pure count:" + orgChildCountExceptForDirectChild +",org-c:" + orgById.mCount + ",data-s:" + userList.size() +",is status:" + isLocalLoadMore);

            if (isLocalLoadMore) {
                // Stepping back one makes the insert at index + 1 land where the removed row was.
                adapter.remove(index);
                index--;

                // The load-more row is added back at the end of the page only while mCount differs
                // from the sum of the getOrgNodeChildCountExceptForDirectChild count, the direct
                // users shown and this page, e.g. mCount 50 against 5 + 20 + 25 adds no row.
                if (orgById.mCount != (orgChildCountExceptForDirectChild +
                        orgDirectUserCount + userList.size())) {
                    ((AddressLoadStatus) object).setStatus(0);
                    //如果是还没有查看所有数据的，新增一个加载更多状态行
                    userList.add(object);
                }
            } else {
                if (orgById.mCount != (orgChildCountExceptForDirectChild +
                        orgDirectUserCount + userList.size())) {
                    // No status row existed, so a new one is made for this id at the department's
                    // level.
                    AddressLoadStatus addressLoadStatus = AddressLoadStatus.getLoadStatus(id, orgById.getLevel());
                    addressLoadStatus.setStatus(0);
                    userList.add(addressLoadStatus);
                }
            }

            adapter.insertData(userList, index + 1);
        }
    }

    /**
     * 以搜索地址簿的模式填充地址簿列表。
     */
    @Override
    public void fillDataInSearchMode(String id, List<User> users) {
        // Search results are always filled as id 0 rows, so their load-more row takes the no-org
        // count path in onItemClick and, with searchMode 7, pages through loadAddressPage.
        adapter.setMode(1);
        // 转换用户列表为地址簿项目列表
        List<Object> addressRecs = new ArrayList<>(users);
        // 调用正常模式下的填充数据方法填充地址簿
        fillData("0", addressRecs);
    }

    @Override
    public void initAdapter(List<Object> userList, Set<String> selectedUserJidList) {
        // The adapter is built once; later calls only attach it if the RecyclerView has none. For
        // the three selecting actions initSelectMode replaces it before the click listener is set,
        // so the listener goes on the adapter that is shown.
        if (adapter == null) {
            adapter = new OrgTreeAdapter(hostActivity, userList, false, selectedUserJidList);
            if ("add_group_member".equals(action) |
                    "create_group".equals(action) |
                    "select_any_users".equals(action)) {
                initSelectMode(userList, selectedUserJidList);
            }
            adapter.setOnClickListener(this::onItemClick);
        }
        if (addressListView.getAdapter() == null) {
            addressListView.setAdapter(adapter);
            addressListView.setLayoutManager(new LinearLayoutManager(hostActivity));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the presenter, drops every subscription and removes the select listener registered
        // in initSelectedUserList.
        presenter.destroy();
        disposables.clear();
        UserManager.getInstance().unregisterUserSelectListener(userSelectListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void refreshViewAfterClickItem(int index, int newState) {
        // The index and state are not used; the whole list is redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setLoadStatus(int status, String id, long fatherId) {
        AddressLoadStatus loadStatus;
        OrganizationBean orb = null;
        // A positive fatherId picks that department's load row, one level below it; zero or less
        // uses the top-level row, id 0 at level 0, and orb stays null for the adapter.
        if (fatherId > 0) {
            orb = EnterpriseManager.getInstance().getOrganizationById(fatherId + StringUtils.getEmptyStr());
            loadStatus = AddressLoadStatus.getLoadStatus(orb.getmId(), orb.getLevel() + 1);
        } else {
            loadStatus = AddressLoadStatus.getLoadStatus("0", 0);
        }
        loadStatus.setStatus(status);
        adapter.updateLoadStatus(loadStatus, orb);
    }

    @Override
    public void setTotalUser(long totalUser) {
        // The total goes to the activity, and the title is refreshed only while the activity's
        // current index is 0.
        AddressBookActivity activity = (AddressBookActivity) getActivity();
        if (activity != null) {
            activity.setmTotalUsers(totalUser);
            if (activity.getmCurrentIndex() == 0) {
                activity.setTitleByCurentFragment(0);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void showToast(int resId) {
        showToast(getString(resId));
    }

    @Override
    public void showQueryingDialog() {
        // Without a host activity no dialog can be made, so the call is logged and dropped.
        if (hostActivity == null) {
            Log.w("AddressBookFragment", "host activity is null");
            return;
        }

        // The dialog is made once and reused; cancelling it calls onQueryCancel.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(hostActivity);
            progressDialog.setOnCancelListener(this::onQueryCancel);
            progressDialog.setTitle(ResourceUtils.getString(mContext,R.string.querying_pls_wait));
        }

        if (getActivity() != null) {
            AutoSizeUtils2.cancelAutoSize(getActivity());
        }

        progressDialog.show();
    }

    @Override
    public void updateConfirmBtnStatus(int size) {
        // With at least one user the label shows the count and the button is clickable at full
        // opacity; zero gives the plain label, alpha 0.7 and no clicks.
        if (size > 0) {
            confirmButton.setText(String.format(ResourceUtils.getString(mContext, R.string.ensure_x_x), size));
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1.0f);
        } else {
            confirmButton.setText(ResourceUtils.getString(mContext, R.string.ensure));
            confirmButton.setClickable(false);
            confirmButton.setAlpha(0.7f);
        }
    }

}
