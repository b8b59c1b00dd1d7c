/*
 * Shows a group's public profile (avatar, name, owner, description and id), read from
 * GroupManager's temporary group cache by the "aim_group" extra; when the cache misses, it queries
 * the server and reads the cache again. The join button opens TipsInputActivity with request code
 * 53. An OK result, given a name and a live XMPP connection, shows a progress dialog, stamps
 * requestTime and posts a TimedSourceHolder. onEventAsync sends the join request off the main
 * thread and posts a TimedTextHolder with the result. onEventMainThread then closes the dialog,
 * passes the result to GroupManager, finishes the activity and shows a toast. A receiver
 * registered while the activity is resumed refreshes the profile on status updates and closes the
 * screen when the call-state broadcast reports "callstate_destroy".
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.CircleImageView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.event.SenderHolder;
import ak.im.event.TimedSourceHolder;
import ak.im.event.TimedTextHolder;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import ak.im.utils.UserNameUtils;
import ak.im.net.ApiObserver;
import ak.im.res.ActionConstants;
import ak.im.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupPreviewActivity extends SlideBaseActivity {
    private ImageView securityImage;
    private CircleImageView groupAvatar;
    private TextView groupNameText;
    private TextView ownerText;
    private TextView descriptionText;
    private TextView akeyIdText;
    private Group group;
    private Button joinButton;
    /**
     * Handles two actions: the call-state action may close the screen, and any other action
     * re-reads the group from the cache and redraws.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("GroupPreviewActivity", "refresh group info,action:"
                    + action);
            if (action.equals(ActionConstants.unstableChatCallStateAction)) {
                UnStableCallInfo ui = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
                // A call-state broadcast without call info is ignored.
                if (ui == null)
                    return;
                if (ui.getState().equals("callstate_destroy")) {
                    finish();
                }
            } else {
                Group fresh = GroupManager.getInstance().getOneGroupFromTempGroup(getIntent().getStringExtra("aim_group"));
                // Keeps the previously shown group when the cache no longer holds it, so the
                // screen still has data to redraw.
                if (fresh != null)
                    group = fresh;
                if (group != null)
                    showGroupInfo();
                refreshOwnerIcon();
            }
        }
    };
    /**
     * Stamp of the latest join request, -1 before any request. Each send overwrites it, so a
     * result carrying an older stamp is logged and dropped.
     */
    private long requestTime = -1;

    private void initViews(Bundle savedInstanceState) {
        initTitleBar();
        securityImage = (ImageView) findViewById(R.id.security_img);
        groupAvatar = (CircleImageView) findViewById(R.id.group_avatar_img);
        groupNameText = (TextView) findViewById(R.id.group_nick_text);
        ownerText = (TextView) findViewById(R.id.group_owner_text);
        descriptionText = (TextView) findViewById(R.id.group_description_text);
        akeyIdText = (TextView) findViewById(R.id.group_akey_id);
        joinButton = (Button) findViewById(R.id.request_join_group_btn);
        initData();
    }

    private void initData() {
        final String aim_group = getIntent().getStringExtra("aim_group");
        group = GroupManager.getInstance().getOneGroupFromTempGroup(aim_group);
        if (null == group) {
            loadGroupInfo(aim_group);
        } else {
            showGroupInfo();
        }
    }

    private void initTitleBar() {
        doNotRefreshTitle = true;
        ImageView back = (ImageView) findViewById(R.id.iv_back_translucent);
        TextView title = (TextView) findViewById(R.id.tv_title_main_translucent);
        back.setOnClickListener(v -> onTranslucentBackClicked(v));
        title.setText(ResourceUtils.getString(context, R.string.group_data));
        // Both back controls in the title area close the screen.
        findViewById(R.id.back).setOnClickListener(v -> onBackClicked(v));
    }

    private void onTranslucentBackClicked(View v) {
        finish();
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onOwnerClicked(View v) {
        if (group == null) {
            Log.w("GroupPreviewActivity", "group is null");
            return;
        }
        // An owner is required because its JID drives both the lookup and the UserInfoActivity
        // extra.
        if (group.getmOwner() == null) {
            Log.w("GroupPreviewActivity", "mWner is null");
            return;
        }
        String owner = group.getmOwner().getJID();
        Intent intent = new Intent();

        // Looks up the owner by the part of the JID before '@'; when that lookup misses, the owner
        // object from the group is added to contacts first.
        User user = UserManager.getInstance().getUserInfoByName(owner.split("@")[0], false, false);

        if (user == null) {
            UserManager.getInstance().addOneUserIntoContacters(
                    group.getmOwner());
        }
        intent.putExtra("aim_user", owner);
        intent.setClass(GroupPreviewActivity.this, UserInfoActivity.class);
        GroupPreviewActivity.this.startActivity(intent);
    }

    private void onJoinClicked(View view) {
        Intent inputIntent = new Intent(this, TipsInputActivity.class);
        inputIntent.putExtra("ver_type", "join_group_ver");
        inputIntent.putExtra("aim_user", group.getSimpleName());
        // 53 is the request code that onActivityResult checks for.
        startActivityForResult(inputIntent, 53);
    }

    private void loadGroupInfo(final String aim_group) {
        GroupManager.getInstance().queryGroupInfoRx(aim_group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(new ApiObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        // The query's string result is not used; the fresh data is read back from
                        // the temporary cache it fills.
                        group = GroupManager.getInstance().getOneGroupFromTempGroup(aim_group);
                        showGroupInfo();
                    }
                });
    }

    private void refreshOwnerIcon() {
        Drawable[] drawables = groupNameText.getCompoundDrawables();
        // Index 2 of getCompoundDrawables is the right drawable; it is kept and the left, top and
        // bottom ones are cleared.
        groupNameText.setCompoundDrawables(null, null, drawables[2], null);
    }

    @Override
    protected void onActivityResult(int index, int resultCode, Intent data) {
        if (resultCode == RESULT_OK
                && index == 53) {
            // "aim_user" echoes the group simple name passed in onJoinClicked and becomes the
            // request's source.
            String source = data.getStringExtra("aim_user");
            String myTips = data.getStringExtra("ver_tips_key");
            if (null == source) {
                Log.w("GroupPreviewActivity", "simple name is null");
                return;
            }
            Log.i("GroupPreviewActivity", "my tips is :" + myTips);
            // Checked before the progress dialog is shown, so an offline attempt ends with a toast
            // and leaves no dialog open.
            if (!XMPPConnectionManager.Companion.getInstance().isEffective()) {
                Log.w("GroupPreviewActivity", "net error op failed");
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.sec_mode_open_timeout));
                return;
            }
            String message = ResourceUtils.getString(context, R.string.sending_join_request);
            getIBaseActivity().showPGDialog(null, "" + message);
            // The stamp is set just before posting, so only handlers whose event carries this same
            // value act on it.
            requestTime = System.currentTimeMillis();
            EventBus.getDefault().post(new TimedSourceHolder(requestTime, source, myTips));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIBaseActivity().requestFullScreenAndLayoutStable(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_preview);
        initViews(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so results still arrive while the
        // screen is paused.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(TimedSourceHolder t) {
        if (requestTime == t.time) {
            // Runs on an EventBus background thread because sending the request blocks. The tips
            // text and the group source are passed in that order.
            String result = GroupManager.getInstance().sendJoinGroupRequest(t.text, t.source);
            // The result reuses the request's stamp so the main-thread handler can match it.
            EventBus.getDefault().post(new TimedTextHolder(requestTime, result, t.text));
        } else {
            Log.w("GroupPreviewActivity", "other event-async");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TimedTextHolder t) {
        if (requestTime == t.time) {
            getIBaseActivity().dismissPGDialog();
            GroupManager.getInstance().handleRequestJoinGroupResult(t);
            EventBusUtils.sendEvent(new SenderHolder());
            finish();
            // The literal "success" gets the localized confirmation; any other result text is
            // shown to the user as is.
            if ("success".equals(t.text)) {
                getIBaseActivity().showToast(ResourceUtils.getString(context,
                        R.string.join_group_req_suc));
            } else {
                getIBaseActivity().showToast(t.text);
            }
        } else {
            Log.w("GroupPreviewActivity", "other event-main");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws when the receiver is not registered, so a missed
            // registration only prints a trace.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and removed in onPause, so broadcasts are handled only while
        // the screen is in front.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        filter.addAction(ActionConstants.unstableChatCallStateAction);
        AkeyChatUtils.registerNewReceiver(this, receiver, filter);
        refreshOwnerIcon();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Requires a non-null group. Description and id are overwritten only when non-empty, and the
     * owner falls back to a lookup by the group's owner name. The owner and join click listeners
     * are attached only here, so taps do nothing until group data has been shown.
     */
    protected void showGroupInfo() {

        GlideImageManager.getInstance().displayGroupAvatar(group, groupAvatar);
        groupNameText.setText(group.getNickName());
        User user = group.getmOwner();
        if (!TextUtils.isEmpty(group.getNews()))
            descriptionText.setText(group.getNews());
        String owner = group.getOwner();

        user = user != null ? user : UserManager.getInstance().getUserInfoByName(owner);
        ownerText.setText(UserNameUtils.getUserDisplayNameWithOrg(user));
        Log.i("GroupPreviewActivity", "akey id is " + group.getAkeyId() + ",owner is :" + owner);
        if (!TextUtils.isEmpty(group.getAkeyId()))
            akeyIdText.setText(group.getAkeyId());
        ownerText.setOnClickListener(v -> onOwnerClicked(v));
        joinButton.setOnClickListener(v -> onJoinClicked(v));

    }

}
