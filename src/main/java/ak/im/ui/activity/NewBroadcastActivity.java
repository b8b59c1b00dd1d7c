/*
 * Composes one message and broadcasts it to every target id passed in the "aim_user_list" extra,
 * handing each kind of send (text, image, video, file, card, audio) to a BroadcastPresenter built
 * in init. Media, camera, file and card results come back through onActivityResult, pass an
 * optional read-only confirmation in checkReviewFiles and an optional DLP dialog in
 * sendFilesWithDlp, and then run a stored FileSendAction that calls the presenter. When AI
 * translation of sent text is on, the first send press starts a translation request and a later
 * press sends the translation together with the original, with translateState recording the stage.
 * EventBus subscribers and a broadcast receiver keep the header colours, burn buttons, voice
 * button and translation config current, and refreshUIAfterSendSuccess counts down sendTimes to
 * close the screen once every expected send has succeeded.
 */
package ak.im.ui.activity;

import app.adapter.LanItemAdapter;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.LanItemClick;
import ak.im.module.LanItemData;
import ak.im.module.Role;
import ak.im.module.SupportTranslateLanInfo;
import ak.im.module.TokenException;
import ak.im.module.TranslateConfigData;
import ak.im.modules.dlp.DLPManger;
import ak.im.modules.dlp.DLPSendDialog;
import ak.im.modules.dlp.FileSendAction;
import ak.im.modules.dlp.DLPSendDialogView;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.ui.view.AutoNewLineLayout;
import ak.im.ui.view.ChatUtilGridView;
import ak.im.ui.view.FaceRelativeLayout;
import ak.im.ui.view.RecyclerViewItemDecoration;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKTools;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.presenter.impl.IRecordAudioViewPresenterImpl;
import ak.smack.TranslateSentLanIQ;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;

import ak.im.utils.ValueConvertUtils;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.ShowEmoticonManagerEvent;
import ak.im.event.ToastEvent;
import ak.im.event.StringSetHolder;
import ak.im.event.UrlTarget;
import ak.im.event.MyRoleChangedEvent;
import ak.im.event.TranslateInfoHolder;
import ak.im.event.EnabledFlag;
import ak.im.event.EmoticonRefreshEvent;
import ak.im.event.BurnSupportChangedEvent;
import ak.im.event.BatchSignEvent;
import ak.im.event.AllowFlagEvent;
import ak.im.event.ShowUtilDialogEvent;
import ak.im.event.RoleInfoChangedEvent;
import ak.im.event.SecurityRefreshEvent;
import ak.im.event.UserHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.presenter.view.NoShotPreviewView;
import ak.im.ui.view.RecordAudioView;
import ak.im.listener.ActivityCallback;
import ak.im.blue.intface.AudioSendTarget;

import kotlin.Unit;

import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ak.presenter.AudioRecorder;
import app.contract.IBroadcastPresenter;

import app.presenter.BroadcastPresenter;

import ak.im.net.ApiObserver;
import ak.im.ui.view.RecordAudioViewImpl;

/**
 * Acts as the no-shot preview view, the activity callback the presenter reports to, and the audio
 * send target that the record view hands finished recordings to.
 */
public class NewBroadcastActivity extends SlideBaseActivity implements NoShotPreviewView, ActivityCallback, AudioSendTarget {
    private TextView titleBackView;
    private TextView broadcastHintView;
    private TextView broadcastTargetsView;
    protected View sendButton = null;
    private View mainHeadView;

    /**
     * Session key used both to load this screen's translate config and to filter StringSetHolder
     * events; an event whose set holds this key or "all" reloads the config.
     */
    public static String     MASS_MESSAGE_WITH = "mass_message";
    /**
     * Holds the most recent read-only confirmation built by checkReviewFiles; the positive-button
     * listeners dismiss it through this field, so they rely on it still being the dialog they were
     * attached to.
     */
    private        AKeyDialog reviewDialog;

    /**
     * Registered in onStart and unregistered in onStop for aukeyStatusUpdateAction, so the header
     * and input bar are recoloured only while the screen is visible.
     */
    private BroadcastReceiver burnReceiver   = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSecurityUi();

        }
    };
    protected     EditText                         chatContentEdit = null;    // content of message
    private       ImageView                        destroyButton;    // 阅后即焚控件
    private       ImageView                        noShotButton;
    /**
     * Can be null, in which case isAiTranslateEnabled reports false and every translation path is
     * skipped; it is replaced whenever a matching StringSetHolder event arrives.
     */
    private       TranslateConfigData              translateConfig;
    /**
     * Target language key, recomputed by refreshTargetLanguage and sent with each translation
     * request and config change; it is never left empty after a refresh.
     */
    private       String                           translateToLan;
    private       TextView                         toLanText;
    ImageView                                      aiTransformIcon;
    private       ChatUtilGridView                 operationGridView;
    private       View                             sentTextView;
    private       EditText                         translateContentEdit;
    private       View                             aiTransformSubLayout;
    private       View                             aiTransformLayout;
    /**
     * Set once the user accepts the translation usage alert so the replayed switch change gets
     * past checkAiTransform; cleared again on every accepted switch change.
     */
    private       boolean                          usageConfirmed = false;
    private       View                             transformWaitingView;
    /**
     * Translation stage of the current input: 0 means the next send press must translate first, 1
     * means a request is in flight and send presses are ignored, 2 means the translation is shown
     * and the next press sends it.
     */
    int         translateState            = 0;//初始状态
    /**
     * Id of the latest translation request; handleTranslateResponse drops any response carrying a
     * different id, so only the newest request can fill the translation box.
     */
    String                          translatorRandomIdForSend = "";
    /**
     * Logging parameters for each pending translation request, keyed by request id, kept until its
     * response or error arrives and then removed.
     */
    HashMap<String, HashMap<String, String>> nowTranslatorMap          = new HashMap<>();
    /**
     * Camera output target, created just before the capture intent with request code 12 is started
     * and read back when that result arrives.
     */
    protected     File                             photoFile = null;
    protected     FaceRelativeLayout               chatInputLayout;
    private       AKSwitchBtn                      transformSentSwitch;
    /**
     * Number of success callbacks still expected before the screen closes; it starts at 1 for a
     * single send and is raised when several images or videos are picked together.
     */
    private       int                              sendTimes        = 1;
    protected     AudioRecorder                    recordPresenter;
    protected     IBroadcastPresenter                    messageSender;
    /**
     * True when any broadcast target is shown as an ImageView in the target list; only then does
     * checkReviewFiles ask for confirmation before sending non-reviewable files.
     */
    private       boolean hasImageTarget = false;//只读 逻辑
    View fileToolButton;
    /**
     * These values double as indexes into the nine-slot views array in showUtilDialog, so any
     * value used there must stay between 0 and 8.
     */
    public static int TYPE_NONE=0;
    public static int TYPE_FILE=1;
    public static int TYPE_CARD=2;
    public static int TYPE_VOTE=3;
    public static int TYPE_SIGN=4;
    public static int TYPE_REVIEW=5;
    public static int TYPE_RECALL=6;//消息撤回
    public static int TYPE_NOSHOT=7;// 禁截屏
    /**
     * Created lazily by getRecordAudioView, so both init and the audio interfaces share the same
     * instance.
     */
    RecordAudioView recordAudioView;

    /**
     * Confirms the usage alert and then replays the original click; because usageConfirmed is now
     * true, the replayed action passes checkAiTransform on its second run.
     */
    private void onUsageAlertConfirmClicked(View.OnClickListener onClickListener,View view){
        getIBaseActivity().dismissAlertDialog();
        usageConfirmed =true;
        onClickListener.onClick(view);
    }
    private void onUsageAlertCancelClicked(View view){
        getIBaseActivity().dismissAlertDialog();
    }
    private static void onTransformSentClicked(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Flips the switch with its change event, so onAiTransformSwitchCheckedChanged runs again;
     * this is the action replayed after the usage alert is confirmed.
     */
    private void onAiSwitchUtilLayoutClicked(View view){
        transformSentSwitch.setCheckedImmediately(!transformSentSwitch.isChecked());
    }

    /**
     * When the usage alert is shown instead, the switch is flipped back without an event so the
     * listener does not run again. Otherwise the new state is sent as a config change with code 1
     * and the chosen language, and on error or a non-success reply the switch is reset silently to
     * its old state.
     */
    private void onAiTransformSwitchCheckedChanged(CompoundButton compoundButton, boolean isChecked){
        if (checkAiTransform(this::onAiSwitchUtilLayoutClicked)) {
            transformSentSwitch.setCheckedImmediatelyNoEvent(!transformSentSwitch.isChecked());
            return;
        }
        usageConfirmed = false;
        getIBaseActivity().showPGDialog(ResourceUtils.getString(this, R.string.waiting));
        SessionManager.getInstance().changeSessionTranslateConfig(
            this,
            translateConfig,
            1,
            isChecked,
            translateToLan).as(this.bindAutoDispose()).subscribe(
            new ApiObserver<String>() {
                @Override
                public void onError(Throwable throwable) {
                    getIBaseActivity().dismissPGDialog();
                    transformSentSwitch.setCheckedImmediatelyNoEvent(!isChecked);
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(NewBroadcastActivity.this, R.string.add_new_user_failure)));

                }

                @Override
                public void onNext(String result) {
                    getIBaseActivity().dismissPGDialog();
                    // Any reply other than "success" is treated as an error text and shown
                    // directly in the toast.
                    if (!"success".equals(result)) {
                        transformSentSwitch.setCheckedImmediatelyNoEvent(!isChecked);
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(result));
                    }
                }
            });
    }

    /**
     * The dialog may have changed translateConfig, so closing it redraws the translation views
     * from the current config.
     */
    private void onTransformDialogDismissed(DialogInterface dialogInterface){
        refreshAiTransformUi();
    }

    /**
     * Runs the chosen tool item first and closes the bottom dialog afterwards.
     */
    private void onRecallTypeClicked(Integer key, Dialog dialog, View view){
        dispatchUtilItem(key, view);
        dialog.dismiss();
    }

    private static void onUtilOutClicked(Dialog dialog, View view){
        dialog.dismiss();
    }

    private static void onLanDialogOutClicked(Dialog dialog, View view){
        dialog.dismiss();
    }
    private void onLanDialogDismissed(DialogInterface dialogInterface){
        refreshAiTransformUi();
    }

    /**
     * Runs before each edit of the main input while sent-translation is on: it resets
     * translateState to 0 so the edited text is translated again, and returns the source unchanged
     * so typing is never altered. The emptiness check sees the text as it was before this edit, so
     * the first character typed into an empty box does not re-enable the button.
     */
    private CharSequence onContentFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (isAiTranslateEnabled() && translateConfig.getOpenSent()) {
            translateState = 0;
            if (!TextUtils.isEmpty(chatContentEdit.getText())) {
                sentTextView.setBackgroundResource(R.drawable.bonchat_translate_selector);
                sentTextView.setEnabled(true);
            }
        }
        return source;
    }

    /**
     * Bound with the destroy button first and the no-shot button second. burn_after_read switches
     * to never_burn; never_burn or antiShot switches to burn_after_read and clears the no-shot
     * icon, so at most one of the two modes is shown as active.
     */
    private void onSentImageResourcesListener(ImageView imageView0, ImageView imageView1, View view){
        String currentMode = messageSender.getCurrentBurnMode();
        if ("burn_after_read".equals(currentMode)) {
            messageSender.handleBurnSwitch("never_burn");
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.mode_of_chat_normal));
            imageView0.setImageResource(R.drawable.never_burn_mode);
        } else if ("never_burn".equals(currentMode) || "antiShot".equals(currentMode)) {
            messageSender.handleBurnSwitch("burn_after_read");
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.mode_of_burn_message));
            imageView0.setImageResource(R.drawable.need_burn_mode);
            imageView1.setImageResource(R.drawable.ic_noshot_unselect);
        }
    }

    /**
     * Bound with the no-shot button first and the destroy button second. antiShot goes back to
     * never_burn; burn_after_read or never_burn switches to antiShot and resets the destroy icon,
     * leaving only the no-shot mode marked.
     */
    private void onNoShotResourcesListener(ImageView imageView0, ImageView imageView1, View view){
        String currentBurnMode = messageSender.getCurrentBurnMode();
        if ("antiShot".equals(currentBurnMode)) {
            messageSender.handleBurnSwitch("never_burn");
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.mode_of_chat_normal));
            imageView0.setImageResource(R.drawable.ic_noshot_unselect);
        } else if ("burn_after_read".equals(currentBurnMode) || "never_burn".equals(currentBurnMode)) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.mode_of_no_shot));
            messageSender.handleBurnSwitch("antiShot");
            imageView1.setImageResource(R.drawable.never_burn_mode);
            imageView0.setImageResource(R.drawable.need_burn_noshot);

        }
    }

    /**
     * On grant, marks that an external activity is opening, creates a temp jpg and starts the
     * camera with request code 12, writing through a file-provider URI. On denial, stores false
     * under the camera permission key.
     */
    private void onCameraPermissionResult(Boolean permission)throws Exception{
        if(permission){//允许权限，保存图片
            AKApplication.openingExternalActivity=true;
            Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
            photoFile = new File(FileUtil.genTempFilePath(".jpg"));
            Uri uriForFile = AkeyChatUtils.getUriByFileProvider(NewBroadcastActivity.this, photoFile);
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            startActivityForResult(getImageByCamera, 12);
        }else{
            AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA,false);
        }
    }
    /**
     * Runs on an io thread from startTranslate and blocks until the IQ response comes back. The
     * map entry is stored under the id before sending so any response path can find it; the IQ
     * carries translatorRandomIdForSend, which startTranslate has just set to the same value as
     * random.
     */
    private Akeychat.TranslateInfoIQResponse  sendTranslateRequest(HashMap<String, String> hashMap,String random,String content)throws Exception{
        fillTranslateParams(hashMap);
        nowTranslatorMap.put(random, hashMap);
        TranslateSentLanIQ translateSentIq = new TranslateSentLanIQ(translateConfig,content, translatorRandomIdForSend, translateToLan);
        TranslateSentLanIQ sendIQDirectly
                = (TranslateSentLanIQ) XMPPConnectionManager.Companion.getInstance().sendIQDirectly(translateSentIq);

        return sendIQDirectly.getMResponse();
    }
    /**
     * Disabled translation hides the layout, its sub-layout and the icon and restores the plain
     * send background. When enabled, layout visibility, icon image and send background all follow
     * getOpenSent, the target language is recomputed, and the dialog switch, if it was ever
     * created, is synced without firing its listener. Any exception, for example from views not
     * found yet, is only logged.
     */
    private void refreshAiTransformUi() {
        try {
            boolean enabled = isAiTranslateEnabled();
            if (!enabled) {
                aiTransformLayout.setVisibility(View.GONE);
                if (aiTransformSubLayout != null) {
                    aiTransformSubLayout.setVisibility(View.GONE);
                }
                aiTransformIcon.setVisibility(View.GONE);
                sentTextView.setBackgroundResource(R.drawable.bonchat_sent_selector);
            } else {
                aiTransformLayout.setVisibility(translateConfig.getOpenSent() ? View.VISIBLE : View.GONE);
                aiTransformIcon.setVisibility(View.VISIBLE);
                aiTransformIcon.setImageResource(translateConfig.getOpenSent() ? R.drawable.translate_sv : R.drawable.translate_no_sv);
                sentTextView.setBackgroundResource(translateConfig.getOpenSent() ? R.drawable.bonchat_translate_selector : R.drawable.bonchat_sent_selector);

                refreshTargetLanguage();
                Log.i("NewBroadcastActivity", "sendTextView :" + sentTextView.isEnabled());
                if (transformSentSwitch != null)
                    transformSentSwitch.setCheckedImmediatelyNoEvent(translateConfig.getOpenSent());

            }
        } catch (Exception e) {
            Log.e("NewBroadcastActivity", "refreshAiTransformUi error is " + e.getMessage());
        }
    }
    /**
     * Picks the language the user set when hadSetLan is true; otherwise the source language if
     * present, else the configured target. With hadSetLan false, an empty source language and an
     * empty target, the result is "en-US".
     */
    private void refreshTargetLanguage() {
        if (translateConfig.getHadSetLan()) {
            translateToLan = translateConfig.getTranslateToLan();
        } else {
            if (!TextUtils.isEmpty(translateConfig.getSourceLan()))
                translateToLan = translateConfig.getSourceLan();
            else translateToLan = translateConfig.getTranslateToLan();
        }
        if (TextUtils.isEmpty(translateToLan)) translateToLan = "en-US";
        if (toLanText != null)
            toLanText.setText(AKTools.getTranslateLanCurrentName(this, translateToLan));
    }

    /**
     * Chooses the flag passed to refreshInputBar: 131072 in off-server mode, with the header left
     * as it is; 0 with the secure colours when AKeyManager reports security; otherwise 256 with
     * the non-secure colours.
     */
    private void refreshSecurityUi() {
        int flag;
        if (AccountManager2.getInstance().isOffServerModel()) {
            flag = 131072;
        } else {
            if (AKeyManager.isSecurity()) {
                flag = 0;
                mainHeadView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
                titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            } else {
                flag = 256;
                mainHeadView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
                titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            }
        }
        chatInputLayout.refreshInputBar(flag, false, false);
    }

    /**
     * Without DLP support the action runs at once, even for a null list. With DLP support a null
     * list is logged and nothing is sent; otherwise a DLP dialog is built with the target names,
     * and its two listeners are the only paths that send: send-directly clears DLP info first,
     * confirm sends as it is.
     */
    private void sendFilesWithDlp (@Nullable List<String> filePathList, boolean isForward, final FileSendAction fileSendAction) {
        if(!isDlpSupported()){
            fileSendAction.sendFile();
            return;
        }
        if (filePathList == null) {
            Log.e("NewBroadcastActivity", "filePathList is null ");
            return;
        }
        DLPSendDialogView dialog = DLPSendDialog.newInstance(this, broadcastTargetsView.getText().toString(), filePathList, false, null);
        dialog.setSendDirectlyListener((view) -> sendFileWithoutDlp(filePathList, fileSendAction, dialog, view));
        dialog.setConfirmSendListener(() -> confirmSendFile(fileSendAction, dialog));
    }

    /**
     * Returns Unit because the confirm listener is a Kotlin function type that has to return a
     * value.
     */
    private static Unit confirmSendFile(FileSendAction fileSendAction, DLPSendDialogView dialogView) {
        fileSendAction.sendFile();
        dialogView.dismiss();
        return Unit.INSTANCE;
    }

    /**
     * Gives every path in the list empty DLP info before sending, then closes the dialog.
     */
    private static void sendFileWithoutDlp(List<String> filePathList, FileSendAction fileSendAction, DLPSendDialogView dialog, View view) {
        Log.i("NewBroadcastActivity", "set DLPInfo in default");
        DLPManger.setNullDLPInfo(filePathList);
        fileSendAction.sendFile();
        dialog.dismiss();
    }

    /**
     * Returns true when the caller must stop: the "session_translate" sync version is 0 or lower
     * and the user has not yet confirmed. In that case an alert is shown whose confirm button
     * replays onClickListener and whose cancel button only closes it.
     */
    private boolean checkAiTransform(View.OnClickListener onClickListener) {
        boolean isEmpty = UserManager.getInstance().getSyncInfoVersionCode("session_translate") <= 0L;
        if (isEmpty && !usageConfirmed) {
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(this, R.string.lng_setting_aitranslate_usealert_title),
                    ResourceUtils.getString(this, R.string.lng_setting_aitranslate_usealert_subtitle),
                    ResourceUtils.getString(this, R.string.lng_setting_aitranslate_usealert_confirm),
                    ResourceUtils.getString(this, R.string.lng_setting_aitranslate_usealert_cancel),
                    R.color.main_green,
                    R.color.bonchat_text_black,
                    (view) -> onUsageAlertConfirmClicked(onClickListener, view),
                    (view) -> onUsageAlertCancelClicked(view)
            );
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps only targets that are existing groups and have a session, collecting their session
     * ids. With at least one, queryGroupFrequency runs on an io thread; errors are only logged and
     * onNext does nothing, so the broadcast never waits for this.
     */
    private void checkGroupFrequency (List<String> with_ids) {
        ArrayList<String> groupIds = new ArrayList<>();
        for (String with_id : with_ids) {
            if(GroupManager.getInstance().isGroupExist(with_id)){
                //是一个群组id，将实际groupid转成sessionid
                AKSessionBean akSession = SessionManager.getInstance().getAKSession(with_id);
                if(akSession != null)
                    groupIds.add(akSession.getSessionId());
            }
        }

        if(groupIds.size() > 0){
            Observable.just(groupIds).map(groupIds2 -> {
                    AccountManager2.getInstance().queryGroupFrequency(groupIds2);
                    return null;
                }
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Object>() {
                @Override
                public void onError(Throwable e) {
                    Log.d("NewBroadcastActivity", "check groups frequency failed,"+ e.getMessage());
                    e.printStackTrace();
                }

                @Override
                public void onNext(Object o) {

                }
            });
        }
    }
    private boolean isDlpSupported(){
        return AccountManager2.getInstance().isSupportDLP();

    }
    /**
     * Called both from startTranslate and from the TranslateInfoHolder event. A response whose
     * random id differs from the latest request is logged and dropped without touching the UI.
     * Result number 1 fills and shows the translation box with the cursor at the end and sets
     * stage 2; any other number shows a failure toast and returns to stage 0. Both paths log the
     * outcome, remove the pending entry and re-enable the send view.
     */
    private void handleTranslateResponse(Akeychat.TranslateInfoResponse res) {
        if (!translatorRandomIdForSend.equals(res.getRandomId())) {
            Log.e("NewBroadcastActivity", "translaterRandomIdForSend is not equal response:" + res.getRandomId() + ",current is " + translatorRandomIdForSend);
        } else {
            HashMap<String, String> identity = nowTranslatorMap.get(translatorRandomIdForSend);
            if (res.getTranRes().getNumber() == 1) {
                translateContentEdit.setText(res.getTranslation());
                sentTextView.setBackgroundResource(R.drawable.bonchat_sent_selector);
                translateContentEdit.setVisibility(View.VISIBLE);
                translateContentEdit.setSelection(translateContentEdit.getText().length());
                translateState = 2;
                if (identity != null) {
                    identity.put("res", "0");
                    AkeyChatUtils.logForTranslate(identity);
                }
            } else {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(this, R.string.lng_aitranslate_state_fail_4)));
                sentTextView.setBackgroundResource(R.drawable.bonchat_translate_selector);
                translateState = 0;
                if (identity != null) {
                    identity.put("res", "" + res.getTranRes().getNumber());
                    AkeyChatUtils.logForTranslate(identity);
                }
            }
            nowTranslatorMap.remove(translatorRandomIdForSend);
            transformWaitingView.setVisibility(View.GONE);
            sentTextView.setEnabled(true);
            Log.i("NewBroadcastActivity", "TranslateSentLanIQ result:" + res);
        }

    }

    /**
     * Closes the keyboard and the face and add-more panels before toggling the voice panel, so
     * only one input panel is open at a time.
     */
    private void toggleVoiceInput() {
        getIBaseActivity().closeInput();
        chatInputLayout.hideFaceView();
        chatInputLayout.hideAddMoreView();

        if (chatInputLayout.isVoiceViewVisible()) {
            chatInputLayout.hideVoiceView();
        } else {
            chatInputLayout.displayVoiceView();
        }

    }

    /**
     * Returns true when the caller should send at once, and false when a confirmation dialog was
     * shown, in which case l does the sending. The first path that is not reviewable is checked,
     * or the first path when all are, so pathList must not be empty. Names longer than 15
     * characters keep 12 characters plus ".." plus the extension: "holiday_video_2.mp4" (19
     * characters) becomes "holiday_vide...mp4".
     */
    private boolean checkReviewFiles(List<String> pathList, View.OnClickListener l) {
        String path = null;
        for (String s : pathList) {
            if (FileUtil.judgeCanReviewByFileName(s, false)) continue;
            path = s;
            break;
        }

        // With every path reviewable, this falls back to the first path, which then fails the
        // check below, so the method returns true and sending goes ahead.
        if (TextUtils.isEmpty(path)) path = pathList.get(0);
        if (hasImageTarget && !FileUtil.judgeCanReviewByFileName(path, false)) {
            File file = new File(path);
            // A path that does not exist on disk skips the dialog and the method returns true.
            if (file.exists()) {
                reviewDialog = new AKeyDialog(this);
                String fileName = file.getName();
                if (fileName != null) {
                    if (fileName.length() > 15) {
                        String fileType = "";
                        if (fileName.contains(".")) {
                            fileType = fileName.substring(fileName.lastIndexOf('.'));
                        }
                        fileName = fileName.substring(0, 12) + ".." + fileType;
                    }
                    reviewDialog.setTitle(ResourceUtils.getString(context, R.string.only_read_send_five));
                    reviewDialog.setMessage(fileName + ResourceUtils.getString(context, R.string.only_read_send_four));
                    reviewDialog.setNegativeButton("不发送", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reviewDialog.dismiss();
                        }
                    });
                    reviewDialog.setPositiveButton("发送", l);
                    reviewDialog.show();
                    return false;
                }

            }

        }
        return true;
    }


    /**
     * "pn" is the part of the config's with value before the first "@"; a value without "@", such
     * as "mass_message", is used whole.
     */
    private void fillTranslateParams(HashMap<String, String> identity) {
        identity.put("pn", translateConfig.getWith().split("@")[0]);
        identity.put("pt", "2");
        identity.put("c", "1");
    }

    /**
     * Loads translateConfig before attaching listeners, because refreshAiTransformUi at the end
     * reads it together with the views found here.
     */
    private void initViews() {
        sentTextView = this.findViewById(R.id.bonchat_sent);

        translateConfig = SessionManager.getInstance().getTranslateConfigByWith(MASS_MESSAGE_WITH, 7);

        aiTransformIcon = (ImageView) this.findViewById(R.id.iv_ai_transform);
        aiTransformLayout = this.findViewById(R.id.iv_ai_transform_layout);
        aiTransformIcon.setOnClickListener(this::onAiTransformClick);
        Log.i("NewBroadcastActivity", "sendTextView :" + sentTextView.isEnabled());

        toLanText = (TextView) findViewById(R.id.to_lan_txt);
        toLanText.setOnClickListener(this::onToLanClick);
        findViewById(R.id.stop_ai_transform_btn).setOnClickListener(this::onStopTranslateClick);
        translateContentEdit = (EditText) this.findViewById(R.id.translate_content_edit);
        transformWaitingView = this.findViewById(R.id.transform_waiting_txt);

        refreshAiTransformUi();
    }

    /**
     * Builds the whole screen: target list, input bar, tool grid, burn buttons, presenter and
     * recorder. chatInputLayout and messageSender must be set here before onResume calls
     * refreshSecurityUi and before any click can reach the presenter. A missing target extra
     * leaves ids null, and the first use of it throws; onCreate catches the exception and only
     * prints it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        ArrayList<String> ids = getIntent().getStringArrayListExtra("aim_user_list");
        titleBackView = (TextView) this.findViewById(R.id.tv_title_back);
        this.findViewById(R.id.iv_only_read).setVisibility(View.GONE);
        broadcastHintView =(TextView)this.findViewById(R.id.tv_broadcast_hint);
        ids.size();
        broadcastTargetsView =(TextView)this.findViewById(R.id.tv_broadcast_targets_content);

        sendButton = this.findViewById(R.id.chat_normal_sendbtn);
        sendButton.setOnClickListener(this::onSendClick);
        AutoNewLineLayout aLayout = (AutoNewLineLayout) this.findViewById(R.id.autoView);
        String targetName = AkeyChatUtils.getBroadcastTargetName(ids);
        ArrayList<View> views = AkeyChatUtils.getBroadcastTargetNameList(ids,this);
        // Each target gets its own view in the auto-wrapping layout; one ImageView among them is
        // enough to turn on the read-only confirmation.
        for(int i=0;i<views.size();i++){
            View view1 = views.get(i);
            if(view1 instanceof ImageView && !hasImageTarget){
                hasImageTarget = true;
            }
            aLayout.addView(view1);
        }
        broadcastTargetsView.setText(targetName);

        mainHeadView = this.findViewById(R.id.main_head);
        titleBackView.setOnClickListener(this::onBackClick);

        chatInputLayout = (FaceRelativeLayout) this.findViewById(R.id.chat_input_layout);
        operationGridView = (ChatUtilGridView)this.findViewById(R.id.ll_add_operation);

        // File sending is allowed in the grid only when the account supports it, and the card
        // operation is added on top of the prepared set.
        operationGridView.prepare(getIBaseActivity(), null, null, AccountManager2.getInstance().isSupportFileSend());
        operationGridView.setChatAllowRedPacket(false);
        ArrayList<Integer> ops = new ArrayList<>();
        ops.add(ChatUtilGridView.sendCardOp);
        operationGridView.addSomeOP(ops);

        chatContentEdit = (EditText)this.findViewById(R.id.chat_content);
        // The input filter only observes edits so it can reset the translation stage; it never
        // changes the typed text.
        InputFilter filter = this::onContentFilter;
        chatContentEdit.setFilters(new InputFilter[]{filter});

        chatInputLayout.setActivityContext(this);
        chatInputLayout.handleSecondLineToolIcon("ak_broadcast");

        this.findViewById(R.id.chat_voice_btn).setOnClickListener(this::onVoiceClick);

        this.findViewById(R.id.image_sml_btn).setOnClickListener(this::onImageClick);
        this.findViewById(R.id.photo_sml_btn).setOnClickListener(this::onPhotoClick);
        this.findViewById(R.id.video_sml_btn).setOnClickListener(this::onVideoClick);
        fileToolButton = this.findViewById(R.id.iv_tool_file);
        if(!AccountManager2.getInstance().isSupportFileSend()){
            fileToolButton.setVisibility(View.GONE);
        }

        // Touching the record button disables swipe-back so a long press cannot close the screen;
        // onTouchEvent turns it back on at ACTION_UP. Returning false lets the touch continue to
        // the button's other handlers.
        View recorderBtn = getRecordAudioView().recordImage();
        recorderBtn.setOnTouchListener(this::onRecordTouch);

        fileToolButton.setOnClickListener(this::onFileClick);

        destroyButton = (ImageView) findViewById(R.id.destroy_btn);
        noShotButton = (ImageView) findViewById(R.id.iv_noshot);
        // Both burn buttons are shown or hidden together, and BurnSupportChangedEvent keeps them in
        // step later.
        if (AccountManager2.getInstance().isSupportBurnFeature()) {
            destroyButton.setVisibility(View.VISIBLE);
            noShotButton.setVisibility(View.VISIBLE);
        } else {
            destroyButton.setVisibility(View.GONE);
            noShotButton.setVisibility(View.GONE);
        }
        // 销毁消息和销毁控件点击监听事件
        this.bindBurnButtons(destroyButton, noShotButton);

        // The presenter reads the target list from the intent again and sends to exactly those
        // ids.
        messageSender = new BroadcastPresenter(this,getIBaseActivity(),getIntent().getStringArrayListExtra("aim_user_list"));

        recordPresenter = new IRecordAudioViewPresenterImpl(this);
        refreshVoiceButton();

        checkGroupFrequency(ids);
        initViews();
    }

    /**
     * Grant opens the voice panel; denial stores false under the record permission key and shows a
     * toast explaining why voice input is unavailable.
     */
    private void onRecordPermissionResult(Boolean aBoolean)throws Exception{
        if(aBoolean){
            toggleVoiceInput();
        }else {
            AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO,false);
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.permission_denied_in_media_record2));
        }
    }

    private void onFileClick(View view){
        AkeyChatUtils.handleFileSendAction(getIBaseActivity(), null);
    }
    private boolean onRecordTouch(View view, MotionEvent motionEvent) {
        setSwipeBackEnable(false);
        return false;
    }

    private void onVideoClick(View view){
        AkeyChatUtils.startVideoRecord(getIBaseActivity());
    }
    private void onPhotoClick(View view){
        this.takePicture();
    }
    private void onImageClick(View view){
        AkeyChatUtils.startSelectImageActivity(getIBaseActivity(),null);
    }

    private void onAiTransformClick(View view){
        showTranslateDialog();
    }
    private void onToLanClick(View view){
        showLanguageDialog();
    }
    /**
     * Turns off sent-translation by sending code 1 with false and no language; failures and
     * non-success replies become toasts, and nothing else on this screen is changed here.
     */
    private void onStopTranslateClick(View view){
        getIBaseActivity().showPGDialog(ResourceUtils.getString(this, R.string.waiting));
        SessionManager.getInstance().changeSessionTranslateConfig(this, translateConfig, 1, false).as(this.bindAutoDispose()).subscribe(
                new ApiObserver<String>() {
                    @Override
                    public void onError(Throwable throwable) {
                        //失败的情况下的toast提示
                        getIBaseActivity().dismissPGDialog();
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(NewBroadcastActivity.this, R.string.add_new_user_failure)));

                    }
                    @Override
                    public void onNext(String result) {
                        getIBaseActivity().dismissPGDialog();
                        if (!"success".equals(result)) {
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(result));
                        }
                    }
                }
        );
    }

    /**
     * With the permission already granted the voice panel toggles at once; otherwise
     * handlePermissionDenied decides whether a runtime request is made, and the answer goes to
     * onRecordPermissionResult.
     */
    private void onVoiceClick(View view){
        if (AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)) {
            toggleVoiceInput();

        } else {

            if (AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), ResourceUtils.getString(context, R.string.boxtalk_request_audio, AKApplication.getAppName()), Manifest.permission.RECORD_AUDIO, true)
                ) {
                getIBaseActivity().requestPermission(Manifest.permission.RECORD_AUDIO).subscribe(this::onRecordPermissionResult);
            }

        }
    }

    private void onBackClick(View view) {
        finish();
    }

    // 发送按钮监听
    private void onSendClick(View view0) {
        // Order matters: sensitive text is rejected first, then the translation gate may stop this
        // press to translate. Only when it lets the send through with a non-empty translation is
        // the translation sent as the message and the typed original passed as the second
        // argument, e.g. typed "hola" with translation "hello" sends "hello" with "hola".
        String inputText = chatContentEdit.getText().toString();
        
        if (AccountManager2.getInstance().checkSensitive(inputText)){
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.lng_sensitive_text_fobid_send_info));
            return;
        }

        //需要判断是否需要翻译
        if (!toTranslateSendMsg(inputText)) {
            Log.i("NewBroadcastActivity", "toTranslateSendMsg");
            return;
        }

        String translatedContent = "";
        if (isAiTranslateEnabled() && translateConfig != null && translateConfig.getOpenSent()) {
            if (!TextUtils.isEmpty(getInputText())) {
                translatedContent = inputText;
                inputText = getInputText();
            }
        }

        String outMessage = AkeyChatUtils.checkTextBeforeSend(inputText);
        messageSender.broadcastText(outMessage,translatedContent);
    }

    /**
     * Each entry in utils is a TYPE_ value used as an index into views, so the caller's list is
     * extended in place with recall and no-shot when those buttons are visible. Listed views get a
     * click listener carrying their type; all others are hidden. An index above 8 throws, and the
     * exception is only logged.
     */
    protected void showUtilDialog(ArrayList<Integer> utils){
        try {
            final Dialog styleDialog = new Dialog(this);
            View layout = getLayoutInflater().inflate(R.layout.chat_util_bottom_dialog, null);

            View callBtn = layout.findViewById(R.id.call_btn);
            View fileBtn = layout.findViewById(R.id.file_btn);
            View cardBtn = layout.findViewById(R.id.card_btn);
            View voteBtn = layout.findViewById(R.id.vote_btn);
            View reviewMeBtn = layout.findViewById(R.id.review_btn);
            View signBtn = layout.findViewById(R.id.sign_btn);
            View recallBtn = layout.findViewById(R.id.recall_btn);
            View noShotBtn = layout.findViewById(R.id.noshot_btn);//禁止截屏
            View readBtn = layout.findViewById(R.id.read_btn);
            if(destroyButton.getVisibility() == View.VISIBLE)
                utils.add(TYPE_RECALL);
            if(noShotButton.getVisibility() == View.VISIBLE)
                utils.add(TYPE_NOSHOT);
            // 阅后即焚

            String currentBurnMode = messageSender.getCurrentBurnMode();
            ImageView recallIcon = (ImageView) layout.findViewById(R.id.recall_icon);
            ImageView noShotIcon = (ImageView) layout.findViewById(R.id.shot_icon);
            // Icons mirror the current burn mode; in never_burn mode the no-shot icon keeps the
            // layout's default image.
            if ("burn_after_read".equals(currentBurnMode)) {
                recallIcon.setImageResource(R.drawable.need_burn_mode);
                noShotIcon.setImageResource(R.drawable.ic_noshot_unselect);
            } else {
                if ("never_burn".equals(currentBurnMode) || "antiShot".equals(currentBurnMode)) {
                    recallIcon.setImageResource(R.drawable.never_burn_mode);
                    if("antiShot".equals(currentBurnMode))
                    noShotIcon.setImageResource(R.drawable.ic_noshot_message);
                }
            }

            boolean []b = {false,false,false,false,false,false,false,false,false};
            View[] views = new View[9];
            views[0] = callBtn;
            views[1] = fileBtn;
            views[2] = cardBtn;
            views[3] = voteBtn;
            views[4] = reviewMeBtn;
            views[5] = signBtn;
            views[6] = recallBtn;
            views[7] = noShotBtn;
            views[8] = readBtn;
            for (Integer util : utils) {
                int i = util.intValue();
                b[i] = true;
                views[i].setOnClickListener( view -> this.onRecallTypeClicked(util, styleDialog, view) );
            }
            // Visibility is set for all nine slots, so a view not named in utils is always hidden
            // even if the layout shows it by default.
            for(int i=0;i<9;i++){
                views[i].setVisibility(b[i]?View.VISIBLE:View.GONE);
            }

            layout.findViewById(R.id.outBtn).setOnClickListener(v -> onUtilOutClicked(styleDialog, v));

            styleDialog.setContentView(layout);
            styleDialog.show();
            Window window = styleDialog.getWindow();
            window.setBackgroundDrawableResource(R.color.transparent_absolute);
            // -1 for both sides is MATCH_PARENT, making the transparent dialog cover the whole
            // window.
            window.setLayout(-1, -1);
        }catch (Exception e){
            AkeyChatUtils.logException(e);
        }


    }

    /**
     * Every type except TYPE_FILE needs a live connection first. Card opens chat selection with
     * request code 26, whose result onActivityResult sends; file uses the shared file picker;
     * recall and no-shot reuse the burn buttons' own listeners through performClick. Other types
     * do nothing here.
     */
    protected void dispatchUtilItem(int recallType,View view0){
        if (recallType != TYPE_FILE) {
            if (!AkeyChatUtils.checkIsConnected()){
                return;
            }
        }

        IBaseActivity activity = getIBaseActivity();
        if (activity == null) {
            Log.w("NewBroadcastActivity", "you should let this view can find a activity which it attached");
            return;
        }

        Activity element = activity.getActivity();
        if (TYPE_CARD == recallType) {
            Intent intent = new Intent();
            intent.setClass(activity.getContext(), RecentChatListActivity.class);
            intent.putExtra("purpose", "select_a_target_send_card");
            element.startActivityForResult(intent, 26);
        } else if (TYPE_FILE == recallType) {
            AkeyChatUtils.handleFileSendAction(activity, null);
        } else if (TYPE_RECALL == recallType) {
            destroyButton.performClick();
        }else if (TYPE_NOSHOT == recallType){
            noShotButton.performClick();
        }
    }

    /**
     * Local image paths go to handleImage with false as its last argument; sendImagesFromUrl
     * passes true for URL images.
     */
    private void sendImages(ArrayList imgURIList0){
        this.messageSender.handleImage(imgURIList0, null, false);
    }
    /**
     * Picked videos and their thumbnails are sent with -1 as the last argument, while recorded
     * micro videos pass 0.
     */
    private void sendVideosWithThumbs(ArrayList imgURIList0,ArrayList imgURIList1){
        this.messageSender.broadcastVideo(imgURIList0,imgURIList1 ,-1);
    }
    private void sendVideosAsMicro(ArrayList imgURIList0,ArrayList imgURIList1){
        this.messageSender.broadcastVideo(imgURIList0,imgURIList1,0);
    }
    private void sendFile(String path){
        this.messageSender.broadcastFile(path);
    }
    private void sendImagesFromUrl(ArrayList urlList){
        messageSender.handleImage(urlList,null,true);

    }
    /**
     * Hides the receive-settings part so only sent-translation can be changed from here. The
     * switch is set silently before its listener is attached, so showing the dialog does not
     * trigger a config change; closing it redraws the translation views.
     */
    protected void showTranslateDialog() {
        final Dialog styleDialog = new Dialog(this);
        View layout = getLayoutInflater().inflate(R.layout.chat_transform_bottom_dialog, null);
        layout.findViewById(R.id.translate_rcv_set_layout).setVisibility(View.GONE);
        transformSentSwitch = (AKSwitchBtn) layout.findViewById(R.id.transform_sent_btn);
        layout.findViewById(R.id.outBtn).setOnClickListener(v -> onTransformSentClicked(styleDialog, v));

        transformSentSwitch.setCheckedImmediatelyNoEvent(translateConfig.getOpenSent());
        transformSentSwitch.setOnCheckedChangeListener(this::onAiTransformSwitchCheckedChanged);
        styleDialog.setOnDismissListener(dialogInterface -> this.onTransformDialogDismissed(dialogInterface));
        styleDialog.setContentView(layout);
        styleDialog.show();
        Window dialogWindow = styleDialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(R.color.transparent_absolute);

        dialogWindow.setLayout(-1,-1);
    }
    /**
     * Lists every supported language with its key's hash code as id and marks the one equal to
     * translateToLan as selected. Tapping one sends config code 3 with the item's tag; the dialog
     * closes only on "success", and any close redraws the translation views.
     */
    protected void showLanguageDialog(){
        final Dialog styleDialog = new Dialog(this);
        View layout = getLayoutInflater().inflate(R.layout.chat_choose_transform_to_bottom_dialog, null);
        RecyclerView rv = (RecyclerView) layout.findViewById(R.id.lan_list);
        ArrayList<LanItemData> data = new ArrayList<>();
        List<SupportTranslateLanInfo> supportTranslateLanList = AccountManager2.getInstance().getSupportTranslateLanList();
        for (int i = 0; i < supportTranslateLanList.size(); i++) {
            SupportTranslateLanInfo supportTranslateLanInfo = supportTranslateLanList.get(i);
            String key = supportTranslateLanInfo.getKey();
            String name = supportTranslateLanInfo.getNativeName();
            String lanItemName = AKTools.getTranslateLanCurrentName(this, key);
            LanItemData lanItemData = new LanItemData(key.hashCode(), lanItemName, name, key.equals(translateToLan), key);
            data.add(lanItemData);
        }
        LanItemClick lanItemClick = new LanItemClick() {
            @NonNull
            @Override
            public Context getContext() {
                return NewBroadcastActivity.this;
            }

            @Override
            public void onItemClick(int position) {
                LanItemData lanItemData = data.get(position);
                getIBaseActivity().showPGDialog(ResourceUtils.getString(NewBroadcastActivity.this, R.string.waiting));
                SessionManager.getInstance().changeSessionTranslateConfig(NewBroadcastActivity.this, translateConfig, 3, lanItemData.getTag()).as(NewBroadcastActivity.this.bindAutoDispose()).subscribe(new ApiObserver<String>() {
                    @Override
                    public void onError(Throwable throwable) {
                        //失败的情况下的toast提示
                        getIBaseActivity().dismissPGDialog();
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(NewBroadcastActivity.this, R.string.add_new_user_failure)));

                    }

                    @Override
                    public void onNext(String result) {
                        getIBaseActivity().dismissPGDialog();
                        if ("success".equals(result)) {
                            styleDialog.dismiss();
                        } else {
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(result));

                        }
                    }
                });
            }
        };
        LanItemAdapter adapter = new LanItemAdapter(lanItemClick, data);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new RecyclerViewItemDecoration(this, R.color.white_ee, ValueConvertUtils.dipToPX(this, 1.0F)));
        layout.findViewById(R.id.outBtn).setOnClickListener(v -> onLanDialogOutClicked(styleDialog, v));
        styleDialog.setOnDismissListener(dialogInterface -> onLanDialogDismissed(dialogInterface));
        styleDialog.setContentView(layout);
        styleDialog.show();
        Window dialogWindow = styleDialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(R.color.transparent_absolute);
        dialogWindow.setLayout(-1,-1);


    }

    /**
     * Returns the translation box contents, not the typed message.
     */
    protected String getInputText(){
        return translateContentEdit.getText().toString();
    }
    protected ChatUtilGridView getOperationGridView(){
        return operationGridView;
    }
    /**
     * Needs both the account feature and a loaded config; a null translateConfig alone makes it
     * false.
     */
    protected boolean isAiTranslateEnabled(){
        return UserManager.getInstance().isSupportAiTranslate() && translateConfig != null;
    }

    /**
     * Shows or hides the voice button from the current role and closes an open voice panel when
     * voice messages are not allowed. Any exception, such as a missing role, is swallowed and the
     * button stays as it was.
     */
    protected void refreshVoiceButton(){
        try {
            boolean role = RoleManager.getInstance().getUserMeRole().isAllow_send_voice_message();
            Log.debug("NewBroadcastActivity","MyRoleChangedEvent:"+role);
            findViewById(R.id.chat_voice_btn).setVisibility(role?View.VISIBLE:View.GONE);
            if(!role){
                chatInputLayout.hideVoiceView();
            }
        }catch (Exception e){

        }
    }
    /**
     * Each listener gets its own button as the first image, so the two handlers can update both
     * icons.
     */
    protected void bindBurnButtons(ImageView destroyButton,ImageView noShotButton){
        destroyButton.setOnClickListener(v -> onSentImageResourcesListener(destroyButton, noShotButton, v));
        noShotButton.setOnClickListener(v -> onNoShotResourcesListener(noShotButton, destroyButton, v));
    }
    /**
     * Returns true when the caller may send now. With translation off, sent-translation off, or
     * stage 2 it returns true. In stage 0 the text is checked against the length limit, so with a
     * limit of 500 a 500-character message is refused and a 499-character one starts translating;
     * both paths return false, and stage 1 returns false as well.
     */
    protected boolean toTranslateSendMsg(String msgString) {
        if(!isAiTranslateEnabled()) {
            return true;
        }
        Log.i("NewBroadcastActivity", "toTranslateSendMsg " + translateState);
        //开启
        if (translateConfig.getOpenSent()) {
            if (translateState == 0) {
                //先判断是否超过限制
                int translateContentLengthLimit = AKCAppConfiguration.INSTANCE.getTranslateContentLengthLimit();
                if (msgString.length() >= translateContentLengthLimit) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(NewBroadcastActivity.this, R.string.lng_aitranslate_send_message_over_limit, translateContentLengthLimit)));
                    return false;
                } else {
                    //状态 变灰
                    translateState = 1;
                    // The send view is disabled and the waiting text shown until a response or an
                    // error arrives; every finishing path re-enables it.
                    sentTextView.setBackgroundResource(R.drawable.bonchat_sent_selector);
                    sentTextView.setEnabled(false);
                    transformWaitingView.setVisibility(View.VISIBLE);
                    startTranslate(msgString);
                    return  false;
                }
            } else if (translateState == 1) {
                return false;
            }

        }
        return true;
    }

    /**
     * Clears the old translation and stores the new "translate-" id in translatorRandomIdForSend
     * before the request starts, so the response can be matched to it. The blocking request runs
     * on an io thread, results arrive on the main thread, and the subscription is tied to the
     * activity lifecycle.
     */
    private void startTranslate(String msgString) {
        translateContentEdit.setText("");
        String translaterIqRandomId = "translate" + "-" + StringUtils.genMessageUniqueId();
        HashMap<String, String> identity = new HashMap<>();
        translatorRandomIdForSend = translaterIqRandomId;
        Observable.just(msgString).map(
                t -> sendTranslateRequest(identity,translaterIqRandomId,t)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(this.<Akeychat.TranslateInfoIQResponse>bindAutoDispose()).subscribe(new ApiObserver<Akeychat.TranslateInfoIQResponse>() {
            @Override
            public void onError(Throwable throwable) {

                // A failed request goes back to stage 0, logs the error, removes the pending entry
                // and restores the send view so the user can press send again.
                translateState = 0;
                identity.put("res", "-1");
                identity.put("res", throwable.getMessage());
                AkeyChatUtils.logForTranslate(identity);
                nowTranslatorMap.remove(translaterIqRandomId);
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(NewBroadcastActivity.this, R.string.add_new_user_failure)));
                transformWaitingView.setVisibility(View.GONE);
                sentTextView.setBackgroundResource(R.drawable.bonchat_sent_selector);
                sentTextView.setEnabled(true);
            }

            @Override
            public void onNext(Akeychat.TranslateInfoIQResponse res) {

                String transError = ResourceUtils.getString(NewBroadcastActivity.this, R.string.lng_aitranslate_state_fail_4);
                // A null response is treated like a failure and shows the default translation
                // failure message.
                if (res != null) {
                    //成功
                    if (res.getResult().getReturnCode() == 0) {
                        // Return code 0 hands the payload to handleTranslateResponse, which also
                        // checks the request id; a missing payload is only logged.
                        if (!res.hasTransInfoRespsonse()) {
                            Log.e("NewBroadcastActivity", "TranslateSentLanIQ TransInfoRespsonse is null");
                        } else {
                            Akeychat.TranslateInfoResponse transInfoRespsonse = res.getTransInfoRespsonse();
                            handleTranslateResponse(transInfoRespsonse);
                        }
                    } else {
                        //失败
                        String err = res.getResult().getDescription();
                        // The server's description replaces the default failure text when it is
                        // not empty.
                        if (!TextUtils.isEmpty(err)) transError = err;
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(transError));
                        transformWaitingView.setVisibility(View.GONE);
                        sentTextView.setBackgroundResource(R.drawable.bonchat_translate_selector);
                        sentTextView.setEnabled(true);

                        translateState = 0;
                        identity.put("id", translaterIqRandomId);
                        identity.put("res", "" + res.getResult().getReturnCode());
                        identity.put("res", transError);
                        AkeyChatUtils.logForTranslate(identity);
                        nowTranslatorMap.remove(translaterIqRandomId);
                    }
                } else {
                    translateState = 0;
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(transError));
                    transformWaitingView.setVisibility(View.GONE);
                    sentTextView.setBackgroundResource(R.drawable.bonchat_translate_selector);
                    sentTextView.setEnabled(true);

                    identity.put("id", translaterIqRandomId);
                    identity.put("res", "-1");
                    identity.put("res", "res is null");
                    AkeyChatUtils.logForTranslate(identity);
                    nowTranslatorMap.remove(translaterIqRandomId);
                }

            }
        });
    }

    /**
     * Exposes the presenter's current burn mode string.
     */
    public String getDestroy() {
        return messageSender.getCurrentBurnMode();
    }

    @NotNull
    @Override
    public RecordAudioView getRecordAudioView() {
        if (recordAudioView==null) {
            recordAudioView=new RecordAudioViewImpl(getIBaseActivity());
        }
        return recordAudioView;
    }
    /**
     * Stores the message in the temporary store under its unique id so the preview can load it;
     * the edited result returns with request code 45.
     */
    @Override
    public void intentToNoShotPreview(ChatMessage message) {
        Intent intent = new Intent(context, NoShotPreviewActivity.class);
        MessageManager.addOneMsgIntoTmp(message);
        intent.putExtra("message.im.key", message.getUniqueId());
        startActivityForResult(intent, 45);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, even a cancelled one, closes the screen when security mode is off, so
        // nothing can be sent outside it.
        if (!AKeyManager.isSecurity()) {
            getIBaseActivity().showToast(R.string.no_sec_mode_forbidden_send_msg);
            finish();
            return;
        }

        if(resultCode == RESULT_OK) {
            // All input panels are closed before handling a successful result, so the screen is
            // back to plain text input.
            chatInputLayout.hideFaceView();
            chatInputLayout.hideVoiceView();
            chatInputLayout.hideAddMoreView();

            ArrayList objArray;
            switch (requestCode) {

                // The image picker returns either an emoticon to add, which is uploaded on an io
                // thread behind a progress dialog, or picked images and videos.
                case 17:
                    final String imagePath = data.getStringExtra("add_emoticon");
                    if (!TextUtils.isEmpty(imagePath)) {
                        getIBaseActivity().showPGDialog("");
                        Log.i("NewBroadcastActivity","emotion path is "+imagePath);
                        Observable.just(imagePath).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).map(path->uploadEmoticon(path)).observeOn(AndroidSchedulers.mainThread()).as(this.bindAutoDispose()).subscribe(new ApiObserver<String>() {
                            @Override
                            public void onError(Throwable e) {
                                Log.d("NewBroadcastActivity","add emoticon failed: "+e.getMessage());
                                getIBaseActivity().dismissPGDialog();
                            }

                            @Override
                            public void onNext(String s) {
                                getIBaseActivity().dismissPGDialog();
                            }
                        });
                    } else {
                        ArrayList<String> imgUrlList = data.getStringArrayListExtra("imageUrl");
                        objArray = data.getStringArrayListExtra("videoUrl");
                        int size = (imgUrlList == null ? 0 : imgUrlList.size());
                        int size1 = (objArray == null ? 0 : objArray.size());
                        // One success callback is expected per picked item: 2 images and 1 video
                        // give sendTimes 3, so refreshUIAfterSendSuccess closes the screen after
                        // the third success.
                        sendTimes = size + size1;

                        if (imgUrlList != null && imgUrlList.size() > 0) {
                            // The action is kept in a field because the confirmation listener runs
                            // later and reads imageSendAction at that time.
                            imageSendAction = () -> sendImages(imgUrlList);
                            if (checkReviewFiles(imgUrlList, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    sendFilesWithDlp(imgUrlList, false,  imageSendAction);
                                    reviewDialog.dismiss();
                                }
                            })) {
                                sendFilesWithDlp(imgUrlList, false, imageSendAction);
                            }
                        }
                        final ArrayList videoPaths1 = objArray;
                        if (objArray != null && objArray.size() > 0) {
                            ArrayList mediaFileList1;
                            mediaFileList1 = data.getStringArrayListExtra("videoThumbUrl");
                            final ArrayList thumUriList1 = mediaFileList1;
                            fileSendAction = () -> sendVideosWithThumbs(videoPaths1,thumUriList1);

                            // When a confirmation is shown the method returns; the positive button
                            // sends the videos later.
                            if (!checkReviewFiles(objArray, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    sendFilesWithDlp(videoPaths1, false, fileSendAction);
                                    reviewDialog.dismiss();
                                }
                            })) return;
                            sendFilesWithDlp(videoPaths1, false, fileSendAction);

                        }
                    }
                    break;

                // A recorded micro video comes back as one video path and one thumbnail path, each
                // wrapped in a single-item list.
                case 14:
                    //摄像有 缩略图
                    String videoPath1 = data.getStringExtra("video_path_key");
                    String videoThumbPath = data.getStringExtra("video_thumb_key");
                    Log.i("NewBroadcastActivity", "capture micro video from local: " + videoPath1+", thumb: "+videoThumbPath);
                    final Object videoPaths2 = new ArrayList<String>();
                    ((ArrayList) videoPaths2).add(videoPath1);

                    final ArrayList mediaFileList2 = new ArrayList<String>();
                    final ArrayList videoThumbList2 = new ArrayList<String>();
                    mediaFileList2.add(videoPath1);
                    videoThumbList2.add(videoThumbPath);
                    fileSendAction = () -> sendVideosAsMicro(mediaFileList2,videoThumbList2);

                    if (!checkReviewFiles((ArrayList<String>) videoPaths2, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendFilesWithDlp((ArrayList<String>) videoPaths2, false, fileSendAction);
                            reviewDialog.dismiss();
                        }
                    })) break;

                    sendFilesWithDlp((ArrayList<String>) videoPaths2, false,  fileSendAction);
                    break;
                // The camera result is checked with checkMediaFile, and on false the image chooser
                // opens on photoFile.
                case 12:
                    if(!getIBaseActivity().checkMediaFile(photoFile)) {
                        AkeyChatUtils.startImageChooseActivity(photoFile, getIBaseActivity(), null);
                    }
                    break;
                // The no-shot preview returns the edited message; its original image is sent with
                // the chosen no-shot effect and text length.
                case 45:
                    ChatMessage noshotMessage = data.getParcelableExtra("no_shot_type_key");
                    ArrayList<String> filePathList = new ArrayList<>(1);
                    filePathList.add(noshotMessage.getAttachment().getOriginUri());
                    sendTimes = filePathList.size();
                    this.messageSender.broadcastImage(filePathList, noshotMessage.getAttachment().getNoshotEffect(), noshotMessage.getAttachment().getOriginTextLen() , false);
                    break;


                // The card result from dispatchUtilItem gives the name and chat id to send as a
                // card.
                case 26:
                    String userName = data.getStringExtra("ucg-n");
                    String targetID = data.getStringExtra("select_a_chat");
                    messageSender.broadcastCard(userName,targetID);
                    break;

                // The file picker result is refused when file sending is not allowed for the
                // account.
                case 13:
                    if (data != null) {
                        if(!AccountManager2.getInstance().isSupportFileSend()){
                            Log.w("NewBroadcastActivity", "forbidden send file");
                            getIBaseActivity().showToast(R.string.forbidden_send_file);
                            return;
                        }

                        Uri storeUri = data.getData();
                        Log.i("NewBroadcastActivity", "send file from local: " + data.toString());
                        File tmpFile = null;
                        // On Android Q and later the content URI is copied into the app's external
                        // files directory under its display name; a failed copy is printed and the
                        // path resolution below is used instead.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                DocumentFile documentFile = DocumentFile.fromSingleUri(this, storeUri);
                                tmpFile = resolveFileInDir(getExternalFilesDir(null), documentFile.getName());
                                Log.i("NewBroadcastActivity", documentFile.getName() + "***" + documentFile.getType() +
                                        "send file from local:***" + tmpFile.getAbsolutePath());
                                InputStream in = getContentResolver().openInputStream(storeUri);
                                FileUtil.copyFile(in, tmpFile.getAbsolutePath());
                                Log.i("NewBroadcastActivity", tmpFile.exists()+
                                        "send file from local: " + data.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The copied file is used when it exists; otherwise the path is resolved
                        // from the URI.
                        String targetPath = tmpFile != null && tmpFile.exists() ? tmpFile.getAbsolutePath() : FileUtil.getPath(BroadcastHelper.get(), storeUri);

                        Log.i("NewBroadcastActivity", "send file from local: " + targetPath);
                        if (FileUtil.checkPathValid(targetPath)) {
                            if(AccountManager2.getInstance().checkSensitive(targetPath)){
                                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.lng_sensitive_file_fobid_send_info));
                                return;
                            }
                            // Sending goes ahead when the path is empty, the session is not
                            // read-only, or the file type can be reviewed; otherwise only an
                            // information dialog is shown.
                            if (TextUtils.isEmpty(targetPath) || !AccountManager2.getInstance().isOnlyReadSession() || FileUtil.judgeCanReviewByFileName(targetPath, false)) {
                                ArrayList fileList = new ArrayList();
                                fileList.add(targetPath);
                                fileSendAction = () -> sendFile(targetPath);
                                if (!checkReviewFiles(fileList, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        sendFilesWithDlp(fileList, false, fileSendAction);
                                        reviewDialog.dismiss();
                                    }
                                })) break;
                                sendFilesWithDlp(fileList, false, fileSendAction);

                            } else {
                                AKeyDialog dialog = new AKeyDialog(this);
                                dialog.setTitle(ResourceUtils.getString(context,R.string.transForm_dialog_hint_title));
                                dialog.setMessage(ResourceUtils.getString(context,R.string.send_dialog_hint_content1));
                                dialog.setPositiveButton(ResourceUtils.getString(context,R.string.ok), (View view) -> dialog.dismiss());
                                dialog.show();
                            }
                        } else {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.media_file_does_not));
                        }
                    }
                    break;
            }
        } else if (requestCode == 12 || requestCode == 13) {
            // A cancelled camera or file picker clears openingExternalActivity, which the
            // launching code set before starting the external activity.
            AKApplication.openingExternalActivity = false;
        }
    }

    /**
     * Keeps only the last path component of name and rejects a result whose canonical path is not
     * inside dir: "../notes.txt" becomes "notes.txt" in dir. A null name becomes the string
     * "null". The separator suffix stops a sibling such as "files2" from matching "files".
     */
    private static File resolveFileInDir(File dir, String name) throws IOException {
        File file = new File(dir.getAbsolutePath(), new File(String.valueOf(name)).getName());
        String dirPath = dir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator)) {
            throw new IOException("invalid file name: " + name);
        }
        return file;
    }

    /**
     * Blocks until the upload ends and returns the path so the Rx map emits a value.
     */
    private static String uploadEmoticon(String path)throws Exception{
        EmoticonManager.Companion.getInstance().upLoadToServer(path);
        return path;
    }


    /**
     * The window feature must be requested before content is set, and EventBus registration comes
     * before init so events raised during setup are received. Any exception during creation is
     * only printed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_new_broadcast_layout);
            EventBusUtils.register(this);
            init();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    /**
     * Translation responses can also arrive as events; handleTranslateResponse applies the same
     * request-id check to them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TranslateInfoHolder event) {
        Akeychat.TranslateInfoResponse res = event.getRes();
        // 判断结果
        handleTranslateResponse(res);

    }
    /**
     * Forwards the pause to the record presenter so it can react while the screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        recordPresenter.handleActivityOnPause();
    }

    /**
     * Security state may have changed while paused, so the header and input bar are recoloured on
     * every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        recordPresenter.handleActivityOnResume();
        refreshSecurityUi();
    }

    /**
     * Registered here and removed in onStop, so the receiver is active only between these two
     * calls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        AkeyChatUtils.registerNewReceiver(this,burnReceiver, filter);

    }

    @Override
    protected void onStop() {
        unregisterReceiver(burnReceiver);
        super.onStop();

    }

    /**
     * While the voice panel is open, touches go to the recorder: a down event starts recording
     * only when recordFlag() is 1, an up event ends it and re-enables swipe-back, and a move the
     * presenter rejects returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (chatInputLayout.isVoiceViewVisible()) {
            AkeyChatUtils.muteAudioFocus(this,true);
            if (event.getAction() == MotionEvent.ACTION_DOWN && recordPresenter.recordFlag() == 1) {
                getCancelBound();
                recordPresenter.handleRecordDownEvent(event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                recordPresenter.handleRecordUpEvent(event);
                setSwipeBackEnable(true);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if(!recordPresenter.handleTouchEvent(event)){
                    return false;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * 刷新界面
     */
    @Override
    public synchronized void refreshUIAfterSendSuccess(){
        // Synchronized because several sends report back; with sendTimes 3 the calls go 3 to 2 to
        // 1, and the third call finishes the activity. A value of 0 or less does nothing.
        Log.d("NewBroadcastActivity","sendTimes is "+sendTimes);
        if(sendTimes == 1){
            finish();
        }
        if(sendTimes>1){
            sendTimes--;
        }
    }

    /**
     * Always returns 0.
     */
    @Override
    public int getCancelBound() {
        return 0;
    }

    /**
     * Finished recordings from the record view are broadcast with their length.
     */
    @Override
    public void sendAudioMessage(@NotNull String audioPath, int len) {
        messageSender.broadcastAudio(audioPath,len);
    }

    /**
     * handlePermissionDenied runs first on every call; with the camera already granted the capture
     * starts with request code 12, otherwise a runtime request is made only when that helper
     * returned true.
     */
    @SuppressLint("CheckResult")
    public void takePicture() {
        boolean bo = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), ResourceUtils.getString(context, R.string.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
        if (AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA)) {
            AKApplication.openingExternalActivity = true;
            Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoFile = new File(FileUtil.genTempFilePath(".jpg"));
            Uri uriForFile = AkeyChatUtils.getUriByFileProvider(this, photoFile);

            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            startActivityForResult(getImageByCamera, 12);
        } else if (bo) {
            getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA).subscribe(this::onCameraPermissionResult);
        }
    }

    /**
     * Only a set containing this screen's key or "all" reloads the config and redraws the
     * translation views; other sessions are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StringSetHolder s) {
        Set<String> with = s.getWith();
        if (with.contains(MASS_MESSAGE_WITH) || with.contains("all")) {
            translateConfig = SessionManager.getInstance().getTranslateConfigByWith(MASS_MESSAGE_WITH, Akeychat.ChatType.MassSend.getNumber());
            refreshAiTransformUi();
        } else {
            Log.i("NewBroadcastActivity","other session with");
        }
    }

    /**
     * A URL image goes straight into the DLP flow with no read-only check, through
     * imageSendAction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UrlTarget target){
        ArrayList<String> imgUrl = new ArrayList<>();
        imgUrl.add(target.getUrl());
        imageSendAction = () -> sendImagesFromUrl(imgUrl);

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFilesWithDlp(imgUrl, false,  imageSendAction);
                reviewDialog.dismiss();
            }
        };
        sendFilesWithDlp(imgUrl, false,  imageSendAction);
    }

    /**
     * Shows or hides the file tool as file sending is allowed or forbidden; ignored before init
     * has found the button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AllowFlagEvent event) {
        if(fileToolButton != null){
            if(event.getAllow()){
                fileToolButton.setVisibility(View.VISIBLE);
            } else {
                fileToolButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Actions kept as fields so confirmation and DLP listeners run the latest one; a newer result
     * overwrites the older action.
     */
    FileSendAction fileSendAction;
    FileSendAction imageSendAction;

    /**
     * Return code 200000 shows the server description as a toast; other token errors are only
     * logged. The sign is forwarded to the presenter in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BatchSignEvent event){
        Log.d("jdoe","batch sign is "+event.getSign());

        if(event.getE() instanceof TokenException){
            TokenException exception = (TokenException) event.getE();
            try {
                if (exception.mResult.getReturnCode() == 200000) {
                    getIBaseActivity().showToast(exception.mResult.getDescription());
                } else {
                    Log.i("NewBroadcastActivity","TokenException des is "+exception.mResult.getDescription());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        messageSender.remindFirstMsgFinished(event.getSign());
    }
    /**
     * Closes the screen when the user's current role no longer allows group sending; an unknown
     * role leaves it open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleInfoChangedEvent marke){
        RoleManager roleManager = RoleManager.getInstance();
        Role role = roleManager.getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
        if(role != null && ! role.isAllow_group_send()){
            finish();
        }
    }
    /**
     * Keeps both burn buttons shown or hidden together, as init set them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BurnSupportChangedEvent event) {
        if(destroyButton != null && noShotButton!=null){
            if(event.getSupport()){
                destroyButton.setVisibility(View.VISIBLE);
                noShotButton.setVisibility(View.VISIBLE);
            } else {
                destroyButton.setVisibility(View.GONE);
                noShotButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Recolours the header and input bar when security state changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityRefreshEvent event){
        refreshSecurityUi();
    }
    /**
     * Opens the image picker in emoticon mode; its result returns with request code 17.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowEmoticonManagerEvent event){
        AkeyChatUtils.startSelectImageActivity(getIBaseActivity(),"add_emoticon");
    }

    /**
     * Turns each grid operation into the matching TYPE_ value for showUtilDialog: group review
     * maps to TYPE_SIGN and sign maps to TYPE_REVIEW. Operations without a mapping are left out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowUtilDialogEvent event) {
        SparseArray<ChatUtilGridView.OpItem> data = getOperationGridView().getDate();
        ArrayList<Integer> list = new ArrayList<>();
        for(int i=0;i<data.size();i++) {
            ChatUtilGridView.OpItem opItem = data.get(data.keyAt(i));

            int opKey = opItem.opKey;
            if (opKey == ChatUtilGridView.voiceCallOp) {
                list.add(Integer.valueOf(TYPE_NONE));
            }else if (opKey == ChatUtilGridView.sendFileOp) {
                list.add(Integer.valueOf(TYPE_FILE));
            }else if (opKey == ChatUtilGridView.sendCardOp) {
                list.add(Integer.valueOf(TYPE_CARD));
            }else if (opKey == ChatUtilGridView.groupVoteOp) {
                list.add(Integer.valueOf(TYPE_VOTE));
            }
            else if (opKey == ChatUtilGridView.groupReviewOp){
                list.add(Integer.valueOf(TYPE_SIGN));
            }
            else if (opKey == ChatUtilGridView.signOp){
                list.add(Integer.valueOf(TYPE_REVIEW));
            }

        }
        showUtilDialog(list);
    }
    /**
     * Reports the outcome of an emoticon upload started from request code 17.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EnabledFlag event) {
        if(event.getB()){
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_success));
        }else{
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
        }
    }
    /**
     * Reloads the emoticon panel when the emoticon set changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EmoticonRefreshEvent event){
        chatInputLayout.refreshEmoticon();
    }
    /**
     * A role change may allow or forbid voice messages, so the voice button is refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MyRoleChangedEvent mark){
        Log.debug("NewBroadcastActivity","onEventMainThread MyRoleChangedEvent");
        refreshVoiceButton();
    }


    /**
     * User data changes can affect the role, so the voice button is refreshed here too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserHolder holder){
        refreshVoiceButton();
    }
    /**
     * The activity is its own audio send target, so recordings end in sendAudioMessage.
     */
    @NotNull
    @Override
    public AudioSendTarget getAudioSend() {
        return this;
    }
}
