/*
 * Shows one channel's profile screen and routes user actions to a ChannelInfoContract presenter,
 * which drives the screen back through the ChannelInfoView callbacks implemented here. onCreate
 * binds the views in init, builds the presenter from the intent's string extra and asks it to
 * inflate the channel. inflateChannelView then fills the name, id, organisation, description,
 * avatar and follow state. The action button, the more menu and the QR code taps each read the
 * presenter's current channel to decide what is allowed. A broadcast receiver and an EventBus
 * subscription are both registered in init and released in onDestroy; they restyle the title on
 * security status changes and pass channel events to the presenter.
 */
package ak.im.ui.activity;

import ak.im.module.AKChannel;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKSwitchBtn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.presenter.contract.ChannelInfoContract;

import ak.im.event.AKChannelEvent;
import ak.im.event.BotSupportChangedEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.presenter.ChannelPresenterImpl;

import ak.im.res.ActionConstants;
import ak.im.R;

import app.presenter.view.ChannelInfoView;

public class ChannelInfoActivity extends SlideBaseActivity implements ChannelInfoView {


    ImageView avatarView;
    TextView nameText;
    TextView idText;
    TextView introText;
    TextView orgText;
    TextView checkHistoryText;

    Button actionButton;
    ImageView moreButton;
    AKSwitchBtn stickSwitch;
    View stickLayout;
    TextView backText;


    private String TAG = "ChannelInfoActivity";
    /**
     * Created in init; the click handlers and event callbacks all call it, so they rely on init
     * having run.
     */
    private ChannelInfoContract presenter;

    private void onCancelClick(View v){
        getIBaseActivity().dismissFullWindowDialog();
    }

    /**
     * Dismisses the menu first so it closes on both outcomes, then refuses to unfollow a private
     * or default channel with a toast; for example, a public, non-default channel reaches
     * unfollowChannel. This repeats the check popupWindow uses to disable the button.
     */
    private void onUnfollowClick(View v){
        getIBaseActivity().dismissFullWindowDialog();
        AKChannel cif = presenter.getChannelInfo();
        if(cif != null && (!cif.isPublic || cif.isDefault)) {
            getIBaseActivity().showToast(R.string.prohibit_unfollow);
            return;
        }
        presenter.unfollowChannel();
    }

    private void onClearHistoryClick(View v){
        getIBaseActivity().dismissFullWindowDialog();
        presenter.clearHistory();
    }

    /**
     * Restyles the title whenever the security status broadcast registered in init arrives.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleStyle();
        }
    };

    /**
     * Picks the secure or non-secure title colour and button selectors from
     * AKeyManager.isSecurity(), so the header, back text and more button share one mode.
     */
    private void updateTitleStyle() {
        if (AKeyManager.isSecurity()) {
            findViewById(R.id.main_head).setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backText.setBackgroundResource(R.drawable.sec_title_selector);
            moreButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            findViewById(R.id.main_head).setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backText.setBackgroundResource(R.drawable.unsec_title_selector);
            moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Views are bound before the presenter is created and asked to inflate, because callbacks such
     * as inflateChannelView write into these fields.
     */
    private void init() {
        backText = findViewById(R.id.tv_title_back);
        orgText = findViewById(R.id.tv_channel_org_content);
        introText = findViewById(R.id.tv_channel_introduce_content);
        idText = findViewById(R.id.tv_channel_id);
        nameText = findViewById(R.id.tv_channel_name);
        checkHistoryText = findViewById(R.id.tv_check_history);
        checkHistoryText.setOnClickListener(this::onCheckHistoryClick);
        moreButton = findViewById(R.id.iv_other_op);
        stickLayout = findViewById(R.id.rl_stick);
        stickSwitch = findViewById(R.id.tb_stick_channel);
        stickSwitch.setOnCheckedChangeListener(this::onStickChanged);
        avatarView = findViewById(R.id.circleImageView);
        avatarView.setOnClickListener(this::onAvatarClick);
        actionButton = findViewById(R.id.btn_x);
        actionButton.setOnClickListener(this::onActionClick);
        moreButton.setOnClickListener(this::onMoreClick);
        findViewById(R.id.iv_channel_qr_code).setOnClickListener(this::onQrCodeClick);
        backText.setOnClickListener(this::onBackClick);
        findViewById(R.id.ll_channel_org).setOnClickListener(this::onOrgClick);
        // The channel is identified by this string extra; onOrgClick forwards the same extra to
        // the organisation screen.
        String nid = getIntent().getStringExtra("12CFF710F2357181");
        presenter = new ChannelPresenterImpl(this,nid, getIBaseActivity());
        presenter.inflateChannelInfo();
        moreButton.setImageResource(R.drawable.ic_other_op);

        // Registers for the security status broadcast, then applies the current style once, since
        // the receiver only reacts to later changes.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
        AkeyChatUtils.registerNewReceiver(this, receiver, iFilter);

        updateTitleStyle();
        EventBusUtils.register(this);
    }


    /**
     * Builds the more menu each time it opens, so button visibility and enabled state reflect the
     * channel and follow state at that moment.
     */
    private void popupWindow() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.popup_channel_info, null);
        Button recommendBtn = (Button) view.findViewById(R.id.btn_recommend);
        Button clearBtn = (Button) view.findViewById(R.id.btn_clear);
        Button unfollowBtn = view.findViewById(R.id.btn_unfollow);
        unfollowBtn.setOnClickListener(this::onUnfollowClick);
        clearBtn.setOnClickListener(this::onClearHistoryClick);
        view.setOnClickListener(this::onPopupDismiss);
        recommendBtn.setOnClickListener(this::onRecommendClick);
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(this::onCancelClick);
        // Clear history and unfollow apply only to a followed channel, so both are hidden
        // otherwise.
        if (!ChannelManager.getSingleton().isFollowChannel(presenter.getChannelName())) {
            view.findViewById(R.id.btn_clear).setVisibility(View.GONE);
            view.findViewById(R.id.btn_unfollow).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.btn_unfollow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
        }
        AKChannel cif = presenter.getChannelInfo();

        // Private channels cannot be recommended. This block and the next one both set the
        // unfollow state, and the later block's value is the one that remains.
        if(cif != null && !cif.isPublic) {
            view.findViewById(R.id.btn_recommend).setEnabled(false);
            view.findViewById(R.id.btn_unfollow).setEnabled(false);
        }else{
            view.findViewById(R.id.btn_recommend).setEnabled(true);
            view.findViewById(R.id.btn_unfollow).setEnabled(true);
        }

        // Final unfollow state: disabled for default or private channels. For example, a public
        // default channel ends with recommend enabled and unfollow disabled, and with no channel
        // info both stay enabled.
        if(cif != null && (cif.isDefault || !cif.isPublic)){
            view.findViewById(R.id.btn_unfollow).setEnabled(false);
        }else{
            view.findViewById(R.id.btn_unfollow).setEnabled(true);
        }
        getIBaseActivity().showFullWindowDialog(view);
    }

    private void onCheckHistoryClick(View v) {
        AkeyChatUtils.startArticleListActivity(this, presenter.getChannelName());
    }

    /**
     * Passes the switch's current checked state to the presenter on each change.
     */
    private void onStickChanged(CompoundButton buttonView, boolean isChecked) {
        presenter.stickChannelSwitch(stickSwitch.isChecked());
    }



    private void onAvatarClick(View v) {
        presenter.checkChannelAvatar();
    }

    /**
     * The tag is the channel set by inflateChannelView, so taps before the channel is shown do
     * nothing. If the channel is not followed yet, the presenter follows it; if it is already
     * followed, the channel chat opens and this screen closes.
     */
    private void onActionClick(View v) {
        AKChannel channel = ((AKChannel) v.getTag());
        if (channel == null) {
            return;
        }
        if (!ChannelManager.getSingleton().isFollowChannel(channel.name)) {
            presenter.followChannel();
        } else {
            AkeyChatUtils.startChannelChatActivity(this, channel.name, null, null);
            finish();
        }
    }

    private void onMoreClick(View v) {
        popupWindow();
    }


    /**
     * Only public channels open the QR code screen; for private or not yet loaded channels the tap
     * is ignored without a message.
     */
    private void onQrCodeClick(View v) {
        AKChannel cif = presenter.getChannelInfo();
        if(cif != null && cif.isPublic)
            AkeyChatUtils.startQRCodeActivity(this, "channelinfo", presenter.getChannelName(), null);
    }

    private void onBackClick(View v) {
        finish();
    }



    /**
     * Passes the same channel extra on so ChannelOrgIntroActivity can look up the channel itself.
     */
    private void onOrgClick(View v){
        Intent i = new Intent(ChannelInfoActivity.this, ChannelOrgIntroActivity.class);
        i.putExtra("12CFF710F2357181", getIntent().getStringExtra("12CFF710F2357181"));
        startActivity(i);
    }

    /**
     * Tapping the menu's background dismisses it.
     */
    private void onPopupDismiss(View v) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    /**
     * Dismisses the menu, then blocks recommending a private channel with a toast; otherwise the
     * presenter starts the recommendation.
     */
    private void onRecommendClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        AKChannel cif = presenter.getChannelInfo();
        if(cif != null && !cif.isPublic) {
            getIBaseActivity().showToast(R.string.prohibit_forward);
            return;
        }
        presenter.recommendToFriend();
    }

    /**
     * Opens the avatar URL supplied by the presenter in the image viewer.
     */
    @Override
    public void checkChannelAvatar(String url) {
        AkeyChatUtils.startImageActivityOpenHttp(this, url);
    }

    @Override
    public void enterChannelChat(String name) {
        AkeyChatUtils.startChannelChatActivity(this, name, null, null);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * Progress dialogs and toasts are delegated to the base activity helper.
     */
    @Override
    public void showPGDialog(String tips, String content) {
        getIBaseActivity().showPGDialog(tips, content);
    }

    @Override
    public void showPGDialog(String title, String content, boolean asyn) {
        getIBaseActivity().showPGDialog(title, content, asyn);
    }

    @Override
    public void showToast(String info) {
        getIBaseActivity().showToast(info);
    }

    @Override
    public void showToast(int strId) {
        getIBaseActivity().showToast(strId);
    }

    @Override
    public void refreshReceivePushSwitch(boolean isChecked) {

    }
    @Override
    public void refreshStickChannelSwitch(boolean isChecked) {

    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Returns the base activity helper's context.
     */
    @Override
    public Context getContext() {
        return getIBaseActivity().getContext();
    }

    /**
     * Fills the screen from the channel; a null channel is logged and leaves every view as it was.
     */
    @Override
    public void inflateChannelView(AKChannel cif) {
        if(cif == null){
            Log.w(TAG, "channel info is null");
            return;
        }
        GlideImageManager.getInstance().displayChannel(cif.avatarKey, avatarView);

        nameText.setText(cif.nick);
        // A missing channel id shows as an empty value, so the id line reads the label followed by
        // ": " and nothing else.
        String cid = cif.channelID;
        if(cid == null) cid = "";
        // The title keeps its previous text unless the channel has a nickname.
        if(!TextUtils.isEmpty(cif.nick)) backText.setText(cif.nick);
        idText.setText(ResourceUtils.getString(context, R.string.channel_id) + ": " + cid);
        orgText.setText(cif.org);
        introText.setText(cif.description);

        checkHistoryText.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);


        // Following state decides both the button label and whether the stick row shows. A
        // positive stickTime means the channel is stuck, so a stickTime of 0 shows the switch off.
        if(ChannelManager.getSingleton().isFollowChannel(cif.name)){
            actionButton.setText(ResourceUtils.getString(getContext(), R.string.enter_channel));
            stickLayout.setVisibility(View.VISIBLE);
            stickSwitch.setCheckedImmediatelyNoEvent( cif.stickTime>0);
        }else {
            actionButton.setText(ResourceUtils.getString(getContext(), R.string.follow_channel));
            stickLayout.setVisibility(View.GONE);
        }
        // Stored last so onActionClick can read the channel from the button.
        actionButton.setTag(cif);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 20 is handled: the selected users in data are
        // passed with the presenter's card message to handleSelectUsers.
        if(resultCode == RESULT_OK && requestCode == 20){
            AkeyChatUtils.handleSelectUsers(getIBaseActivity(), data, presenter.getCardMessage());
        }
    }

    /**
     * The no-title feature must be requested before super.onCreate and setContentView, and init
     * needs the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_info);
        init();
    }

    /**
     * Releases the receiver and EventBus subscription taken in init.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    /**
     * Closes the screen once the account no longer supports channels.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportChangedEvent event) {
        if(!AccountManager2.isSupportChannel()) {
            Log.w(TAG, "not support channel any more so finish activity");
            finish();
        }
    }

    /**
     * Channel changes are passed straight to the presenter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKChannelEvent event) {
        presenter.handleAKChannelEvent(event);
    }

}
