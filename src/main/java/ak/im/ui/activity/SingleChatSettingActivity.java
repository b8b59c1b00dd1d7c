/*
 * Settings screen for a one-to-one chat. It shows the contact's avatar, name and server id, and
 * offers toggles for push notifications, screenshot punishment and read-only screenshot
 * punishment, along with actions to share the contact as a card, open shared files, complain or
 * delete the friend. Each toggle sends its change to the server off the main thread, then on the
 * main thread either keeps the new state or puts the switch back. Push status goes out as a raw
 * XMPP stanza that waits for a matching reply, while both screenshot settings go through
 * UserManager's public-info update keyed by integer ids. onCreate has to resolve user before
 * initView runs, because every view setup reads it.
 */
package ak.im.ui.activity;

import ak.event.DefineXmppErrorEvent;
import ak.im.module.ChatMessage;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GlobalValueProvider;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.smack.GroupIq;
import ak.view.AKSwitchBtn;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.UserWrapper;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.utils.UserNameUtils;

import ak.im.net.ApiObserver;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;

import ak.im.res.ActionConstants;
import ak.im.R;

import java.util.HashMap;

public class SingleChatSettingActivity extends SlideBaseActivity {
    /**
     * Contact shown on this screen, looked up from the contacts by targetJid, or by
     * "customerservice" when the target is the assistant.
     */
    private User user;
    private ImageView avatarView;
    private TextView nameView;
    private TextView fileView;
    private AKSwitchBtn pushSwitch;
    private Button deleteFriendButton;
    private AKSwitchBtn screenshotPunishSwitch;
    private AKSwitchBtn readScreenshotPunishSwitch;
    /**
     * Logged-in user; the two screenshot-punish states are read from this user's friend lists.
     */
    private User currentUser;
    /**
     * JID from the "aim_user" intent extra; its part before "@" becomes the card message's chat
     * partner.
     */
    private String targetJid;
    /**
     * Builds an already-read outgoing "card" message that never burns and carries the contact's
     * details as JSON, then passes it to prepareTransmitMsg so the user can forward it.
     */
    private void sendContactCard(){
        // In off-server mode, and for the assistant account, nothing is built; a dialog or a toast
        // is shown instead.
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }
        if (AkeyChatUtils.isAKeyAssistant(user.getJID())){
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.card_customerservice_hint, UserNameUtils.getUserDisplayNameWithoutOrgGroup(user)));
            return;
        }
        // Any exception while building the card is only logged, so no card is forwarded and no
        // error is shown.
        try {
            ChatMessage message = new ChatMessage();
            JSONObject jsonObject = new JSONObject();

            message.setWith(targetJid.split("@")[0]);
            message.setReadStatus("read");
            message.setDir("send_message");
            message.setFrom(UserManager.getInstance().getUserMe().getJID());
            message.setType("card");
            message.setDestroy("never_burn");
            message.setmAttention(null);
            message.setTime(DateUtils.getDate(DateUtils.getRightTime()));
            message.setTimestamp(DateUtils.getRightTime() + "");
            message.setSecurity("encryption");
            MessageManager.setSecurity(message, true);
            message.setUniqueId(StringUtils.genMessageUniqueId());

            // a user name of the form "name#serverId" belongs to another server
            String name = user.getName();
            // Example: "alice#s2" gives name "alice" and serverId "s2"; a name without "#" keeps
            // its full value and takes the current enterprise id; "alice#" splits to one part, so
            // the name stays "alice#" and serverId stays null.
            String serverId = null;
            if (!TextUtils.isEmpty(name) && user.getName().contains("#")){
                String arr [] = user.getName().split("#");
                if (arr.length>1){
                    name = arr[0];
                    serverId = arr[1];
                }
            }else{
                serverId = EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID;
            }
            jsonObject.put("name", name);
            jsonObject.put("nickname", user.getDisplayName());
            jsonObject.put("akeyid", user.getAkeyId());
            jsonObject.put("photo_thumb_url", user.getHeadImgThumb());
            jsonObject.put("card_type","single");
            // serverId goes into the JSON only when it is non-empty.
            if (!TextUtils.isEmpty(serverId)){
                jsonObject.put("serverId", serverId);
            }
            String infoStr = jsonObject.toJSONString();
            message.setContent(infoStr);
            message.loadsCardInfo(jsonObject.toString());
            GlobalValueProvider.setForwardTip(message.getUniqueId(),R.string.dialog_share_card);

            AkeyChatUtils.prepareTransmitMsg(message, this);
        }catch (Exception e){
            Log.e("SingleChatSettingActivity",""+e.getMessage());
        }
    }
    /**
     * Needs user to be non-null; it binds each view to that contact and sets the starting state of
     * every switch from stored data.
     */
    private void initView(){
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.head).setOnClickListener(v -> AkeyChatUtils.startUserInfoActivity(SingleChatSettingActivity.this, targetJid));
        avatarView = (ImageView) findViewById(R.id.avatar_img);
        GlideImageManager.getInstance().displayUserAvatar(user, avatarView);
        nameView = (TextView) findViewById(R.id.name);
        nameView.setText(user.getNickName());

        TextView tvServerId = (TextView) findViewById(R.id.serverId);
        // The server id row appears only when the name has text after "#", the same test
        // sendContactCard uses.
        if (user.getName().contains("#") && user.getName().split("#").length>1){
            tvServerId.setVisibility(View.VISIBLE);
            tvServerId.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(user));
        }else{
            tvServerId.setVisibility(View.GONE);
        }

        fileView = (TextView) findViewById(R.id.file);
        fileView.setOnClickListener(view -> AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(),"single_ak_cloud_check",targetJid,0L,false));
        findViewById(R.id.share).setOnClickListener(v -> sendContactCard());
        pushSwitch = (AKSwitchBtn) findViewById(R.id.mRecvMessageSwitch);
        pushSwitch.setCheckedImmediatelyNoEvent(user.getPushStatus());
        pushSwitch.setOnClickListener(v -> onPushSwitchClick(v));
        deleteFriendButton = (Button) findViewById(R.id.btnDeleteFriend);
        updateDeleteFriendButton();
        deleteFriendButton.setOnClickListener(v -> onDeleteFriendClick(v));
        // Only the visibility changes; the click listener below is still attached to the hidden
        // view.
        if (AccountManager2.getInstance().needHideComplain()) {
            findViewById(R.id.complain).setVisibility(View.GONE);
        }
        findViewById(R.id.complain).setOnClickListener(v -> onComplainClick(v));

        screenshotPunishSwitch = (AKSwitchBtn) findViewById(R.id.mScreenShotPunishSwitch);
        readScreenshotPunishSwitch = (AKSwitchBtn) findViewById(R.id.mScreenShotPunishReadSwitch);
        currentUser = UserManager.getInstance().getUserMe();
        screenshotPunishSwitch.setCheckedImmediatelyNoEvent(isScreenshotPunishEnabled());
        readScreenshotPunishSwitch.setCheckedImmediatelyNoEvent(isReadScreenshotPunishEnabled());

        // While screenshot punishment is on, the read-only switch is locked, mirroring what a
        // successful screenshot toggle does.
        if (isScreenshotPunishEnabled()) {
            readScreenshotPunishSwitch.setEnabled(false);
        } else {
            readScreenshotPunishSwitch.setEnabled(true);
        }
        screenshotPunishSwitch.setOnClickListener(v -> onScreenshotPunishClick(v));
        readScreenshotPunishSwitch.setOnClickListener(v -> onReadScreenshotPunishClick(v));
        // On an old server neither screenshot row is shown; the read-only row also needs
        // isShowOnlyReadIcon to be true.
        if (AccountManager2.getInstance().isOldServer(ActionConstants.retryErrorCodes)) {
            findViewById(R.id.layout_screenshot_punish_layout).setVisibility(View.GONE);
        }
        if (AccountManager2.getInstance().isOldServer(ActionConstants.retryErrorCodes) || !AccountManager2.getInstance().isShowOnlyReadIcon()) {
            findViewById(R.id.layout_read_screenshot_punish_layout).setVisibility(View.GONE);
        }
    }
    /**
     * The two lists have opposite meanings: read-only punishment is on when the contact's name is
     * missing from fRFriendList.
     */
    private boolean isReadScreenshotPunishEnabled() {
        return !currentUser.getfRFriendList().contains(user.getName());
    }
    /**
     * Screenshot punishment is on when the contact's name is in fFriendList.
     */
    private boolean isScreenshotPunishEnabled() {
        return currentUser.getfFriendList().contains(user.getName());
    }
    private void updateDeleteFriendButton(){
        Role role = RoleManager.getInstance().getUserMeRole();
        // With no role loaded the button stays visible; a role hides it only when it disallows
        // deleting friends.
        if (role == null || role.isAllow_delete_friend()){
            deleteFriendButton.setVisibility(View.VISIBLE);
        }else{
            deleteFriendButton.setVisibility(View.GONE);
        }
    }
    private void onPushSwitchClick(View v){
        // The switch has already flipped when the click arrives, so its checked state is the
        // requested push status.
        updatePushStatus(pushSwitch.isChecked());
    }
    private void onDeleteFriendClick(View v){
        AkeyChatUtils.deleteOneFriend(user,getIBaseActivity());
    }
    private void onComplainClick(View v){
        AkeyChatUtils.complaintUser(this,targetJid,"user");
    }

    private void onScreenshotPunishClick(View v) {
        // In off-server mode nothing is sent and the switch is put back to the state stored in the
        // friend list.
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            screenshotPunishSwitch.setCheckedImmediatelyNoEvent(isScreenshotPunishEnabled());
            return;
        }
        HashMap<Integer, Object> map = new HashMap<>();
        Akeychat.FriendScreenshotPunish.Builder punish = Akeychat.FriendScreenshotPunish.newBuilder();
        punish.setUsername(user.getName());
        // Sends the opposite of the stored state. Example: the name is not in fFriendList, so true
        // is sent.
        punish.setValue(!currentUser.getfFriendList().contains(user.getName()));
        Akeychat.FriendScreenshotPunish punish1 = punish.build();
        // key of the screenshot punish setting in the public info update
        map.put(35, punish1);
        UserManager.getInstance().updateUserPublicInfoWithRX(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Akeychat.UserPublicSetResponse>(){
            @Override public void onError(Throwable e) {
                super.onError(e);
                Log.debug("修改截屏",e.getMessage());
                if (e instanceof DefineXmppErrorEvent) {
                    getIBaseActivity().showToast(((DefineXmppErrorEvent) e).getDes());
                }
                screenshotPunishSwitch.setCheckedImmediatelyNoEvent(isScreenshotPunishEnabled());
            }

            @Override public void onNext(Akeychat.UserPublicSetResponse rsResponse) {
                if (rsResponse != null){
                    Log.debug("修改截屏",rsResponse.toString());
                }
                // Only return code 0 counts as success; on success an enabled screenshot switch
                // also forces the read-only switch on and locks it.
                if (rsResponse != null && rsResponse.getResult().getReturnCode() == 0) {
                    if (screenshotPunishSwitch.isChecked()) {
                        readScreenshotPunishSwitch.setCheckedImmediatelyNoEvent(true);
                        readScreenshotPunishSwitch.setEnabled(false);
                    }else {
                        readScreenshotPunishSwitch.setEnabled(true);
                    }
                } else {
                    if (rsResponse != null && rsResponse.getResult().hasDescription()) {
                        getIBaseActivity().showToast(rsResponse.getResult().getDescription());
                    }
                    // On failure the switch is read back from fFriendList instead of being
                    // negated, so it matches the stored state.
                    screenshotPunishSwitch.setCheckedImmediatelyNoEvent(isScreenshotPunishEnabled());
                }
            }
        });
    }

    private void onReadScreenshotPunishClick(View v) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            readScreenshotPunishSwitch.setCheckedImmediatelyNoEvent(isReadScreenshotPunishEnabled());
            return;
        }
        // While screenshot punishment is on, this click sends nothing and forces the switch back
        // to on and locked.
        if (isScreenshotPunishEnabled()) {
            readScreenshotPunishSwitch.setCheckedImmediatelyNoEvent(true);
            readScreenshotPunishSwitch.setEnabled(false);
            return;
        }
        HashMap<Integer, Object> map = new HashMap<>();
        Akeychat.FriendReadonlyScreenshotPunish.Builder punish = Akeychat.FriendReadonlyScreenshotPunish.newBuilder();
        punish.setUsername(user.getName());
        // Unlike the screenshot toggle, this sends the switch's new checked state rather than a
        // value taken from the stored list.
        punish.setValue(readScreenshotPunishSwitch.isChecked());
        Akeychat.FriendReadonlyScreenshotPunish punish1 = punish.build();
        // key of the read-only screenshot punish setting in the public info update
        map.put(36, punish1);
        UserManager.getInstance().updateUserPublicInfoWithRX(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Akeychat.UserPublicSetResponse>(){
            @Override public void onError(Throwable e) {
                super.onError(e);
                if (e instanceof DefineXmppErrorEvent) {
                    getIBaseActivity().showToast(((DefineXmppErrorEvent) e).getDes());
                }
                // A rejected change flips the switch back by negating its current state, not by
                // reading fRFriendList.
                readScreenshotPunishSwitch.setCheckedImmediatelyNoEvent(!readScreenshotPunishSwitch.isChecked());
            }

            @Override public void onNext(Akeychat.UserPublicSetResponse rsResponse) {
                if (rsResponse != null && rsResponse.getResult().getReturnCode() == 0) {
                } else {
                    if (rsResponse != null && rsResponse.getResult().hasDescription()) {
                        getIBaseActivity().showToast(rsResponse.getResult().getDescription());
                    }
                    readScreenshotPunishSwitch.setCheckedImmediatelyNoEvent(!readScreenshotPunishSwitch.isChecked());
                }
            }
        });
    }
    /**
     * Runs the blocking stanza exchange on an io thread and handles the reply on the main thread.
     * A null result from sendPushStatusStanza reaches onError, because RxJava 2 map does not
     * accept null values.
     */
    private void updatePushStatus(boolean newStatus) {
        Observable.just(Boolean.valueOf(newStatus)).map(pushStatus -> {
            return sendPushStatusStanza(pushStatus);
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new ApiObserver<String>(){
            @Override public void onError(Throwable e) {
                super.onError(e);
                Log.e("SingleChatSettingActivity","error is "+e.getMessage());
                pushSwitch.setCheckedImmediatelyNoEvent(user.getPushStatus());
            }

            @Override public void onNext(String s) {
                // Any result other than "success" puts the switch back to user's stored push
                // status; only "success" saves the new state to user and UserManager.
                if (TextUtils.isEmpty(s)){
                    pushSwitch.setCheckedImmediatelyNoEvent(user.getPushStatus());
                }else if (s.equals("success")){
                    Log.i("SingleChatSettingActivity","result is success");
                    user.setPushStatus(pushSwitch.isChecked());
                    UserManager.getInstance().updateContactPushStatus(user);
                }else{
                    Log.i("SingleChatSettingActivity","result is "+s);
                    pushSwitch.setCheckedImmediatelyNoEvent(user.getPushStatus());
                }
            }
        });
    }
    /**
     * Blocking: sends a GroupIq for targetJid and waits up to Smack's default reply timeout for
     * the reply carrying the same stanza id. It returns "success" or "failed", or null when no
     * reply arrives or an exception is thrown.
     */
    private String sendPushStatusStanza(Boolean notify) throws Exception {
        XMPPConnection connection =
                XMPPConnectionManager.Companion.getInstance().getConnection();

        // A requested push status of true sends "close" and false sends "open".
        String operation = notify ? "close" : "open";
        GroupIq setGroupInfoIq = new GroupIq(targetJid, operation);

        // The collector is created before sending so that a quick reply is not missed; it is
        // cancelled on every path.
        StanzaFilter filter = new StanzaIdFilter(setGroupInfoIq.getStanzaId());
        // Create a packet collector to listen for a response.
        StanzaCollector collector = connection.createStanzaCollector(filter);

        try {
            connection.sendStanza(setGroupInfoIq);
            // Wait up to a certain number of seconds for a result.
            GroupIq result = (GroupIq) collector
                    .nextResult(SmackConfiguration.getDefaultReplyTimeout());

            // Stop queuing results
            collector.cancel();
            // A null result means the timeout ran out with no reply.
            if (result == null) {
                Log.i("SingleChatSettingActivity","server_unavaiable");
                return null;
            } else if (result.isSuccess()) {
                // 更新同步信息
                SyncManager.getSingleton().updateSyncInfo("my_private_info",
                        result.getVersionCode());
                return "success";
            } else {
                return "failed";
            }
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
        }
        Log.i("SingleChatSettingActivity","exception");
        return null;

    }
    /**
     * When the JID or the contact is missing, onCreate returns before initView, leaving the layout
     * without data or listeners but still registered on the event bus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting_layout);
        EventBusUtils.register(this);
        Intent intent = getIntent();
        if (intent != null){
            targetJid = intent.getStringExtra("aim_user");
        }
        if (TextUtils.isEmpty(targetJid)){
            Log.e("SingleChatSettingActivity","mjid is null");
            return;
        }
        Log.i("SingleChatSettingActivity","mjid is "+targetJid);
        // The assistant's contact entry is stored under "customerservice", not under its JID.
        if (AkeyChatUtils.isAKeyAssistant(targetJid)){
            user = UserManager.getInstance().getUserIncontacters("customerservice");
        }else{
            user = UserManager.getInstance().getUserIncontacters(targetJid);
        }
        if (user == null){
            Log.e("SingleChatSettingActivity","mUser is null");
            return;
        }
        initView();
    }

    @Override protected void onDestroy() {
        // Unregisters whatever path onCreate took, since registration happens before the early
        // returns.
        EventBusUtils.unregister(this);
        super.onDestroy();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserWrapper userWrapper){
        User mUser = userWrapper.user;
        if (mUser != null && user != null && mUser.getName().equals(user.getName())){
            finish();
        }
    }
}
