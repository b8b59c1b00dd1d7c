package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.AKStrException;
import ak.im.module.AppAction;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.FolderPreviewItem;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.modules.mask.MaskManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import app.im.task.ChatImageLoadTask;
import ak.im.ui.activity.AddBoxActivity;
import ak.im.ui.activity.DealAddBoxActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.ImageGridViewActivity;
import ak.im.ui.activity.lock.PatternLockActivity;
import ak.im.uitls.AKCCheckPoint;
import ak.view.AKeyDialog;
import ak.view.AKeyPGDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;

import dc.b0_2;
import dc.z;

import event.GroupInfoChangedEvent;
import ak.im.event.NameEvent;
import ak.im.event.ToastEvent;

import observer.ApiObserver;

import ak.im.res.BroadcastHelper;
import res.ColorRes;
import res.StringRes;

import validation.IdCardUtils;

import naming.UserNameUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.ThreeTeeCallActivity;

public final class AkeyChatUtils {
    private static String TAG = AkeyChatUtils.class.getSimpleName();
    private static int defaultValue = 55;
    public static ApiObserver<String> autoJoinMucObserver;
    public static boolean isAKeyAssistant(String username){
        // Matches "customerservice" anywhere in the name, for example inside a full JID.
        if(TextUtils.isEmpty(username))return false;
        if(username.contains("customerservice"))
            return true;
        return false;
    }

    public static boolean isChina(String countryCode) {
        return "86".equals(countryCode);
    }

    /**
     * 判断是否是手机号
     */
    public static boolean isMobileNumber(TextView edit) {
        String mobile = edit.getText().toString();
        // All whitespace is removed before checking, so "138 0000 0000" is validated as 11 digits.
        mobile = mobile.replaceAll("\\s*", "");
        if (!IdCardUtils.Companion.isMobileNumber(mobile)) {
            edit.setFocusable(true);
            edit.requestFocus();
            edit.setError(ResourceUtils.getString(BroadcastHelper.get().getResources(), StringRes.phone_number_form_error));
            return false;
        }
        return true;
    }

    public static boolean isCountryMobileNumber(TextView edit) {
        String mobile = edit.getText().toString();
        mobile = mobile.replaceAll("\\s*", "");
        if (!IdCardUtils.Companion.isCountryMobileNumber(mobile)) {
            edit.setFocusable(true);
            edit.requestFocus();
            edit.setError(ResourceUtils.getString(edit.getContext(), StringRes.phone_number_form_error));
            return false;
        }
        return true;
    }

    public static boolean isDeviceScreenLocked(Context context) {
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }


    /**
     * 判断某个Edittext可不可以为空 true空；false不空
     *
     * @param edit 界面上某个EditText
     * @param name 这个EditText的名字
     * @return true, 字符串为空
     */
    public static boolean isEmpty(TextView edit, String name) {
        // Whitespace-only text counts as empty. A true result means empty, and it puts the error
        // on the field and focuses it.
        if (StringUtils.empty(edit.getText().toString().trim())) {
            edit.setFocusable(true);
            edit.requestFocus();
            edit.setError(name + " " + ResourceUtils.getString(BroadcastHelper.get().getResources(), StringRes.can_not_be_empty));
            return true;
        }
        return false;
    }


    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimizations() {
        // Always false below API 23, because the check needs PowerManager support from M on.
        boolean isIgnoring = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context activity = BroadcastHelper.get();
            String packageName = activity.getPackageName();
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
        }
        return isIgnoring;
    }


    //定义支持的几种跳转方式
    public static boolean isKnownType(String type) {
        boolean t = false;
        // Every comparison is evaluated. The result is true if any one matches, and null gives
        // false.
        t |= "userinfo".equals(type);
        t |= "groupinfo".equals(type);
        t |= "channelinfo".equals(type);
        t |= "botinfo".equals(type);
        t |= "url".equals(type);
        t |= "server".equals(type);
        return t;
    }

    /**
     * 判断是否是主线程
     */
    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static boolean isNeedVerifyCertificate(URL ur) {
        // A null URL needs no certificate check.
        if (ur == null)
            return false;
        return isNeedVerifyCertificate(ur.getHost(), ur.getProtocol());
    }

    public static boolean isOutsideSend(String atmRefMsgType) {
        if (TextUtils.isEmpty(atmRefMsgType)){
            return false;
        }
        boolean isOpen = false;
        // Any value with at least one character on each side of a slash counts, for example
        // "image/png" or "a/b/c". The literal "outside_send" also counts. Null or empty returns
        // false.
        if (atmRefMsgType.matches("(.)+/(.)+")){
            isOpen = true;
        }
        if ("outside_send".equals(atmRefMsgType)){
            isOpen = true;
        }
        return isOpen;
    }

    public static boolean isPackageInstalled(String packageName, PackageManager pm) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // An installed but disabled package returns false.
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String isValidPhoneNumberLength(String countryCode, String phoneNum, boolean showToastInReactiveX) {
        String result = ResourceUtils.getString(BroadcastHelper.getResource(), StringRes.illegal_phone_number);
        // Only "86" and "852" get a length check: 11 digits for "86" and 8 for "852". Every other
        // country code passes. An empty result means valid. For example, ("86", "1380000000") has
        // 10 digits and returns the illegal-number text.
        if((!"86".equals(countryCode) || phoneNum.length() == 11)
                && (!"852".equals(countryCode) || phoneNum.length() == 8)) {
            result = "";
        }
        // The toast is sent only for an invalid number, and only when the caller asks for it. The
        // message is returned either way.
        if (!result.isEmpty()&&showToastInReactiveX)
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(result));
        return result;
    }

    /**
     * 是否是Wifi网络连接
     */
    public static boolean isWifiNetwork() {
        ConnectivityManager cm = (ConnectivityManager) BroadcastHelper.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as not Wi-Fi.
        if (info == null) {
            Log.w(TAG, "network info is null");
            return false;
        }
        int networkType = info.getType();
        return ConnectivityManager.TYPE_WIFI == networkType;
    }

    @SuppressLint("CheckResult")
    private static void checkAutoAddFriend(String toUser, boolean needStartLock) {
        User user = UserManager.getInstance().getUserByPhone(toUser);
        if (user != null){
            // A zero-second timer moves the chat start onto the main thread asynchronously. This
            // happens even when the user is already known.
            z.timer(0, TimeUnit.SECONDS, ed.b_2.io()).observeOn(gc.a_2.mainThread()).subscribe((y) ->
                    startChatWithUser(user, needStartLock, y));
        }else {
            Log.i(TAG, "check time-start:"+System.currentTimeMillis());
            UserManager.getInstance().requestAutoAddFriend(toUser, null, "phone");
            generateAutoAddFriendSub(toUser, needStartLock, false, null);
            UserManager.getInstance().checkRequestAddFriend();
        }
    }

    /**
     * Always throws, and the b0_2 argument is ignored.
     */
    private static void throwQrCodeTypeError(b0_2 s) throws Exception {
        throw new RuntimeException(ResourceUtils.getString(AKApplication.getResourceForString(), StringRes.error_qr_code_type));
    }

    private static void dismissAlertDialog(AKeyDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    public static int judgeFileSize(Uri uri) {
        return judgeFileSize(FileUtil.getPath(BroadcastHelper.get(), uri));
    }
    public static boolean judgeThePermission(String Permission) {
        boolean isCanUse = true;
        // 先判断有没有权限
        if (Build.VERSION.SDK_INT >= 33){
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(Permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(Permission)){
                Permission = Manifest.permission.READ_MEDIA_IMAGES;
            }
        }
        isCanUse = AKApplication.instance.getPackageManager().checkPermission(Permission, AKApplication.getAsimPackageName()) == PackageManager.PERMISSION_GRANTED;
        return isCanUse;
    }

    @SuppressLint("CheckResult")
    private static void checkAutoJoinGroup(String groupName, boolean needStartLock) {
        if (GroupManager.getInstance().isGroupExist(groupName)){
            z.timer(0, TimeUnit.SECONDS, ed.b_2.io()).observeOn(gc.a_2.mainThread()).subscribe((y) ->
                    startGroupChat(groupName, needStartLock, y));
        }else {
            Log.i(TAG, "check time-start:"+System.currentTimeMillis());
            GroupManager.getInstance().requestAutoJoinMUC(groupName);
            setAutoJoinMucObserver(groupName, needStartLock);
            GroupManager.getInstance().checkRequestJoinMUC(groupName);
        }
    }

    private static void throwQrCodeFormatError(b0_2 s) throws Exception {
        throw new RuntimeException(ResourceUtils.getString(AKApplication.getResourceForString(), StringRes.error_qr_code_type));
    }

    private static void updateGroupManagerOnServer(Group group, User sUser, boolean set, b0_2 s) throws Exception {
        String[] args = new String[]{sUser.getName(), ""+set};
        String[] params = new String[] { "group_manager" };
        String result = GroupManager.getInstance().updateGroupInfoToServer(group, params, args);
        s.onNext(result);
        s.onComplete();
    }

    /**
     * The observer is held in one static field, so starting a new join replaces any earlier
     * pending observer.
     */
    private static void setAutoJoinMucObserver(String groupName, boolean needStartLock) {
        autoJoinMucObserver = new ApiObserver<String>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.w(TAG, "check time-on error:"+System.currentTimeMillis());
            }

            @Override
            public void onNext(String s) {
                Log.i(TAG, "auto join muc complete");
                // The group is checked again once the join reports. The request is cleared only
                // when there is an activity to open the chat from. The lock can still start when
                // no activity exists.
                if(GroupManager.getInstance().isGroupExist(groupName)){
                    Activity topActivity = AKApplication.getTopActivity();
                    if(topActivity != null){
                        GroupManager.getInstance().clearAutoJoinMUCRequest();
                        startChatActivity(topActivity, StringUtils.getGroupNameBySimpleName(groupName), null, "group", null);
                    }else {
                        Log.w(TAG, "activity size error");
                    }
                    if(needStartLock)AKeyManager.getInstance().maybeStartLock();
                }else {
                    Log.w(TAG, "do not exist in my group list:"+groupName);
                }
            }

            @Override
            public void onComplete() {

            }
        };
    }

    private static void emitUser2(User user, b0_2 s) throws Exception {
        s.onNext(user);
        s.onComplete();
    }

    private static void setGroupManagerRole(AKeyDialog alertDialog, Activity activity, Group group, User sUser, boolean set, GroupUser gu, View v) {
        alertDialog.dismiss();
        AKeyPGDialog pgDialog = new AKeyPGDialog(activity);
        pgDialog.setMessage(ResourceUtils.getString(activity, StringRes.please_wait));
        pgDialog.show();
        // The server call runs on the io scheduler and the result is handled on the main thread.
        // Only the exact string "success" updates the local group. Any other string is shown as a
        // toast.
        z.<String>create((s)->updateGroupManagerOnServer(group, sUser, set, s)).observeOn(gc.a_2.mainThread()).subscribeOn(ed.b_2.io()).subscribe(new ApiObserver<String>() {
            @Override
            public void onComplete() {
                pgDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                pgDialog.dismiss();
                e.printStackTrace();
            }

            @Override
            public void onNext(String s) {
                if("success".equals(s)){
                    String tips;
                    if(set){
                        group.getMemberByName(sUser.getName()).setGroupRole("group_manager");
                        GroupUser setManager = new GroupUser(sUser);
                        setManager.setmNickname(gu.getmNickname());
                        group.getmGroupManagerMap().put(sUser.getName(),setManager);
                        tips = "你将"+sUser.getNickName()+"设为管理员";
                    }else {
                        group.getMemberByName(sUser.getName()).setGroupRole("");
                        group.getmGroupManagerMap().remove(sUser.getName());
                        tips = "你取消了"+sUser.getNickName()+"的管理员身份";
                    }
                    // The tips message is stamped with DateUtils.getRightTime() rather than the
                    // device clock.
                    long nowDate = DateUtils.getRightTime();
                    MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),group.getName(),"group","recv_message",nowDate,tips,false);

                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.success));
                    EventBusUtils.sendEvent(new GroupInfoChangedEvent(group));
                    EventBusUtils.sendEvent(new NameEvent(group.getName()));
                }else {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(s));
                }
            }
        });
    }

    public static ArrayList<FolderPreviewItem> listFolderItem(ChatMessage msg) {
        String folderPath = getUnzipFolderPath(msg);
        return listFolderItem(folderPath, msg);
    }

    public static void loadBitmap(ChatMessage msg, ImageView v, Bitmap map, boolean skipResize, int[] vxas) {
        loadChatMessageBitmap(msg, v, map, false, skipResize, vxas);
    }

    public static z<Bitmap> loadBitmapWithRx(String localPath) {
        return z.create((s)->loadBitmapFromFile(localPath, s));
    }

    public static void loadChatMessageBitmap(ChatMessage currentMsg, ImageView contentImage, Bitmap bitmap, boolean isRef, boolean skipResize, int[] vxas) {
        //先检查一下，有没有保存到本地的文件
        Log.i(TAG, "loadChatMessageBitmap msg id:" + currentMsg.getUniqueId());
        String localPath = GlideImageManager.getInstance().getCachedPath(currentMsg.getUniqueId(), isRef);
        // The view is sized before the source is chosen, so the cached and the loaded paths both
        // draw into the same dimensions.
        if(!skipResize) GlideImageManager.getInstance().refreshImageViewWH(contentImage, currentMsg, vxas);

        if(!TextUtils.isEmpty(localPath)){
            File file = new File(localPath);
            // A cached file under 10 bytes is deleted and treated as missing, so the image is
            // fetched again by ChatImageLoadTask instead of showing a broken file. For example, a
            // 4-byte file is removed and localPath becomes empty.
            if(file.exists() && file.length() < 10L){
                file.delete();
                localPath = "";
            }
        }
        if (!TextUtils.isEmpty(localPath)) {
            GlideImageManager.getInstance().displayChatMessageImage(localPath, ColorRes.image_loading, contentImage, currentMsg, vxas, isRef);
            Log.w(TAG, "load image from cached local path:" + currentMsg.hashCode() + ",id:" + currentMsg.getUniqueId());
        } else {
            Log.i(TAG, "loadChatMessageBitmap ,local path is null,do work");
            ChatImageLoadTask task = new ChatImageLoadTask(skipResize);
            // The given bitmap stays in place as a placeholder until the task finishes.
            contentImage.setImageBitmap(bitmap);
            task.setCurrentMsg(currentMsg);
            task.setIsRefMsg(isRef);
            task.setWH(vxas);
            task.execute();
        }
    }

    /**
     * A null attachment, an empty ref body or an unparsable body returns null. Fields from the
     * parsed body win, and the outer attachment fills only blanks and a refSeq of -1. RefMsgHead
     * always comes from the outer attachment.
     */
    public static Attachment loadRefAttachment(Attachment currentMsgAttachment) {
        if(currentMsgAttachment == null){//没有有效的attachment
            Log.w(TAG, "attachment is null");
            return null;
        }
        String jsonBody = currentMsgAttachment.getRefBody();
        if(!StringUtils.isEmptyString(jsonBody)){
            Attachment ra = Attachment.loads(jsonBody);
            if(ra != null){//解析成功，则填充其他的属性
                ra.setRefMsgHead(currentMsgAttachment.getRefMsgHead());
                if(TextUtils.isEmpty(ra.getRefUid())) ra.setRefUid(currentMsgAttachment.getRefUid());
                if(TextUtils.isEmpty(ra.getRefSrc())) ra.setRefSrc(currentMsgAttachment.getRefSrc());
                if(TextUtils.isEmpty(ra.getRefMsgType())) ra.setRefMsgType(currentMsgAttachment.getRefMsgType());
                if(ra.getRefSeq() == -1) ra.setRefSeq(currentMsgAttachment.getRefSeq());
            }
            return ra;
        }
        return null;
    }

    public static void logException(Throwable e) {
        Log.w(TAG, "error message is " + e.getMessage());
        StackTraceElement[] stackTE = e.getStackTrace();
        if (stackTE != null) {
            for (StackTraceElement ste : stackTE) {
                Log.w("thread:" + Thread.currentThread().getName(), ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
            }
        }
    }

    public static void logForTranslate(HashMap<String, String> map) {
        try {
            if (map.containsKey("tt")) {
                // "tt" arrives as a start time in milliseconds and is replaced by the elapsed
                // time. For example, "1000" with the clock at 1500 becomes "500". A non-numeric
                // value is caught, "tt" is left as it was, and the map is still logged.
                Long startTime = Long.valueOf(map.get("tt"));
                long count = System.currentTimeMillis() - startTime;
                map.put("tt", count + "");
            }
        } catch (Exception e) {
            Log.i(TAG, "logForTranslate failed");
        }
        AKCCheckPoint.aliyunLog2(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_TRANSLATE.getValue());
    }

    public static void logNormalAppAction(boolean isGroup, String chatTo, AppAction appAction, String message, long l) {
        logNormalAppAction(isGroup, chatTo, appAction, message, l, new HashMap<>());
    }

    public static void logRXException(Throwable e) {
        logException(e);
        if(e instanceof AKStrException)EventBusUtils.sendEvent(ToastEvent.newToastEvent(((AKStrException)e).des));
    }

    public static void logRemoteDestroyAction(boolean isGroup, String chatTo, AppAction appAction) {
        try{
            // Only the part before "@" is kept, so a JID and a bare username produce the same log
            // key.
            if(!TextUtils.isEmpty(chatTo) && chatTo.contains("@"))
                chatTo = chatTo.split("@")[0];//统一用用户名做参数
            ArrayList<String> versions = new ArrayList<>();
            versions.add("global_roles");
            Group group = null;
            if(isGroup){
                group = GroupManager.getInstance().getGroupBySimpleName(chatTo);
            }
            HashMap<String,String> info = new HashMap<>();
            JSONObject data = new JSONObject();
            String roleId = UserManager.getInstance().getUserMe().getUser_role_id();
            if(TextUtils.isEmpty(roleId))roleId = "none";
            data.put("r", roleId);
            if(isGroup && group != null){
                versions.add("groups_list");
                data.put("gv", group.getmVersionCode());
                data.put("g", group.isAllowRemoteDestroy() ? "1":"0");
            }
            SparseArray<Long> times = SyncManager.getSingleton().getSyncInfoVersionCode(versions);
            if(times != null){
                // A missing entry fails on unboxing. The outer catch then skips the whole log call
                // rather than sending partial data.
                long roleTime = times.get(11);
                // The group version is added only when a group was found, because "groups_list" is
                // requested only in that case.
                if(versions.contains("groups_list"))data.put("glv", times.get(5).longValue());
                data.put("rv", roleTime);
            }
            generalAppActionMap(info, chatTo, (isGroup ? "1":"0"),
                    appAction, data.toJSONString(), 0);
            AKCCheckPoint.aliyunLog(info, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_APP_ACTION.getValue());
        }catch (Exception e){
            Log.e(TAG, "logRemoteDestroyAction failed,e is "+e.getMessage());
        }
    }

    /**
     * Fallback order is member display name, then contact nickname, then the logged-out text.
     */
    private static String getGroupUserDisplayName(Group gup, String s, Activity activity) {
    GroupUser gu = gup.getMemberByName(s);
    String name;
    if(gu != null)name = UserNameUtils.getGroupUserDisplayNameWithoutOrgGroupIgnorRemark(gu);
    else {
        User contactUser = UserManager.getInstance().getUserInfoByName(s, false, false);
        if(contactUser != null)name = contactUser.getNickName();
        else name = ResourceUtils.getString(activity, StringRes.the_account_was_logout);
    }
    return name;
}

    private static void throwUserNotFoundError(b0_2 emitter) throws Exception {
        throw new RuntimeException(StringUtils.getStrByResId(StringRes.not_find_user));
    }

    private static void dismissConfirmDialog(AKeyDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    /**
     * Muting requests transient focus and unmuting abandons it. Both pass no listener. Returns
     * true only when the request is granted. A null context returns false.
     */
    public static boolean muteAudioFocus(Context context, boolean bMute) {
        if (context == null) {
            Log.d("ANDROID_LAB", "context is null.");
            return false;
        }
        boolean bool = false;
        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if (bMute) {
            int result = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            bool = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            int result = am.abandonAudioFocus(null);
            bool = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        Log.d("ANDROID_LAB", "pauseMusic bMute=" + bMute + " result=" + bool);
        return bool;
    }

    private static void emitUserOnSubscribe(User targetUser, b0_2 emitter) throws Exception {
        emitter.onNext(targetUser);
        emitter.onComplete();
    }

    private static void openImageGridForResult(IBaseActivity baseActivityForView, String purpose, int maxNum, Integer type) throws Exception {
        // Type 0 opens nothing. Type 2 sets the partial-media flag to true, and any other type
        // sets it to false. A null type throws NullPointerException when it is unboxed for the
        // comparison.
        if (type == 0) {
            return;
        }
        Intent intent = new Intent(baseActivityForView.getContext(), ImageGridViewActivity.class);
        if (!TextUtils.isEmpty(purpose)) intent.putExtra("purpose", purpose);
        // A negative maxNum leaves the extra out, so the picker uses its own default.
        if (maxNum >= 0) intent.putExtra("maxNum", maxNum);
        intent.putExtra("READ_MEDIA_VISUAL_USER_SELECTED", type == 2);
        // The result comes back with request code 17, so the caller's onActivityResult must match
        // on 17.
        baseActivityForView.getActivity().startActivityForResult(intent, 17);
    }


    /**
     * Null or empty arguments never encrypt. Groups follow AKeyManager.isSecurity(). Channel, bot
     * and feedback chats never encrypt. One-to-one chats encrypt only when the peer has a binding
     * ID and security is on.
     */
    public static boolean needEncryption(String chatType, String sendTo) {
        if (TextUtils.isEmpty(chatType) || TextUtils.isEmpty(sendTo)) {
            Log.w(TAG, "illegal params,chat type:" + chatType + ",with:" + sendTo);
            return false;
        }
        boolean needEncrypt = false;
        if ("group".equals(chatType)) { //群组消息
            needEncrypt = AKeyManager.isSecurity();
        } else if("channel".equals(chatType)) {//频道消息
            needEncrypt = false;
        } else if("bot".equals(chatType)){//和机器人聊天
            needEncrypt = false;
        } else if ("feedback".equals(chatType)) {
            needEncrypt = false;
        } else {//单聊的
            String userName = UserManager.getInstance().getUserNameByJid(sendTo);
            User user;
            // A chat with one's own account resolves to getUserMe() rather than to the contact
            // list.
            if (AccountManager2.getInstance().getUsername().equals(userName)) {
                user = UserManager.getInstance().getUserMe();
            } else {
                user = UserManager.getInstance().getContacterByUserName(userName);
            }
            if (user == null) {
                Log.w(TAG, "get user is null,name:" + userName + ",with:" + sendTo);
                return false;
            }
            String key = user.getBindingID();
            // Assistant accounts are never encrypted, even when they have a binding ID.
            if (isAKeyAssistant(user.getJID())) {
                return false;
            }
            if (!TextUtils.isEmpty(key) && AKeyManager.isSecurity()) {
                needEncrypt = true;
            }
        }
        return needEncrypt;
    }

    public static boolean needSpeakerMode(SensorEvent event,float MaximumRange) {
        float[] its = event.values;
        boolean needOpenSpeaker = false;
        float value = its[0] ;
        // With a maximum range of 4, the readings 7 and 3 are mapped explicitly: 7 opens the
        // speaker and 3 closes it. Any other reading follows the general rule below, where any
        // positive value opens the speaker and 0 or less uses the earpiece.
        if (MaximumRange==4&&value==7) {
            needOpenSpeaker = true;
        }else if (MaximumRange==4&&value==3){
            needOpenSpeaker = false;
        }else {
            if (value > 0.0) {
                needOpenSpeaker = true;
            } else {
                needOpenSpeaker = false;
            }
        }
        return needOpenSpeaker;
    }

    /**
     * A number without a leading "00" is taken as Chinese. For example, "13800000000" becomes "+86
     * 13800000000".
     */
    public static String newShowPhone(String phoneNormal, List<String> listCountry){
        if (phoneNormal == null) return "";
        //增加带00情况的处理
        if (!phoneNormal.startsWith("00")){//在中国的
            phoneNormal = "+86 "+phoneNormal;
        }else {//在国外的和在中国的电话，都在此处处理
            // listCountry must hold at least two entries, or get(1) throws. A number that does not
            // start with "00" plus that code is returned unchanged. For example, "0085212345678"
            // with code "852" becomes "+852 12345678".
            if (listCountry==null) return phoneNormal;
            // the country code is the second entry of the list
            String countryCode = listCountry.get(1);
            if(phoneNormal.startsWith("00"+countryCode)){
                String subStr = phoneNormal.substring(("00"+countryCode).length());
                return "+"+countryCode+" " + subStr;
            }
        }
        return phoneNormal;
    }

    /**
     * True unless the activity is the pattern lock, a call screen, an add-box screen, or one of
     * MaskManager's in-app activities.
     */
    private static boolean isNotRestrictedActivity(Activity activity) {
        return !((activity instanceof PatternLockActivity) || (activity instanceof ThreeTeeCallActivity)|| (activity instanceof CallActivity)||(activity instanceof AddBoxActivity)||(activity instanceof DealAddBoxActivity) ||
                MaskManager.Companion.getInstance().inAppActivities(activity));
    }
}
