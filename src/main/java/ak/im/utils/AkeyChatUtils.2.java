package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.AppAction;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.IBaseActivity;
import ak.im.uitls.AKCCheckPoint;
import ak.view.AKeyDialog;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.NonNull;
import com.asim.protobuf.Akeychat;
import com.tbruyelle.rxpermissions2.RxPermissions;

import reactive.Observable2;

import ak.im.event.ToastEvent;
import res.ColorRes;
import res.StringRes;
import ak.im.res.BroadcastHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import functions.SecurityListener;

import adapter.RxCallAdapterFactory;
import okhttp3.OkHttpClient;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;

import retrofit2.Retrofit;

import task.ExitMixinTask;

import observer.ApiObserver;

import scheduler.Schedulers;

import converter.ConverterFactory;

public final class AkeyChatUtils {
    private static String TAG = AkeyChatUtils.class.getSimpleName();
    private static int defaultValue = 55;
    /**
     * Read once when the class loads. Later changes to AKApplication.appContext are not seen here.
     */
    private static Context appContext = AKApplication.appContext;

    private static void requestCameraAndCapture(IBaseActivity baseActivity, AKeyDialog dialog) {
        // Called on every tap before the permission check. Its result decides whether a runtime
        // request may be made when the permission is missing. If it is false, nothing happens.
        boolean shouldRequest = handlePermissionDenied(baseActivity,
                ResourceUtils.getString(baseActivity.getContext(), StringRes.boxtalk_request_camera, AKApplication.getAppName()),
                "android.permission.CAMERA", true);
        if (judgeThePermission("android.permission.CAMERA")) {
            dialog.dismiss();
            String path;
            // API 23 and above capture into a generated temp .jpg. Older versions write into the
            // global cache directory under a generated capture name.
            if (Build.VERSION.SDK_INT >= 23) {
                path = FileUtil.genTempFilePath(".jpg");
            } else {
                path = FileUtil.getGlobalCachePath() + FileUtil.genCaptureImageName();
            }
            // The path is stored in both fields before the camera is launched.
            AccountManager2.getInstance().setTempPic(path);
            Log.d(TAG, "file name :" + path);
            File file = new File(path);
            AccountManager2.getInstance().setUriForWeb(path);
            captureImage(baseActivity.getActivity(), file, baseActivity);
        } else if (shouldRequest) {
            baseActivity.getRxPermissions().request("android.permission.CAMERA")
                    .subscribe(granted -> onCameraPermissionResult(dialog, baseActivity, granted));
        }
    }

    private static void dismissAndCancelLogout(AKeyDialog dialog, SipCall call, View v) {
        dialog.dismiss();
        if (call == null) {
            VoIpManager.setIsWantLogout(false);
        }
    }

    private static void onTakePhotoClick(IBaseActivity baseActivity, AKeyDialog dialog, View v) {
        // Posted to the main handler, so the permission check and dialog work run on the main
        // thread after the click handler returns.
        baseActivity.getMainHandler().post(() -> requestCameraAndCapture(baseActivity, dialog));
    }

    private static void dismissAndResetLogout(AKeyDialog dialog, SipCall call, View v) {
        dialog.dismiss();
        if (call == null) {
            VoIpManager.setIsWantLogout(false);
        }
    }

    private static void onPickImagePermissionResult(AKeyDialog dialog, IBaseActivity baseActivity, Boolean granted) throws Exception {
        if (granted) {
            dialog.dismiss();
            pickImage(baseActivity.getActivity());
        }
    }

    private static void onFilePickPermissionResult(IBaseActivity baseActivity, Boolean granted) throws Exception {
        if (granted) {
            startFilePickActivity(baseActivity.getActivity(), null);
        }
    }

    private static void requestStorageAndPickImage(IBaseActivity baseActivity, AKeyDialog dialog) {
        boolean shouldRequest = handlePermissionDenied(baseActivity,
                ResourceUtils.getString(baseActivity.getContext(), StringRes.boxtalk_request_store, AKApplication.getAppName()),
                "android.permission.READ_EXTERNAL_STORAGE", true);
        if (judgeThePermission("android.permission.READ_EXTERNAL_STORAGE")) {
            dialog.dismiss();
            pickImage(baseActivity.getActivity());
        } else if (shouldRequest) {
            RxPermissions rxPermissions = baseActivity.getRxPermissions();
            (Build.VERSION.SDK_INT >= 33
                    ? rxPermissions.request("android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO", "android.permission.WRITE_EXTERNAL_STORAGE")
                    : rxPermissions.request("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
                    .subscribe(granted -> onPickImagePermissionResult(dialog, baseActivity, granted));
        }
    }

    private static void onFilePickPermissionGranted(IBaseActivity baseActivity, Boolean granted) throws Exception {
        if (granted) {
            startFilePickActivity(baseActivity.getActivity(), null);
        }
    }

    private static void onPickImageClick(IBaseActivity baseActivity, AKeyDialog dialog, View v) {
        baseActivity.getMainHandler().post(() -> requestStorageAndPickImage(baseActivity, dialog));
    }

    public static void addFriendByUser(User u, IBaseActivity baseActivity) {
        int role_result;
        // Names containing a splicer skip the role lookup and are treated as role result 0, which
        // leads to a plain addFriend.
        if (u == null || !StringUtils.isContainsSplicer(u.getName())) {
            role_result = RoleManager.getInstance().getRoleResult(u.getUser_role_id());
        } else {
            role_result = 0;
        }
        // The friend-limit check is skipped for role result 3, so that user gets the forbidden
        // toast instead of the limit dialog.
        if (role_result != 3 &&
                !AccountManager2.getInstance().isWithinScopeOfMaxNum(UserManager.getInstance().getContactCount())) {
            baseActivity.showAlertDialog(ResourceUtils.getString(baseActivity.getActivity(),
                    StringRes.friend_num_hint,
                    AccountManager2.getInstance().getLimitNumForFriend()),
                    ResourceUtils.getString(baseActivity.getActivity(), StringRes.do_delete),
                    ResourceUtils.getString(baseActivity.getActivity(), StringRes.cancel),
                    v -> dismissAndGoToMain(baseActivity, v),
                    v -> dismissDialog(baseActivity, v)
            );
            return;
        }
        switch (role_result) {
            case 1:
                String username = u.getName();
                // An existing friend opens a single chat directly instead of sending another add
                // request.
                if (UserManager.getInstance().isMyFriend(username)) {
                    Log.w(TAG, "is my friend chat directly");
                    startChatActivity(baseActivity.getActivity(), u.getJID(), null, "single", null);
                    return;
                }
                // Order matters: send the auto-add request, then create the subscription, then run
                // the pending-request check.
                UserManager.getInstance().requestAutoAddFriend(u.getPhone(),  u.getName(), "username");
                generateAutoAddFriendSub(username,false,true, baseActivity);
                UserManager.getInstance().checkRequestAddFriend();
                break;
            case 0:
            case 2:
                addFriend(u, baseActivity.getActivity());
                break;
            case 3:
                baseActivity.showToast(StringRes.forbidden_chat);
                break;
        }
    }

    public static void addFriend(User u, Activity activity) {
        addFriend(u.getJID(), activity);
    }

    public static void addFriendFromShareInfo() {
        Akeychat.QRCodeShareInfo info = AccountManager2.getInstance().getLastQrCodeShareInfo();
        if (info == null) {
            return;
        }
        // Only an explicit false stops the auto-add. Share info without the autoAddFriend field
        // goes ahead as if it were true.
        if (info.hasAutoAddFriend() && !info.getAutoAddFriend()) {
            return;
        }
        // The stored share info is cleared before the expiry and validity checks, so a QR share is
        // used at most once, even when it turns out to be expired or unusable.
        AccountManager2.getInstance().setLastQrCodeShareInfo(null);
        long now = DateUtils.getRightTime();
        // An expiry of -1 means the invite never expires. Any other value is compared against
        // DateUtils.getRightTime().
        if (info.getExpiredtime() != -1L && now > info.getExpiredtime()) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.invite_code_expired));
            return;
        }

        if (!info.hasShareuser()) {
            Log.w(TAG, "has not shareuser");
            return;
        }

        String shareUserJid = info.getShareuser();
        int spPos = shareUserJid.indexOf("@");
        // Rejects both a missing '@' (-1) and an empty user part (0). For example, "u1@host" gives
        // username "u1" and shareDomain "host", while "@host" is rejected.
        if (spPos <= 0) {
            Log.w(TAG, "invalid shareuser");
            return;
        }
        String username = shareUserJid.substring(0,spPos);
        String shareDomain = shareUserJid.substring(spPos+1);
        String serverId = AccountManager2.getInstance().getServerIdByJid(shareUserJid);
        // A share from a different domain is accepted only when a server id is known for that jid.
        // Otherwise the user gets the other-server toast.
        if(!AccountManager2.getInstance().getServer().getXmppDomain().equalsIgnoreCase(shareDomain) && TextUtils.isEmpty(serverId)){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.other_server_invite_code));
            return;
        }
        if(!TextUtils.isEmpty(serverId)){
            // For a known server the id is appended, e.g. "u1" with server id "7" becomes "u1#7".
            // This is the form used for the contact lookup and the server query below.
            username = username + "#" + serverId;
        }

        if (UserManager.getInstance().isUserMebyJID(shareUserJid)) {
            Log.d(TAG, username + " is me");
            return;
        }
        User friend = UserManager.getInstance().getContacterByUserName(username);

        if (friend != null) {
            Log.d(TAG, friend + " is my friend");
            return;
        }
      try{
            User configUser =  UserManager.getInstance().getOneStrangerFormServer(username);
            if (configUser == null) {
                Log.w(TAG, "the username " + username + " is not exist");
                return;
            }

            int role_result = RoleManager.getInstance().getRoleResult(configUser.getUser_role_id());
            Activity a = AKApplication.getTopActivity();
            // The friend-limit dialog is shown only when a top activity exists. With no activity
            // the code falls through to the role switch and may still add the user.
            if (role_result != 3 &&
                    !AccountManager2.getInstance().isWithinScopeOfMaxNum(UserManager.getInstance().getContactCount())
                    && a != null) {
                AKeyDialog mAKeyDialog = new AKeyDialog(a);
                mAKeyDialog.setTip(ResourceUtils.getString(a,
                        StringRes.friend_num_hint,
                        AccountManager2.getInstance().getLimitNumForFriend()));
                mAKeyDialog.setPositiveButton(ResourceUtils.getString(a, StringRes.do_delete),
                        v -> dismissAndSwitchToMain(mAKeyDialog, a, v));
                mAKeyDialog.setNegativeButton(ResourceUtils.getString(a, StringRes.cancel),
                        v -> dismissAKeyDialog(mAKeyDialog, v));
                // The dialog is shown on the top activity's UI thread, not on the thread running
                // this method.
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAKeyDialog.show();
                    }
                });

                return;
            }

            // Role result 0 has no case here, so nothing is added for it.
            switch (role_result) {
                case 1:
                     UserManager.getInstance().requestAutoAddFriend(configUser.getPhone(),  configUser.getName(), "username");
                    generateAutoAddFriendSub(configUser.getName(),false,true, null);
                    UserManager.getInstance().checkRequestAddFriend();
                    break;
                case 2:
                    UserManager.getInstance().createSubscriber(configUser.getJID(), configUser.getDisplayName(), "");
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.add_new_user));
                    break;
                case 3:
                    Log.e(TAG, "QR auto add friend failed ,forbidden");
                    break;
            }

        } catch (Exception e) {
            logException(e);
        }
    }


    /**
     * Returns 0 on success and -1 on failure. The checkpoint log records res "0" for success and
     * "1" for failure.
     */
    public static int addUser(User u, String greeting, boolean tip) {
        Context context = BroadcastHelper.getResource();
        try {
            UserManager.getInstance().createSubscriber(u.getJID(), "", greeting);
            // With tip set, a toast is shown. Otherwise the add-friend notice is updated with the
            // greeting.
            if (tip) {
                AkeyChatUtils.showToast(ResourceUtils.getString(context, StringRes.add_new_user));
            } else {
                NoticeManager.getInstance().updateAddFriendNoticeTips(u.getJID(), greeting);
            }
            AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                {
                    put("e", "0");
                    put("pn", u.getName());
                    put("res", "0");
                }
            }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.getValue());
            return 0;
        } catch (Exception e) {
            AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                {
                    put("e", "0");
                    put("pn", u.getName());
                    put("res", "1");
                }
            }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.getValue());
            e.printStackTrace();
            AkeyChatUtils.showToast(ResourceUtils.getString(context, StringRes.add_new_user_failure));
            // On failure the notice is deleted only when tip is set.
            if (tip) {
                NoticeManager.getInstance().delNoticeByWith(u.getJID());
            }
            return -1;
        }
    }

    public static Observable2<String> cacheWebViewBitmap(final Bitmap bitmap, String key) {
        // Lazy: nothing is saved until the result is subscribed to, and the save runs on the
        // subscriber's scheduler.
        return Observable2.just(bitmap).map(b -> saveBitmapToCache(key, b));
    }


    private static void exitAppWithLog(AKeyDialog mAKeyDialog, ActivitySupport activitySupport, IBaseActivity baseActivity, boolean forRestart, View v) {
        mAKeyDialog.dismiss();
        // The logout flag is set before any window is hidden or the exit task starts.
        VoIpManager.setIsWantLogout(true);
        List<WeakReference<Activity>> allActivities = AKApplication.getActivityList();
        if (allActivities != null) {
            // Only the first listed activity that is not activitySupport is hidden, because the
            // loop breaks after one.
            for (WeakReference<Activity> _activity : allActivities) {
                Activity act = _activity.get();
                if (act == activitySupport) {
                    continue;
                }
                act.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                act.getWindow().getDecorView().setBackgroundResource(ColorRes.transparent_absolute);
                break;
            }
        }

        // The progress dialog is skipped when the old version is being destroyed.
        if (!baseActivity.isDestroyOldVersion()) {
            baseActivity.showPGDialog(ResourceUtils.getString(activitySupport, StringRes.exiting_mixin));
        }

        AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_44, "", 0);
        // The log is uploaded only when all three hold: uploading is allowed, the dialog checkbox
        // is checked, and this is a restart. The upload runs on the io scheduler. In that path the
        // exit task is started from onError.
        if (isAllowed() && mAKeyDialog.getChecked() && forRestart) {
            Observable2.just("uploadLog").map(new SecurityListener<String, Object>() {
                @Override
                public Object apply(@NonNull String s) throws Exception {
                    FileUtil.uploadLogFile("manual", activitySupport, forRestart);
                    return s;
                }
            }).subscribeOn(Schedulers.io()).subscribe(new ApiObserver<Object>() {
                @Override
                public void onError(Throwable e) {
                    Log.i(TAG, "uploadLogFile failed ,reason is " + e.getMessage());
                    ExitMixinTask t = new ExitMixinTask(activitySupport, 1, forRestart);
                    t.start();
                }

                @Override
                public void onNext(@NonNull Object o) {
                    Log.i(TAG, "uploadLogFile success");
                }
            });
        } else {
            ExitMixinTask t = new ExitMixinTask(activitySupport, 1, forRestart);
            t.start();
        }
        Log.i(TAG, "exit with calling ");
    }

    public static SpannableStringBuilder addColorToStr(String message, String query) {
        Context context = BroadcastHelper.get();
        // Only the last occurrence of query is highlighted. For example, message "abcab" with
        // query "ab" gives index 3: [0,3) black, [3,5) green, [5,5) black.
        int mChatViewQueryIndex2 = message.lastIndexOf(query);
        SpannableStringBuilder style = new SpannableStringBuilder(message);
        style.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(ColorRes.black_33)), 0,
                mChatViewQueryIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(ColorRes.main_green)), mChatViewQueryIndex2,
                mChatViewQueryIndex2 + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(ColorRes.black_33)), mChatViewQueryIndex2
                        + query.length(),
                message.length()
                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }

    /**
     * 转发和收藏前对消息附件做检查；
     * 使用新私有加密key的附件以及自己和自己聊天的消息直接通过，
     * 其余消息需检测本地文件是否存在。
     */
    public static boolean beforeOpCheckMessageAttach(ChatMessage msg, boolean needShowToast, boolean canSendFile, final int type) {
        String msgType = msg.getType();
        int hintStrId = StringRes.need_download_before_forward;
        // Type 5 (used by beforeTransmitDoCheck) swaps the hint for the source-file-lost message.
        if (type == 5) {
            hintStrId = StringRes.src_file_loss_hint;
        }

        // With the new encrypted file mode, a version-1 attachment that has a file key passes
        // without any local file check, unless the message came from another box.
        if (AccountManager2.getInstance().isUseNewEncryptFile() && !MessageManager.isFromOtherBox(msg.getFrom())) {
            Attachment attachment = msg.getAttachment();
            if (null != attachment && attachment.getVerson() == 1 && !TextUtils.isEmpty(attachment.getFileKeyBase64())) {
                Log.i(TAG, "the msg is UseNewEncryptFile,uid is " + msg.getUniqueId());
                return true;
            }
        }

        // Messages in a chat with oneself (with == from == me) always pass.
        boolean a = msg.getWith().equals(msg.getFrom());
        boolean b = UserManager.getInstance().getUserMe().getJID().equals(msg.getFrom());
        Log.i(TAG, "lwxtr a is " + a + ",b is " + b + "," + msg.getWith() + "***" + msg.getFrom());
        if (a && b) {
            return true;
        }

        if ("video".equals(msgType)) {
            String path = msg.getAttachment().getSrcUri();
            if (!FileUtil.checkPathValid(path)) {
                if (needShowToast) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(hintStrId));
                }
                return false;
            }
        } else if ("image".equals(msgType)) {
            Attachment attachment = msg.getAttachment();
            String path = "";
            String key = "";
            // Anti-shot images are checked by their origin uri and origin key instead of the src
            // uri and key.
            if (msg.getAttachment().getAntiShot() == 1) {
                path = msg.getAttachment().getOriginUri();
                key = attachment.getOriginKey();
            } else {
                path = msg.getAttachment().getSrcUri();
                key = attachment.getKey();
            }

            if (!FileUtil.checkPathValid(path)) {
                // Fallback: the per-chat image directory plus a file name derived from the key. A
                // found fallback is written back into the attachment's srcUri, which changes the
                // message.
                path = FileUtil.getImagePathByWith(msg.getWith(), attachment.isReadOnly());
                path += ImageUtil.getLocalSrcImageNameByKey(key);
                if (!FileUtil.checkPathValid(path)) {
                    return true;
                }
                attachment.setSrcUri(path);
            }
        } else if ("file".equals(msgType)) {
            Log.i(TAG, "mForwardMsg CHAT_FILE");
            // File checks run in this order: sending allowed, non-empty path, not an undownloaded
            // received file, path valid. The first failure returns false.
            if (!canSendFile) {
                Log.w(TAG, "forbidden send file");
                if (needShowToast) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.forbidden_send_file));
                }
                return false;
            }

            String path = msg.getAttachment().getSrcUri();
            if (path == null || path.length() == 0) {
                if (needShowToast) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(hintStrId));
                }
                return false;
            }

            if ("recv_message".equals(msg.getDir()) &&
                    "undownload".equals(msg.getAttachment().getFileStatus())) {
                if (needShowToast) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(hintStrId));
                }
                return false;
            }

            if (!FileUtil.checkPathValid(path)) {
                if (needShowToast) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(hintStrId));
                }
                return false;
            }
        } else if ("audio".equals(msgType)) {
            String path = msg.getAttachment().getSrcUri();
            if (!FileUtil.checkPathValid(path)) {
                if (needShowToast) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(hintStrId));
                }
                return false;
            }
        }

        // Types not listed above, such as text, pass without a file check.
        return true;
    }

    public static boolean beforeTransmitDoCheck(ChatMessage chatMessage, boolean showToast, boolean canSendFile) {
        if (chatMessage == null) {
            return false;
        }

        // Burn-after-read messages can be forwarded only by their sender.
        if ("burn_after_read".equals(chatMessage.getDestroy()) &&
                !"send_message".equals(chatMessage.getDir())) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }

        String type = chatMessage.getType();
        if ("muc_vote".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("muc_review".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("sip_call".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("voip_call".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("call".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("ak_call".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("ak_mcu_call".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("tips".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("screenshot".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }
        //foward of redpacket is forbiden
        if ("redpocket".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }
        if ("tips_redpocket".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("articles".equals(type)) {
            ArrayList<IMMessage.ArticleMsgInfo> infos = chatMessage.getArticlesInfo();
            // Any article with allowForward false blocks the whole message. Null entries are
            // skipped, and an empty or null list passes.
            if (infos != null && infos.size() > 0) {
                for (IMMessage.ArticleMsgInfo info : infos) {
                    if (null != info && !info.allowForward) {
                        if (showToast) {
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.transmit_include_not_supported_msg));
                        }
                        return false;
                    }
                }
            }
        }

        // Passes type 5 so that a missing attachment file shows the source-file-lost hint.
        return beforeOpCheckMessageAttach(chatMessage, showToast, canSendFile, 5);
    }


    public static Retrofit baseApi(boolean carryToken) {
        String host = AccountManager2.getInstance().getServer().getAppSrvHost();
        int port = AccountManager2.getInstance().getServer().getAppSrvPort();
        String uri = AccountManager2.getInstance().getServer().getSvrUrltype() + host + ":" + port + "/";
        // The access token is attached only when carryToken is true.
        OkHttpClient.Builder builder = HttpURLTools.getOkHttpClientBuilder(uri, carryToken ? AccountManager2.getInstance().getAccessToken()
                : null, false);
        // Connect, read and write timeouts are each 5000 ms.
        OkHttpClient downloadCallback = builder
                .connectTimeout(5000, TimeUnit.MILLISECONDS).readTimeout(5000, TimeUnit.MILLISECONDS).writeTimeout(5000, TimeUnit.MILLISECONDS).build();
        return new Retrofit.Builder().baseUrl(uri)
                .client(downloadCallback).addCallAdapterFactory(RxCallAdapterFactory.create())
                .addConverterFactory(ConverterFactory.create())
                .build();
    }

    public static Retrofit boxtalkBaseApi() {
        String host = AccountManager2.getInstance().getServer().getAppSrvHost();
        int port = AccountManager2.getInstance().getServer().getAppSrvPort();
        StringBuilder baseUrl = new StringBuilder(AccountManager2.getInstance().getServer().getSvrUrltype());
        baseUrl.append(host).append(":").append(port).append("/");
        // Same client as baseApi but never carries an access token.
        OkHttpClient.Builder builder = HttpURLTools.getOkHttpClientBuilder(baseUrl.toString(), null, false);
        OkHttpClient downloadCallback = builder
                .connectTimeout(5000, TimeUnit.MILLISECONDS).readTimeout(5000, TimeUnit.MILLISECONDS).writeTimeout(5000, TimeUnit.MILLISECONDS).build();
        return new Retrofit.Builder().baseUrl(baseUrl.toString())
                .client(downloadCallback).addCallAdapterFactory(RxCallAdapterFactory.create())
                .addConverterFactory(ConverterFactory.create())
                .build();
    }
}
