/*
 * Shows a three-tab screen of contacts, bots and groups, where the searchMode string records which
 * tab is active. onCreateView inflates the layout and runs initViews, then clicks the contact
 * button so the contact tab loads first. Each tab handler disposes whatever load is held in
 * disposable, sets searchMode, toggles the layouts and loads its data. Contacts and bots are built
 * off the main thread by RxJava into a ContactAdapter plus side-bar letters, while groups are
 * split synchronously into an expandable adapter. A receiver registered in onResume and removed in
 * onPause reloads contacts on roster or presence broadcasts, but only while the contact tab is
 * showing.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKBot;
import ak.im.module.Group;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.AutoSideBar;
import ak.im.ui.view.ContactAdapter;
import ak.im.ui.view.GroupExpandableAdapter;
import ak.im.ui.view.PinnedHeaderExpandableListView;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.GroupUserComparator;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import io.reactivex.Observable;

import ak.im.res.ActionConstants;
import ak.im.R;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewContactFragment extends BaseFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, PinnedHeaderExpandableListView.OnHeaderUpdateListener {
    private View rootView;

    private Context context;

    /**
     * Shared by the contact and bot tabs and replaced on every load; scrollToLetter reads its
     * letter-to-position map.
     */
    ContactAdapter adapter;
    GroupExpandableAdapter expandableAdapter;
    /**
     * Non-null only between registerContactReceiver and onPause; the null check there prevents a
     * second registration of the same kind.
     */
    ContactChangeReceiver receiver;
    View contactBtn,groupBtn,botBtn,contactOrBotLayout,newGroupListLayout;
    AutoSideBar sideBar;
    ListView userList;
    /**
     * Empty until the first tab click, then one of the three constants at the end of the class;
     * each show method returns early when its mode is already set, so the initial empty value lets
     * the first click load.
     */
    String searchMode = "";
    TextView groupTitle;
    PinnedHeaderExpandableListView pinnedListView;
    private static final String TAG = "NewContactFragment";
    /**
     * Filled once from the height of contactOrBotLayout; while that height reads as 0 it is tried
     * again on the next side-bar update.
     */
    int layoutHeight = 0;
    TextView modeNameText;
    int ownGroupCount = 0;

    int joinedGroupCount = 0;
    /**
     * One slot for whichever contact or bot load is in flight; it is disposed before a new load is
     * assigned and when the view is destroyed, so only the latest observer is kept.
     */
    ApiObserver<List<?>> disposable;

    /**
     * Sorts in place with GroupUserComparator and returns the same list; the throws clause lets it
     * serve as an RxJava map function.
     */
    private static List<?> sortList(List list) throws Exception {
        Collections.sort(list, new GroupUserComparator());
        return list;
    }

    /**
     * Puts every group into exactly one of two buckets, then builds headers whose order matches
     * the bucket list: index 0 for owned or managed groups, index 1 for joined ones. For example,
     * three owned groups give the own label followed by "(3)", and zero groups give the label
     * alone.
     */
    private void loadGroups() {
        ArrayList<Group> groups = GroupManager.getInstance().getAllGroup();
        ArrayList<Group> ownGps = new ArrayList<>();
        ArrayList<Group> inGps = new ArrayList<>();
        String myName = AccountManager2.getInstance().getUsername();
        for (Group g : groups) {
            // A group counts as owned when the current account name is its owner or a manager.
            if (g.isOwnerOrManager(myName)) {
                ownGps.add(g);
            } else {
                inGps.add(g);
            }
        }
        ArrayList<ArrayList<Group>> gps = new ArrayList<>();
        gps.add(ownGps);
        gps.add(inGps);
        ownGroupCount = ownGps.size();
        joinedGroupCount = inGps.size();
        ArrayList<String> group = new ArrayList<>();
        String str1 = String.format("%s%s", ResourceUtils.getString(context, R.string.contacts_groups_own), ownGroupCount == 0?"":"(" + ownGroupCount + ")");
        group.add(str1);
        String str2=String.format("%s%s", ResourceUtils.getString(context, R.string.contacts_groups_in), joinedGroupCount == 0?"":"(" + joinedGroupCount + ")");
        group.add(str2);
        expandableAdapter= new GroupExpandableAdapter(getContext(), group, gps);
        // The adapter is built even without the list view, so updatePinnedHeader and onChildClick
        // can still read it.
        if(pinnedListView != null){

      pinnedListView.setAdapter(expandableAdapter);
        }
    }

    private void registerContactReceiver() {
        if (receiver == null) {
            receiver = new ContactChangeReceiver();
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
     * Five actions are registered, but only four trigger a reload; actionSysMsg reaches this
     * method and produces just the log line.
     */
    private class ContactChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                Log.i(TAG, "action:" + action);
            }
            boolean needRefreshUserList = ActionConstants.aukeyStatusUpdateAction.equals(action) ||
                    ActionConstants.rosterDeletedAction.equals(action) ||
                    ActionConstants.presenceChangedAction.equals(action) ||
                    ActionConstants.subscribeAction.equals(action);
            if (needRefreshUserList) {
                //上面的几条语句给出了必须要刷新的action
                refreshContact();
            }
        }
    }

    /**
     * The sorted bot list is fetched on the io scheduler and delivered on the main thread. The
     * header text is not set here, because showBotSearchTab has already set it.
     */
    private void loadBotList() {

        disposable = new ApiObserver<List<?>>() {
            @Override
            public void onNext(List<?> bots) {
                adapter = new ContactAdapter(context, bots);
                adapter.setItemClick(itemClickListener);
                userList.setAdapter(adapter);
                Set<String> firstLetterSet = new HashSet<>();
                // Items may be users or bots; any other type keeps the empty letter and is
                // skipped, and duplicates collapse in the set.
                for (Object arr : bots) {
                    String letter = "";
                    if (arr instanceof User) {
                        letter = ((User) arr).getSortLetters();
                    } else if (arr instanceof AKBot) {
                        letter = ((AKBot) arr).getSortLetters();
                    }
                    if (!TextUtils.isEmpty(letter)) {
                        firstLetterSet.add(letter);
                    }
                }
                updateSideBar(firstLetterSet);
            }
        };
        BotManager.getSingleton().getSortedBotListByNickname().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(disposable);
    }

    /**
     * Acts only in group mode. The add button is hidden when the user's role is found and forbids
     * creating groups; when no role is found it stays visible.
     */
    private void updateAddButton() {
        if (!searchMode.equals("group_search")) {
            return;
        }
        View addFriendOrGroup = rootView.findViewById(R.id.add_friend_or_group);
        Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
        if (role != null && !role.isAllow_create_group()) {
            addFriendOrGroup.setVisibility(View.GONE);
        } else {
            addFriendOrGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Observable.just evaluates its argument right away, so the friend list is read on the calling
     * thread; only the sort runs on the io scheduler, and onNext runs on the main thread.
     */
    private void loadContacts() {
        disposable = new ApiObserver<List<?>>() {
            @Override
            public void onNext(List<?> arrayLists) {
                adapter = new ContactAdapter(context, arrayLists);
                adapter.setItemClick(itemClickListener);
                userList.setAdapter(adapter);
                // Replaces the provisional header from initViews with the label and the contact
                // count, for example the label followed by " (12)".
                modeNameText.setText(String.format("%s (%d)", ResourceUtils.getString(context, R.string.search_friend),
                        UserManager.getInstance().getContactCount()));
                Set<String> firstLetterSet = new HashSet<>();
                for (Object arr : arrayLists) {
                    String letter = "";
                    if (arr instanceof User) {
                        letter = ((User) arr).getSortLetters();
                    } else if (arr instanceof AKBot) {
                        letter = ((AKBot) arr).getSortLetters();
                    }
                    if (!TextUtils.isEmpty(letter)) {
                        firstLetterSet.add(letter);
                    }
                }
                updateSideBar(firstLetterSet);
            }
        };
        Observable.just(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack())
                .map(NewContactFragment::sortList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposable);
    }
    /**
     * Hides the side bar when no letters are available; otherwise it shows only the letters
     * present, in the order of AutoSideBar.DEFAULT_LETTERS rather than set order. For example,
     * {"C","A"} becomes ["A","C"].
     */
    private void updateSideBar(Set<String> set) {
        if (sideBar == null)
            return;
        if (set.isEmpty()) {
            sideBar.setVisibility(View.GONE);
            return;
        }
        sideBar.setVisibility(View.VISIBLE);
        String[] letters = new String[set.size()];
        int cur = 0;
        for (int i=0; i< AutoSideBar.DEFAULT_LETTERS.length; i++) {
            String letter = AutoSideBar.DEFAULT_LETTERS[i];
            if (set.contains(letter))
                letters[cur++] = letter;
        }
        if (layoutHeight == 0) {
            layoutHeight = contactOrBotLayout.getHeight();
        }
        sideBar.setB(letters);
        sideBar.requestLayout();
    }

    /**
     * Must run after rootView is inflated and before the first performClick, because the tab
     * listeners capture the add button, icon, text and divider views found here.
     */
    private void initViews() {
        contactBtn = rootView.findViewById(R.id.contact_btn);
        groupBtn = rootView.findViewById(R.id.group_btn);
        botBtn = rootView.findViewById(R.id.bot_btn);

        newGroupListLayout = rootView.findViewById(R.id.new_group_list_layout);
        pinnedListView = rootView.findViewById(R.id.pinListView);
        pinnedListView.setOnHeaderUpdateListener(this);
        pinnedListView.setOnGroupClickListener(this);
        pinnedListView.setOnChildClickListener(this);
        pinnedListView.setGroupIndicator(null);

        View addFriendOrGroup = rootView.findViewById(R.id.add_friend_or_group);
        View line_l = rootView.findViewById(R.id.line_l);
        View line_r = rootView.findViewById(R.id.line_r);
        ImageView img = rootView.findViewById(R.id.add_img);
        TextView txt = rootView.findViewById(R.id.add_txt);

        line_l.setVisibility(View.GONE);
        line_r.setVisibility(View.VISIBLE);

        contactOrBotLayout = rootView.findViewById(R.id.contact_or_bot_layout);
        modeNameText = rootView.findViewById(R.id.mode_name);
        img.setImageResource(R.drawable.add_friend_vs);
        txt.setText(ResourceUtils.getString(getActivity(), R.string.add_user));
        // Provisional header made from the label, the contact count and the showContacrsUi()
        // result inside parentheses; loadContacts overwrites it when its result arrives.
        String count = ResourceUtils.getString(context, R.string.search_user)+ " (" +
                UserManager.getInstance().getContactCount() +
                        AccountManager2.getInstance().showContacrsUi() + ")";
        modeNameText.setText(count);

        groupTitle = rootView.findViewById(R.id.Join_size);

        rootView.findViewById(R.id.search_btn).setOnClickListener(this::onSearchClick);
        contactBtn.setOnClickListener((v) -> {
            showUserSearchTab(addFriendOrGroup, img, txt, line_r, line_l, v);
        });
        botBtn.setOnClickListener((v) -> {
            showBotSearchTab(addFriendOrGroup, line_l, line_r, v);
        });
        groupBtn.setOnClickListener((v) -> {
            showGroupSearchTab(addFriendOrGroup, img, txt, line_r, line_l, v);
        });
        rootView.findViewById(R.id.add_more_btn).setOnClickListener(NewContactFragment::onMoreClick);
        userList = rootView.findViewById(R.id.userList);
        sideBar = rootView.findViewById(R.id.sidebar);
        TextView letter = rootView.findViewById(R.id.alphabeticTxt);
        sideBar.setTextView(letter);
        sideBar.setOnTouchingLetterChangedListener(this::scrollToLetter);
    }

    /**
     * Starts search in whichever tab is active by passing the current searchMode.
     */
    private void onSearchClick(View v) {
        AkeyChatUtils.startSearchActivity(getActivity(), searchMode, true);
    }

    /**
     * In off-server mode a dialog is shown instead of opening AddUserActivity.
     */
    private void onAddUserClick(View v) {
        if(AccountManager2.getInstance().isOffServerModel()){
            AkeyChatUtils.showServerOffDialog(context);
            return;
        }
        Intent intent = new Intent(context, AddUserActivity.class);
        context.startActivity(intent);
    }

    /**
     * The add button's listener and icon are set again here because the group tab points them at
     * group creation.
     */
    private void showUserSearchTab(View addFriendOrGroup, ImageView img, TextView txt, View line_r, View line_l, View v) {
        if (searchMode.equals("user_search")) {
            return;
        }
        if (disposable != null) {
            disposable.dispose();
        }
        groupBtn.setBackground(null);
        botBtn.setBackground(null);
        contactBtn.setBackgroundResource(R.drawable.bg_white_6);
        searchMode = "user_search";
        addFriendOrGroup.setVisibility(View.VISIBLE);
        addFriendOrGroup.setOnClickListener(this::onAddUserClick);
        img.setImageResource(R.drawable.add_friend_vs);
        txt.setText(ResourceUtils.getString(getActivity(), R.string.add_user));
        contactOrBotLayout.setVisibility(View.VISIBLE);

        // The bot tab button and the right divider appear only when bots are supported; otherwise
        // both dividers are hidden.
        if (AccountManager2.isSupportBot()){
            line_r.setVisibility(View.VISIBLE);
            line_l.setVisibility(View.GONE);
            botBtn.setVisibility(View.VISIBLE);
        } else {
            line_r.setVisibility(View.GONE);
            line_l.setVisibility(View.GONE);
            botBtn.setVisibility(View.GONE);
        }
        newGroupListLayout.setVisibility(View.GONE);
        loadContacts();
    }

    /**
     * The bot tab has no add button, and its left divider is shown instead of the right one.
     */
    private void showBotSearchTab(View addFriendOrGroup, View line_l, View line_r, View v) {
        if (searchMode.equals("l_b_search")) {
            return;
        }
        if (disposable != null) {
            disposable.dispose();
        }
        groupBtn.setBackground(null);
        contactBtn.setBackground(null);
        botBtn.setBackgroundResource(R.drawable.bg_white_6);
        modeNameText.setText(ResourceUtils.getString(context, R.string.search_bot));
        searchMode = "l_b_search";
        //寻找BOT界面没有新增按钮
        addFriendOrGroup.setVisibility(View.GONE);
        contactOrBotLayout.setVisibility(View.VISIBLE);

        line_l.setVisibility(View.VISIBLE);
        line_r.setVisibility(View.GONE);

        newGroupListLayout.setVisibility(View.GONE);

        loadBotList();
    }

    /**
     * Opens UserListActivity in create-group mode, marked as started from the more menu;
     * off-server mode shows the dialog instead.
     */
    private void onCreateGroupClick(View v) {
        if(AccountManager2.getInstance().isOffServerModel()){
            AkeyChatUtils.showServerOffDialog(context);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, UserListActivity.class);
        intent.putExtra("purpose", "create_group");
        intent.putExtra("select_a_group_from_more",true);
        startActivity(intent);
    }

    /**
     * Here v is the add button. updateAddButton has to follow the searchMode assignment, since it
     * does nothing unless the mode is already group_search.
     */
    private void showGroupSearchTab(View v, ImageView img, TextView txt, View line_r, View line_l, View view) {
        if (searchMode.equals("group_search")) {
            return;
        }
        if (disposable != null) {
            disposable.dispose();
        }
        contactBtn.setBackground(null);
        botBtn.setBackground(null);
        groupBtn.setBackgroundResource(R.drawable.bg_white_6);
        modeNameText.setText(ResourceUtils.getString(context, R.string.search_groups));
        searchMode = "group_search";
        updateAddButton();
        v.setOnClickListener(this::onCreateGroupClick);
        img.setImageResource(R.drawable.add_group_vs);
        txt.setText(ResourceUtils.getString(getActivity(), R.string.pop_ctrate_group_chat));
        contactOrBotLayout.setVisibility(View.GONE);

        newGroupListLayout.setVisibility(View.VISIBLE);

        line_r.setVisibility(View.GONE);
        line_l.setVisibility(View.GONE);

        // Drops the contact or bot rows, while the adapter field keeps its last value.
        if(userList!=null){
            userList.setAdapter(null);
        }
        loadGroups();
    }


    /**
     * Static because it uses only the application-wide main activity, which it casts to
     * MainActivity before opening the more window.
     */
    private static void onMoreClick(View v) {
        Activity mainActivity = AKApplication.getMainActivity();
        if (mainActivity != null) {
            ((MainActivity)mainActivity).popupMoreWindow();
        }
    }

    /**
     * The side bar passes letters such as "B", but the adapter map is looked up in lower case
     * ("b"); a missing key or a negative position leaves the list where it is.
     */
    private void scrollToLetter(String letter) {
        if (adapter != null && adapter.getMap() != null) {
            HashMap<String, Integer> letterMap = adapter.getMap();
            String s = letter.toLowerCase();
            if (letterMap.containsKey(s)) {
                Integer pos = letterMap.get(s);
                if (pos != null && pos >= 0) {
                    userList.setSelection(pos);
                }
            }
        }
    }

    /**
     * A single listener instance handed to every ContactAdapter built by the two loaders.
     */
    private View.OnClickListener itemClickListener = this::onItemClick;

    /**
     * The tag of the clicked row decides the target: a User opens NewUserInfoActivity with its JID
     * under "aim_user", an AKBot opens a bot chat by name, and any other tag is ignored.
     */
    private void onItemClick(View v) {
        Object obj = v.getTag();
        if (obj instanceof User) {
            User u = (User) obj;
            Intent intent=new Intent();
            intent.putExtra("aim_user", u.getJID());
            intent.setClass(context, NewUserInfoActivity.class);
            startActivity(intent);
        } else if(obj instanceof AKBot) {
            AKBot bot = (AKBot) obj;
            AkeyChatUtils.startBotChatActivity(getActivity(), bot.name,null,null);
        }
    }


    /**
     * Inflates a fresh header on each call; it is inflated without a parent, so its layout params
     * are set by hand.
     */
    @Override
    public View getPinnedHeader() {
        View headerView = getLayoutInflater().inflate(R.layout.new_group_head_layout, null);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return headerView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "on attach");
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View childView, int groupPosition, int childPosition, long id) {
        if(expandableAdapter!=null){
            Group child = expandableAdapter.getChild(groupPosition, childPosition);
         if(child!=null){
            Intent intent = new Intent();
            intent.setClass(context, NewGroupInfoActivity.class);
            intent.putExtra("aim_group", child.getName());
            startActivity(intent);
            return false;
        }
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "on create");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "NewContactFragment onCreateView");
        context = getActivity();
        rootView = inflater.inflate(R.layout.new_contacts_fragment , container, false);
        initViews();
        contactBtn.performClick();
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "on destroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroyView();
        Log.i(TAG, "on destroy view");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "on detach");
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
      return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerContactReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * Called from the receiver, it reloads only in the contact tab and disposes any earlier load
     * first.
     */
    public void refreshContact() {
        if (!USER_SEARCH.equals(searchMode))
            return;
        if (disposable != null) {
            disposable.dispose();
        }
        loadContacts();
    }
    /**
     * Rebuilds the group adapter only when the group tab is active.
     */
    public void refreshGroup() {
        if (!GROUP_SEARCH.equals(searchMode))
            return;
        loadGroups();
    }

    /**
     * Returns when the views are not created yet. If bots stop being supported while the bot tab
     * is open, it switches back to the contact tab.
     */
    public void refreshHead() {
        if (botBtn == null)
            return;
        if (AccountManager2.isSupportBot()) {
            botBtn.setVisibility(View.VISIBLE);
        } else {
            botBtn.setVisibility(View.GONE);
            if (BOT_SEARCH.equals(searchMode)) {
                contactBtn.performClick();
            }
        }
    }
    @Override
    public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
       try{
        String group = expandableAdapter.getGroup(firstVisibleGroupPos);
      TextView groupname = headerView.findViewById(R.id.Join_size);
        ImageView join_img = headerView.findViewById(R.id.join_img);
      // A down arrow for an expanded group and a right arrow for a collapsed one.
      int img = pinnedListView.isGroupExpanded(firstVisibleGroupPos) ? R.drawable.down_sv_black: R.drawable.right_sv_black;
      join_img.setImageResource(img);
      groupname.setText(group);
        } catch (Exception e) {
       }

    }


    /**
     * These values must match the literals that the show methods compare with and assign to
     * searchMode.
     */
    private final static String USER_SEARCH = "user_search";
    private final static String GROUP_SEARCH = "group_search";
    private final static String BOT_SEARCH = "l_b_search";
}
