/*
 * Shows one stored notice, found by the id passed in the start intent, and lets the user accept or
 * reject friend and group requests. refresh() reloads the notice from NoticeManager and rebuilds
 * the avatar, title, time, content and the button or status area from the notice's type and
 * status. It runs at startup and again whenever a RefreshNoticeEvent, or a GroupNoticeEvent for a
 * group notice, arrives. Friend accept and reject check the XMPP connection and then the network
 * before sending presence packets and updating the stored status. Group accept and reject only
 * post a NoticeEntry event. A receiver registered while resumed turns four app broadcasts into
 * RefreshNoticeEvent.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.Notice;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.ReOperationManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.task.CheckNetTask;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ak.im.event.ToastEvent;
import ak.im.event.RefreshNoticeEvent;
import ak.im.event.FriendRequestDealtEvent;
import ak.im.event.NoticeEntry;
import ak.im.event.GroupNoticeEvent;

import ak.im.R;
import ak.im.res.ActionConstants;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.packet.Presence;

public class NoticeDetailActivity extends SlideBaseActivity
{
    /**
     * Also serves as the title text: refresh sets it to the friend or group notify label, and
     * applyTitleTheme sets its background.
     */
    private TextView backButton = null;
    protected ProgressDialog progressDialog = null;
    private RefreshReceiver receiver = null;

    /**
     * Replaced on every refresh with a fresh lookup. It stays as before if the lookup fails, and
     * it is null until the first lookup succeeds.
     */
    private Notice notice;
    /**
     * Read from the intent extra "intent_notice_id" in onCreate. It is the only key used to reload
     * the notice.
     */
    private String noticeId;

    private ImageView avatarView;
    private View.OnClickListener acceptListener;
    private View.OnClickListener rejectListener;
    private TextView nameView;
    private TextView contentView;
    private TextView timeView;
    private LinearLayout mainLayout;
    private LinearLayout additionalLayout;
    private TextView additionalView;
    private LinearLayout buttonLayout;
    private Button acceptButton;
    private Button rejectButton;
    private TextView statusView;

    /**
     * Shared by group accept and reject. Either kind of click is ignored if it comes within 1000
     * ms of the last one that was handled.
     */
    private long lastClickTime;

    {
        // Built once in the instance initializer so refresh can attach the same listener objects
        // each time it shows the buttons.
        acceptListener = view -> onAcceptClick(view);
        rejectListener = view -> onRejectClick(view);
    }

    /**
     * Must run after setContentView, because it looks up every view that refresh writes to.
     * backButton is assigned before applyTitleTheme, which styles it.
     */
    private void init()
    {
        receiver = new RefreshReceiver();
        backButton = findViewById(R.id.tv_title_back);
        backButton.setOnClickListener(view -> onBackClick(view));
        avatarView = findViewById(R.id.iv_avatar);
        nameView = findViewById(R.id.tv_name);
        contentView = findViewById(R.id.tv_content);
        timeView = findViewById(R.id.tv_time);
        mainLayout = findViewById(R.id.ll_main);
        additionalView = findViewById(R.id.tv_additional);
        additionalLayout = findViewById(R.id.ll_additional);
        buttonLayout = findViewById(R.id.ll_button);
        acceptButton = findViewById(R.id.btn_accept);
        rejectButton = findViewById(R.id.btn_reject);
        statusView = findViewById(R.id.tv_added);
        applyTitleTheme();
        refresh();
    }


    /**
     * Used as the deferred action queued when the network check fails during a friend accept. It
     * sends subscribed to accept and subscribe to follow back, reloads the contact and marks the
     * notice "complete". A send exception is only printed, so the status is marked complete even
     * then.
     */
    private void completeFriendAdd(Notice notice)
    {
        String from = notice.getWith();

        try
        {
            UserManager.getInstance().sendSubscribe(Presence.Type.subscribed,from);
            // 双向关注，即别人关注我，我也要关注别人
            UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, from);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        UserManager.getInstance().loadAndUpdateContacter(from);
        NoticeManager.getInstance().updateStatusById(notice.getId(), "complete");
        /**生成一条通知信息*/
        User user = UserManager.getInstance().getUserIncontacters(from);
        // If the contact is still not in the local list after the reload, no tip message is made.
        // The notice status has already been updated by this point.
        if (user == null)
        {
            Log.w("NoticeDetailActivity", "user in null don not generate notice msg");
            return;
        }
        long rightTime=((AKApplication) this.getApplication()).getRightTime();

        // Builds the tip text from two localized fragments with the contact's display name in
        // between.
        String msgContent= ResourceUtils.getString(context, R.string.you_had_add_x)+ user.getDisplayName()+ResourceUtils.getString(context,R.string.x_as_your_friend);
        // The peer id is passed as both of the first two arguments, so the tip goes into the
        // one-to-one session with that peer.
        MessageManager.getInstance().generateOneTipsMessage(notice.getWith(),notice.getWith(),"single"
                ,"recv_message",rightTime,msgContent,false);
        Log.i("NoticeDetailActivity", "start chat aty");

    }

    /**
     * Maps the notice type to a localized summary by exact match. A null type gives known_notice.
     * Any type not listed returns null, for example "group_request_notify_2" or the two
     * delete-friend types, and that leaves the content view with no summary text.
     */
    private String getNoticeContent(Notice notice)
    {
        if (notice.getType() == null)
        {
            return ResourceUtils.getString(context, R.string.known_notice);
        }
        else if (notice.getType().equals("add_friend_notify"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_add_request);
        }
        else if (notice.getType().equals("acc_friend_notify"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_accept_request);
        }
        else if (notice.getType().equals("group_created_notify"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_create_group);
        }
        else if (notice.getType().equals("destroy_group_notify"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_destroy_group);
        }
        else if (notice.getType().equals("group_destroyed_notify"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_group_destroyed);
        }
        else if (notice.getType().equals("group_destroyed_rv_fr_notify"))
        {
            // "group_destroyed_rv_fr_notify" and "group_kicked_rv_fr_notify" resolve to the same
            // string, notice_content_group_kicked_rv_fr.
            return ResourceUtils.getString(context, R.string.notice_content_group_kicked_rv_fr);
        }
        else if (notice.getType().equals("group_destroyed_rv_fr_notify_2"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_group_kicked_rv_fr_2);
        }
        else if (notice.getType().equals("group_destroyed_quit_notify"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_group_quit_destroyed);
        }
        else if (notice.getType().equals("group_invited_notify"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_group_invited);
        }
        else if (notice.getType().equals("group_kicked_notify"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_group_kicked);
        }
        else if (notice.getType().equals("group_kicked_rv_fr_notify"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_group_kicked_rv_fr);
        }
        else if (notice.getType().equals("group_quit_notify"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_quit_group);
        }
        else if (notice.getType().equals("group_request_notify_1"))
        {
            return ResourceUtils.getString(context, R.string.notice_content_group_requested);
        }
        return null;
    }

    private void onBackClick(View view)
    {
        finish();
    }

    /**
     * Picks a path by substring rather than by exact type. "acc_friend_notify" contains "friend"
     * and takes the friend path. A null type, or one containing neither word, does nothing.
     */
    private void onAcceptClick(View view)
    {
        String type = notice.getType();
        if (type != null && type.contains("friend"))
        {
            // Stops with a toast before running the network check when the connection manager
            // reports no usable connection.
            if (!XMPPConnectionManager.Companion.getInstance().isEffective())
            {
                Toast.makeText(context, ResourceUtils.getString(context, R.string.add_new_user_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d("NoticeDetailActivity", "accept the request of user " + notice.getWith());
            new CheckNetTask(context)
            {
                @Override
                protected void onPostExecute(Boolean result)
                {
                    // A true result means the network check passed. An exception from either send
                    // shows the failure toast and refreshes, and the stored status stays
                    // unchanged.
                    if (result.booleanValue())
                    {
                        try
                        {
                            UserManager.getInstance().sendSubscribe(Presence.Type.subscribed,notice.getWith());
                            // 双向关注，即别人关注我，我也要关注别人
                            UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, notice.getWith());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(NoticeDetailActivity.this.context, ResourceUtils.getString(NoticeDetailActivity.this.context, R.string.add_new_user_failure), Toast.LENGTH_SHORT).show();
                            refresh();
                            return;
                        }
                        // Reached only after both presence packets were sent. The notice is marked
                        // "complete" and the roster notification is cleared.
                        NoticeManager.getInstance().updateStatusById(notice.getId(), "complete");
                        NoticeManager.getInstance().clearRosterMessageNotify();
                    }
                    else
                    {
                        Log.i("NoticeDetailActivity", "net err");
                        // When the network check fails, completeFriendAdd is queued with
                        // ReOperationManager to run later. The notice keeps its current status for
                        // now.
                        ReOperationManager.getIntance().addToReOperationList(() -> retryCompleteFriendAdd());
                        String errMsg = ResourceUtils.getString(NoticeDetailActivity.this.context, R.string.net_err_while_lateradd);
                        Toast.makeText(NoticeDetailActivity.this.context, errMsg, Toast.LENGTH_LONG).show();
                    }

                    // Runs after both outcomes so the view shows the status that was just stored,
                    // or the unchanged one.
                    refresh();
                }

                private void retryCompleteFriendAdd()
                {
                    completeFriendAdd(notice);
                }


            }.execute();
        }
        else if (type != null && type.contains("group"))
        {
            // Throttles taps. With a handled click at t=5000 ms, a tap at t=5600 gives 600, which
            // is not above 1000, so it is dropped. A tap at t=6001 is handled.
            if(System.currentTimeMillis() - lastClickTime >1000){
                lastClickTime = System.currentTimeMillis();
                Log.i("NoticeDetailActivity","click accpet btn");
                EventBusUtils.sendEvent(new NoticeEntry(notice, "allow"));
            }
        }
    }

    /**
     * Follows the same dispatch as onAcceptClick. Failures are reported by posting a ToastEvent on
     * the event bus instead of showing a toast directly.
     */
    private void onRejectClick(View view)
    {
        String type = notice.getType();
        if (type != null && type.contains("friend"))
        {
            if (!XMPPConnectionManager.Companion.getInstance().isEffective())
            {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.add_new_user_failure));
                return;
            }
            Log.d("NoticeDetailActivity", "reject the request of user " + notice.getWith());
            new CheckNetTask(context)
            {
                @Override
                protected void onPostExecute(Boolean result)
                {
                    if (result.booleanValue())
                    {
                        try
                        {
                            // An unsubscribed presence declines the peer's subscription request.
                            UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribed,notice.getWith());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.add_new_user_failure));
                            return;
                        }
                        // refresh matches this status value and shows the "you have rejected the
                        // request" text for it.
                        NoticeManager.getInstance().updateStatusById(notice.getId(), "UkVKRUNU");
                        NoticeManager.getInstance().clearRosterMessageNotify();
                        // This activity's RefreshNoticeEvent handler calls refresh on the main
                        // thread, so the new status is shown.
                        EventBusUtils.sendEvent(new RefreshNoticeEvent());

                    }
                    else
                    {
                        Log.i("NoticeDetailActivity", "net err");
                    }
                }
            }.execute();
        }
        else if (type != null && type.contains("group"))
        {
            // Uses the same lastClickTime as accept. A reject tapped within one second of a
            // handled accept is dropped.
            if(System.currentTimeMillis() - lastClickTime >1000){
                lastClickTime = System.currentTimeMillis();

                Log.i("NoticeDetailActivity","click reject btn");
                EventBusUtils.sendEvent(new NoticeEntry(notice, "reject"));
            }
        }
    }


    /**
     * Opens the user info screen for the notice's peer. Does nothing if no notice has loaded.
     */
    private void onFriendHeaderClick(View view)
    {
        if (notice == null)
        {
            return;
        }
        AkeyChatUtils.startUserInfoActivity(NoticeDetailActivity.this,notice.getWith());
    }

    /**
     * If the current account is a member of the group named by the notice, GroupInfoActivity opens
     * with the full id. Otherwise the group is queried from the server and a preview opens, both
     * using only the part before '@': "abc@x" becomes "abc".
     */
    private void onGroupHeaderClick(View view)
    {
        String with = notice.getWith();
        if (with == null)
        {
            return;
        }
        boolean isInGroup = GroupManager.getInstance().isMemberInGroupByName(AccountManager2.getInstance().getUsername(), with);
        if (isInGroup)
        {
            Intent checkGroupIntent = new Intent(NoticeDetailActivity.this, GroupInfoActivity.class);
            checkGroupIntent.putExtra("aim_group", notice.getWith());
            startActivity(checkGroupIntent);
        }
        else
        {
            GroupManager.getInstance().queryStrangeGroupFromServer(with.split("@")[0]);
            Intent intent = new Intent(NoticeDetailActivity.this, GroupPreviewActivity.class);
            intent.putExtra("aim_group", with.split("@")[0]);
            startActivity(intent);
        }

    }

    /**
     * Chooses the title bar colour and back-button selector by whether AKeyManager reports the
     * security mode string "running_switch_on".
     */
    private void applyTitleTheme()
    {
        View titleBar = findViewById(R.id.main_head);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode()))
        {
            titleBar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        }
        else
        {
            titleBar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void refresh()
    {
        // Always reloaded from the manager, so status changes stored by the click handlers or
        // elsewhere become visible.
        notice = NoticeManager.getInstance().getNoticeById(noticeId);
        if (notice == null)
        {
            Log.w("NoticeDetailActivity", "mNotice is null");
            return;
        }
        nameView.setText(notice.getTitle());
        // Keeps the characters from index 5 up to the last ':'. For a time shaped "yyyy-MM-dd
        // HH:mm:ss" this gives "MM-dd HH:mm". The time must contain a ':' at index 5 or later.
        timeView.setText(notice.getTime().substring(5, notice.getTime().lastIndexOf(":")));

        String type = notice.getType();
        // The avatar kind and the header click target both depend on whether the type contains
        // "friend" or "group". Friend is tested first.
        if (type != null && type.contains("friend"))
        {
            backButton.setText(StringUtils.getStrByResId(R.string.friend_notify));
            GlideImageManager.getInstance().displayAvatar("single", notice.getAvatarUrl(), avatarView,
                    notice.getWith().split("@")[0]);
            mainLayout.setOnClickListener(view -> onFriendHeaderClick(view));
        }
        else if (type != null && type.contains("group"))
        {
            backButton.setText(StringUtils.getStrByResId(R.string.group_notify));
            GlideImageManager.getInstance().displayAvatar("group", notice.getAvatarUrl(), avatarView,
                    notice.getWith().split("@")[0]);
            mainLayout.setOnClickListener(view -> onGroupHeaderClick(view));
        }

        // Null or empty types share the status handling of the four friend notice types.
        if (type == null || type.length() == 0 || type.equals("add_friend_notify") || type.equals("acc_friend_notify") ||
                type.equals("be_delete_friend_notify") || type.equals("delete_friend_notify"))
        {
            String status = notice.getStatus();
            // A pending incoming request is the only friend status that shows the accept and
            // reject buttons.
            if ("add_request".equals(status))
            {
                statusView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                acceptButton.setOnClickListener(acceptListener);
                rejectButton.setOnClickListener(rejectListener);
            }
            else if ("UkVKRUNU".equals(status) || "UkVKRUNUED".equals(status))
            {
                statusView.setText(ResourceUtils.getString(this, R.string.you_have_rejected_the_request));
                statusView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
            else if ("wait_accept".equals(status))
            {
                // Hides the two buttons individually and leaves buttonLayout's visibility as it
                // was.
                acceptButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                statusView.setText(ResourceUtils.getString(this, R.string.wait_verification));
                statusView.setVisibility(View.VISIBLE);
            }else if("be_delete_friend_notify".equals(notice.getType())||
                    "delete_friend_notify".equals(notice.getType())){
                statusView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
            }
            else
            {
                // Covers every other status, including "complete" written by the accept paths, and
                // shows the accepted text.
                Log.i("NoticeDetailActivity","已同意:"+notice.getWith());
                statusView.setText(ResourceUtils.getString(context, R.string.you_have_accepted_the_request));
                statusView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
        }
        else if ("group_request_notify_1".equals(type))
        {
            String status = notice.getStatus();
            if ("wait_reply".equals(status))
            {
                statusView.setText(ResourceUtils.getString(this, R.string.wait_verification));
                statusView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
            else if ("allow_join_group_1".equals(status))
            {
                statusView.setText(ResourceUtils
                        .getString(this, R.string.your_request_has_been_accepted));
                statusView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
            else if ("reject_join_group_1".equals(status))
            {
                statusView.setText(ResourceUtils
                        .getString(this, R.string.your_request_has_been_rejected));
                statusView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }

        }
        else if ("group_request_notify_2".equals(type))
        {
            String status = notice.getStatus();
            if ("wait_handle".equals(status))
            {
                statusView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                acceptButton.setOnClickListener(acceptListener);
                rejectButton.setOnClickListener(rejectListener);
            }
            else if ("allow_join_group_2".equals(status))
            {
                statusView.setText(ResourceUtils
                        .getString(this, R.string.you_have_accepted_the_request));
                statusView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
            else if ("reject_join_group_2".equals(status))
            {
                statusView.setText(ResourceUtils
                        .getString(this, R.string.you_have_rejected_the_request));
                statusView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // Any other type, including group event notices, shows neither status nor buttons.
            statusView.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
        }
        contentView.setText(getNoticeContent(notice));

        // The extra text block is hidden when the content is null or empty.
        if (notice.getContent() == null || notice.getContent().length() == 0)
        {
            additionalLayout.setVisibility(View.GONE);
        }
        else
        {
            additionalLayout.setVisibility(View.VISIBLE);
            additionalView.setText(notice.getContent());
        }
    }

    /**
     * requestWindowFeature must come before setContentView. noticeId is read before init because
     * init calls refresh, which looks the notice up by that id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail_layout);
        EventBusUtils.register(this);
        noticeId = getIntent().getStringExtra("intent_notice_id");
        init();
    }

    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    /**
     * Changes only the in-memory notice, from "add_request" to "complete", when the event's peer
     * matches this notice. The view is not redrawn and nothing is stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FriendRequestDealtEvent event) {
        String type = notice == null ? null : notice.getType();
        if (type != null && type.contains("friend")) {
            String sessionID = event.getWith();
            if (TextUtils.isEmpty(sessionID)) {
                Log.w("NoticeDetailActivity", "with is empty");
                return;
            }
            if ((this.notice != null) && (sessionID.equals(this.notice.getWith()))) {
                if ("add_request".equals(this.notice.getStatus()))
                {
                    this.notice.setStatus("complete");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so the receiver is only registered while the
        // activity is in the foreground.
        if (this.receiver != null)
            context.unregisterReceiver(this.receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.subscribeAction);
        filter.addAction(ActionConstants.actionSysMsg);
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        filter.addAction(ActionConstants.refreshNoticeAction);
        // Any of these four actions reaches RefreshReceiver, which turns it into a
        // RefreshNoticeEvent.
        AkeyChatUtils.registerNewReceiver(context, receiver, filter);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupNoticeEvent refreshNotice) {
        // Only group notices refresh on this event. Friend notices ignore it.
        String type = notice == null ? null : notice.getType();
        if (type != null && type.contains("group")) {
            refresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshNoticeEvent refreshEvent) {
        refresh();
    }

    /**
     * Does no work itself. It posts a RefreshNoticeEvent, which the event bus delivers to this
     * activity's handler on the main thread.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        private RefreshReceiver(){

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            EventBusUtils.sendEvent(new RefreshNoticeEvent());
        }
    }

}
