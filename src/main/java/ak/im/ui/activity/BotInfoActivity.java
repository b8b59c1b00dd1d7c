/*
 * Shows one bot's details and lets the user follow it, enter its chat, pin it, unfollow it, clear
 * its history, recommend it, or open its QR code or avatar. The activity is the BotInfoView for a
 * BotPresenter built in init from the bot name in the launch intent: user actions go to the
 * presenter, and the screen is updated through the view methods such as inflateBotView, aiBotUi,
 * dialogs and toasts. Follow state is read from the BotManager singleton at each decision rather
 * than kept here. The theme receiver and event bus are registered in init and released in
 * onDestroy.
 */
package ak.im.ui.activity;

import ak.im.event.AKBotEvent;
import ak.im.event.BotSupportChangedEvent;
import ak.im.module.AKBot;
import ak.im.res.ActionConstants;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.BotManager;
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.presenter.BotPresenterImpl;
import app.presenter.view.BotInfoView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.presenter.contract.BotPresenter;

/**
 * 对bot进行介绍的界面
 * Basic feature:
 * 1. display bot detail info
 * 2. Follow or enter current bot chat for follow bot
 */
public class BotInfoActivity extends SlideBaseActivity implements BotInfoView {
    private String logTag = "BotInfoActivity";
    ImageView avatarView;

    TextView idText;
    TextView nameText;
    TextView introText;
    TextView orgText;

    ImageView moreButton;
    Button actionButton;
    TextView backText;
    View stickLayout;

    AKSwitchBtn stickSwitch;
    private TextView iconText;
    /**
     * Re-applies the title colours whenever its action is broadcast; it only reacts to later
     * broadcasts, so init also calls refreshTitleTheme once directly.
     */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleTheme();
        }
    };
    /**
     * Created in init; every click handler and event handler calls it, so none of them may run
     * before init has finished.
     */
    private BotPresenter presenter;

    private void init() {
        backText = findViewById(R.id.tv_title_back);
        orgText = findViewById(R.id.tv_bot_org_content);
        introText = findViewById(R.id.tv_bot_introduce_content);
        idText = findViewById(R.id.tv_bot_id);
        iconText = findViewById(R.id.bot_icon);
        nameText = findViewById(R.id.tv_bot_name);
        moreButton = findViewById(R.id.iv_other_op);
        stickLayout = findViewById(R.id.rl_stick);
        findViewById(R.id.ll_bot_org).setVisibility(View.GONE);
        stickSwitch = findViewById(R.id.tb_stick_bot);
        stickSwitch.setOnCheckedChangeListener((compoundButton, b) -> onStickSwitchChanged(compoundButton, b));
        avatarView = findViewById(R.id.circleImageView);
        avatarView.setOnClickListener(view -> onAvatarClick(view));
        actionButton = findViewById(R.id.btn_x);
        actionButton.setOnClickListener(view -> onActionClick(view));
        moreButton.setOnClickListener(view -> onMoreClick(view));
        findViewById(R.id.iv_bot_qr_code).setOnClickListener(view -> onQrCodeClick(view));
        backText.setOnClickListener(view -> onBackClick(view));
        // Bot name read from a launch extra under a fixed key; getStringExtra yields null if the
        // caller omitted it, and the value goes to the presenter unchanged.
        String name = getIntent().getStringExtra("40AD75F28615AD86");
        presenter=new BotPresenterImpl(this,name,getIBaseActivity());
        // Until inflateBotView runs with a bot, actionButton carries no tag, so onActionClick
        // ignores clicks.
        presenter.inflateBotInfo();
        moreButton.setImageResource(R.drawable.ic_other_op);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.A);
        AkeyChatUtils.registerNewReceiver(this, themeReceiver, filter);
        refreshTitleTheme();
        // Registered after the presenter exists, so an AKBotEvent delivered right away can be
        // forwarded to it.
        EventBusUtils.register(this);
    }

    private void onStickSwitchChanged(CompoundButton compoundButton, boolean b) {
        // Reads the switch's own checked state instead of the listener arguments; inflateBotView
        // seeds it from bot.stickTime > 0.
        boolean isStick = stickSwitch.isChecked();
        presenter.stickBotSwitch(isStick);
    }

    private void onAvatarClick(View view) {
        presenter.checkBotAvatar();
    }

    /**
     * 弹窗
     */
    private void popupWindow() {
        View view = getLayoutInflater().inflate(R.layout.popup_channel_info, null);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnUnfollow = view.findViewById(R.id.btn_unfollow);
        Button btnClear = view.findViewById(R.id.btn_clear);
        Button btnRecommend = view.findViewById(R.id.btn_recommend);
        btnUnfollow.setOnClickListener(v -> onUnfollowClick(v));
        btnClear.setOnClickListener(v -> onClearClick(v));
        view.setOnClickListener(v -> onPopupDismissClick(v));
        btnRecommend.setOnClickListener(v -> onRecommendClick(v));
        btnCancel.setOnClickListener(v -> onPopupCancelClick(v));
        // Clear history and unfollow are shown only while the bot is followed.
        if (!BotManager.getSingleton().isFollowBot(presenter.getBotName())) {
            view.findViewById(R.id.btn_clear).setVisibility(View.GONE);
            view.findViewById(R.id.btn_unfollow).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.btn_unfollow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
        }
        AKBot bot = presenter.getBot();
        // Not public disables both recommend and unfollow; the isDefault check below runs last and
        // so decides the final enabled state of unfollow. onUnfollowClick re-checks both flags
        // before acting.
        if (bot != null && !bot.isPublic) {
            view.findViewById(R.id.btn_recommend).setEnabled(false);
            view.findViewById(R.id.btn_unfollow).setEnabled(false);
        } else {
            view.findViewById(R.id.btn_recommend).setEnabled(true);
            view.findViewById(R.id.btn_unfollow).setEnabled(true);
        }
        if (bot != null && bot.isDefault) {
            view.findViewById(R.id.btn_unfollow).setEnabled(false);
        } else {
            view.findViewById(R.id.btn_unfollow).setEnabled(true);
        }
        // Every popup handler dismisses this full-window dialog before doing its work.
        getIBaseActivity().showFullWindowDialog(view);
    }

    private void onActionClick(View view) {
        // The tag is the AKBot set by inflateBotView.
        AKBot bot = (AKBot) view.getTag();
        // With no bot loaded, the tag is unset and the click does nothing.
        if (bot == null) {
            Log.w(logTag, "bot info is null");
            return;
        }
        // Not yet followed: ask the presenter to follow. Already followed: open the bot chat and
        // close this screen.
        if (!BotManager.getSingleton().isFollowBot(bot.name)) {
            presenter.followBot();

        } else {
            AkeyChatUtils.startBotChatActivity(this, bot.name, null, null);
            finish();
        }
    }

    private void onMoreClick(View view) {
        popupWindow();
    }

    private void onQrCodeClick(View view) {
        AKBot bot = presenter.getBot();
        // The QR code opens only for a public bot; with no bot loaded, or a private one, the click
        // does nothing.
        if (bot != null && bot.isPublic) {
            AkeyChatUtils.startQRCodeActivity(BotInfoActivity.this,
                    "botinfo", presenter.getBotName(), null);
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onPopupCancelClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    /**
     * 取关
     *
     * @param v unfollow button
     */
    private void onUnfollowClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        AKBot bot = presenter.getBot();
        // Unfollow goes ahead when no bot is loaded or the bot is public and not default. For
        // example, a public default bot gets the prohibit toast.
        if (bot == null || (bot.isPublic && !bot.isDefault)) {
            presenter.unfollowBot();
        } else {
            getIBaseActivity().showToast(R.string.prohibit_unfollow);
        }
    }

    /**
     * 清除聊天记录
     *
     * @param v clear history button
     */
    private void onClearClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        presenter.clearHistory();
    }

    private void onPopupDismissClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    /**
     * 推荐给朋友
     *
     * @param v recommend button
     */
    private void onRecommendClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        AKBot bot = presenter.getBot();
        // Recommending is blocked only for a loaded bot that is not public; with no bot loaded it
        // still goes to the presenter.
        if (bot == null || bot.isPublic) {
            presenter.recommendToFriend();
        } else {
            getIBaseActivity().showToast(R.string.prohibit_forward);
        }
    }

    private void refreshTitleTheme() {
        // Security mode picks the sec_ colour and selectors for the header, back text and more
        // button; otherwise the unsec_ set is used.
        if (AKeyManager.isSecurity()) {
            findViewById(R.id.main_head).setBackgroundColor(
                    getResources().getColor(R.color.sec_title_unpress));
            backText.setBackgroundResource(R.drawable.sec_title_selector);
            moreButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            findViewById(R.id.main_head).setBackgroundColor(
                    getResources().getColor(R.color.unsec_title_unpress));
            backText.setBackgroundResource(R.drawable.unsec_title_selector);
            moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    public void refreshReceivePushSwitch(boolean isReceivePush) {
    }

    @Override
    public void refreshStickBotSwitch(boolean isStick) {

    }

    @Override
    public void aiBotUi() {
        // Hides the org row, QR button and more button. inflateBotView makes moreButton visible
        // again, so whichever of the two runs later decides its visibility.
        findViewById(R.id.ll_org_layout).setVisibility(View.GONE);
        findViewById(R.id.iv_bot_qr_code).setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
    }

    @Override
    public void checkBotAvatar(String url) {
        // Opens the given avatar URL in the image viewer.
        AkeyChatUtils.startImageActivityOpenHttp(BotInfoActivity.this, url);
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void enterBotChat(String botName) {
        AkeyChatUtils.startBotChatActivity(BotInfoActivity.this, botName, null, null);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public Context getContext() {
        return getIBaseActivity().getContext();
    }

    @Override
    public void inflateBotView(AKBot bot) {
        // With a null bot the screen keeps its layout defaults and actionButton stays untagged.
        if (bot == null) {
            Log.w(logTag, "bot info is null");
            return;
        }
        // A custom bot falls back to the AI head image, any other bot to the default bot image.
        GlideImageManager.getInstance().displayBot(bot.avatarKey, avatarView,
                bot.isCustom ? R.drawable.ai_bot_head : R.drawable.ic_default_bot);
        nameText.setText(bot.nick);
        // A null botID is treated as empty, and an empty ID hides the ID row.
        String botID = bot.botID == null ? "" : bot.botID;
        // The title keeps its layout text when the nickname is empty.
        if (!TextUtils.isEmpty(bot.nick)) {
            backText.setText(bot.nick);
        }
        if (TextUtils.isEmpty(botID)) {
            idText.setVisibility(View.GONE);
        } else {
            idText.setText(ResourceUtils.getString(context, R.string.bot_id) + ":" + botID);
        }
        orgText.setVisibility(View.GONE);
        introText.setText(bot.description);
        moreButton.setVisibility(View.VISIBLE);
        // Follow state picks the button label, "enter" or "follow", and whether the pin row shows;
        // a pinned bot is one with stickTime > 0.
        if (BotManager.getSingleton().isFollowBot(bot.name)) {
            actionButton.setText(ResourceUtils.getString(getContext(),
                    R.string.enter_bot));
            stickLayout.setVisibility(View.VISIBLE);
            stickSwitch.setCheckedImmediatelyNoEvent(bot.stickTime > 0);
        } else {
            actionButton.setText(ResourceUtils.getString(getContext(),
                    R.string.follow_bot));
            stickLayout.setVisibility(View.GONE);
        }
        // The click handler reads this tag, so it must be set on every successful inflate.
        actionButton.setTag(bot);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 20 is handled; the chosen users and the
        // presenter's card message go to handleSelectUsers.
        if (resultCode == RESULT_OK && requestCode == 20) {
            AkeyChatUtils.handleSelectUsers(getIBaseActivity(), data,
                    presenter.getCardMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any content is set, which is why it precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bot_info);
        BotInfoActivity.this.init();
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver and event bus registered in init.
        unregisterReceiver(themeReceiver);
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKBotEvent event) {
        // Runs on the main thread; the presenter decides what the event changes.
        presenter.handleAKBotEvent(event);
    }

    @Override
    public void showPGDialog(String title, String message) {
        getIBaseActivity().showPGDialog(title, message);
    }

    @Override
    public void showToast(int resID) {
        getIBaseActivity().showToast(resID);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportChangedEvent event) {
        // Closes this screen once the account no longer supports bots; a change back to supported
        // leaves it open.
        if (!AccountManager2.isSupportBot()) {
            Log.w(logTag, "not support bot any more so finish activity");
            finish();
        }
    }

    @Override
    public void showPGDialog(String title, String message, boolean cancelable) {
        getIBaseActivity().showPGDialog(title, message, cancelable);
    }

    @Override
    public void showToast(String content) {
        getIBaseActivity().showToast(content);
    }
}
