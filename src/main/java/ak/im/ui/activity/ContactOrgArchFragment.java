/*
 * Shows the contact screen as an expandable list with three sections, in this order: groups the
 * current user owns, groups they joined, and contacts, under a header with add-user, address-book,
 * channel and bot entries. onCreateView builds the views and calls loadGroups, which splits the
 * groups on an io thread and then installs a new OrgArchRootAdapter on the main thread.
 * Broadcasts, pull-to-refresh and the public handle methods end in refreshContactData or
 * refreshGroupList, which post IntTypeHolder events (0 for contacts, 1 for groups). refreshContact
 * applies those events, but only after loadGroups has created the adapter. A pinned "sticky"
 * section title follows scrolling through updateStickyHeader, which shares currentGroupPosition
 * and headerHeight with the click and delete handlers.
 */
package ak.im.ui.activity;

import ak.im.event.AddUserResultEvent;
import ak.im.event.ComposedGroupAvatarEvent;
import ak.im.event.FriendSyncFinishEvent;
import ak.im.event.GroupInfoChangedEvent;
import ak.im.event.GroupRefreshEvent;
import ak.im.event.IntTypeHolder;
import ak.im.event.UserStatus;
import ak.im.event.UserWrapper;
import ak.im.module.Group;
import ak.im.module.Notice;
import ak.im.module.OrgNode;
import ak.im.module.OrganizationBean;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.res.ActionConstants;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.ContactGroup;
import ak.im.ui.view.OrgArchRootAdapter;
import ak.im.ui.view.TestView;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GroupComparator;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.baoyz.widget.PullRefreshLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.config.FlavorConfig;

import ak.im.listener.NoDoubleClickListener;

import ak.im.net.ApiObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment that owns the contact list, its section models and the broadcast receiver registered
 * between onResume and onPause.
 */
public class ContactOrgArchFragment extends BaseFragment{

    private static final String TAG = "ContactOrgArchFragment";
    private View rootView;
    private Context context;
    /**
     * Treated as an ExpandableListView: it is passed as one to updateStickyHeader and receives
     * expand and collapse calls.
     */
    private TestView contactsList = null;
    private View headerView = null;
    private ImageView newContactImage = null;
    /**
     * Popup opened by a long press on a contact; it is kept in a field so that onPause can dismiss
     * it if it is still showing.
     */
    private AKeyDialog dialog;

    /**
     * Created in onCreateView before loadGroups runs, because splitGroups and loadGroupsToEmitter
     * both sort with it.
     */
    private GroupComparator groupComparator;
    /**
     * Observer of the most recent refreshGroupList call; an older one is disposed before a new
     * load starts.
     */
    private ApiObserver groupSubscriber;
    /**
     * Taken from the host activity in onCreate; the remote-destroy flow shows and dismisses its
     * confirmation alert through it.
     */
    private IBaseActivity baseActivity;

    /**
     * Backing lists handed to the group sections in refreshContact; they are cleared and refilled
     * rather than replaced, so each section keeps the same list object.
     */
    private List<Group> joinGroupItems = new ArrayList<>();
    private List<Group> ownGroupItems = new ArrayList<>();
    /**
     * Filled in the order own groups, joined groups, contacts, so indices 0, 1 and 2 address those
     * sections in the adapter calls and in the sticky header title lookup.
     */
    List<ContactGroup> sections = new ArrayList<>();
    ContactGroup<Group> ownGroupSection = new ContactGroup<>();
    ContactGroup<Group> joinGroupSection = new ContactGroup<>();

    ContactGroup contactSection = new ContactGroup<>();


    /**
     * Set to true in onCreateView and to false in onDestroy; refreshContactData drops every
     * request while it is false.
     */
    private boolean resumed = false;
    private OrgArchRootAdapter adapter;
    private LinearLayout topGroupLayout;
    private TextView groupCategoryText;
    /**
     * Height of a section row, measured by updateStickyHeader when such a row is at the top. While
     * it is 0, the sticky offset calculation is skipped.
     */
    private int headerHeight;
    /**
     * Index of the section currently named in the sticky header; -1 means none has been chosen
     * yet.
     */
    private int currentGroupPosition = -1;

    /**
     * Base section titles without counts. They are set in loadGroups' onNext, and refreshContact
     * appends counts to them, so they stay empty until that first load completes.
     */
    private String joinGroupTitle = "";
    private String ownGroupTitle = "";

    /**
     * Non-null exactly while a receiver is registered; registerReceiver does nothing if one
     * exists, and onPause sets it back to null.
     */
    private ContactActionReceiver receiver = null;
    private PullRefreshLayout refreshLayout;

    /**
     * Written by loadGroupsToEmitter on an io thread and read by refreshContact on the main thread
     * after the IntTypeHolder(1) event is posted.
     */
    private List<Group> joinGroups;
    private List<Group> ownGroups;

    /**
     * Makes the new-contact marker appear only once per fragment instance while the sign-up flag
     * is set; onAddUserClick hides it again.
     */
    boolean signUpShown = false;

    /**
     * Idempotent: calling it in both onCreateView and onResume registers a single receiver for
     * roster deletion, presence, subscribe, system-message and key-status actions.
     */
    private void registerReceiver(){
        if(receiver == null){
            receiver = new ContactActionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ActionConstants.rosterDeletedAction);
            filter.addAction(ActionConstants.presenceChangedAction);
            filter.addAction(ActionConstants.subscribeAction);
            filter.addAction(ActionConstants.actionSysMsg);
            filter.addAction(ActionConstants.aukeyStatusUpdateAction);
            AkeyChatUtils.registerNewReceiver(context, receiver, filter);
        }
    }

    /**
     * The group list is read on the calling thread, split and sorted on an io thread, and the
     * sections are rebuilt on the main thread. Each call creates a fresh adapter and reinstalls
     * the click, long-click and scroll listeners.
     */
    private void loadGroups(){
        ArrayList allGroup = GroupManager.getInstance().getAllGroup();
        Observable.just("join")
                .map(o -> splitGroups(allGroup, o))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<GroupLists>() {
                    @Override
                    public void onNext(GroupLists groupLists) {
                        // Cleared first so that a repeated call does not append the three sections
                        // a second time.
                        sections.clear();
                        joinGroupTitle = ResourceUtils.getString(context,R.string.contacts_groups_in);
                        joinGroupSection.setTitle(joinGroupTitle + " (" + groupLists.joinGroups.size() + ")");
                        joinGroupSection.setItems(groupLists.joinGroups);

                        ownGroupTitle = ResourceUtils.getString(context,R.string.contacts_groups_own);
                        ownGroupSection.setTitle(ownGroupTitle + " (" + groupLists.ownGroups.size() + ")");
                        ownGroupSection.setItems(groupLists.ownGroups);

                        // Whatever showContacrsUi() returns is concatenated directly after the
                        // contact count, inside the parentheses.
                        contactSection.setTitle(ResourceUtils.getString(context, R.string.contacts_linkman) + " (" + UserManager.getInstance().getContactCount()+
                                AccountManager2.getInstance().showContacrsUi()
                                + ")");

                        sections.add(ownGroupSection);

                        sections.add(joinGroupSection);

                        sections.add(contactSection);

                        adapter = new OrgArchRootAdapter(context);
                        adapter.setData(sections);
                        // Captured once, so the click listener always loops over the three
                        // sections that existed when it was installed.
                        int groupCount = sections.size();
                        contactsList.setAdapter(adapter);
                        //群组数量超过50时，点击分组只展开该分组并折叠其他分组
                        if(ownGroupSection.children.size()>50||joinGroupSection.children.size()>50){
                            // This listener is installed only when a group section has more than
                            // 50 entries; 51 owned groups triggers it, and 50 in each section does
                            // not. Otherwise the list keeps its default expand behaviour.
                            contactsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                @Override
                                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                    //切换被选group的展开状态
                                    if (contactsList.isGroupExpanded(groupPosition)) {
                                        contactsList.collapseGroup(groupPosition);
                                    } else {
                                        contactsList.expandGroup(groupPosition);}
                                    //设置其他的Group不被选中项目的隐藏，
                                    for(int i = 0 ; i < groupCount ;i++ ){
                                        if (i != groupPosition) {
                                            contactsList.collapseGroup(i);
                                        }
                                    }
                                    return true; //已处理
                                }
                            });
                        }
                        adapter.setOnClickListener(itemClickListener);
                        adapter.setOnLongClickListener(itemLongClickListener);
                        contactsList.setOnScrollListener(new AbsListView.OnScrollListener() {

                            // True while the list is moving. While it is idle the header is not
                            // recomputed, except that it is hidden when the list header is back at
                            // the top.
                            boolean scrolling = false;
                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                ExpandableListView lv = (ExpandableListView)view;
                                // Flat position of the row at the top-left pixel. Flat position 0
                                // is the header view added in onCreateView, not a section.
                                int currentPosition = view.pointToPosition(0,0);
                                if(!scrolling){
                                    if(currentPosition == 0){
                                        topGroupLayout.setVisibility(View.GONE);
                                    }
                                    return;
                                }
                                updateStickyHeader(lv,currentPosition);
                            }

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                scrolling = scrollState != SCROLL_STATE_IDLE;
                            }
                        });

                    }
                });
    }
    /**
     * Result of splitGroups: owned and joined groups, each already sorted.
     */
    private static class GroupLists{
        List<Group> joinGroups;
        List<Group> ownGroups;
    }
    /**
     * A group counts as owned only when its owner equals the logged-in username; every other
     * group, including one with a null owner, goes to the joined list. For example, with username
     * "a", groups owned by "a" and "b" end up one in each list. The type argument is not read.
     */
    private GroupLists splitGroups(ArrayList all,String type) throws Exception {
        GroupLists lists = new GroupLists();
        final String user = AccountManager2.getInstance().getUsername();
        lists.joinGroups = new ArrayList<>();
        lists.ownGroups = new ArrayList<>();
        ArrayList<Group> groups = all;
        for (Group g : groups) {
            if(user.equals(g.getOwner())){
                lists.ownGroups.add(g);
            }else{
                lists.joinGroups.add(g);
            }
        }
        //排序
        Collections.sort(lists.joinGroups, groupComparator);
        Collections.sort(lists.ownGroups, groupComparator);
        return lists;
    }
    private View.OnClickListener itemClickListener = (view) ->{
        onItemClick(view);
    };

    /**
     * Consumes every long press. Group rows and the assistant account are ignored. A contact row
     * opens a popup with delete-friend and remote-destroy buttons, whose visibility follows the
     * user's role and the flavor.
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The row's model object is stored as the tag of its name view; rows without that view
            // are ignored.
            View session_txt = view.findViewById(R.id.contact_name_txt);
            Log.i(TAG, "long click event");
            if (session_txt == null) {
                Log.w(TAG,"illegal ignore");
                return true;
            }
            Object tag = session_txt.getTag();
            if (tag instanceof Group) {
                Log.i(TAG,"group long click");
                return true;
            }
            // Any tag that is not a Group is treated as a User.
            User user = (User) tag;
            if (AkeyChatUtils.isAKeyAssistant(user.getJID())) {// 如果是人头像客服就不做点击反应
                Log.i(TAG,"customer long click");
                return true;
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.contactor_delview, null);
            Button del_btn = v.findViewById(R.id.del_btn);
            del_btn.setText(ResourceUtils.getString(context,R.string.delete_user));
            Button del_session_all_msg_btn = v.findViewById(R.id.del_session_all_msg_btn);
            del_session_all_msg_btn.setText(ResourceUtils.getString(context,R.string.remote_destory));
            dialog = new AKeyDialog(context);
            dialog.setView(v)
                    .setViewWidth(236)
                    .setCanceledOnTouchOutside(true)
                    .show();
            // Deletes the friend through the host activity's IBaseActivity and closes the popup.
            del_btn.setOnClickListener(new NoDoubleClickListener(){
                @Override
                public void onNoDoubleClick(View v){
                    AkeyChatUtils.deleteOneFriend(user,((ActivityHost)getActivity()).getIBaseActivity());
                    dialog.dismiss();
                }
            });
            //远程销毁，确认后广播删除该联系人的消息
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteContact(user,v);
                }
                private void deleteContact(User user, View v) {
                    final Intent intent = new Intent(ActionConstants.deleteContactMsgAction);
                    final String jid = user.getJID();
                    intent.putExtra("delete_contact_msg_key", jid);
                    context.sendBroadcast(intent);
                    baseActivity.dismissAlertDialog();
                }
            };
            // First step of remote destroy. In off-server mode it shows the server-off dialog
            // instead. Otherwise it shows a confirmation alert whose button runs the listener
            // above. The popup is closed in both cases.
            View.OnClickListener confirmLis = new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (AccountManager2.getInstance().isOffServerModel()){
                        AkeyChatUtils.showServerOffDialog(getContext());
                        dialog.dismiss();
                        return;
                    }
                    baseActivity.showTIPAlertDialog(ResourceUtils.getString(context ,R.string.dialog_group_destroy_alert), listener);
                    dialog.dismiss();
                }
            };

            del_session_all_msg_btn.setOnClickListener(confirmLis);
            // Each button's visibility follows its own role flag. When no role is found, both
            // buttons keep the visibility they were inflated with.
            Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
            if(role!=null){
                if(role.isAllow_delete_friend()){
                    del_btn.setVisibility(View.VISIBLE);
                }else {
                    del_btn.setVisibility(View.GONE);
                }
                if(role.isAllow_remote_destroy()) {
                    del_session_all_msg_btn.setVisibility(View.VISIBLE);
                }else {
                    del_session_all_msg_btn.setVisibility(View.GONE);
                }
            }else{
                Log.d(TAG,"the  role is null");
            }
            // Applied after the role check, so this flavor hides remote destroy even when the role
            // allows it.
            if (FlavorConfig.needHideRemote()) {
                del_session_all_msg_btn.setVisibility(View.GONE);
            }
            return true;
        }
    };
    /**
     * A User tag opens the profile page when it is the current user, and the user-info page with
     * the JID otherwise. A Group tag opens group chat by group name in the current security mode.
     * Any other tag does nothing.
     */
    private void onItemClick(View view) {
        View session_nicknametxt = view.findViewById(R.id.contact_name_txt);

        // Rows without contact_name_txt carry their tag on the view with R.id.name.
        if (session_nicknametxt == null){
            session_nicknametxt =  view.findViewById(R.id.name);
        }

        Object tag = session_nicknametxt.getTag();
        if (tag instanceof User) {
            Intent intent = new Intent();
            // 判断是不是自己，是自己就打开个人资料页
            if (UserManager.getInstance().isUserMebyJID(((User)tag).getJID())) {
                intent.setClass(context ,ProfileActivity.class);
            }else {
                intent.putExtra("aim_user", ((User)tag).getJID());
                intent.setClass(context ,UserInfoActivity.class);
            }
            context.startActivity(intent);
        } else if (tag instanceof Group) {
            Intent intent = new Intent();
            intent.setClass(context, GroupChatActivity.class);
            intent.putExtra("message.prop.chattype", "group");
            intent.putExtra("aim_group", ((Group)tag).getName());
            // Reuses an existing GroupChatActivity in the task instead of stacking another one on
            // top of it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
            startActivity(intent);
        }
    }
    /**
     * Pull-to-refresh handler. It fetches the organization from the server, stores it on an io
     * thread, and then on the main thread stops the spinner and asks for a contact refresh. On
     * error it only stops the spinner.
     */
    private void refreshOrganization(){
        EnterpriseManager.getInstance().queryOrganizationFromServer().map(organList -> inflateOrganization(organList))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ArrayList<OrganizationBean>>(){

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(ArrayList<OrganizationBean> organizationBeans) {
                        refreshLayout.setRefreshing(false);
                        refreshContactData("manual-refresh");
                    }
                });
    }
    /**
     * Stores the fetched organization data through EnterpriseManager and passes the same list on
     * unchanged.
     */
    private static ArrayList<OrganizationBean> inflateOrganization(ArrayList organizationBeans) throws Exception{
        EnterpriseManager.getInstance().inflateOrganizationData(organizationBeans,true);
        return organizationBeans;
    }
    /**
     * Opening the user search counts as having seen the new-contact marker, so the marker is
     * hidden.
     */
    private void onAddUserClick(View view) {
        newContactImage.setVisibility(View.GONE);
        String hint = ResourceUtils.getString(context, R.string.search_hint);
        AkeyChatUtils.startSearchActivity(getActivity(), "user_search", true, hint);
    }

    private void onAddressBookClick(View view){
        Intent intent = new Intent();
        intent.setClass(context, AddressBookActivity.class);
        startActivity(intent);
    }

    /**
     * Sorts before splitting, so both lists keep the comparator's order. Both lists are published
     * through fields; only the joined list is emitted, and the observer uses it just for logging.
     */
    private void loadGroupsToEmitter(ObservableEmitter emitter) throws Exception {
        ArrayList groups = GroupManager.getInstance().getAllGroup();
        Collections.sort(groups,groupComparator);
        //分为自己创建的群组和加入的群组
        List<Group> newOwnGroups = new ArrayList<>();
        List<Group> newJoinGroups = new ArrayList<>();
        final String user = AccountManager2.getInstance().getUsername();
        for(Object gobj:groups){
            Group g = (Group) gobj;
            if (user.equals(g.getOwner())) {
                newOwnGroups.add(g);
            }else{
                newJoinGroups.add(g);
            }
        }
        ownGroups = newOwnGroups;
        joinGroups = newJoinGroups;
        emitter.onNext(newJoinGroups);
        emitter.onComplete();
    }

    private void onBotClick(View view) {
        AkeyChatUtils.startBotListActivity(getActivity());
    }
    private void onChannelClick(View view) {
        AkeyChatUtils.startChannelListActivity(getActivity());
    }

    /**
     * Turns each handled broadcast into a contact refresh. Presence changes are ignored until
     * MessageManager is initialised.
     */
    private class ContactActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                Log.i(TAG,"action:"+action);
            }
            if (ActionConstants.aukeyStatusUpdateAction.equals(action)) {
                refreshContactData("AKEY_STATUS_UPDATE");
            }else if (ActionConstants.rosterDeletedAction.equals(action)) {
                String aim_user = intent.getStringExtra("aim_user");
                onUserDeleted(aim_user);
            }else if (ActionConstants.presenceChangedAction.equals(action)) {
                if(MessageManager.getInstance().isInit()) {
                    onPresenceChanged();
                }
            } else if(ActionConstants.subscribeAction.equals(action)) {
                Notice aim_notify = intent.getParcelableExtra("aim_notify");
                onUserSubscribed(aim_notify);
            }
        }
    }

    /**
     * Collapses the section named in the sticky header and hides the header; the clicked view is
     * not used.
     */
    private void collapseStickyGroup(ExpandableListView parent,View v){
        parent.collapseGroup(currentGroupPosition);
        topGroupLayout.setVisibility(View.GONE);
    }

    private void scrollTopDelayed(){
        contactsList.smoothScrollToPosition(0);
    }

    /**
     * Only the latest load should post its event, so a still-running earlier subscription is
     * disposed first. On success it posts IntTypeHolder(1), which refreshContact turns into a
     * group-section update.
     */
    private void refreshGroupList(String come) {
        Log.i(TAG,"start prepare contacts group date,come:"+come);
        if(groupSubscriber != null && !groupSubscriber.isDisposed()){
            Log.i(TAG,"subscriber exited,so un subscribe:"+come);
            groupSubscriber.dispose();
        }else{
            Log.i(TAG,"go to subscribe:"+come);
        }
        groupSubscriber = new ApiObserver<List<Group>>() {
            @Override
            public void onNext(List<Group> groups) {
                Log.i(TAG,"groups get over");
                if(groups != null){
                    Log.i(TAG,"group size:"+groups.size());
                }else{
                    Log.w(TAG,"group size is 0");
                }
                EventBusUtils.sendEvent(new IntTypeHolder(1));
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.w(TAG,"load-session-error");
            }

            @Override
            public void onComplete() {
                Log.i(TAG,"load session complete");
            }


        };
        // subscribeOn puts loadGroupsToEmitter on an io thread, and observeOn delivers onNext on
        // the main thread.
        Observable.create(this::loadGroupsToEmitter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(groupSubscriber);
    }

    /**
     * Does not touch views. It posts IntTypeHolder(0) for refreshContact, but only while the
     * fragment is between onCreateView and onDestroy.
     */
    private void refreshContactData(String come){
        Log.i(TAG,"start prepare contacts data,come:"+come);
        Log.i(TAG,"run in thread:"+Thread.currentThread().getName());
        if(!resumed) return;
        EventBusUtils.sendEvent(new IntTypeHolder(0));
    }
    /**
     * Recomputes the sticky header for the current scroll position after the data changes, even
     * when the list is not scrolling.
     */
    private void updateTopGroupHeader() {
        int firstPosition = contactsList.pointToPosition(0, 0);
        if (firstPosition == 0) {
            topGroupLayout.setVisibility(View.GONE);
        }
        updateStickyHeader(contactsList, firstPosition);
    }
    /**
     * Pins the title of the section whose rows are at the top. When the next section's row reaches
     * the header, the header is pushed up by the overlap. Example: headerHeight 120 and next
     * section row top at 80 give topMargin -(120-80) = -40. If the row under the header still
     * belongs to the same section, offset stays 120 and the margin is 0.
     */
    private void updateStickyHeader(ExpandableListView parent, int firstPosition) {
        if(firstPosition == AdapterView.INVALID_POSITION) return;
        // Converts the flat list position into a packed value holding a section index and a child
        // index.
        long position = parent.getExpandableListPosition(firstPosition);

        int groupPos = ExpandableListView.getPackedPositionGroup(position);
        int childPosition = ExpandableListView.getPackedPositionChild(position);

        // A section row is at the top, so its height is measured for the offset calculation below.
        if (childPosition == AdapterView.INVALID_POSITION) {
            View groupView = parent.getChildAt(firstPosition - parent.getFirstVisiblePosition());
            headerHeight = groupView.getHeight();

            // An invalid section means the list header view is at the top, so there is nothing to
            // pin.
            if (groupPos == AdapterView.INVALID_POSITION) {
                topGroupLayout.setVisibility(View.GONE);
            } else {
                topGroupLayout.setVisibility(View.VISIBLE);
            }
        } else {
            topGroupLayout.setVisibility(View.VISIBLE);
        }

        if (headerHeight == 0) {
            return;
        }

        // The title is rewritten only when the section changes. Its index is kept as a tag so that
        // handleUserDeleteEvent can refresh the shown title later.
        if (groupPos != currentGroupPosition) {
            currentGroupPosition = groupPos;

            if(groupPos > -1){
                groupCategoryText.setText(sections.get(groupPos).getTitle());
                groupCategoryText.setTag(groupPos);
            }
            topGroupLayout.setOnClickListener(v->{
                collapseStickyGroup(parent,v);
            });
        }

        if (currentGroupPosition == -1) {
            return;
        }

        int offset = headerHeight;

        // Finds the row just below the sticky header's bottom edge, to see whether a new section
        // starts there.
        int nextFirstPosition = parent.pointToPosition(0, headerHeight);
        if (nextFirstPosition == AdapterView.INVALID_POSITION) {
            return;
        }

        long nextPosition = parent.getExpandableListPosition(nextFirstPosition);
        int nextGroupPosition = ExpandableListView.getPackedPositionGroup(nextPosition);

        if (nextGroupPosition != currentGroupPosition) {
            View nextFirstView = parent.getChildAt(nextFirstPosition - parent.getFirstVisiblePosition());
            offset = nextFirstView.getTop();
        }

        // This requires topGroupLayout's parent to supply MarginLayoutParams; a negative top
        // margin slides the header up out of view.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topGroupLayout.getLayoutParams();
        layoutParams.topMargin = -(headerHeight - offset);
        topGroupLayout.setLayoutParams(layoutParams);
    }

    protected void onPresenceChanged() {
        refreshContactData("changePresenceReceive");
    }

    /**
     * 用户删除后更新联系人列表
     * @param user_jid 用户名
     */
    protected void onUserDeleted(String user_jid) {
        refreshContactData("deleteUserReceive");
    }

    protected void onUserSubscribed(Notice notice) {
        refreshContactData("subscripUserReceive");
    }

    /**
     * Runs only once the adapter exists and the event carries a result. It refreshes the contact
     * section's children (index 2) with the current org list and updates the contact count in its
     * title.
     */
    @SuppressLint("CheckResult")
    public void handleAddUserEvent(AddUserResultEvent event){
        if(adapter == null){
            Log.w(TAG,"adapter is null do not handle add user event");
            return;
        }
        if(event.add_rslt != null) {
            int size = UserManager.getInstance().getContactCount();
            //添加新好友信息
            ArrayList<OrgNode> ols = UserManager.getInstance().getAllOrgList();
            if (ols != null) {
                adapter.notifyDataChangedByChild(2, ols);
                contactSection.setTitle(ResourceUtils.getString(context, R.string.contacts_linkman) + " (" + size+
                        AccountManager2.getInstance().showContacrsUi() + ")");
                adapter.notifyDataSetChanged(0);
            }
        }
    }

    /**
     * Passes the group from the event to the adapter so that its avatar is redrawn.
     */
    public void handleComposedGroupAvatarEvent(ComposedGroupAvatarEvent event){
        if(adapter == null){
            Log.w(TAG,"adapter is null do not handle compose group avatarUrl event");
            return;
        }
        adapter.notifyGroupAvatarChanged(event.getG());
    }

    public void handleFriendSyncFinishEvent(FriendSyncFinishEvent event){
        refreshContactData("friends-list-sync-over");
    }

    /**
     * A non-null group refreshes the children of both group sections (indices 0 and 1); the null
     * argument leaves the data choice to the adapter.
     */
    public void handleGroupInfoChanged(GroupInfoChangedEvent event){
        if(adapter == null){
            Log.w(TAG,"adapter is null do not handle group info changed event");
            return;
        }
        if(event.group != null){
            adapter.notifyDataChangedByChild(0,null);
            adapter.notifyDataChangedByChild(1,null);
        }
    }

    public void handleGroupRefreshEvent(GroupRefreshEvent event){
        refreshGroupList("Refresh groups list");
    }

    /**
     * 用户删除联系人事件
     * @param userWrapper
     */
    @SuppressLint("CheckResult")
    public void handleUserDeleteEvent(UserWrapper userWrapper){
        if(adapter == null){
            Log.w(TAG,"adpter is null do not handle user delete event");
            return;
        }
        int size = UserManager.getInstance().getContactCount();
        contactSection.setTitle(ResourceUtils.getString(context, R.string.contacts_linkman) + " (" + size+
                 AccountManager2.getInstance().showContacrsUi() +")");
        adapter.notifyDataSetChanged(0);
        ArrayList<OrgNode> ols = UserManager.getInstance().getAllOrgList();
        if(ols == null) return;
            adapter.notifyDataChangedByChild(2, ols);
            if (groupCategoryText.getVisibility()==View.VISIBLE) {
                Object currentPosition = groupCategoryText.getTag();
                if (currentPosition instanceof Integer) {
                    groupCategoryText.setText(sections.get((Integer) currentPosition).getTitle());
                }
            }
    }

    /**
     * 用户信息更新事件
     * @param event
     */
    @SuppressLint("CheckResult")
    public void handleUserInfoChangedEvent(UserStatus event){
        if(event.user == null){
            Log.w(TAG,"user is null");
            return;
        }
        if(adapter == null){
            Log.w(TAG,"adapter is null do not handle user info changed event");
            return;
        }
        Log.d(TAG,"handleUserInfoChangedEvent");
        ArrayList<OrgNode> ols = UserManager.getInstance().getAllOrgList();
        if(ols == null) return;
        adapter.notifyDataChangedByChild(2, ols);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG,"on attach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ActivityHost, or this cast throws.
        baseActivity = ((ActivityHost) getActivity()).getIBaseActivity();
        Log.i(TAG,"on create");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG,"ContactsFragment onCreateView");
        context = getActivity();
        rootView = inflater.inflate(R.layout.org_ach_contacts,container,false);
        refreshLayout = rootView.findViewById(R.id.pullRefreshLayout);
        refreshLayout.setRefreshStyle(4);
        refreshLayout.setOnRefreshListener(() -> refreshOrganization());
        groupComparator = new GroupComparator();
        contactsList = rootView.findViewById(R.id.contacts_list);
        contactsList.setGroupIndicator(null);
        // The section indicator is removed and the divider made transparent.
        contactsList.setDivider(getResources().getDrawable(R.color.transparent_absolute));

        groupCategoryText = rootView.findViewById(R.id.group_category_name);
        topGroupLayout = rootView.findViewById(R.id.topGroup);

        headerView = LayoutInflater.from(context).inflate(R.layout.contacts_header,null);

        newContactImage = headerView.findViewById(R.id.user_new_contacter_img);

        refreshHead();

        View addFriendView = headerView.findViewById(R.id.add_user_layout);
        addFriendView.setOnClickListener(v ->{
            onAddUserClick(v);
        });

        // The address-book entry is hidden for the "teleme" flavor or when the account does not
        // show the address book.
        if(FlavorConfig.isFlavor("teleme")||!AccountManager2.getInstance().isShowAddress()){
            headerView.findViewById(R.id.address_book_tv).setVisibility(View.GONE);
        }

        headerView.findViewById(R.id.address_book_tv).setOnClickListener(v ->{
            onAddressBookClick(v);
        });

        // Added as non-selectable, so the header takes flat position 0 and the sections start
        // after it.
        contactsList.addHeaderView(headerView, null, false);
        loadGroups();
        resumed = true;
        registerReceiver();
        refreshContactData("onResume");
        refreshGroupList("onResume");
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"on destroy");
        super.onDestroy();
        // Refresh requests that arrive after destruction are dropped by refreshContactData.
        resumed = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG,"on destroy view");
    }



    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG,"on detach");
    }

    /**
     * The receiver is unregistered and the field cleared, so onResume registers a new one. An open
     * long-press popup is closed so it does not outlive the paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(receiver != null){
            context.unregisterReceiver(receiver);
        }
        receiver = null;
        if(dialog != null){
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Applies an IntTypeHolder event on the main thread. It first updates the new-contact marker.
     * Type 1 copies the latest group lists into the section models and refreshes their counts;
     * type 0 refreshes the contact count. The event type is then passed directly to
     * adapter.notifyDataSetChanged, and the sticky header is recomputed.
     */
    public void refreshContact(IntTypeHolder event) {
        Log.i(TAG, "receive one event in thread should be main,it is:" + Thread.currentThread().getName() + ",type:" + event.getType());
        if(adapter == null){
            Log.w(TAG,"adapter is null do not continue");
            return;
        }
        /**
         * 通知加好友显示小绿点
         */
        if(AccountManager2.getInstance().isSignUp()) {
            if(!signUpShown){
                signUpShown = true;
                newContactImage.setVisibility(View.VISIBLE);
            }
        }else {
            newContactImage.setVisibility(View.GONE);
        }
        // Counts are formatted through the left_bracket_number_right_bracket string resource and
        // appended to the base titles set in loadGroups.
        int type = event.getType();
        //处理加入群组数据单独更新,通知适配器更新联系人数据
        if (1 == type) {
            // 设置自己的创建的组的数据和加入的组的数据
            joinGroupItems.clear();
            if(joinGroups != null) joinGroupItems.addAll(joinGroups);
            ownGroupItems.clear();
            if(ownGroups != null) ownGroupItems.addAll(ownGroups);
            int size = joinGroupItems.size()-ownGroupItems.size();
            Log.i(TAG,"join size:"+size);
            joinGroupSection.setTitle(joinGroupTitle + ResourceUtils.getString(context,R.string.left_bracket_number_right_bracket,size));
            ownGroupSection.setTitle(ownGroupTitle + ResourceUtils.getString(context,R.string.left_bracket_number_right_bracket,ownGroupItems.size()));
            joinGroupSection.setTitle(joinGroupTitle + ResourceUtils.getString(context,R.string.left_bracket_number_right_bracket,joinGroupItems.size()));
            joinGroupSection.setItems(joinGroupItems);
            ownGroupSection.setItems(ownGroupItems);
        } else if (event.getType() == 0) {
            int size = UserManager.getInstance().getContactCount();
            Log.i(TAG,"contact size:"+size);
            contactSection.setTitle(ResourceUtils.getString(context, R.string.contacts_linkman) + " (" + size
                    + AccountManager2.getInstance().showContacrsUi() +")");
        }
        int position = event.getType();
        adapter.notifyDataSetChanged(position);
        updateTopGroupHeader();
    }
    /**
     * Shows or hides the channel and bot rows according to the account's support flags and
     * attaches their click handlers. It does nothing before onCreateView has inflated headerView.
     */
    public void refreshHead() {
        if (headerView == null) {
            return;
        }
        // 更新频道
        View rl_channel = headerView.findViewById(R.id.rl_channel);
        if (!AccountManager2.isSupportChannel()) {
            rl_channel.setVisibility(View.GONE);
        } else {
            rl_channel.setVisibility(View.VISIBLE);
            rl_channel.setOnClickListener(v -> {
                onChannelClick(v);
            });
        }
        // 更新聊天机器人
        View rl_bot = headerView.findViewById(R.id.rl_bot);
        if (!AccountManager2.isSupportBot()) {
            rl_bot.setVisibility(View.GONE);
        } else {
            rl_bot.setVisibility(View.VISIBLE);
            rl_bot.setOnClickListener(v -> {
                onBotClick(v);
            });
        }
    }
    /**
     * Starts a smooth scroll to the top at once and starts another one 100 ms later.
     */
    public void scrollToHead(){
        contactsList.smoothScrollToPosition(0);
        contactsList.postDelayed(()->{
           scrollTopDelayed();
        },100);
    }

    /**
     * Re-evaluates only the account's address-book flag; the flavor check that onCreateView
     * applies is not repeated here.
     */
    public void showContactsView(){
        headerView.findViewById(R.id.address_book_tv).setVisibility(AccountManager2.getInstance().isShowAddress()?View.VISIBLE:View.GONE);
    }

}
