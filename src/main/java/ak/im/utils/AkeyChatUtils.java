package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKStrException;
import ak.im.module.AKeyMenuOperation;
import ak.im.module.AppAction;
import ak.im.module.ChatMessage;
import ak.im.module.FolderPreviewItem;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IQException;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.ConfigManager;
import ak.im.sdk.manager.GroupMessageDispatcher;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.ui.activity.UnStableInCallScreen;
import ak.im.ui.activity.IBaseActivity;
import ak.view.AKeyDialog;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import dc.b0_2;
import dc.e0_2;
import dc.z;

import codec.Base64Util;
import codec.HexUtil;

import ak.im.event.ToastEvent;
import ak.im.event.GroupHolder2;
import ak.im.event.NameEvent;
import ak.im.event.UserWrapper;
import event.SessionRefreshEvent;

import observer.ApiObserver;

import resource.StringRes;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.internal.http2.StreamResetException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Presence;

public final class AkeyChatUtils {
    private static Context          appContext   = AKApplication.sApplicationContext;

    public static ApiObserver<Akeychat.OpBaseResult> opResultObserver;

    public static ApiObserver<String> autoJoinMucObserver;

    private static String TAG = AkeyChatUtils.class.getSimpleName();
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static JobScheduler jobScheduler = null;

    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    private static final Canvas CANVAS = new Canvas();

    private static int defaultValue=55;

    private static final int SIZE_150_DP = DensityUtils.dip2px(150.0F);
    private static final int SIZE_200_DP = DensityUtils.dip2px(200.0F);
    private static final int SIZE_160_DP = DensityUtils.dip2px(160.0F);
    private static final int SIZE_240_DP = DensityUtils.dip2px(240.0F);
    public static final int DEFAULT_THUMB_SIZE = DensityUtils.dip2px(100.0F);
    private static final int SIZE_100_DP = DensityUtils.dip2px(100.0F);

    private static void dismissAndFinish(IBaseActivity iActivity, boolean finish, View view) {
        iActivity.dismissAlertDialog();
        if(finish) {
            iActivity.getActivity().finish();
        }
    }

    private static String getMessageDeletedHint(ChatMessage message) throws Exception {
        return MessageManager.getInstance().isChatMessageDeleted(message.getUniqueId())
                ? StringUtils.getStrByResId(StringRes.msg_is_deleted_or_remote_destroied) : "C-S-M-P";
    }

    // waits up to about nine seconds for the xmpp connection to become usable
    private static Boolean waitForConnectionEffective(String value) throws Exception {
        for (int tries = 1; !XMPPConnectionManager.Companion.getInstance().isEffective() && tries < 10; tries++) {
            Thread.sleep(1000L);
        }
        return Boolean.TRUE;
    }

    private static int comparePreviewItemByPinyin(FolderPreviewItem first, FolderPreviewItem second) {
        return first.getPinyin().compareTo(second.getPinyin());
    }

    private static Uri copyImageToAttachFolder(Activity activity, Uri uri) throws Exception {
        String saveAttachImagePath = FileUtil.getSaveAttachImagePath();
        File folder = new File(saveAttachImagePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String targetPath = saveAttachImagePath + System.currentTimeMillis();
        if (new File(targetPath).exists()) {
            FileUtil.deleteFile(targetPath);
        }
        FileUtil.copyFile(new File(uri.getPath()), targetPath);
        return getUriByFileProvider(activity, new File(targetPath));
    }

    private static int compareFolderItemByPinyin(FolderPreviewItem first, FolderPreviewItem second) {
        return first.getPinyin().compareTo(second.getPinyin());
    }

    private static void onClearGroupScreenConfirmed(AKeyDialog dialog, Group group, View view) {
        dialog.dismiss();
        GroupManager.getInstance().clearScreenWithRx(group.getSimpleName()).subscribeOn(ed.b_2.io())
                .observeOn(ed.b_2.io()).subscribe(new ApiObserver<Akeychat.OpBaseResult>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                } else {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(e.getMessage()));
                }
            }

            @Override
            public void onNext(Akeychat.OpBaseResult result) {
                if (result.getReturnCode() != 0) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(result.getDescription()));
                } else {
                    GroupMessageDispatcher.getInstance().clearIMMessageNotify(group.getName());
                    MessageManager.getInstance().deleteSessionMessage(group.getName(), true);
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.destroy_group_all_messages_success));
                }
            }

            @Override
            public void onComplete() {}
        });
        logRemoteDestroyAction(true, group.getSimpleName(), AppAction.APP_ACTION_4);
    }

    private static void emitBitmapFromLocalFile(String path, b0_2 emitter) throws Exception {
        emitter.onNext(FileUtil.readBitmapFromLocalFile(path));
        emitter.onComplete();
    }

    private static void onDialogCancel(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    private static void emitUser(User user, b0_2 emitter) throws Exception {
        emitter.onNext(user);
        emitter.onComplete();
    }

    private static String rethrowAsException(Exception cause, String value) throws Exception {
        throw new Exception(cause);
    }

    private static void emitUserNotFound(b0_2 emitter) throws Exception {
        throw new RuntimeException(StringUtils.getStrByResId(StringRes.not_find_user));
    }

    private static void cancelSpecialAttention(Group group, User user) {
        GroupManager.getInstance()
                .cancelGroupMemebrIntoSpecialAttentionList(group, user.getName(), "GroupInfoActivity");
    }

    private static void emitFoundUser(User user, b0_2 emitter) throws Exception {
        emitter.onNext(user);
        emitter.onComplete();
    }

    private static void addSpecialAttention(Group group, User user) {
        GroupManager.getInstance()
                .addGroupMemebrIntoSpecialAttentionList(group, user.getName(), "GroupInfoActivity");
    }

    private static void emitGroup(Group group, b0_2 emitter) throws Exception {
        emitter.onNext(group);
        emitter.onComplete();
    }

    private static void doMenuOperation(ArrayList operations, DialogInterface dialogInterface, int which) {
        ((AKeyMenuOperation) operations.get(which)).doOperation();
    }

    private static void emitGroupIfFound(Group group, b0_2 emitter) throws Exception {
        if (group == null) {
            throw new RuntimeException(StringUtils.getStrByResId(StringRes.not_find_group));
        }
        emitter.onNext(group);
        emitter.onComplete();
    }

    public static boolean IsCertificateDateValidException(Throwable throwable) {
        if (throwable == null) {
            Log.i(TAG, "e is null");
            return false;
        }
        if (!(throwable instanceof CertificateExpiredException) && !(throwable instanceof CertificateNotYetValidException)) {
            int depth = 0;
            while (throwable.getCause() != null) {
                depth++;
                throwable = throwable.getCause();
                if (depth > 5) {
                    break;
                }
                if (throwable instanceof CertificateExpiredException || throwable instanceof CertificateNotYetValidException) {
                    return true;
                }
            }
            Log.i(TAG, "IsCertificateDateValidException times out");
            return false;
        }
        return true;
    }

    public static boolean IsCertificateExceptionFromStreamResetException(Throwable throwable) {
        if (throwable instanceof StreamResetException) {
            String message = throwable.getMessage();
            if (!TextUtils.isEmpty(message)) {
                return message.contains("PROTOCOL_ERROR");
            }
        }
        return false;
    }

    public static boolean IsOrContainCertificateException(Throwable throwable) {
        if (throwable == null) {
            Log.i(TAG, "e is null");
            return false;
        }
        if (throwable instanceof CertificateException) {
            return true;
        }
        int depth = 0;
        for (; throwable.getCause() != null && ++depth <= 5; throwable = throwable.getCause()) {
            if (throwable.getCause() instanceof CertificateException) {
                return true;
            }
        }
        Log.i(TAG, "IsOrContainCertificateException times out");
        return false;
    }

    private static void openSingleChat(User user, boolean startLock, Long tick) throws Exception {
        Activity topActivity = AKApplication.getTopActivity();
        if (topActivity != null) {
            startChatActivity(topActivity, user.getName(), null, "single", null);
        }
        if (startLock) {
            AKeyManager.getInstance().maybeStartLock();
        }
    }

    private static void emitGroupQueryError(Object error, b0_2 emitter) throws Exception {
        if ("empty".equals(error)) {
            throw new RuntimeException(StringUtils.getStrByResId(StringRes.not_find_group));
        }
        if ("error".equals(error)) {
            throw new RuntimeException(StringUtils.getStrByResId(StringRes.net_err_op_failed));
        }
        throw new RuntimeException(error.toString());
    }

    private static void openGroupChat(String simpleName, boolean startLock, Long tick) throws Exception {
        Activity topActivity = AKApplication.getTopActivity();
        if (topActivity != null) {
            startChatActivity(topActivity, StringUtils.getGroupNameBySimpleName(simpleName), null, "group", null);
        }
        if (startLock) {
            AKeyManager.getInstance().maybeStartLock();
        }
    }

    private static Object findChannelByName(String name, ArrayList channels) throws Exception {
        for (AKChannel channel : (ArrayList<AKChannel>) channels) {
            if (name.equals(channel.name)) {
                return channel;
            }
        }
        return null;
    }

    private static JSONObject parseQRCodeJson(String content) throws Exception {
        try {
            return JSON.parseObject(content);
        } catch (JSONException e) {
            throw new RuntimeException(StringUtils.getStrByResId(StringRes.error_qr_code_type));
        }
    }

    private static Object findBotByName(String name, ArrayList bots) throws Exception {
        for (AKBot bot : (ArrayList<AKBot>) bots) {
            if (name.equals(bot.name)) {
                return bot;
            }
        }
        return null;
    }

    // version 2 codes carry their payload hex-encoded and base64-encoded in "bi"
    private static e0_2 decodeQRCodeObject(JSONObject object) throws Exception {
        int intValue;
        try {
            intValue = object.getIntValue("ver");
        } catch (Exception e) {
            e.printStackTrace();
            intValue = 1;
        }
        if (intValue == 2) {
            String base64Text = HexUtil.hexToString(object.getString("bi"));
            String decodedText = null;
            try {
                decodedText = new String(Base64Util.decode(base64Text.getBytes("utf-8")));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "get qrcode all info:" + object.toString());
            Log.i(TAG, "get qrcode to-base64:" + base64Text);
            Log.i(TAG, "get qrcode to-str:" + decodedText);
            object = JSON.parseObject(decodedText);
        }
        return handleQRCodeData(object);
    }

    private static void emitCardReadError(b0_2 emitter) throws Exception {
        throw new RuntimeException(StringUtils.getStrByResId(StringRes.can_read_info_from_card));
    }

    private static e0_2 loadQRCodeBitmap(String url, String data) throws Exception {
        Bitmap bitmapByBase64Data;
        if (!data.startsWith("http://") && !data.startsWith("https://")) {
            bitmapByBase64Data = getBitmapByBase64Data(data);
        } else {
            bitmapByBase64Data = GlideImageManager.getInstance().getBitmapFromUrl(url);
        }
        if (bitmapByBase64Data == null) {
            return z.error(new AKStrException("null bitmap"));
        }
        return z.just(bitmapByBase64Data);
    }

    private static e0_2 flatQRCodeData(String content) throws Exception {
        return flatRecognisedQRCodeData(content);
    }

    private static void emitEmptyError(b0_2 emitter) throws Exception {
        emitter.onError(new Exception());
    }

    private static e0_2 flatQRCodeDataFromImage(String content) throws Exception {
        return flatRecognisedQRCodeData(content);
    }

    private static void emitPathFromUri(Uri uri, Context context, b0_2 emitter) throws Exception {
        Log.i(TAG, "uri is " + uri);
        String path;
        try {
            path = FileUtil.getPath(context, uri);
        } catch (Exception e) {
            Log.i(TAG, "getPath failed ,reason is " + e.getMessage());
            path = "";
        }
        if (Build.VERSION.SDK_INT <= 29 && FileUtil.checkPathValid(path)) {
            Log.i(TAG, "src file exist,path is " + path);
            emitter.onNext(path);
        } else {
            Log.w(TAG, "src file does not exist so copy it form uri and send it");
            try {
                ContentResolver contentResolver = context.getContentResolver();
                InputStream stream;
                try {
                    stream = contentResolver.openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.i(TAG, "openInputStream error is " + e.getMessage());
                    FileDescriptor fileDescriptor = contentResolver.openFileDescriptor(uri, "r").getFileDescriptor();
                    stream = new FileInputStream(fileDescriptor);
                }
                String cachePath = FileUtil.getGlobalCachePath() + FileUtil.getFileName(context, uri);
                FileUtil.copyFile(stream, cachePath);
                if (!FileUtil.checkPathValid(cachePath)) {
                    emitter.onError(new IllegalStateException(StringUtils.getStrByResId(StringRes.cannot_get_file_path)));
                } else {
                    emitter.onNext(cachePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onNext(path);
            }
        }
        emitter.onComplete();
    }

    private static void emitSavedAttachPath(ChatMessage message, b0_2 emitter) throws Exception {
        try {
            emitter.onNext(FileUtil.saveAttachToAkeychatFolder(message));
            emitter.onComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void watchMemberMessages(User user, IBaseActivity iActivity, Group group) {
        watchSomeoneMsg(user, iActivity.getActivity(), group);
    }

    private static String saveBitmapToGallery(String mimeType, Bitmap bitmap) throws Exception {
        String extension;
        if (mimeType != null) {
            extension = mimeType.substring(6);
        } else {
            extension = "jpg";
        }
        boolean isGif = extension.toLowerCase().contains("gif");
        String imagePath = FileUtil.getSaveAttachImagePath() + bitmap.hashCode() + "." + extension;
        ImageUtils.saveImage(bitmap, imagePath);
        FileUtil.insertIntoMediaStore(appContext, false, isGif, imagePath, System.currentTimeMillis());
        return imagePath;
    }

    // removing oneself is handled as the owner leaving the group
    private static void onKickClicked(GroupUser memberUser, Group group, IBaseActivity iActivity) {
        if (!memberUser.getUser().getJID().equals(UserManager.getInstance().getUserMe().getJID())) {
            if (checkIsConnected()) {
                showKickMemberDialog(memberUser, group, iActivity);
            }
        } else if (checkIsConnected()) {
            showKickOwnerDialog(memberUser, iActivity, group.getName());
        }
    }

    private static void emitAKShareMessage(String with, String chatType, Intent intent, b0_2 emitter) throws Exception {
        ChatMessage message = generateAKShareMsgByIntent(with, chatType, intent);
        if (message != null) {
            emitter.onNext(message);
        }
        emitter.onComplete();
    }

    private static String updateBanSpeakOnServer(Group group, GroupUser memberUser, boolean isBanned, String action) throws Exception {
        String[] keys = {"ban_speak_mems"};
        String result = GroupManager.getInstance()
                .updateGroupInfoToServer(group, keys, new String[]{memberUser.getName(), "" + !isBanned});
        if (result == null) {
            return "";
        }
        return result;
    }

    private static void emitShareContentMessage(String with, String chatType, String content, Intent intent, b0_2 emitter) throws Exception {
        emitter.onNext(generateChatMessageByShareContent(with, null, chatType, content, intent));
        emitter.onComplete();
    }

    private static void banOrCancelBanSpeak(IBaseActivity iActivity, Group group, GroupUser memberUser, boolean isBanned) {
        if (ConfigManager.getInstance().isOffServerModel()) {
            showServerOffDialog(iActivity.getActivity());
            return;
        }
        if (checkIsConnected()) {
            iActivity.showPGDialog(StringRes.please_wait);
            z.just("ban or cancel").map(action -> updateBanSpeakOnServer(group, memberUser, isBanned, action))
                    .observeOn(gc.a_2.mainThread()).subscribeOn(ed.b_2.io())
                    .subscribe(new ApiObserver<String>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    iActivity.dismissPGDialog();
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.failed));
                }

                @Override
                public void onNext(String result) {
                    iActivity.dismissPGDialog();
                    if ("success".equals(result)) {
                        if (!isBanned) {
                            group.banSpeakForMember(memberUser.getName());
                        } else {
                            group.cancelBanSpeakForMember(memberUser.getName());
                        }
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.success));
                        EventBusUtils.sendEvent(new GroupHolder2(group));
                        EventBusUtils.sendEvent(new NameEvent(group.getName()));
                    } else if (result != null && !"failed".equals(result)) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(result));
                    } else {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.failed));
                    }
                }

                @Override
                public void onComplete() {}
            });
        }
    }

    private static ChatMessage generateShareMessageIfAllowed(boolean allowed, String with, String chatType, String content, Intent intent, String extra)
            throws Exception {
        if (!allowed) {
            throw new IllegalStateException(StringUtils.getStrByResId(StringRes.forbidden_send_file));
        }
        return generateChatMessageByShareContent(with, extra, chatType, content, intent);
    }

    private static void cancelSpecialAttentionForMember(Group group, User user) {
        GroupManager.getInstance()
                .cancelGroupMemebrIntoSpecialAttentionList(group, user.getName(), "GroupInfoActivity");
    }

    private static User deleteFriend(User user, User mappedUser) throws Exception {
        User friend = mappedUser.clone();
        String jid = mappedUser.getJID();
        // keep a stranger record while still sharing groups with this user
        if (GroupManager.getInstance().isSomeBodyInGroups(friend.getName())) {
            UserManager.getInstance().addOrUpdateStrangerInRamAndDB(friend);
        }
        try {
            UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribe, friend.getJID());
            UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribed, friend.getJID());
            UserManager.getInstance().removeFriendFromRoster(jid);
        } catch (Exception e) {
            e.printStackTrace();
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.delete_failed)));
            return friend;
        }
        if (!TextUtils.isEmpty(user.getRemarkNickName())) {
            user.setRemarkNickName("");
        }
        AKApplication.setsCurrentChatUser(null);
        MessageManager.getInstance().delChatHisByName(jid);
        EventBus.getDefault().post(new SessionRefreshEvent(null, false, false));
        UserManager.getInstance().delUserLocal(friend.getName());
        EventBusUtils.sendEvent(new UserWrapper(friend));
        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.delete_success)));
        return friend;
    }

    private static void addSpecialAttentionForMember(Group group, User user) {
        GroupManager.getInstance()
                .addGroupMemebrIntoSpecialAttentionList(group, user.getName(), "GroupInfoActivity");
    }

    private static void onDeleteFriendConfirmed(User user, IBaseActivity iActivity, AKeyDialog dialog, View view) {
        // a friend in an active unstable voice call cannot be deleted; bring the call screen back instead
        if (user.getJID().equals(UnstableChatManager.getIntance().getmActiveUnstableChatJID())) {
            showToast(user.getDisplayName()
                    + ResourceUtils.getString(iActivity.getContext(), StringRes.in_a_voice_call_new_unstablemessage_with_you)
                    + ResourceUtils.getString(iActivity.getContext(), StringRes.apoint)
                    + ResourceUtils.getString(iActivity.getContext(), StringRes.eidt_wait));
            Intent intent = new Intent();
            intent.setClass(iActivity.getContext(), UnStableInCallScreen.class);
            intent.setFlags(805306368);
            iActivity.getActivity().startActivity(intent);
            return;
        }
        dialog.dismiss();
        iActivity.showPGDialog(StringRes.deling_user);
        z.just(user).map(mappedUser -> deleteFriend(user, mappedUser)).subscribeOn(ed.b_2.io())
                .observeOn(gc.a_2.mainThread())
                .subscribe(new ApiObserver<User>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                iActivity.dismissPGDialog();
            }

            @Override
            public void onNext(User deletedUser) {
                iActivity.dismissPGDialog();
            }
        });
    }

    private static Integer getPermissionsResult(Boolean granted) throws Exception {
        return checkPermissionsResult();
    }

    private static void onDialogDismiss(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    private static void onDialogClose(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    private static void onCameraPermissionResult(AKeyDialog dialog, IBaseActivity iActivity, Boolean granted) throws Exception {
        if (granted) {
            dialog.dismiss();
            String imagePath;
            if (Build.VERSION.SDK_INT >= 23) {
                imagePath = FileUtil.genTempFilePath(".jpg");
            } else {
                imagePath = FileUtil.getGlobalCachePath() + FileUtil.genCaptureImageName();
            }
            ConfigManager.getInstance().setTempPic(imagePath);
            Log.d(TAG, "file name :" + imagePath);
            File file = new File(imagePath);
            captureImage(iActivity.getActivity(), file, iActivity);
        } else {
            ConfigManager.getInstance().getMMKV().putBoolean("android.permission.CAMERA", false);
        }
    }

    public static final HostnameVerifier TRUST_ALL_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean
        verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public static HashMap<String, Integer> codeMap = new HashMap<>();

  
}
