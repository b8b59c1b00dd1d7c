/*
 * Runs the one-to-one conversation screen for several session kinds selected by chatType:
 * "single", "feedback", "channel", "bot" and "session_type_my_satellite". init resolves the target
 * from the "aim_user" extra into exactly one of user, channel or bot. It then binds the core
 * service, creates the ChatPresenter and lets initData configure views per kind before loading
 * stored messages. getWith and getName derive the session JID and name from chatType plus that
 * target, so nearly every other step depends on init having set it first. Taps from adapter
 * listeners, the long-press popup and onMessageMenuItemSelected turn into presenter or manager
 * calls, while EventBus handlers on the main thread refresh the UI or close it. Unsent input is
 * kept in TempSaveMessage on pause and restored in initData.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKSessionBean;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.FeedbackSession;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.TempSaveMessage;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import app.im.task.DownloadTasks;
import ak.im.ui.view.ChatUtilGridView;
import ak.im.ui.view.MessageListAdapter;
import ak.im.ui.view.MiYunClassifyListAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.CallHelper;
import ak.im.utils.ClickUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.asim.protobuf.Akeychat;
import com.tbruyelle.rxpermissions2.RxPermissions;

import ak.im.utils.ValueConvertUtils;

import io.reactivex.disposables.Disposable;

import ak.im.event.AKBotEvent;
import ak.im.event.AKChannelEvent;
import ak.im.event.AiAutoReplyConfigEvent;
import ak.im.event.AiTransformRefreshEvent;
import ak.im.event.ArrayPayload;
import ak.im.event.BotSupportChangedEvent;
import ak.im.event.ChatMessageWrapper;
import ak.im.event.CustomerBotDisplayEvent;
import ak.im.event.FeedbackSupportChangedEvent;
import ak.im.event.GroupMessageContext;
import ak.im.event.OldFlag;
import ak.im.event.OutgoingMessage;
import ak.im.event.PendingMessage;
import ak.im.event.PresenceChangedEvent;
import ak.im.event.StrEvent;
import ak.im.event.SupportCustomServiceChangeEvent;
import ak.im.event.TargetIdEvent;
import ak.im.event.TextWithFlag;
import ak.im.event.ToastEvent;
import ak.im.event.ToolsRefreshEvent;
import ak.im.event.UserStatus;
import ak.im.event.UserWrapper;

import kotlin.Unit;

import ak.im.net.ApiObserver;

import app.presenter.ChatPresenter;
import app.presenter.MiYunClassifyPresenter;
import app.presenter.view.IChatView;

import ak.im.service.ConnectionService;

import ak.im.listener.ItemClickListener;

import ak.im.utils.UserNameUtils;

import io.reactivex.Observable;

import ak.im.res.ActionConstants;
import ak.im.R;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Implements IChatView so the ChatPresenter created in bindCoreServiceAndPresenter can call back
 * into this screen for dialogs, toasts, titles and the classify tool view.
 */
public class ChatActivity extends BaseChatActivity implements IChatView
{
    private static final String TAG = "ChatActivity";

    /**
     * Same object as the inherited chatPresenter, held with its concrete type so
     * presenter-specific fields such as willPositionMsgId can be set without casting.
     */
    private ChatPresenter chatPresenter2;
    /**
     * At most one of user, channel and bot is set by init, chosen by chatType; all three stay null
     * for the satellite session, which getDisplayName and inflateTitle treat as their final
     * fallback.
     */
    private User user;
    private AKChannel channel;
    private AKBot bot;
    ////////////////////以下属性和反馈小助手有关
    private ImageView aiRobotIcon;
    /**
     * Subscription created by toggleAiReply for the auto-reply request; disposed in onDestroy so a
     * late response cannot touch a destroyed screen.
     */
    private Disposable feedbackAiDisposable;
    /**
     * Assigned in initData; it may still be null if a service callback arrives before that, which
     * is why onServiceConnected checks it.
     */
    private ChatUtilGridView operationGridView;

    /**
     * Null until the bind requested in bindCoreServiceAndPresenter completes, and reset to null
     * when the service disconnects.
     */
    protected ConnectionService connectionService = null;
    /**
     * The same connection object is handed to bindService and later to unbindService in onDestroy;
     * the two calls must use this one instance.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.i(TAG, "connect asimcoreservice  OK");
            connectionService = ConnectionService.CoreServiceStub.asInterface(service);
            // Hands the new interface to the operation grid so its tool actions can reach the
            // service; if the grid does not exist yet it is skipped here.
            if (null != operationGridView)
            {
                operationGridView.setConnectionService(connectionService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            connectionService = null;
        }
    };


    /**
     * Builds the subtitle under the title. Feedback-operator sessions and enabled custom bots get
     * a fixed hint and return early. Non-single sessions, the assistant and topic views hide it.
     * The self chat shows the chat-retention text and opens a tip on click. Other users show their
     * platform status with a suffix, prefixed by an @ hint when the name carries a server part.
     */
    @Override
    protected void onSessionSyncFinished()
    {
        boolean myself = false;
        String displayHint = "";
        if (null != user)
        {
            User privateCloud = UserManager.getInstance().getUserMe();
            String showName = user.getName();
            // Both conditions are needed: "a#" contains '#', but split drops the trailing empty
            // piece and yields length 1, so no hint is added; "a#b" yields 2 and gets the "@… "
            // prefix.
            if (showName.contains("#") && showName.split("#").length > 1)
            {
                String showUserName = UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(user);
                displayHint = "@" + showUserName + " ";
            }
            // Marks the self chat by comparing the logged-in user's JID with this session's JID; a
            // missing own user leaves myself false.
            if (null != privateCloud && privateCloud.getJID().equals(getWith()))
            {
                myself = true;
            }
        }
        // Computed before the early returns but only used after them, so the feedback and
        // custom-bot cases show their hint even for non-single chat types.
        boolean hideSubtitleFromChatType = !"single".equals(chatType) || AkeyChatUtils.isAKeyAssistant(getWith())
                || null != topic;
        if ("feedback".equals(chatType) && null != getWith() && getWith().startsWith("operator"))
        {
            subtitleView.setVisibility(View.VISIBLE);
            String showText = ResourceUtils.getString(context, R.string.feedback_hint_2);
            subtitleView.setText(showText);
            return;
        }
        else if (null != bot && bot.isCustom && bot.isEnable())
        {
            subtitleView.setVisibility(View.VISIBLE);
            String showText = ResourceUtils.getString(context, R.string.feedback_hint_2);
            subtitleView.setText(showText);
            return;
        }
        if (hideSubtitleFromChatType)
        {
            subtitleView.setVisibility(View.GONE);
            return;
        }
        subtitleView.setVisibility(View.VISIBLE);
        String userStatus = UserManager.getInstance().getAvailablePlatform(getWith());
        // For the self chat the online-status text is replaced entirely, and the subtitle becomes
        // clickable to show the chat-settings tip dialog.
        if (myself)
        {
            userStatus = AccountManager2.getInstance().getChatLongTime(true, false, null);
            subtitleView.setOnClickListener(this::showChatSetTip);
        }
        else if (!userStatus.equals(ResourceUtils.getString(context, R.string.offline)))
        {
            userStatus += "-" + ResourceUtils.getString(context, R.string.chat_set_6);
        }
        // For another user the suffix is appended on both paths: the previous branch covers any
        // status other than the offline string, and this one covers the offline string itself.
        if (userStatus.equals(ResourceUtils.getString(context, R.string.offline)))
        {
            userStatus += "-" + ResourceUtils.getString(context, R.string.chat_set_6);
        }
        // getStatusHint receives the @ prefix plus status, so the prefix for a '#' name is part of
        // the final subtitle text.
        userStatus = getStatusHint(displayHint + userStatus);
        subtitleView.setText(userStatus);
    }

    /**
     * Set in init for feedback sessions and reloaded by the TargetIdEvent handler; toggleAiReply
     * hides the AI icon and does nothing while it is null.
     */
    FeedbackSession feedbackSession = null;
    /**
     * Long-press handler for message bubbles and quoted heads, installed by setAdapterListeners
     * only when no topic is shown.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(final View view)
        {
            long curTime = System.currentTimeMillis();
            // Ignores a long press within 500 ms of the last recorded click so a quick tap does
            // not also open the menu; the event is still consumed.
            if (curTime - lastClickTime < 500)
            {
                return true;
            }
            getIBaseActivity().closeInput();
            Object tag = view.getTag();
            // Article items carry an ArticleMsgInfo on the tapped view, so the ChatMessage is read
            // from the parent view's tag; every other item carries the ChatMessage directly.
            ChatMessage message = (tag instanceof IMMessage.ArticleMsgInfo) ? (ChatMessage) ((View) view.getParent())
                    .getTag() : (ChatMessage) tag;
            long start = System.currentTimeMillis();
            // Menu items are computed on the io scheduler and the popup is shown on the main
            // thread; the view and message captured here must stay valid until then.
            getLongClickMenuItems(message).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<ArrayList<MsgLongClickMenuItem>>()
                    {
                        public void onNext(ArrayList<MsgLongClickMenuItem> result)
                        {
                            showLongClickPopup(result, view, message);
                        }
                    });
            Log.d(TAG, "message content long click, return true");
            // Always returns true so the long press is consumed and no normal click fires, even
            // while the menu is still loading.
            return true;
        }
    };

    /**
     * Ignores msgType and always shows the group-destroyed alert; confirming it runs
     * onGroupDestroyConfirmed, which destroys this chat session.
     */
    @Override
    protected void handleMsgType(int msgType)
    {
        getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.dialog_group_destroy_alert), this::onGroupDestroyConfirmed);
    }

    /**
     * Dispatches a long-press menu choice by its numeric op code. -1 is ignored before the popup
     * is dismissed, and checkServerOff can veto any other code. Code 0 has its own if, so after it
     * runs none of the later else-if branches match. Codes without a branch only dismiss the
     * popup.
     */
    @Override
    protected void onMessageMenuItemSelected(ChatMessage message, MsgLongClickMenuItem menuItem, View view)
    {
        int opType = menuItem.getmOpType();
        Log.i(TAG, "getmOpType is " + opType);
        String alertMsg;

        if (opType == -1)
        {
            return;
        }

        if (popupWindow != null)
        {
            popupWindow.dismiss();
        }
        if (checkServerOff(opType))
        {
            return;
        }

        // Reply without the flag used by code 21: the sender is resolved from the own account or
        // contacts, and an unknown sender only logs. The keyboard is focused and shown either way.
        if (opType == 0)
        {
            chatPresenter.jumpToMessageListBottom();
            String from = message.getFrom();
            User u;
            String displayName;
            if (UserManager.getInstance().isUserMebyJID(from))
            {
                u = UserManager.getInstance().getUserMe();
            }
            else
            {
                u = UserManager.getInstance().getUserIncontacters(from);
            }
            if (null != u)
            {
                displayName = u.getDisplayName();
                showMessagePreview(message, displayName, false);
            }
            else
            {
                Log.i(TAG, "OP_REPLY failed,u is null," + from);
            }
            inputEditText.requestFocus();
            inputMethodManager.showSoftInput(inputEditText, 0);
        }
        // Reply with the flag. Beyond contacts, feedback chats resolve the name from the feedback
        // user when the sender is an operator, or else from the feedback session keyed by the
        // sender's converted JID.
        if (21 == opType)
        {
            chatPresenter.jumpToMessageListBottom();
            String from = message.getFrom();
            User u;
            String displayName = "";
            if (UserManager.getInstance().isUserMebyJID(from))
            {
                u = UserManager.getInstance().getUserMe();
            }
            else
            {
                u = UserManager.getInstance().getUserIncontacters(from);
            }
            if (null == u && "feedback".equals(chatType))
            {
                if (from.startsWith("operator"))
                {
                    displayName = UserManager.getInstance().loadFeedBackUser().getNickName();
                }
                else
                {
                    AKSessionBean session = SessionManager.getInstance().getFeedbackSessionMap().get(UserManager.getFeedBackWithByJid(from));
                    if (null != session && null != session.getFeedbackSession())
                    {
                        displayName = session.getFeedbackSession().getNickName();
                    }
                }
            }
            else if (null != u)
            {
                displayName = u.getDisplayName();
            }
            // The preview is skipped only when no user was found and no name was resolved; a found
            // user with an empty display name still gets a preview.
            if (u == null && TextUtils.isEmpty(displayName))
            {
                Log.i(TAG, "OP_REPLY failed,u is null," + from + ",displayName is " + displayName);
            }
            else
            {
                showMessagePreview(message, displayName, true);
            }
        }
        else if (2 == opType)
        {
            String content = message.getContent();
            copyToClipboard(content);
        }
        else if (5 == opType)
        {
            Object tag = view.getTag();
            prepareForward(message, tag);
        }
        else if (6 == opType)
        {
            confirmDeleteLocalMessage(message);
        }
        else if (20 == opType)
        {
            // Shows the message's storage value as plain text; the dialog's only action dismisses
            // it.
            getIBaseActivity().showAlertDialog("" + message.getMsgStorage(), this::onDismissAlertClicked);
        }
        else if (10 == opType)
        {
            // Save attachment. beforeOpCheckMessageAttach may abort. With write permission the
            // file is saved at once; otherwise permission is requested only when
            // handlePermissionDenied allows it.
            if (!chatPresenter.beforeOpCheckMessageAttach(message, true))
            {
                return;
            }
            if (AkeyChatUtils.judgeThePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                AkeyChatUtils.saveAsMsgAttachment(message);
            }
            else
            {
                String sdTip = ResourceUtils.getString(context, R.string.boxtalk_request_store, AKApplication
                        .getAppName());
                if (AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), sdTip, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE, true))
                {
                    RxPermissions rxPermissions = getIBaseActivity().getRxPermissions();
                    // From API 33 the media read permissions are requested together with write
                    // storage; older versions request read and write external storage.
                    Observable<Boolean> observablePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                            rxPermissions.request(Manifest.permission
                                    .READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission
                                    .WRITE_EXTERNAL_STORAGE) :
                            rxPermissions.request(Manifest.permission
                                    .READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // bindAutoDispose ties the permission result to this screen's lifecycle, and
                    // the attachment is saved only when the request returns true.
                    observablePermission.as(bindAutoDispose())
                            .subscribe(aBoolean -> saveAttachmentIfConfirmed(message, aBoolean));
                }
            }
        }
        else if (12 == opType)
        {
            // Reporting requires the content to be available locally: a file must have status
            // "download" and an audio message must not be "unread", otherwise a hint toast is
            // shown.
            if ("file".equals(message.getType()) && !"download".equals(message.getStatus()))// 举报未下载的文件
            {
                getIBaseActivity().showToast(R.string.first_download);
                return;
            }
            if ("audio".equals(message.getType()) && "unread".equals(message.getReadStatus()))
            {
                getIBaseActivity().showToast(R.string.first_listen);
                return;
            }
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(context);
            localBuilder.setPositiveButton(ResourceUtils.getString(context, R.string.confirm),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // On confirm the report is not sent here; a GroupMessageContext
                            // carrying this activity and the message is posted on the default
                            // EventBus for a subscriber to handle.
                            EventBus.getDefault().post(new GroupMessageContext(ChatActivity.this, message, null));
                        }
                    });
            localBuilder.setNegativeButton(ResourceUtils.getString(context, R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
            localBuilder.setMessage(ResourceUtils.getString(context, R.string.report_msg_confim));
            localBuilder.setCancelable(true);
            // Casts context to Activity, so this path requires context to be the activity itself;
            // it runs before the dialog is shown.
            AutoSizeUtils2.cancelAutoSize((Activity) context);
            localBuilder.show();
        }
        else if (13 == opType)
        {
            // Classify into the cloud directory. For channel article bundles the single tapped
            // article is turned into its own message first. A progress dialog stays up until the
            // classifier reports back.
            ChatMessage msg = message;
            if ("articles".equals(message.getType()) && "channel".equals(chatType))
            {
                IMMessage.ArticleMsgInfo articleMsgInfo = (IMMessage.ArticleMsgInfo) view.getTag();
                msg = MessageManager.generateOneArticleMessage(articleMsgInfo, chatType, getWith());
            }
            showPGDialog(null, ResourceUtils.getString(context, R.string.please_wait));
            // miyunClassifier is assigned in this file only for the self chat in initData.
            miyunClassifier.queryMiyunClassify(msg);
        }
        else if (14 == opType)
        {
            transmitMessage(message, view.getTag());
        }
        else if (15 == opType)
        {
            // Extracts a QR URI from the message; a null result is only logged before recognition
            // is called.
            String qrUri = getQrCodeUri(message);
            if (null == qrUri)
            {
                Log.w(TAG, "check failed");
            }
            AkeyChatUtils.recogniseQRCode(qrUri, getIBaseActivity(), this);
        }
        else if (16 == opType)
        {
            handleSpecialOperation(message);
        }
        else if (17 == opType)
        {
            openByOtherApp(message);
        }
        else if (18 == opType)
        {
            // Add to emoticons. Checks run in order: download limit, attachment present, size text
            // present, size within ActionConstants.maxFileSize, size parseable. For example, size
            // "abc" throws NumberFormatException and shows the failure toast.
            if (AccountManager2.getInstance().needLimitDownload())
            {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.limit_download_hint));
                return;
            }

            if (message.getAttachment() == null)
            {
                Log.d(TAG, "download img failed,img getAttachment is empty");
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                return;
            }

            if (TextUtils.isEmpty(message.getAttachment().getSize()))
            {
                Log.d(TAG, "download img failed,img size is empty");
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                return;
            }

            try
            {
                long size = Long.parseLong(message.getAttachment().getSize());
                if (size > ActionConstants.maxFileSize)
                {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_choose_out));
                    return;
                }
            }
            catch (NumberFormatException e)
            {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                e.printStackTrace();
                Log.d(TAG, "download img failed,size is ilg");
                return;
            }

            // just("") only starts the chain. The upload work in addEmoticonFromMessage runs on
            // io, and the result is observed on the main thread, where false or an error shows the
            // failure toast.
            Observable.just("").observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .map(s -> addEmoticonFromMessage(message, s))
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose())
                    .subscribe(new ApiObserver<Boolean>()
                    {
                                   @Override
                                   public void onError(Throwable e)
                                   {
                                       e.printStackTrace();
                                       Log.d(TAG, " failed " + e.getMessage());
                                       getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                                   }

                                   @Override
                                   public void onNext(Boolean b)
                                   {
                                       if (!b)
                                           getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                                   }
                               }
                    );
        }
        else if (22 == opType)
        {
            // Translation of the chosen message, with the tapped view passed along for placing the
            // result.
            translateMessage(message, view);
        }
        else if (7 == opType || 19 == opType)
        {
            if (!TextUtils.isEmpty(AccountManager2.getInstance().getServerIdByJid(message.getWith()))
                    && !AccountManager2.getInstance().isOnlineBoxByJid(message.getWith()))
            {
                alertMsg = getString(7 == opType ? R.string.box_content_61
                        : R.string.box_content_62, AccountManager2.getInstance()
                        .getServerIdByJid(message.getWith()));
                getIBaseActivity().showAlertDialog(alertMsg, ResourceUtils.getString(context, R.string.know),
                        this::onBoxAlertKnown, true);
                return;
            }
            // The timestamp must parse as epoch milliseconds. Example: a message sent 6 minutes
            // ago gives 360000 ms, which exceeds 5*60*1000 = 300000, so code 19 is refused; code 7
            // has no limit.
            long curPopMsgTimeDiff = DateUtils.getRightTime() - Long.parseLong(message.getTimestamp());
            if (19 == opType && curPopMsgTimeDiff > 5 * 60 * 1000)
            {
                getIBaseActivity()
                        .showToast(ResourceUtils.getString(context, R.string.five_withdraw_hint));
                return;
            }
            withdrawMessage(message);
            // After withdrawing with code 19, confirming the dialog copies the original text back
            // into the input through onWithdrawConfirmed.
            if (19 == opType)
            {
                getIBaseActivity()
                        .showAlertDialog(ResourceUtils.getString(context, R.string.withdraw_alart_content),
                                (v) -> this.onWithdrawConfirmed(message, v));
            }
        }
    }

    @Override
    protected void onMessageSent(ChatMessage sendMessage)
    {
        // Forwards the just-sent message to playAudioMessage with the unread flag set to true.
        playAudioMessage(sendMessage, true);
    }

    /**
     * Runs after a full sync. Channel and bot sessions return early. Otherwise the JID's local
     * part must still be a contact or the own username, or the screen finishes. Example:
     * "alice@host" becomes "alice" for the lookup.
     */
    @Override
    protected void handleSyncAllFinish()
    {
        if ("channel".equals(chatType))
        {
            Log.w(TAG, "channel do not need to handle this event");
            return;
        }
        if ("bot".equals(chatType))
        {
            Log.w(TAG, "bot do not need to handle this event");
            return;
        }
        String with = getWith();
        if (null != with)
        {
            with = with.split("@")[0];
        }
        if (!UserManager.getInstance().contactersContainsKey(with) && !AccountManager2.getInstance().getUsername().equals(with))
        {
            Log.w(TAG, "user is not exist finish chat activity");
            finish();
        }
        else
        {
            Log.i(TAG, "handle all sync finish event in chat");
            // The presenter processes the sync result only when the base class's
            // canHandleSyncEvent allows it.
            if (canHandleSyncEvent())
            {
                chatPresenter.handleSyncAllFinishEvent();
            }
        }
    }

    @Override
    public void bindListViewAdapter(MessageListAdapter adapter)
    {
        Log.i(TAG, "bind list and mAdapter");
        // The base binding runs first so the adapter is attached before this screen's click
        // listeners are installed on it.
        super.bindListViewAdapter(adapter);
        setAdapterListeners(adapter);
    }

    @Override
    public void dismissPGDialog()
    {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    /**
     * Refreshes the list only when the failed operation belongs to this session's JID; errors for
     * other sessions are ignored.
     */
    @Override
    protected void dismissOnError(String with)
    {
        if (null != with && with.equals(getWith()))
        {
            notifyDataChanged();
        }
    }

    @Override
    public Context getContext()
    {
        return getIBaseActivity().getContext();
    }

    /**
     * A user named "operator" gets the feedback title filled with the server's enterprise id.
     * Other users show their name without org group, channels and bots show their nick, and the
     * satellite session falls back to its fixed string.
     */
    @Override
    @Nullable
    public String getDisplayName()
    {
        if (null != user)
        {
            if (user.getName().equals("operator"))
            {
                return ResourceUtils.getString(context, R.string.feedback_session_title, AccountManager2
                        .getInstance().getServer().getEnterpriseId());
            }
            return UserNameUtils.getUserDisplayNameWithoutOrgGroup(user);
        }
        else if (null != channel)
        {
            return channel.nick;
        }
        else if (null != bot)
        {
            return bot.nick;
        }
        else
        {
            return ResourceUtils.getString(context, R.string.my_satellite);
        }
    }

    /**
     * Returns the bare name for the session kind: user name for single and feedback, channel or
     * bot name, or the fixed "my_satellite". It returns null when the expected target is missing
     * or chatType is unknown, so callers such as initData substitute "".
     */
    @Override
    protected String getName()
    {
        if ("single".equals(chatType))
        {
            if (null == user)
            {
                Log.e(TAG, "null user get null with");
                return null;
            }
            return user.getName();
        }
        else if (("feedback").equals(chatType))
        {
            if (null == user)
            {
                Log.e(TAG, "null user get null with");
                return null;
            }
            return user.getName();
        }
        else if ("channel".equals(chatType))
        {
            if (null == channel)
            {
                Log.e(TAG, "null channel get null with");
                return null;
            }
            return channel.name;
        }
        else if ("bot".equals(chatType))
        {
            if (null == bot)
            {
                Log.e(TAG, "null bot get null with");
                return null;
            }
            return bot.name;
        }
        else if ("session_type_my_satellite".equals(chatType))
        {
            return "my_satellite";
        }
        else
        {
            Log.w(TAG, "illegal chat session:" + chatType);
            return null;
        }
    }

    @Nullable
    public String getOrgName()
    {
        if (null != user)
        {
            return OrgDepartmentManger.getUserSimpleOrgName(user);
        }
        return null;
    }

    /**
     * Returns the session JID. Single uses the user's JID, channel and bot JIDs are built from
     * their names, and feedback maps the user's JID through getFeedBackWithByJid. It returns null
     * with a log when the target is missing, so callers using the result as a map key or in equals
     * need init to have succeeded.
     */
    @Override
    protected String getWith()
    {
        if ("single".equals(chatType))
        {
            if (null == user)
            {
                Log.e(TAG, "null user get null with");
                return null;
            }
            return user.getJID();
        }
        else if ("channel".equals(chatType))
        {
            if (null == channel)
            {
                Log.e(TAG, "null user get null with");
                return null;
            }
            return AkeyChatUtils.getChannelJid(channel.name);
        }
        else if ("bot".equals(chatType))
        {
            if (null == bot)
            {
                Log.e(TAG, "null user get null with");
                return null;
            }
            return AkeyChatUtils.getBotJid(bot.name);
        }
        else if ("session_type_my_satellite".equals(chatType))
        {
            return "my_satellite";
        }
        else if (("feedback").equals(chatType))
        {
            if (null == user)
            {
                Log.e(TAG, "null user get null with");
                return null;
            }
            return UserManager.getFeedBackWithByJid(user.getJID());
        }
        else
        {
            Log.e(TAG, "illegal chat session:" + chatType);
            return null;
        }
    }

    /**
     * Styles the title bar and message area for security versus non-security mode, then refreshes
     * the more icon and the AKey icon. In non-security mode, chats that are not plain hide the
     * message list, stop any voice recording and refresh the input bar with the flags from
     * getInputSecurityFlags.
     */
    @Override
    protected void loadEmoticons()
    {
        // Back-arrow bounds of 25 x 23 dp converted to pixels for this screen's density.
        int iconWidth0 = ValueConvertUtils.dipToPX(this, 25);
        int iconHeight = ValueConvertUtils.dipToPX(this, 23);
        if (AKeyManager.isSecurity())
        {

            titleBodyView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
            Drawable left = ContextCompat.getDrawable(this, R.drawable.btn_title_back_selector);

            // setBounds is required because compound drawables are drawn using their own bounds;
            // without it the back arrow would have zero size.
            left.setBounds(0, 0, iconWidth0, iconHeight);
            backButton.setCompoundDrawablesRelative(left, null, null, null);
            moreOpIcon.setBackgroundResource(R.drawable.sec_title_selector);

            titleView.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            emojiconTextView.setTextColor(ContextCompat.getColor(this, R.color.gray_99));
            // Re-runs the subtitle logic so the subtitle matches the security style just applied.
            onSessionSyncFinished();

            if ("channel".equals(chatType) || "bot".equals(chatType))
            {
                moreOpIcon.setImageResource(R.drawable.ic_channel_info);
            }
            else
            {
                moreOpIcon.setImageResource(R.drawable.ic_other_op);
            }

            messageList.setVisibility(View.VISIBLE);
            if (null != leftTitleView && null != burnModeTextRight)
            {
                leftTitleView.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
                burnModeTextRight.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            }

            if (AkeyChatUtils.isAKeyAssistant(getWith()))
            {
                authIcon.setImageResource(R.drawable.ic_auth_green);
            }
        }
        else
        {
            titleBodyView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));

            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
            Drawable left = ContextCompat.getDrawable(this, R.drawable.ic_back_white);

            left.setBounds(0, 0, iconWidth0, iconHeight);
            backButton.setCompoundDrawables(left, null, null, null);

            titleView.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            emojiconTextView.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            subtitleView.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            if ("channel".equals(chatType) || "bot".equals(chatType))
            {
                moreOpIcon.setImageResource(R.drawable.ic_channel_info_unse);
            }
            else
            {
                moreOpIcon.setImageResource(R.drawable.ic_other_op_unse);
            }
            moreOpIcon.setBackgroundResource(R.drawable.unsec_title_selector);

            if (null != overlayView)
            {
                overlayView.setBackgroundResource(R.drawable.unsec_title_selector);
            }

            // Non-plain conversations keep no visible history outside security mode: the list is
            // hidden and recording is stopped without sending.
            if (!isPlaintChat())
            {
                Log.w(TAG, "hide chat list");
                messageList.setVisibility(View.GONE);
                int inputConfig = getInputSecurityFlags();
                stopVoiceRecord(false, false);
                inputBar.refreshInputBar(inputConfig, false, false);
            }
            else
            {
                messageList.setVisibility(View.VISIBLE);
                inputEditText.setHintTextColor(getResources().getColor(R.color.grayText));
                inputEditText.setTextColor(getResources().getColor(R.color.black));
            }

            if (AkeyChatUtils.isAKeyAssistant(getWith()))
            {
                authIcon.setImageResource(R.drawable.ic_auth_white);
            }

            resetTitleColor();
        }

        refreshMoreIcon();

        updateAKeyIcon();
    }

    /**
     * Sets title icon, text and badge by target kind. The self chat shows the private-cloud icon
     * and text and returns early, so it never gets the org line, auth badge or display-name title.
     * Custom bots use a different placeholder avatar than regular bots.
     */
    @Override
    public void inflateTitle()
    {
        if (null != user)
        {
            if (UserManager.getInstance().isUserMebyJID(getWith()))
            {
                GlideImageManager.getInstance().loadImageFromResource(titleIcon, R.drawable.private_cloud);
                titleView.setText(ResourceUtils.getString(getContext(), R.string.ak_cloud));
                return;
            }
            else
            {
                setEmojiconVisibility(View.VISIBLE);
                emojiconTextView.setText(getOrgName());
            }
            GlideImageManager.getInstance().displayUserAvatar(user, titleIcon);
        }
        else if (null != channel)
        {
            GlideImageManager.getInstance().displayChannel(channel.avatarKey, titleIcon);
        }
        else if (null != bot)
        {
            GlideImageManager.getInstance().displayBot(bot.avatarKey, titleIcon, bot.isCustom ?
                    R.drawable.ai_bot_head : R.drawable.ic_default_bot);
        }
        else
        {
            GlideImageManager.getInstance().displayResourceImage(titleIcon, R.drawable.ic_my_satellite);
        }
        // The auth badge is shown for the assistant and the feedback-operator chat; it is never
        // hidden here, only made visible.
        if (AkeyChatUtils.isAKeyAssistant(getWith()) || isFeedbackOperatorChat())
        {
            authIcon.setVisibility(View.VISIBLE);
        }
        titleView.setText(getDisplayName());
    }


    /**
     * Compares this session's JID with the feedback JID derived from the literal "operator";
     * refreshServerBan and initFeedbackView depend on it.
     */
    private boolean isFeedbackOperatorChat()
    {
        return UserManager.getFeedBackWithByJid("operator").equals(getWith());
    }

    @Override
    public boolean isBlackBord()
    {
        return false;
    }

    /**
     * Plain chats are the assistant, channel, bot and feedback sessions; loadEmoticons keeps their
     * history visible outside security mode and getInputSecurityFlags leaves their flags at 0.
     */
    @Override
    public boolean isPlaintChat()
    {
        return AkeyChatUtils.isAKeyAssistant(getWith()) || "channel".equals(chatType) || "bot".equals(chatType) ||
                ("feedback").equals(chatType);
    }

    // 密聊状态下的输入管理策略
    private int getInputSecurityFlags()
    {
        // Trace: a regular single chat outside security mode gives 256. Security mode or a plain
        // chat gives 0. The assistant while custom service is unsupported gives 262144, overriding
        // either value.
        int inputConfig = !AKeyManager.isSecurity() && !isPlaintChat() ? 256 : 0;

        return AkeyChatUtils.isAKeyAssistant(getWith())
                && !AccountManager2.getInstance().isSupportCustomService() ? 262144 : inputConfig;
    }

    /**
     * Only RESULT_OK results are handled. Face, voice and add-more panels are closed first, and
     * request code 20 passes the returned selection and the message waiting in the quote bar's
     * tag to handleSelectUsers, which forwards it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
        { // 此处的 RESULT_OK 是系统自定义得一个常量
            return;
        }
        inputBar.hideFaceView();
        inputBar.hideVoiceView();
        inputBar.hideAddMoreView();
        ChatMessage message = null;
        if (pendingView.getTag() != null)
        {
            message = (ChatMessage) pendingView.getTag();
        }
        if (requestCode == 20)
        {
            AkeyChatUtils.handleSelectUsers(getIBaseActivity(), data, message);
        }
    }

    /**
     * A session without login finishes before any layout is set. Any exception from init is logged
     * and closes the screen instead of leaving it half-built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!AKApplication.isAppHadLogin())
        {
            this.finish();
            return;
        }
        setContentView(R.layout.chat);
        try
        {
            init();
        }
        catch (Exception e)
        {
            Log.e(TAG, "onCreate failed");
            AkeyChatUtils.logException(e);
            this.finish();
        }
    }

    /**
     * Rebuilds the operation grid for ordinary single chats; it does nothing unless
     * aiReplyEnabled, which init sets only for non-self, non-assistant contacts. The order is
     * unstable chat first, then voice if VoIP is allowed, then video when both server checks pass,
     * then send card except for bots.
     */
    private void refreshToolIcons()
    {
        if (!aiReplyEnabled)
        {
            return;
        }
        ArrayList<Integer> tools = new ArrayList<Integer>();
        tools.add(ChatUtilGridView.unstableChatOp);

        if (AccountManager2.getInstance().isGlobalSupportVoip())
        {
            tools.add(ChatUtilGridView.voiceCallOp);
        }
        if (VoIpManager.getInstance().isSupportVideoMcu() && VoIpManager.getInstance().isThreeTeeVideoServer())
        {
            tools.add(ChatUtilGridView.videoCallOp);
        }
        inputBar.handleSecondLineToolIcon("single");

        if (!"bot".equals(chatType))
        {
            tools.add(ChatUtilGridView.sendCardOp);
        }
        operationGridView.refreshOP(tools);

    }

    /**
     * One classify dialog at a time; showToolView dismisses any previous instance before building
     * a new one.
     */
    private AKeyDialog toolViewDialog;

    /**
     * Dismisses any open dialog, then on showView builds a list of classify folders sorted with
     * Collections.sort. Tapping a folder moves the given messages there. Passing false with null
     * closes the dialog only.
     */
    @Override
    public void showToolView(boolean showView, final List<ChatMessage> messageList)
    {
        Log.i(TAG, "mDialog is null:" + (null == toolViewDialog) + " isShow:" + showView);
        if (null != toolViewDialog)
        {
            toolViewDialog.dismiss();
        }
        if (showView)
        {
            toolViewDialog = new AKeyDialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_with_title, null);
            ListView listView = view.findViewById(R.id.alert_dialog_with_title_listview);
            MiYunClassifyListAdapter classifyListAdapter = new MiYunClassifyListAdapter(context);
            classifyListAdapter.setClickListener(v -> onClassifyItemClicked(messageList, v));
            ArrayList<AsimMiYunClassifyItem> items = MessageManager.getInstance().getClassifyItemList();
            // Sorts the list returned by MessageManager in place, using the items' own ordering.
            Collections.sort(items);
            classifyListAdapter.setData(items);
            listView.setAdapter(classifyListAdapter);
            toolViewDialog.setView(view).setCanceledOnTouchOutside(true).show();
        }

    }

    /**
     * Mirrors the feedback session's auto-reply flag; set in init and in the TargetIdEvent
     * handler, and used to pick the AI icon image and the next toggle value.
     */
    boolean autoReplyEnabled = false;
    /**
     * Read only by the wait loop in checkAiReplyResponse.
     */
    boolean aiReplyPending = false;
    /**
     * Time of the last AI toggle tap, for the one-second guard in toggleAiReply.
     */
    long lastFeedbackAiClickTime = 0;

    /**
     * Layout for custom AI bots: hides voice, destroy, no-screenshot and read-only buttons and
     * shows the send button. refreshServerBan calls it again after the input bar is refreshed.
     */
    private void aiBotUi()
    {
        findViewById(R.id.chat_voice_btn).setVisibility(View.GONE);
        findViewById(R.id.destroy_btn).setVisibility(View.GONE);
        findViewById(R.id.iv_noshot).setVisibility(View.GONE);
        findViewById(R.id.iv_only_read).setVisibility(View.GONE);
        inputView.setVisibility(View.VISIBLE);
        inputBar.aiBotHide();
    }

    /**
     * Configures feedback sessions: hides the mode switch and extra input controls, shows the file
     * button and the AI auto-reply toggle. Non-operator sessions also get a header showing the
     * peer's akey id and account status. Any exception in that header setup, such as a missing
     * session entry, is caught and only printed.
     */
    private void initFeedbackView()
    {
        modeSwitchView.setVisibility(View.GONE);

        //隐藏右侧两个功能图标
        findViewById(R.id.chat_voice_btn).setVisibility(View.GONE);
        inputBar.findViewById(R.id.chat_add_more_btn).setVisibility(View.GONE);
        findViewById(R.id.destroy_btn).setVisibility(View.GONE);
        findViewById(R.id.iv_noshot).setVisibility(View.GONE);
        findViewById(R.id.iv_only_read).setVisibility(View.GONE);
        inputView.setVisibility(View.VISIBLE);

        findViewById(R.id.iv_tool_file_new).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_tool_file_new).setOnClickListener(this::onFileSendClick2);

        //显示AI反馈开关
        aiRobotIcon = findViewById(R.id.iv_ai_robot);
        // The AI toggle shows only when the account allows auto-reply; its image reflects
        // autoReplyEnabled as loaded in init.
        aiRobotIcon.setVisibility(AccountManager2.getInstance().showAiAutoReply() ? View.VISIBLE : View.GONE);
        aiRobotIcon.setImageResource(autoReplyEnabled ? R.drawable.session_robot_icon : R.drawable.robot_no);
        aiRobotIcon.setOnClickListener(this::toggleAiReply);
        authIcon.setImageResource(R.drawable.ic_auth_green);
        inputBar.removeSendPlusWatcher();

        if (!isFeedbackOperatorChat())
        {
            try
            {
                FeedbackSession feedbackSession = SessionManager.getInstance().getFeedbackSessionMap().get(getWith()).getFeedbackSession();
                findViewById(R.id.feedback_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.feedback_layout_akey)).setText(TextUtils.isEmpty(feedbackSession.getAkeyId()) || feedbackSession.getAkeyId().length() <= 8 ? feedbackSession.getAkeyId() :
                        feedbackSession.getAkeyId().substring(0, 8) + "...");
                String userName = UserManager.getInstance().getUserNameByJid(getWith());
                TextView statusView = findViewById(R.id.feedback_layout_status);
                ImageView statusIcon = findViewById(R.id.feedback_layout_status_icon);
                // Status label and icon start hidden and are shown only for locked, cancelled or
                // deleted accounts.
                statusView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                // Kept in a field so onDestroy can dispose it. Any other status, or a failed
                // query, leaves the label and icon hidden.
                userStatusObserver = new ApiObserver<Akeychat.UserStatusType>()
                {
                    @Override
                    public void onNext(Akeychat.UserStatusType userStatusType)
                    {
                        switch (userStatusType)
                        {
                            case LOCKEDUSER:
                                statusView.setVisibility(View.VISIBLE);
                                statusIcon.setVisibility(View.VISIBLE);
                                statusView.setText(ResourceUtils.getString(context, R.string.had_limit));
                                statusIcon.setImageResource(R.drawable.feedback_status_limit);
                                break;
                            case CANCELEDUSER:
                                statusView.setVisibility(View.VISIBLE);
                                statusIcon.setVisibility(View.VISIBLE);
                                statusView.setText(ResourceUtils.getString(context, R.string.had_cancel));
                                statusIcon.setImageResource(R.drawable.feedback_status_cancel);
                                break;
                            case DELETED_USER:
                                statusIcon.setImageResource(R.drawable.feedback_status_delete);
                                statusIcon.setVisibility(View.VISIBLE);
                                statusView.setVisibility(View.VISIBLE);
                                statusView.setText(ResourceUtils.getString(context, R.string.had_delete));
                                break;
                            default:
                                statusView.setVisibility(View.GONE);
                                statusIcon.setVisibility(View.GONE);
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable throwable)
                    {
                        statusView.setVisibility(View.GONE);
                        statusIcon.setVisibility(View.GONE);
                    }
                };
                // The status query runs on io and updates views on the main thread.
                UserManager.getInstance().queryFeedbackUserStatus(userName).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(userStatusObserver);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends an intercept request for the current bot's reply, identified by the presenter's
     * big-send message id. bot and that message must be non-null. The caller subscribes; results
     * arrive on the main thread.
     */
    public Observable<Akeychat.InterceptBotMsgResponse> stopAi()
    {
        return AccountManager2.getInstance().stopAiBotRequest(bot.name,
                chatPresenter.getBigSendMsg().getUniqueId()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Observer for the feedback user's status query, assigned in initFeedbackView and disposed in
     * onDestroy.
     */
    ApiObserver<Akeychat.UserStatusType> userStatusObserver = null;

    /**
     * All four satellite input actions registered in registerListeners only show the same
     * not-connected toast.
     */
    private void onSatelliteSignalClicked(View view)
    {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    private void onSatelliteInfoClicked(View view)
    {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    private void onSatelliteSendClicked(View view)
    {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    private void onSatelliteAutoSendClicked(View view)
    {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    /**
     * Resolves the chat target from "aim_user" according to chatType, which must already be set.
     * Single chats use the private cloud for the own JID, otherwise the contact; the assistant is
     * read-only and gets no AI reply tools. Channel and bot names are stripped of any domain and
     * marked read-only. Feedback chats use the contact or a User built from the feedback session.
     * A missing target finishes before the service is bound or the presenter is created.
     */
    private void init()
    {
        String jid = getIntent().getStringExtra("aim_user");
        Log.d(TAG, "modify user key,jid:" + jid + "," + chatType);
        if ("single".equals(chatType))
        {
            if (UserManager.getInstance().isUserMebyJID(jid))
            {
                user = UserManager.getInstance().getPrivateCloud();
            }
            else
            {
                user = UserManager.getInstance().getUserIncontacters(jid);
                readOnlyMode = AkeyChatUtils.isAKeyAssistant(jid);
                aiReplyEnabled = !readOnlyMode;
            }
            if (null == user)
            {
                Log.w(TAG, "user is null at chat activity:" + jid);
                this.finish();
                return;
            }
        }
        else if ("channel".equals(chatType))
        {
            // Channel and bot lookups use the bare name: "news@host" becomes "news".
            if (jid.contains("@"))
            {
                jid = jid.split("@")[0];
            }
            channel = ChannelManager.getSingleton().getChannelByName(jid);
            if (null == channel)
            {
                this.finish();
                Log.w(TAG, "illegal channel so finish current activity:" + jid);
                return;
            }
            readOnlyMode = true;
        }
        else if ("bot".equals(chatType))
        {
            if (jid.contains("@"))
            {
                jid = jid.split("@")[0];
            }
            bot = BotManager.getSingleton().getBotByName(jid);
            if (null == bot)
            {
                this.finish();
                Log.w(TAG, "illegal bot so finish current activity:" + jid);
                return;
            }
            readOnlyMode = true;
        }
        else if (("feedback").equals(chatType))
        {
            user = UserManager.getInstance().getUserIncontacters(jid);
            AKSessionBean session = SessionManager.getInstance().getAKSession(jid);
            if (null != session)
            {
                feedbackSession = session.getFeedbackSession();
                autoReplyEnabled = null != feedbackSession && feedbackSession.isIs_auto_reply();
                // The substitute User's name is the JID's local part, for example "u1@host" gives
                // "u1", so getName and getWith behave as for a contact.
                if (null != feedbackSession && null == user)
                {
                    user = new User();
                    user.setJID(jid);
                    user.setAkeyId(feedbackSession.getAkeyId());
                    user.setNickName(feedbackSession.getNickName());
                    user.setPhone(feedbackSession.getPhone());
                    user.setName(jid.split("@")[0]);
                    user.setHeadImgThumb(feedbackSession.getPhoto_original_key());
                }
            }

            if (null == user)
            {
                Log.w(TAG, "user is null at chat activity:" + jid);
                this.finish();
                return;
            }

            readOnlyMode = false;
        }

        // Must follow target resolution, because the presenter is created with getWith(), which is
        // null without a target.
        bindCoreServiceAndPresenter();
        initData();
        // When the account restricts read-only sessions, read-only chats lose header image, tools,
        // allow icon, avatar and emoticon panel.
        if (AccountManager2.getInstance().isOnlyReadSession() && readOnlyMode)
        {
            headerImageView.setVisibility(View.GONE);
            toolIconView.setVisibility(View.GONE);
            allowIcon.setVisibility(View.GONE);
            avatarView.setVisibility(View.GONE);
            inputBar.hideEmotionView();
        }
    }

    /**
     * Builds the screen after the target is known. Base views and listeners come first, then the
     * grid is prepared, then the session kind's branch runs, then any draft is restored and topics
     * are set up. Loading messages from the database comes last so the adapter listeners and input
     * state exist before rows appear.
     */
    private void initData()
    {
        initChatView();
        registerListeners();
        modeSwitchView.setOnClickListener(this::onTitleClicked);
        backButton.setOnClickListener(this::onBackClicked);
        findViewById(R.id.chat_voice_btn).setOnClickListener(voiceButtonListener);


        String chatPresenterText = inputEditText.getText().toString();
        bindClickListeners();
        inputEditText.setSelection(chatPresenterText.length(), chatPresenterText.length());
        inputEditText.setText(chatPresenterText);
        inputView.setOnClickListener(this::sendInputMessage);
        initBurnIcons(burnIcon, burnIconSecondary);
        initHiddenButton(hiddenButton);
        operationGridView = findViewById(R.id.ll_add_operation);
        // A null name would break grid preparation, so it is replaced by "".
        String uid = getName();
        if (uid == null)
        {
            uid = "";
        }
        operationGridView.prepare(getIBaseActivity(), uid, chatType, AccountManager2.getInstance().isSupportFileSend());
        String jid = getWith();
        boolean myself = UserManager.getInstance().isUserMebyJID(jid);
        boolean aiRobot = false;
        boolean chatChannel = "channel".equals(chatType);
        boolean chatBot = "bot".equals(chatType);
        if ("single".equals(chatType))
        {
            if (!myself)
            {
                titleIcon.setOnClickListener(this::openUserInfo);
            }
            SparseIntArray operationFlag = new SparseIntArray(8);
            // Assistant chats lose burn mode, the allow icon and the add-more button, and keep the
            // send button visible.
            if (AkeyChatUtils.isAKeyAssistant(uid))
            {
                burnEnabled = false;
                burnIconSecondary.setVisibility(View.GONE);
                aiRobot = true;
                allowIcon.setVisibility(View.GONE);

                inputBar.findViewById(R.id.chat_add_more_btn).setVisibility(View.GONE);
                inputBar.handleSecondLineToolIcon("ak_assistant");
                inputBar.removeSendPlusWatcher();
                inputView.setVisibility(View.VISIBLE);

            }
            else if (myself)
            {
                aiRobot = false;
                // The classifier exists only in the self chat; the classify menu code and
                // moveMessagesToClassify depend on it.
                miyunClassifier = new MiYunClassifyPresenter(this, this.user.getJID(), getIBaseActivity());
                burnEnabled = false;
                burnIconSecondary.setVisibility(View.GONE);
                inputBar.handleSecondLineToolIcon("ak_cloud");
            }
            else
            {
                refreshToolIcons();
            }
            // The assistant hides the settings button but keeps its space (INVISIBLE); every other
            // single chat opens chat settings from it.
            if (AkeyChatUtils.isAKeyAssistant(getName()))
            {
                moreOpIcon.setVisibility(View.INVISIBLE);
            }
            else
            {
                moreOpIcon.setVisibility(View.VISIBLE);
                moreOpIcon.setOnClickListener(this::openChatSettings);
            }
        }
        else if (("feedback").equals(chatType))
        {
            initFeedbackView();
        }
        else if (chatChannel)
        {
            titleIcon.setVisibility(View.GONE);
            titleIcon.setOnClickListener(this::openChannelInfoFromTitle);
            avatarView.setVisibility(View.GONE);
            burnEnabled = false;
            burnIconSecondary.setVisibility(View.GONE);
            findViewById(R.id.chat_voice_btn).setVisibility(View.GONE);
            inputBar.findViewById(R.id.chat_add_more_btn).setVisibility(View.GONE);
            inputBar.handleSecondLineToolIcon("channel");
            inputBar.removeSendPlusWatcher();
            inputView.setVisibility(View.VISIBLE);
            moreOpIcon.setVisibility(View.VISIBLE);
            allowIcon.setVisibility(View.GONE);
            moreOpIcon.setImageResource(R.drawable.ic_channel_info);
            moreOpIcon.setOnClickListener(this::openChannelInfo);
        }
        else if (chatBot)
        {
            titleIcon.setVisibility(View.GONE);
            titleIcon.setOnClickListener(this::openBotInfoFromTitle);
            burnEnabled = false;
            burnIconSecondary.setVisibility(View.GONE);
            moreOpIcon.setVisibility(View.VISIBLE);
            moreOpIcon.setImageResource(R.drawable.ic_channel_info);
            moreOpIcon.setOnClickListener(this::openBotInfoFromMenu);
            //引导命令
            inputBar.initMenu(bot.menu);
            inputBar.handleSecondLineToolIcon("bot");
            if (null != bot && bot.isCustom)
            {
                aiBotUi();
            }
        }
        else if ("session_type_my_satellite".equals(chatType))
        {
        }
        // Restores the draft saved on pause for this JID with the cursor at the end. The saved
        // burn mode is reapplied when present, otherwise its stale entry is removed.
        CharSequence cache = TempSaveMessage.getInstance().getTempSaveMapList().get(getWith());
        if (null != cache)
        {
            inputEditText.setText(cache);
            inputEditText.setSelection(cache.length(), cache.length());
            String burnMode = TempSaveMessage.getInstance().getTempSaveForBurnList().get(getWith());
            if (null != burnMode)
            {
                this.burnMode = burnMode;
                setSwitchImg();
            }
            else
            {
                TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
            }
        }
        else
        {
            TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
        }

        afterDraftRestored();
        // Topics apply only to ordinary single, self and feedback chats; assistant, channel and
        // bot sessions drop the topic watcher.
        if (!aiRobot && !chatChannel && !chatBot)
        {
            initTopic();
        }
        else
        {
            inputBar.removeTopicWatcher();
        }


        chatPresenter.loadMessageFromDatabase(true, true);
        onInitDataFinished();
    }

    /**
     * Binding with BIND_AUTO_CREATE starts the core service if needed; the connection callback
     * fills connectionService later. The presenter is then created with the already-resolved JID,
     * and the base class's willPositionMsgId is copied so the first load can jump to that message.
     */
    private void bindCoreServiceAndPresenter()
    {
        Intent intent = new Intent();
        intent.setClass(context, AKCoreService.class);
        intent.setPackage(this.getPackageName());
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        initBaseComponents();
        chatPresenter = new ChatPresenter(this, getIBaseActivity(), getWith(), chatType);
        chatPresenter2 = chatPresenter;
        chatPresenter2.willPositionMsgId = willPositionMsgId;

    }

    /**
     * Created on first use by showChatSetTip and reused on later clicks.
     */
    private AKeyDialog chatSetTipDialog = null;

    private void showChatSetTip(View view)
    {
        if (chatSetTipDialog == null)
        {
            chatSetTipDialog = new AKeyDialog(this);
            chatSetTipDialog.setPositiveButton(ResourceUtils.getString(context, R.string.know), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    chatSetTipDialog.dismiss();
                }
            });
            chatSetTipDialog.setTip(ResourceUtils.getString(context, R.string.chat_set_5));
        }
        chatSetTipDialog.show();
    }

    private void openChannelInfo(View view)
    {
        AkeyChatUtils.startChannelInfoActivity(this, getName());
    }

    private void openBotInfoFromTitle(View view)
    {
        AkeyChatUtils.startBotInfoActivity(this, getName());
    }

    private void openBotInfoFromMenu(View view)
    {
        AkeyChatUtils.startBotInfoActivity(this, getName());
    }

    private void openChannelInfoFromTitle(View view)
    {
        AkeyChatUtils.startChannelInfoActivity(this, getName());
    }

    /**
     * Title area clicks only log the float action and refresh through the base class.
     */
    private void onTitleClicked(View view)
    {
        logFloatActionAndRefresh();
    }

    private void onBackClicked(View view)
    {
        this.finish();
    }

    /**
     * Sends the typed text. Custom bots refuse while the AI bar shows a pending reply. Empty text
     * after checkTextBeforeSend shows a toast. With send-translation on, the checked text goes as
     * translateSendText and the raw input as content. Sensitive words block sending. Long text
     * without translation is split into chunks; input, draft and quote are cleared only after all
     * chunks are sent.
     */
    private void sendInputMessage(View view)
    {
        if (null != bot && bot.isEnable() && bot.isCustom && null != aiBarView && aiBarView.getVisibility() == View.VISIBLE)
        {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.ai_waitting_hint));
            return;
        }
        String chatContent = inputEditText.getText().toString();
        chatContent = AkeyChatUtils.checkTextBeforeSend(chatContent);

        if (TextUtils.isEmpty(chatContent))
        {
            getIBaseActivity().showToast(R.string.can_not_send_empty);
        }
        else
        {
            // checkTranslateBeforeSend returning false means translation has taken over this send,
            // so nothing else happens here.
            if (!checkTranslateBeforeSend(chatContent))
            {
                Log.i(TAG, "toTranslateSendMsg");
                return;
            }
            String translateSendText = "";
            if (isTranslateEnabled() && null != translateConfig && translateConfig.getOpenSent() && !TextUtils.isEmpty(getInputText()))
            {
                translateSendText = chatContent;
                chatContent = getInputText();
            }

            try
            {
                if (AccountManager2.getInstance().checkSensitive(chatContent))
                {
                    getIBaseActivity().showToast(R.string.lng_sensitive_text_fobid_send_info);
                    return;
                }

                boolean allDone = true;

                do
                {
                    // The quote is read from pendingView on every pass, so each chunk of a split
                    // message quotes the same message.
                    ChatMessage replyMsg = null;
                    if (pendingView.getTag() != null)
                    {
                        replyMsg = (ChatMessage) pendingView.getTag();
                    }
                    // Only text longer than contentSizeLimit is split, and only when no
                    // translation is attached; translated sends always go out in one piece.
                    if (chatContent.length() > AccountManager2.getInstance().contentSizeLimit() && TextUtils.isEmpty
                            (translateSendText))
                    {
                        // Takes the last 4 characters before the limit; string2Asii's result
                        // decides where the chunk may end.
                        String asciiCharStr = chatContent.substring(AccountManager2.getInstance()
                                .contentSizeLimit() - 4, AccountManager2.getInstance()
                                .contentSizeLimit());//emoji表情占有4个ascii码，所以取其前4位判断时候是Emoji表情
                        int asciiResult = StringUtils.string2Asii(asciiCharStr);//判断前四位字节的Ascii的值
                        if (asciiResult == 4)
                        {
                            String s2 = chatContent.substring(AccountManager2.getInstance()
                                    .contentSizeLimit() - 1, AccountManager2.getInstance()
                                    .contentSizeLimit());
                            String unicode = StringUtils.string2Unicode(s2);
                            // "d83d" and "d83c" are UTF-16 high surrogates starting many emoji.
                            // When one sits at position limit-1, the cut moves back one character
                            // so the surrogate pair is not split across chunks.
                            if ("d83d".equals(unicode) || "d83c".equals(unicode))
                            {  //判断分割到哪位的时候不会出现乱码
                                if (replyMsg != null)
                                {
                                    sendTextMessageInternal(translateSendText, chatContent.substring(0,
                                            AccountManager2.getInstance()
                                                    .contentSizeLimit() - 1), replyMsg, burnMode, true,
                                            "");
                                    chatContent = chatContent.substring(AccountManager2
                                            .getInstance().contentSizeLimit() - 1, chatContent.length());
                                }
                                else
                                {
                                    sendTextContent(translateSendText, chatContent.substring(0, AccountManager2
                                            .getInstance().contentSizeLimit() - 1), burnMode, true, "");
                                    chatContent = chatContent.substring(AccountManager2
                                            .getInstance().contentSizeLimit() - 1, chatContent.length());
                                }
                            }
                            else
                            {
                                if (replyMsg != null)
                                {
                                    sendTextMessageInternal(translateSendText, chatContent.substring(0, AccountManager2
                                            .getInstance().contentSizeLimit()), replyMsg, burnMode, true, "");
                                    chatContent = chatContent.substring(AccountManager2.getInstance()
                                            .contentSizeLimit(), chatContent.length());
                                }
                                else
                                {
                                    //拆分chatContent
                                    sendTextContent(translateSendText, chatContent.substring(0, AccountManager2
                                            .getInstance().contentSizeLimit()), burnMode, true, "");
                                    chatContent = chatContent.substring(AccountManager2
                                            .getInstance().contentSizeLimit(), chatContent.length());
                                }
                            }
                        }
                        else
                        {
                            // Otherwise the chunk length is limit - 4 + asciiResult: with a limit
                            // of 1000 and a result of 2, the first 998 characters are sent and the
                            // loop repeats on the rest.
                            if (replyMsg != null)
                            {
                                sendTextMessageInternal(translateSendText, chatContent.substring(0, AccountManager2
                                        .getInstance().contentSizeLimit() - 4 + asciiResult), replyMsg, burnMode, true, "");
                                chatContent = chatContent.substring(AccountManager2
                                        .getInstance().contentSizeLimit() - 4 + asciiResult, chatContent.length());
                            }
                            else
                            {
                                sendTextContent(translateSendText, chatContent.substring(0, AccountManager2
                                        .getInstance().contentSizeLimit() - 4 + asciiResult), burnMode, true, "");
                                chatContent = chatContent.substring(AccountManager2
                                        .getInstance().contentSizeLimit() - 4 + asciiResult, chatContent.length());
                            }

                        }
                        // More text may remain, so another pass follows unless the branch below
                        // ends the loop.
                        allDone = false;
                        // anti-screenshot messages only send the first part
                        if ("antiShot".equals(burnMode))
                        {
                            getIBaseActivity().showToast(R.string.noshot_limit4words);
                            allDone = true;
                        }
                    }
                    else
                    {
                        if (replyMsg != null)
                        {
                            sendTextMessageInternal(translateSendText, chatContent, replyMsg, burnMode, true, "");
                        }
                        else
                        {
                            sendTextContent(translateSendText, chatContent, burnMode, true, "");
                        }
                        allDone = true;
                    }
                } while (!allDone);
                // For an enabled custom bot the waiting bar appears after sending, which blocks
                // further sends at the top of this method.
                if (null != bot && bot.isEnable() && bot.isCustom && null != aiBarView)
                {
                    aiBarView.setVisibility(View.VISIBLE);
                }
                inputCache = "";
                inputEditText.setText("");
                clearHint();
                TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
                TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
                if (pendingView.getTag() != null)
                {
                    setQuoteVisibility(false, null);
                }
            }
            catch (SQLiteDiskIOException e)
            {
                e.printStackTrace();
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.db_exception_msg_cant_display));
                if (pendingView.getTag() != null)
                {
                    setQuoteVisibility(false, null);
                }
            }
            catch (Exception e)
            {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.send_message_failure));
                e.printStackTrace();
                // Restores only the text not yet sent, since chatContent was shortened after every
                // chunk that went out.
                inputEditText.setText(chatContent);
                if (pendingView.getTag() != null)
                {
                    setQuoteVisibility(false, null);
                }
            }

        }
    }

    private void openUserInfo(View view)
    {
        AkeyChatUtils.startUserInfoActivity(this, getWith());
    }

    /**
     * Refused outside security mode. The own account's chat opens the cloud classify screen; every
     * other chat opens single-chat settings for this JID.
     */
    private void openChatSettings(View view)
    {
        if (!AKeyManager.isSecurity())
        {
            getIBaseActivity().showToast(R.string.no_sec_mode_forbidden_check_attach);
            return;
        }
        Intent intent = new Intent();
        if (AccountManager2.getInstance().getUsername().equals(getName()))
        {
            intent.setClass(context, MiYunClassifyActivity.class);
        }
        else
        {
            String jid = getWith();
            intent.putExtra("aim_user", jid);
            intent.setClass(context, SingleChatSettingActivity.class);
        }
        startActivity(intent);
    }

    private void onBoxAlertKnown(View view)
    {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Confirming the post-withdraw dialog copies the withdrawn text back into the input for
     * editing.
     */
    private void onWithdrawConfirmed(ChatMessage message, View view)
    {
        getIBaseActivity().dismissAlertDialog();
        setInputText(message.getContent());
    }

    /**
     * Topic views keep their own title, so the normal title is rebuilt only when no topic is set.
     */
    protected void inflateTitleIfNeeded()
    {
        if (null != topic)
        {
            return;
        }
        inflateTitle();
    }

    /**
     * Installs every click handler on the list adapter; a null adapter only logs. Long-press menus
     * are attached only outside topic views. Base, extra and more-item listeners come from the
     * base class.
     */
    private void setAdapterListeners(MessageListAdapter mAdapter)
    {
        if (mAdapter == null)
        {
            Log.w(TAG, "mAdapter is null implement listener failed");
            return;
        }

        mAdapter.setLeftAvatarClickListener(new ItemClickListener(this)
        {
            @Override
            public void onClick(View view)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                Intent intent = new Intent();
                // The avatar view carries its User under a fixed tag key set by the adapter; the
                // profile opens for that user's JID.
                User u = (User) view.getTag(-835572091);
                AkeyChatUtils.startUserInfoActivity(ChatActivity.this, u.getJID());
            }
        });

        mAdapter.setRightAvatarClickListener(new ItemClickListener(this)
        {
            @Override
            public void onClick(View view)
            {
                if (isIgnoreClick())
                {
                    return;
                }

                Intent intent = new Intent();
                User u = (User) view.getTag(-835572091);
                AkeyChatUtils.startUserInfoActivity(ChatActivity.this, u.getJID());
            }
        });

        if (topic == null)
        {
            mAdapter.setmRefHeadLongClickListener(longClickListener);
            mAdapter.setMessageContentLongClickListener(longClickListener);
        }

        mAdapter.setSentFailedClickListener(new ItemClickListener(this)
        {
            @Override
            public void onClick(View view)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                final ChatMessage sendMessage = (ChatMessage) view.getTag();
                // Only messages whose status is "error" react; resending also requires
                // canResendMessage, otherwise a failure toast is shown.
                if (sendMessage.getStatus().equals("error"))
                {
                    if (canResendMessage())
                    {
                        showResendConfirmDialog(sendMessage);
                    }
                    else
                    {
                        getIBaseActivity().showToast(R.string.send_file_failure);
                    }
                }
            }
        });
        mAdapter.setLeftAudioClickListener(new ItemClickListener(this)
        {
            @Override
            public void onClick(View view)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                ChatMessage audioMessage = (ChatMessage) view.getTag();
                // Audio is played with the unread flag taken from the message's read status.
                boolean unread = "unread".equals(audioMessage.getReadStatus());
                playAudioMessage(audioMessage, unread);
            }
        });
        mAdapter.setRightAudioClickListener(new ItemClickListener(this)
        {
            @Override
            public void onClick(View view)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                onRightAudioClicked(view);
            }
        });
        mAdapter.setFileClickListener(new ItemClickListener(this)
        {
            private static void updateFileStatus(ChatMessage message)
            {
                MessageManager.getInstance()
                        .updateFileSrcUriOrDownloadStatus(message.getUniqueId(), message.getAttachment());
            }

            @Override
            public void onClick(View view)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                ChatMessage chatMessage = (ChatMessage) view.getTag();
                // A file without a valid local path starts a download unless one is already
                // running for that message id; the add result is only logged.
                if (!FileUtil.checkPathValid(chatMessage.getAttachment().getSrcUri()))
                {
                    if (!DownloadFileManager.getInstance().isDownloading(chatMessage.getUniqueId()))
                    {
                        Log.i(TAG, "not isDownloading:" + DownloadFileManager.getInstance()
                                .addDownloadFileRunnable(chatMessage, chatMessage.getUniqueId(), ChatActivity.this));
                    }
                    else
                    {
                        Log.i(TAG, "isDownloading");
                    }
                }
                else
                {
                    // Opening a downloaded file marks received messages read and sets status
                    // "download". The stored file record is updated on the MessageManager handler
                    // so the database write stays off this thread.
                    if ("recv_message".equals(chatMessage.getDir()))
                    {
                        markMessageRead(chatMessage);
                    }

                    Log.i(TAG, "downloaded and open file");
                    chatMessage.getAttachment().setFileStatus("download");
                    chatMessage.setReadStatus("read");
                    MessageManager.getInstance().executeHandler(() -> updateFileStatus(chatMessage));//请求更新文件集合中文件状态信息
                    notifyDataChanged();
                    // Attachments of type "directory" open the folder preview, honouring the
                    // attachment's read-only flag; other files open directly.
                    if ("directory".equals(chatMessage.getAttachment().getAkcType()))
                    {
                        MessageManager.addOneMsgIntoTmp(chatMessage);
                        AkeyChatUtils.startFolderPreviewActivity(getIBaseActivity(), chatMessage.getUniqueId(),
                                null, chatMessage.getAttachment().isReadOnly());
                    }
                    else
                    {
                        openFile(chatMessage);
                    }
                }
            }
        });
        mAdapter.setImageClickListener(new ItemClickListener(this)
        {
            @Override
            public void onClick(View view)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                ChatMessage message = (ChatMessage) view.getTag();
                // Non-burning images open a swipeable preview built from the ids of all image
                // messages with this one as start; burning images open a single preview read from
                // the temporary store.
                if ("never_burn".equals(message.getDestroy()))
                {
                    Intent intent = new Intent();
                    ArrayList<String> imgIds = new ArrayList<String>();
                    for (ChatMessage m : getAllImageMessage())
                    {
                        imgIds.add(m.getUniqueId());
                    }
                    intent.putStringArrayListExtra("message.im.key", imgIds);
                    intent.putExtra("message.im.key.count", message);
                    intent.putExtra("unstable_chat", false);
                    intent.setClass(ChatActivity.this.context, ChatImagePreviewActivity.class);
                    AkeyChatUtils.startActivityWithoutAnimation(ChatActivity.this, intent);
                }
                else
                {
                    Intent intent = new Intent();
                    MessageManager.addOneMsgIntoTmp(message);
                    intent.putExtra("message.im.key", message.getUniqueId());
                    intent.setClass(ChatActivity.this.context, ImagePreviewActivity.class);
                    startActivity(intent);
                }
            }
        });

        mAdapter.setVideoClickListener(new ItemClickListener(this)
        {
            @Override
            public void onClick(View view)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                ChatMessage videoMessage = (ChatMessage) view.getTag();
                // Unread videos are marked read locally, on the server side and in the presenter
                // before the preview opens.
                if ("unread".equals(videoMessage.getReadStatus()))
                {
                    videoMessage.setReadStatus("read");
                    markMessageRead(videoMessage);
                    chatPresenter.refreshMessageReadStatus(videoMessage);
                }
                long curTime = System.currentTimeMillis();
                // One-second guard shared through lastClickTime with the long-press and left-burn
                // handlers, so quick repeat taps do not open two previews.
                if (curTime - lastClickTime > 1000)
                {
                    lastClickTime = System.currentTimeMillis();
                    AkeyChatUtils.startVideoPreviewActivity(ChatActivity.this, videoMessage);
                }
            }
        });

        mAdapter.setRightBurnClickListener(new ItemClickListener(this)
        {
            @Override
            public void onClick(View view)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                // Records the list scroll position before leaving for the burn view.
                firstVisiblePosition = messageList.getFirstVisiblePosition();
                ChatMessage message = (ChatMessage) view.getTag();
                AkeyChatUtils.openBurnMessage(ChatActivity.this, message);

            }
        });

        mAdapter.setLeftBurnClickListener(new ItemClickListener(this)
        {
            @Override
            public void onClick(View view)
            {
                if (isIgnoreClick())
                {
                    return;
                }
                firstVisiblePosition = messageList.getFirstVisiblePosition();
                ChatMessage messageObj = (ChatMessage) view.getTag();
                Intent intent = new Intent();
                intent.putExtra("start_mode_key", true);

                // Received burn messages open by type: images and videos in their previews, other
                // types in the burn viewer. All are handed over through the temporary message
                // store and marked as left, single-chat.
                if ("image".equals(messageObj.getType()))
                {
                    MessageManager.addOneMsgIntoTmp(messageObj);
                    intent.setClass(ChatActivity.this.context, ImagePreviewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag", "left");
                    intent.putExtra("burn_message_single_or_group_tag", "single");
                    intent.putExtra("message.im.key", messageObj.getUniqueId());
                }
                else if ("video".equals(messageObj.getType()))
                {
                    MessageManager.addOneMsgIntoTmp(messageObj);
                    intent.setClass(ChatActivity.this.context, VideoPreviewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag", "left");
                    intent.putExtra("burn_message_single_or_group_tag", "single");
                    intent.putExtra("message.im.key", messageObj.getUniqueId());
                }
                else
                {
                    // Non-text burn messages need their local file; when it is missing a download
                    // starts, subject to the account download limit, and nothing opens on this
                    // tap.
                    if (!"text".equals(messageObj.getType()))
                    {
                        Attachment attachment = messageObj.getAttachment();

                        if (null == attachment)
                        {
                            android.util.Log.e(TAG, "click burn audio >> attachment=null");
                            return;
                        }
                        else if (!FileUtil.checkPathValid(attachment.getSrcUri()))
                        {
                            if (AccountManager2.getInstance().needLimitDownload())
                            {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string
                                        .limit_download_hint));
                                return;
                            }
                            DownloadTasks.downloadAudio(messageObj);
                            return;
                        }
                    }
                    MessageManager.addOneMsgIntoTmp(messageObj);
                    intent.setClass(ChatActivity.this.context, BurnMsgViewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag", "left");
                    intent.putExtra("burn_message_single_or_group_tag", "single");
                    intent.putExtra("message.im.key", messageObj.getUniqueId());
                }
                // Same one-second guard as video clicks, so a double tap does not start two
                // viewers.
                if (System.currentTimeMillis() - lastClickTime > 1000)
                {
                    lastClickTime = System.currentTimeMillis();
                    startActivity(intent);
                }
            }
        });

        bindBaseItemListeners();
        bindExtraItemListeners();

        bindMoreItemListeners();

        mAdapter.setmCallClickListener(new ItemClickListener(this)
        {
            @Override
            public void onClick(View view)
            {
                // Call-record taps are refused in off-server mode; otherwise any alert is closed
                // and a call is placed only for the types call, sip_call and ak_call.
                if (AccountManager2.getInstance().isOffServerModel())
                {
                    AkeyChatUtils.showServerOffDialog(ChatActivity.this);
                    return;
                }
                getIBaseActivity().dismissAlertDialog();
                ChatMessage message = (ChatMessage) view.getTag();
                String type = message.getType();
                // getName is read twice and may be null; "" keeps the later comparisons from
                // failing.
                String name = ChatActivity.this.getName() == null ? "" : ChatActivity.this.getName();
                if ("call".equals(type) || "sip_call".equals(type)
                        || "ak_call".equals(type))
                {
                    AkeyChatUtils.checkBackendPermission(ChatActivity.this, view,
                            aBoolean -> handleCallPermission(view, name, message, aBoolean));
                }
            }

            // Returns Unit (null) to fit the Kotlin callback. When backend permission was granted,
            // the dialog stored on the view's tag is closed, and calls to the assistant or self
            // stop with a hint. A fast double click stops the call. Video p2p calls need the
            // camera and microphone permissions and request them when allowed; all other calls start a voice call
            // through CallHelper.
            private Unit handleCallPermission(View view, String name, ChatMessage message, Boolean aBoolean)
            {
                if (aBoolean)
                {
                    AKeyDialog finalDialog = (AKeyDialog) view.getTag(R.id.tv_approval_key);
                    if (AkeyChatUtils.isAKeyAssistant(name) || AccountManager2.getInstance()
                            .getUsername().equals(name))
                    {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(ChatActivity.this.context,
                                R.string.call_customerservice_hint)));
                        finalDialog.dismiss();
                        return null;
                    }
                    else
                    {
                        finalDialog.dismiss();
                    }
                }

                if (ClickUtils.isFastDoubleClick())
                {
                    return null;
                }

                User callMember = UserManager.getInstance().getUserInfoByName(name);
                if (null == message.getCallInfo() || !"video_p2p".equals(message.getCallInfo().getCallType()))
                {
                    CallHelper c = new CallHelper(getIBaseActivity(), callMember, 1);
                    c.makeCall();
                }
                else
                {
                    String sdTip = ResourceUtils.getString(ChatActivity.this.context, R.string.boxtalk_request_camera, AKApplication
                            .getAppName());
                    boolean b = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(),
                            sdTip, Manifest.permission.CAMERA, true);
                    if (AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA) && AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO))
                    {
                        AkeyChatUtils.prepareAVCall(ChatActivity.this, callMember.getName(), true, true);
                    }
                    else if (b)
                    {
                        getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                                .as(bindAutoDispose()).subscribe(aBoolean1 -> startCallWithPermission(callMember, aBoolean1));
                    }
                }
                return null;
            }

            // Starts the video call only when the camera permission request returned true; a
            // denial is only logged.
            private void startCallWithPermission(User callMember, Boolean aBoolean) throws Exception
            {
                if (aBoolean)
                {
                    AkeyChatUtils.prepareAVCall(ChatActivity.this, callMember.getName(), true, true);
                }
                else
                {
                    Log.w(TAG, "permission denied please your brain in somewhere");
                }
            }
        });

    }

    /**
     * Always true for this screen, unlike the base class's own decision.
     */
    @Override
    protected boolean isOnlyReadNow()
    {
        return true;
    }

    @Override
    protected boolean shouldHideMessage(ChatMessage message)
    {
        return false;
    }

    @Override
    protected boolean isGroupChat()
    {
        return false;
    }

    /**
     * The warning bar shows for a feedback chat on a non-master account with warnings enabled
     * while the network error bar is hidden, or for an enabled custom bot. && binds tighter than
     * ||, so the bot test is its own alternative.
     */
    @Override
    protected void onNetworkConnected()
    {
        boolean showVisible = ("feedback").equals(chatType) && !AccountManager2.getInstance().isFeedBackMaster() &&
                AccountManager2.getInstance().isShowFeedbackWarningView() && netErrorLayout
                .getVisibility() != View.VISIBLE;
        feedbackWarningView.setVisibility(showVisible || ("bot").equals(chatType)
                && null != bot && bot.isCustom && bot.isEnable() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToolsRefreshEvent toolsRefreshEvent)
    {
        refreshToolIcons();
    }

    /**
     * Returns audio to normal mode and unregisters the proximity sensor (paired with onResume). It
     * stops playback and recording, where a held record button is stopped with its second flag
     * true and released, and clears the current chat user. Non-blank input is saved as a draft
     * with its burn mode, while blank input removes any stored draft.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (null != audioManager)
        {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        sensorManager.unregisterListener(this);
        updateAKeyIcon();

        if (mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
        }

        if (isAudioPlaying)
        {
            isAudioPlaying = false;
        }

        if (messageAdapter != null && !TextUtils.isEmpty(messageAdapter.getClickAudioMessageId()))
        {
            stopClickedAudio();
        }

        try
        {
            if (audioRecorder.isTouchDown())
            {
                stopVoiceRecord(false, true);
                audioRecorder.setTouchDown(false);
            }
            else
            {
                stopVoiceRecord(false, false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        AKApplication.setsCurrentChatUser(null);
        Editable editable = inputEditText.getText();
        if (!editable.toString().trim().isEmpty())
        {
            // Draft is keyed by getWith(), the same key initData reads when restoring.
            TempSaveMessage.getInstance().saveMessage(getWith(), editable, burnMode, null, false);
        }
        else if (editable.toString().trim().isEmpty())
        {
            if (TempSaveMessage.getInstance().getTempSaveMapList().containsKey(getWith()))
            {
                TempSaveMessage.getInstance().removeList(getWith());
            }
        }

    }

    /**
     * Restores only the capture file path, so a photo taken while the activity was recreated can
     * still be found afterwards.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        String filePath = savedInstanceState.getString("mTempCaptureImgFile", null);
        if (null != filePath)
        {
            captureFile = new File(filePath);
        }
    }

    /**
     * Registers the proximity sensor removed in onPause. It leaves a single chat whose peer is
     * neither a contact nor self. Then it refreshes title and AKey icon, marks this JID as the
     * current chat, rebuilds the chat view and reapplies server-ban input flags.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        String uid = getWith();
        sensorManager.registerListener(this, proximitySensor, SensorManager
                .SENSOR_DELAY_NORMAL);
        if ("single".equals(chatType) && !UserManager.getInstance().contactersContainsKey(uid) && !UserManager.getInstance
                ().isUserMebyJID(uid))// 试着打开已经不是好友的会话，则退出
        {
            Log.w(TAG, "user not exist in your friend list:" + uid);
            this.finish();
            return;
        }
        else if ("channel".equals(chatType) && (null == channel || !ChannelManager.getSingleton().isFollowChannel(channel.name)))
        {
            Log.w(TAG, "channel not exist in your channel list:" + uid);
            this.finish();
            return;
        }

        titleView.setText(getDisplayName());
        updateAKeyIcon();
        AKApplication.setsCurrentChatUser(uid);

        Log.d(TAG, "onResume end on " + DateUtils.getCurDateStr());

        initChatView();
        refreshServerBan();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves the scroll position and hides the keyboard whenever the screen leaves the
        // foreground.
        firstVisiblePosition = messageList.getFirstVisiblePosition();
        if (null != inputMethodManager)
        {
            inputMethodManager.hideSoftInputFromWindow(this.inputEditText.getWindowToken(), InputMethodManager
                    .HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Off-server mode blocks input everywhere except the feedback-operator chat. Otherwise the
     * usual security flags apply, and the custom-bot layout is restored because refreshInputBar
     * may change the input controls.
     */
    @Override
    protected void refreshServerBan()
    {
        boolean serverOff = AccountManager2.getInstance().isOffServerModel() && !isFeedbackOperatorChat();
        offServerMode = serverOff;
        inputBar.refreshInputBar(serverOff ? 131072 : getInputSecurityFlags(), false, false);
        if (!serverOff)
        {
            if (null != bot && bot.isCustom)
            {
                aiBotUi();
            }
        }
    }

    /**
     * Releases audio mode, keyboard, status observer, media player and AI subscription, then
     * unbinds the service. The try keeps a failure such as unbinding a never-bound service (init
     * finished early) from stopping cleanup, and super.onDestroy runs in finally regardless.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            if (null != this.audioManager)
            {
                this.audioManager.setMode(AudioManager.MODE_NORMAL);
            }

            if (null != inputMethodManager)
            {
                inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager
                        .HIDE_IMPLICIT_ONLY);
                inputMethodManager = null;
            }
            if (null != userStatusObserver)
            {
                userStatusObserver.dispose();
            }
            if (null != feedbackAiDisposable)
            {
                feedbackAiDisposable.dispose();
            }
            unbindService(serviceConnection);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            super.onDestroy();
        }
    }

    @Override
    public void refreshTitle()
    {
        inflateTitleIfNeeded();
    }

    @Override
    public void showLoading(boolean show)
    {
        // Shows the group-loading progress text while loading and hides the dialog otherwise.
        if (show)
        {
            showPGDialog(null, ResourceUtils.getString(context, R.string.load_group_ing));
        }
        else
        {
            dismissPGDialog();
        }
    }

    @Override
    public void showPGDialog(String title, String msg)
    {
        getIBaseActivity().showPGDialog(title, msg);
    }

    @Override
    public void showPGDialog(String title, String msg, boolean outSideClick)
    {
        getIBaseActivity().showPGDialog(title, msg, outSideClick);
    }

    @Override
    public void showToast(int hintResId)
    {
        getIBaseActivity().showToast(hintResId);
    }

    @Override
    protected ChatUtilGridView getOperationGridView()
    {
        return operationGridView;
    }

    /**
     * Derives the JID from the raw "aim_user" extra, not from the resolved target. "operator" maps
     * to the feedback JID. Other values are converted through getJidByName, keeping the raw value
     * when the conversion is empty.
     */
    @Override
    protected String getCurrentUid()
    {
        String uid = getIntent().getStringExtra("aim_user");
        if ("operator".equals(uid))
        {
            return UserManager.getFeedBackWithByJid(uid);
        }
        else
        {
            String temp = StringUtils.getJidByName(uid);
            if (!TextUtils.isEmpty(temp))
            {
                uid = temp;
            }
            return uid;
        }

    }


    /**
     * Hides the quote bar when the event's message is the one currently being quoted, matched by
     * unique id; other messages leave it alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PendingMessage pendingMessage)
    {
        if (pendingMessage.message == null)
        {
            return;
        }
        if (pendingView.getTag() != null)
        {
            ChatMessage chatMessage = (ChatMessage) pendingView.getTag();
            if (pendingMessage.message.getUniqueId().equals(chatMessage.getUniqueId()))
            {
                pendingView.setTag(null);
                pendingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the event names this session's JID, the screen closes if its session no longer exists
     * or the JID is the own account.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TextWithFlag textWithFlag_userNickName)
    {
        String userName = textWithFlag_userNickName.text;
        if (getWith().equals(userName))
        {

            AKSessionBean session = SessionManager.getInstance().getAKSession(getWith());
            if (session == null || UserManager.getInstance().isUserMebyJID(userName))
            {
                Log.w(TAG, "session is null so finish this activity");
                this.finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AiTransformRefreshEvent ecrNewChatMessageComingEvent)
    {
        refreshAiTransformUi();
    }

    /**
     * Compares the event user's name with this JID's local part, for example "bob@host" gives
     * "bob". The title is updated only if the text changed; the org line is always reset.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserStatus userStatus)
    {
        String uid = getWith();
        if (null == uid)
        {
            Log.w(TAG, "user info changed:" + userStatus);
            return;
        }
        String name = uid.split("@")[0];
        if (name.equals(userStatus.user.getName()))
        {
            if (!titleView.getText().equals(getDisplayName()))
            {
                titleView.setText(getDisplayName());
            }
            emojiconTextView.setText(getOrgName());
        }
    }


    /**
     * Outgoing call records from elsewhere are added only when they belong to this JID, then
     * handled like a just-sent message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OutgoingMessage sipCallMessageRefreshEvent)
    {
        Log.e(TAG, "refresh sip call msg");
        ChatMessage msg = sipCallMessageRefreshEvent.message;
        if (msg == null)
        {
            Log.w(TAG, "RefreshSipCallMSGEvent message is null");
            return;
        }

        if (!msg.getWith().equals(getWith()))
        {
            return;
        }

        chatPresenter.addMessageIntoMessagePool(msg);
        Log.i(TAG, "Vo onEventMainThread-RefreshSipCallMSGEvent:" + msg.getType());
        handleMsgPoolAfterSend(msg, true);
    }

    /**
     * Ignored in channel and bot sessions. The same User instance (including both null) or a User
     * with the same JID means this peer was removed, so the screen closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserWrapper deleteFriendEvent)
    {
        if ("channel".equals(chatType))
        {
            Log.w(TAG, "channel session ignore this user delete event");
            return;
        }
        else if ("bot".equals(chatType))
        {
            Log.w(TAG, "bot session ignore this user delete event");
            return;
        }
        if (deleteFriendEvent.user == user || (null != deleteFriendEvent.user && null != user &&
                deleteFriendEvent.user.getJID().equals(user.getJID())))
        {
            Log.w(TAG, "delete you so finish");
            this.finish();
            return;
        }

        Log.w(TAG, "other user:" + deleteFriendEvent.user + ",cur usr:" + user);
    }

    /**
     * Each id in the array is looked up in the presenter's message pool and removed; unreadable
     * entries and ids not in the pool are skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ArrayPayload withdrawMessageEvent)
    {
        if (null == withdrawMessageEvent)
        {
            return;
        }
        if (null == withdrawMessageEvent.items)
        {
            Log.w(TAG, "array is empty");
            return;
        }
        JSONArray array = withdrawMessageEvent.items;
        for (int i = 0; i < array.length(); i++)
        {
            String id = null;
            try
            {
                id = array.getString(i);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                continue;
            }
            ChatMessage message = chatPresenter.getOneMessageByUid(id);
            if (null == message)
            {
                Log.w(TAG, "message is not in message pool so do not need remove it from pool");
                continue;
            }
            else
            {
                chatPresenter.removeMessage(message);
            }
        }
    }

    /**
     * Closes the screen when the action equals the fixed code and the event names this channel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKChannelEvent vc)
    {
        if ("vadfasf".equals(vc.action) && getName().equals(vc.name))
        {
            this.finish();
        }
    }

    /**
     * One fixed action closes the screen for this bot; the other rebuilds the input menu from
     * bot.menu.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKBotEvent vc)
    {
        if ("vadfasf".equals(vc.action))
        {
            if (getName().equals(vc.name))
            {
                this.finish();
            }
        }
        else if ("VVBEQVRF".equals(vc.action))
        {
            if (getName().equals(vc.name))
            {
                this.inputBar.refreshMenu(bot.menu);
            }
        }
    }

    /**
     * Presence changes for this JID rebuild the subtitle through onSessionSyncFinished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PresenceChangedEvent userOnlineEvent)
    {
        if (userOnlineEvent.getBareJid().toString().equals(getWith()))
        {
            onSessionSyncFinished();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatMessageWrapper withdrawWrapper)
    {
        ChatMessage message = withdrawWrapper.getChatMessage();
        chatPresenter.removeMessage(message);
    }

    /**
     * Closes channel chats when channels are no longer supported and bot chats when bots are not;
     * either check may finish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportChangedEvent event)
    {
        if (!AccountManager2.isSupportChannel() && "channel".equals(chatType))
        {
            Log.w(TAG, "not support channel any more so finish chat");
            finish();
        }
        if (!AccountManager2.isSupportBot() && "bot".equals(chatType))
        {
            Log.w(TAG, "not support bot any more so finish chat");
            finish();
        }
    }

    /**
     * Only the assistant chat reacts, because getInputSecurityFlags depends on custom-service
     * support for it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportCustomServiceChangeEvent event)
    {
        if (AkeyChatUtils.isAKeyAssistant(getName()))
        {
            refreshServerBan();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StrEvent strEvent)
    {
        getIBaseActivity().showAlertDialog(strEvent.getStr(), ResourceUtils.getString(context, R.string.know)
                , this::onCancelAlertClicked, true);
    }

    /**
     * Applies the result of an auto-reply change for this session, or for all sessions with id
     * "all". It closes the progress dialog from toggleAiReply, reloads the session from the
     * feedback map and updates the icon; any failure is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TargetIdEvent targetIdEvent)
    {
        Log.i(TAG, "RefreshFeedbackAiReplyEvent :" + targetIdEvent.getId() + "," + feedbackSession);
        if (null != feedbackSession && (targetIdEvent.getId().equals(feedbackSession.getSessionId())
                || targetIdEvent.getId().equals("all")))
        {
            try
            {
                this.getIBaseActivity().dismissPGDialog();
                feedbackSession = SessionManager.getInstance().getFeedbackSessionMap().get(getWith())
                        .getFeedbackSession();
                autoReplyEnabled = feedbackSession.isIs_auto_reply();
                aiRobotIcon.setImageResource(autoReplyEnabled ? R.drawable.session_robot_icon : R.drawable.robot_no);
            }
            catch (Exception e)
            {
                AkeyChatUtils.logException(e);
            }
        }
    }

    /**
     * Feedback chats show or hide the AI toggle when the account's auto-reply setting changes; the
     * null check covers chats where initFeedbackView never found it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AiAutoReplyConfigEvent aiAutoReplyConfigEvent)
    {
        if (("feedback").equals(chatType))
        {
            if (null != aiRobotIcon)
            {
                aiRobotIcon.setVisibility(AccountManager2.getInstance().showAiAutoReply() ? View.VISIBLE :
                        View.GONE);
            }
        }
    }

    /**
     * Closes a feedback chat when the account's master flag no longer matches the flag carried by
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OldFlag oldFlag)
    {
        if ("feedback".equals(chatType) && AccountManager2.getInstance().isFeedBackMaster()
                != oldFlag.isOld())
        {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedbackSupportChangedEvent event)
    {
        if ("feedback".equals(chatType) && !AccountManager2.getInstance().supportFeedback())
        {
            finish();
        }
    }

    /**
     * Closes the screen in every session kind when customer-bot display is turned off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CustomerBotDisplayEvent event)
    {
        if (!AccountManager2.getInstance().isDisplayCustomerBot())
        {
            finish();
        }
    }

    private void onDismissAlertClicked(View view)
    {
        getIBaseActivity().dismissAlertDialog();
    }

    private void onGroupDestroyConfirmed(View view)
    {
        this.destroyChatSession();
    }

    /**
     * The folder is read from the tag on the item's title view; the raw list is passed to
     * moveMessagesToClassify unchecked.
     */
    private void onClassifyItemClicked(List messages, View view)
    {
        AsimMiYunClassifyItem tmp = (AsimMiYunClassifyItem) view.findViewById(R.id.miyun_classify_item_title).getTag();
        moveMessagesToClassify(tmp, messages);
    }

    /**
     * Closes the folder dialog first; the move is requested only when the classifier exists, that
     * is in the self chat.
     */
    private void moveMessagesToClassify(AsimMiYunClassifyItem tmp, List<ChatMessage> messages)
    {
        this.showToolView(false, null);
        if (null != this.miyunClassifier)
        {
            miyunClassifier.moveItemsToClassify(tmp.getDirectoryId(), messages);
        }
    }

    private void onCancelAlertClicked(View view)
    {
        getIBaseActivity().dismissAlertDialog();
    }

    private void onFileSendClick2(View view)
    {
        AkeyChatUtils.handleFileSendAction(getIBaseActivity(), getName());
    }

    /**
     * Flips auto-reply for this feedback session. A null session hides the toggle. Taps within one
     * second of the previous one are ignored, and a progress dialog is shown. autoReplyEnabled and
     * the icon are not changed here; the TargetIdEvent handler updates them.
     */
    private void toggleAiReply(View view)
    {
        if (null == feedbackSession)
        {
            Log.i(TAG, "feedbackSession is null");
            aiRobotIcon.setVisibility(View.GONE);
            return;
        }
        if (System.currentTimeMillis() - lastFeedbackAiClickTime < 1000)
        {
            return;
        }
        lastFeedbackAiClickTime = System.currentTimeMillis();
        this.getIBaseActivity().showPGDialog("");
        boolean enable = !autoReplyEnabled;
        feedbackAiDisposable = AccountManager2.getInstance().setFeedbackAi(feedbackSession.getSessionId(), enable)
                .map(this::checkAiReplyResponse)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(openAutoResponse -> onAiReplyToggled(enable, openAutoResponse),
                        error -> onAiReplyError(error));
    }

    /**
     * A non-zero return code throws, sending the chain to onAiReplyError. Otherwise it waits at
     * most 30000 ms while aiReplyPending is true before passing the response on.
     */
    private Akeychat.SetAutoReplyResponse checkAiReplyResponse(Akeychat.SetAutoReplyResponse setAutoReplyResponse) throws Exception
    {
        Log.i(TAG, "setFeedbackAi:" + setAutoReplyResponse);
        if (setAutoReplyResponse.getResult().getReturnCode() != 0)
        {
            throw new Exception();
        }
        long beginTemp = System.currentTimeMillis();
        while (aiReplyPending && (System.currentTimeMillis() - beginTemp < 30000))
        {

        }
        return setAutoReplyResponse;
    }

    /**
     * Closes the progress dialog and shows the enabled or disabled message for the requested
     * value.
     */
    private void onAiReplyToggled(boolean enable, Akeychat.SetAutoReplyResponse openAutoResponse) throws Exception
    {
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(enable ? R.string.feedback_hint_9 : R.string.feedback_hint_10);
    }

    /**
     * Any failure, including a non-zero return code, closes the progress dialog and shows a
     * failure toast.
     */
    private void onAiReplyError(Throwable error) throws Exception
    {
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.add_new_user_failure));
    }

    private void registerListeners()
    {
        inputBar.setSatelliteSignalListener(this::onSatelliteSignalClicked);
        inputBar.setSatelliteInfoListener(this::onSatelliteInfoClicked);
        inputBar.setSatelliteSendListener(this::onSatelliteSendClicked);
        inputBar.setSatelliteAutoSendListener(this::onSatelliteAutoSendClicked);
    }

    /**
     * Saves only when the permission request returned true.
     */
    private static void saveAttachmentIfConfirmed(ChatMessage message, Boolean aBoolean) throws Exception
    {
        if (aBoolean)
        {
            AkeyChatUtils.saveAsMsgAttachment(message);
        }
    }

    /**
     * Runs on io. An own sent image whose local file exists is uploaded directly. Otherwise the
     * image is downloaded and its path resolved; an empty path or failed download returns false.
     */
    private static Boolean addEmoticonFromMessage(ChatMessage message, String s) throws Exception
    {
        if (message.getDir().equals("send_message"))
        {
            String imgPath = message.getAttachment().getSrcUri();
            if (FileUtil.isFileExist(imgPath))
            {
                Log.d(TAG, "add local ,img is exist");
                EmoticonManager.singleton.getInstance().upLoadToServer(imgPath);
                return true;
            }
            else
            {
                Log.d(TAG, "add local ,img is not exist");
            }
        }
        if (FileUtil.downloadImageSource(message))
        {
            String imgPath = FileUtil.getImgPath(message);
            if (TextUtils.isEmpty(imgPath))
            {
                Log.d(TAG, "img path is empty");
                return false;
            }

            Log.d(TAG, "start add emoticon ");
            if (imgPath.endsWith(".encr"))
            {
                // Removes the 5-character ".encr" suffix: "a.jpg.encr" becomes "a.jpg".
                imgPath = imgPath.substring(0, imgPath.length() - 5);
            }

            // If the stripped path is missing, the attachment's source URI is uploaded instead.
            if (!FileUtil.isFileExist(imgPath) && message.getAttachment() != null)
            {
                imgPath = message.getAttachment().getSrcUri();
                Log.d(TAG, "abc new path is " + imgPath);
            }
            EmoticonManager.singleton.getInstance().upLoadToServer(imgPath);
            return true;
        }
        Log.d(TAG, "download img failed");
        return false;
    }

}
