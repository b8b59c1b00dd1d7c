/*
 * Lists user search results from the SearchResult singleton, with the current user removed, and
 * lets the user open a profile or send a friend request. Tapping add checks the XMPP roster. A
 * mutual ("both") entry only refreshes the list, while any other match or no match opens
 * TipsInputActivity for a verification note: request code 51 for an existing "to" entry, 50
 * otherwise. onActivityResult then refreshes or creates the local friend-request notice and starts
 * AddFriendTask, which creates the subscription off the main thread, shows a toast and finishes
 * this activity. The screen also closes on a FriendRequestSentEvent; its EventBus subscription
 * lasts from onCreate to onDestroy.
 */
package ak.im.ui.activity;

import ak.im.event.FriendRequestSentEvent;
import ak.im.module.Notice;
import ak.im.module.User;
import ak.im.res.ActionConstants;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

import ak.im.module.SearchResult;

public class DisplaySearchInfoActivity extends SlideBaseActivity{

    private static String TAG = "DisplaySearchInfoActivity";
    private TextView titleBackView;
    private ListView userListView;
    private List<SearchResult> list;
    private UserListAdapter userListAdapter;
    /**
     * Set when an add button is tapped and read in onActivityResult. If it is null there, it is
     * looked up again from the returned "aim_user" JID.
     */
    private User selectedUser;
    private Notice existingNotice = null;
    /**
     * Set in sendFriendRequest when the roster already has a "to" entry for the user, and cleared
     * again before request 51 is started.
     */
    private boolean requestPending = false;

    private void addFriend(final User user, final String remarkName, final boolean isNewRequest, final Activity activity) {
        AddFriendTask addFriendTask = new AddFriendTask(user, remarkName, isNewRequest, activity);
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        addFriendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateTitleStyle(){
        View headview = findViewById(R.id.main_head_display);
        // Header and back-button colours follow AKeyManager's sec mode. Because onResume calls
        // this, a mode change made elsewhere shows on return.
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())){
            headview.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        }else {
            headview.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    protected void init(){
        titleBackView = (TextView)findViewById(R.id.title_back_display_btn);
        userListView = (ListView)findViewById(R.id.list_display_user_list);
        // A transparent ColorDrawable removes the row highlight on press.
        userListView.setSelector(new ColorDrawable(0));
        list = SearchResult.getInstance().getList();
        // Drops any result whose JID equals the signed-in user's JID, so the user cannot add
        // themselves.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUser().getJID().equals(UserManager.getInstance().getUserMe().getJID())){
                list.remove(i);
            }
        }

        userListAdapter = new UserListAdapter(this, list);
        userListView.setAdapter(userListAdapter);
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // An empty intent with RESULT_CANCELED tells the caller no user was chosen.
                setResult(Activity.RESULT_CANCELED,intent);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed TipsInputActivity results do nothing, so no notice is written and no
        // request is sent.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (selectedUser == null) {
            // "aim_user" is the JID that sendFriendRequest put into the TipsInputActivity intent.
            // If several results share it, the loop keeps the last match.
            String selectedJid = data.getStringExtra("aim_user");
            for (SearchResult r : list) {
                if (r.getUser().getJID().equals(selectedJid)) {
                    selectedUser = r.getUser();
                }
            }
            if (selectedUser == null) {
                return;
            }
        }
        // Request 50 and request 51 differ only in the fallback when the notice count is not
        // exactly one. 50 creates a new notice for null, empty or several matches, while 51
        // creates one only for null or empty and does nothing when two or more exist.
        switch (requestCode) {
            case 50:
                String keyTips = data.getStringExtra("ver_tips_key");
                String aimedJid = data.getStringExtra("aim_user");
                Log.d(TAG, "modify user key,jid:" + aimedJid);
                String tips = null;
                // An empty verification note is treated as none, so null is passed to
                // createSubscriber.
                if (keyTips != null && keyTips.length() != 0) {
                    tips = keyTips;
                }

                // 判断本地通知表中是否有这个向当前用户发出的请求通知
                List<Notice> list = NoticeManager.getInstance().getNoticeByWith(selectedUser.getJID());

                // Exactly one existing notice for this JID means a request was sent before, so it
                // is refreshed to the current time, unhidden, and the request is sent again with
                // isNewRequest false.
                if (list != null && list.size() == 1) {
                    existingNotice = list.get(0);
                    // 更新noticetable的时间
                    NoticeManager.getInstance().
                            updateNoticeById(
                                    existingNotice.getId(),
                                    DateUtils.getCurDateStr());
                    // 更新隐藏状态
                    if (existingNotice.getDispStatus().equals("hide")) {
                        NoticeManager.getInstance().updateDispStatusById(
                                existingNotice.getId(),
                                "display");
                    }
                    // 有老的提示请求，那就直接返回并更新
                    addFriend(selectedUser, tips, false, this);
                } else {
                    // 没有的话就新建一个并返回
                    if (NoticeManager.getInstance().newAddFriendRequestNotice(selectedUser)!=-1) {
                        // newAddFriendRequestNotice returning -1 is treated as a failed database
                        // write, and the screen closes without sending anything.
                        addFriend(selectedUser, tips, true, this);
                    }else {
                        Log.d(TAG, "The database did not write data");
                        finish();
                    }
                }
                break;
            case 51:
                String keyTipsmod = data.getStringExtra("ver_tips_key");
                String aimedJidmod = data.getStringExtra("aim_user");
                Log.d(TAG, "modify user key,jid:" + aimedJidmod);
                String tipsmod = null;
                if (keyTipsmod != null && keyTipsmod.length() != 0) {
                    tipsmod = keyTipsmod;
                }

                // 判断本地通知表中是否有这个向当前用户发出的请求通知
                List<Notice> listmod = NoticeManager.getInstance().getNoticeByWith(selectedUser.getJID());

                // Same refresh path as request 50: one matching notice gets a new time, is made
                // visible, and is resent as an existing request.
                if (listmod != null && listmod.size() == 1) {
                    existingNotice = listmod.get(0);
                    // 更新noticetable的时间
                    NoticeManager.getInstance().
                            updateNoticeById(
                                    existingNotice.getId(),
                                    DateUtils.getCurDateStr());
                    // 更新隐藏状态
                    if (existingNotice.getDispStatus().equals("hide")) {
                        NoticeManager.getInstance().updateDispStatusById(
                                existingNotice.getId(),
                                "display");
                    }
                    // 有老的提示请求，那就直接返回并更新
                    addFriend(selectedUser, tipsmod, false, this);
                } else {
                    // With two or more matching notices, neither branch runs and no request is
                    // sent.
                    if (listmod==null||listmod.size()==0) {
                        // 没有的话就新建一个并返回
                        if (NoticeManager.getInstance().newAddFriendRequestNotice(selectedUser)!=-1) {
                            addFriend(selectedUser, tipsmod, true, this);
                        }else {
                            Log.d(TAG, "The database did not write data");
                            finish();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_search_user_layout);
        // Registered before init and unregistered in onDestroy, so a FriendRequestSentEvent can
        // close this screen for its whole lifetime.
        EventBus.getDefault().register(this);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing the rows on resume brings the added and request-sent states up to date after
        // returning from the tips or profile screens.
        userListAdapter.notifyDataSetChanged();
        updateTitleStyle();
    }

    /**
     * Builds one row per search result. The view fields hold only the views of the most recently
     * built row, because getView assigns them on each call.
     */
    public class UserListAdapter extends BaseAdapter {

        private TextView nameText;
        private TextView numberText;
        private Button actionButton;
        private TextView requestSentText;

        private LinearLayout itemLayout;

        private Context context;
        private List<SearchResult> items;

        public UserListAdapter(Context context, List<SearchResult> list) {
            this.context = context;
            this.items = list;
        }

        @Override
        public int getCount() {
            // A null list shows as an empty ListView instead of failing.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return items.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int arg0, View arg1, ViewGroup arg2) {
            final SearchResult result = items.get(arg0);
            LayoutInflater inflater = LayoutInflater.from(context);
            // convertView is ignored and a fresh row is inflated on each call, which is why the
            // ViewHolder lint warning is suppressed.
            arg1 = inflater.inflate(R.layout.list_display_item, null);

            itemLayout = (LinearLayout) arg1.findViewById(R.id.item_display_user);
            nameText = (TextView) arg1.findViewById(R.id.text_item_display);
            numberText = (TextView) arg1.findViewById(R.id.text_item_display_thumb);
            actionButton = (Button) arg1.findViewById(R.id.btn_item_display);
            requestSentText = (TextView) arg1.findViewById(R.id.had_request_txt);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recorded on the activity so onActivityResult knows which user the returned
                    // note belongs to.
                    selectedUser = result.getUser();
                    // 发好友请求
                    sendFriendRequest(selectedUser);
                }
            });
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AkeyChatUtils.startUserInfoActivity(DisplaySearchInfoActivity.this, result.getUser().getJID());
                }
            });

            nameText.setText(result.getUser().getDisplayName());
            // For existing contacts, the button becomes a disabled "added" label, and a non-empty
            // remark nickname replaces the display name.
            if (UserManager.getInstance().contactersContainsKey(result.getUser().getJID())) {
                actionButton.setText(ResourceUtils.getString(context, R.string.have_added));
                actionButton.setEnabled(false);
                actionButton.setTextColor(getResources().getColor(R.color.lightgray));
                actionButton.setBackgroundColor(getResources().getColor(R.color.white4));
                User userInfo = UserManager.getInstance().getUserIncontacters(result.getUser().getJID());
                if (userInfo.getRemarkNickName() != null && !userInfo.getRemarkNickName().isEmpty()) {
                    Log.d(TAG, "remarkNickName :" + userInfo.getRemarkNickName() + " ,user info :" + userInfo.toString());
                    nameText.setText(userInfo.getRemarkNickName());
                }
            }
            // The second line is labelled as an ID or a mobile number, depending on which kind of
            // search found this result.
            if (result.isAsimIdSearch()) {
                numberText.setText(ResourceUtils.getString(context, R.string.asimid_t) + " " + result.getNum());
            } else {
                numberText.setText(ResourceUtils.getString(context, R.string.mobile_number) + " " + result.getNum());
            }

            // 判断是否已经发过好友请求
            if (!UserManager.getInstance().contactersContainsKey(result.getUser().getJID())) {
                if (ActionConstants.REQUEST_SENT_FLAG.equals(result.getUser().getContacFriend())) {
                    requestSentText.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);
                } else {
                    actionButton.setText(ResourceUtils.getString(context, R.string.add));
                    actionButton.setEnabled(true);
                    actionButton.setTextColor(getResources().getColor(R.color.white));
                    actionButton.setBackgroundResource(R.drawable.btn_positive_selector);
                    actionButton.setVisibility(View.VISIBLE);
                    requestSentText.setVisibility(View.GONE);
                }
            }

            return arg1;
        }

        private void sendFriendRequest(final User item) {
            // 判断内存中roster是否有这个User
            Roster r = XMPPConnectionManager.Companion.getInstance().getRoster();
            // Without a roster, tapping add does nothing: no tips screen opens and no request is
            // made.
            if (r == null) {
                return;
            }
            for (RosterEntry re : r.getEntries()) {
                Log.i(TAG, "init roster entry:" + re.getJid() + ", item status is " + re.getType() + ", item type is " + re.getType());
                if (item.getJID().equals(re.getUser())) {
                    // A mutual subscription means the user is already a friend, so the list is
                    // only redrawn and the tips screen is skipped.
                    if (RosterPacket.ItemType.both.equals(re.getType())) {
                        Log.d(TAG, "user had your friend");
                        userListAdapter.notifyDataSetChanged();
                        return;
                    } else if (RosterPacket.ItemType.to.equals(re.getType())) {
                        // A "to" entry stops the scan and routes the request through code 51, the
                        // resend path.
                        requestPending = true;
                        break;
                    }
                }
            }


            if (requestPending) {
                Log.e(TAG, "you have waited for the user " + item.getJID() + " confirm, do not try to add it again.");
                requestPending = false;
                Intent in = new Intent();
                in.setClass(context, TipsInputActivity.class);
                in.putExtra("aim_user", item.getJID());
                startActivityForResult(in, 51);
            } else {
                Log.d(TAG, "add friend request for new user " + item.getJID());
                Intent in = new Intent();
                in.setClass(context, TipsInputActivity.class);
                in.putExtra("aim_user", item.getJID());
                startActivityForResult(in, 50);
            }

        }

    }

    /**
     * Runs createSubscriber off the main thread with a spinner up. doInBackground returns TRUE
     * when a new request succeeds, FALSE on any exception, and null when an existing request
     * succeeds.
     */
    public class AddFriendTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        private User user;
        private String remarkName;
        private boolean isNewRequest;
        private Activity activity;

        public AddFriendTask(final User user, final String remarkName, final boolean isNewRequest, final Activity activity) {
            this.user = user;
            this.remarkName = remarkName;
            this.isNewRequest = isNewRequest;
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {//在服务器上创建了好友关系
            try {
                // Names the worker thread "sb-task" so it can be told apart in thread dumps and
                // logs.
                Thread.currentThread().setName("sb-task");
                UserManager.getInstance().createSubscriber(user.getJID(), user.getDisplayName(), remarkName);
                if (isNewRequest) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (isNewRequest) {
                NoticeManager.getInstance().
                        delNoticeByWith(user.getJID());
            }

            // null marks a successful resend; onPostExecute shows no toast for it but still
            // finishes the activity.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            // The spinner cannot be cancelled, so it stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A null result skips both toasts, as in the resend case.
            if (aBoolean != null){
                if (aBoolean) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.add_new_user));

                }else if (!aBoolean){
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.add_new_user_failure));
                }
            }
            // activity is this screen, passed in by addFriend, so the screen closes after every
            // outcome, success or failure.
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * A FriendRequestSentEvent closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEventMainThread(FriendRequestSentEvent em){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so this finished activity no longer receives
        // FriendRequestSentEvent.
        EventBus.getDefault().unregister(this);
    }
}
