package ak.im.utils;

import ak.application.AKApplication;
import ak.im.NewMediaRecordActivity;
import ak.im.module.AKChannel;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.BurnMsgViewActivity;
import ak.im.ui.activity.ChatImagePreviewActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.ImagePreviewActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import ak.im.ui.view.AppChooserAdapter;
import ak.im.ui.view.OpenFileDialog;
import ak.im.uitls.AKCCheckPoint;
import ak.view.AKeyDialog;
import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.artifex.mupdf.viewer.DocumentActivity;
import com.asim.protobuf.Akeychat;

import reactive.Observable;
import reactive.ObservableEmitter;

import codec.Base64Codec;
import codec.CommonStrings;

import ak.im.event.SwitchToMainEvent;
import ak.im.event.ToastEvent;
import ak.im.res.BroadcastHelper;
import res.StringRes;

import observer.BaseObserver;

import scheduler.Schedulers;
import androidscheduler.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import functions.Function;
import org.libreoffice.androidlib.LOActivity;
import org.pjsip.pjsua2.app.VoIpManager;

public final class AkeyChatUtils {
    private static String TAG = "AkeyChatUtils";
    private static Context appContext = AKApplication.appContext;
    private static int defaultValue = 55;

    private static void emitGroupToSubscriber(final Group group, ObservableEmitter emitter) throws Exception {
        emitter.onNext(group);
        emitter.onComplete();
    }

    private static void emitGroupAndComplete(final Group group, ObservableEmitter emitter) throws Exception {
        emitter.onNext(group);
        emitter.onComplete();
    }

    private static Object findChannelInList(String name, ArrayList list) throws Exception {
        for (AKChannel channel : (ArrayList<AKChannel>) list) {
            if (name.equals(channel.name)) {
                return channel;
            }
        }
        return null;
    }

    public static void openBurnMessage(Activity activity, ChatMessage message) {
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }
        Intent intent = new Intent();
        String type = message.getType();
        String chatType = message.getChatType();
        intent.putExtra("burn_message_left_or_right_tag", "right");
        intent.putExtra("burn_message_single_or_group_tag", chatType);
        intent.putExtra("message.im.key", message.getUniqueId());
        MessageManager.addOneMsgIntoTmp(message);
        if ("image".equals(type)) {
            intent.setClass(appContext, ImagePreviewActivity.class);
        } else if ("video".equals(type)) {
            intent.setClass(appContext, VideoPreviewActivity.class);
        } else {
            intent.setClass(appContext, BurnMsgViewActivity.class);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens a local file in another app. A non-empty mimeTypeHint is used as is, otherwise the
     * type is detected from the path. A missing file only shows a toast.
     */
    public static void openFile(Activity activity, String filePath, ChatMessage message, String mimeTypeHint) {
        if (FileUtil.isFileExist(filePath)) {
            Observable.just(filePath).map(new Function<String, String>() {
                @Override
                public String apply(@NonNull String path) throws Exception {
                    // vault files are copied to a temp file before they can be shared with other apps
                    if (FileUtil.isVaultPath(path)) {
                        Log.i("testapi", "install is ");
                        // API 24 and above use copyVaultFileToTemp. API 23 and below use the
                        // Android 6 variant.
                        if (Build.VERSION.SDK_INT > 23) {
                            File file = FileUtil.copyVaultFileToTemp(path);
                            path = file.getPath();
                        } else {
                            File file = FileUtil.copyVaultFileToTempForAndroid6(path);
                            path = file.getPath();
                        }
                    }
                    return path;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<String>() {
                @Override
                public void onError(Throwable e) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.abkey_update_down_firmware_error)));
                }

                @Override
                public void onNext(@NonNull String path) {
                    String mimeType;
                    if (TextUtils.isEmpty(mimeTypeHint)) {
                        mimeType = FileUtil.getMIMEType(path);
                    } else {
                        mimeType = mimeTypeHint;
                    }
                    File file = new File(path);
                    Uri uri = AkeyChatUtils.getUriByFileProvider(activity, file);
                    // When no content Uri can be built for the file, nothing is opened and nothing
                    // is shown.
                    if (uri == null) {
                        return;
                    }
                    Intent intent = new Intent();
                    // 1 is FLAG_GRANT_READ_URI_PERMISSION and 268435456 is FLAG_ACTIVITY_NEW_TASK.
                    // The receiving app needs read access to the provider Uri.
                    intent.addFlags(1);
                    intent.addFlags(268435456);
                    intent.setAction("android.intent.action.VIEW");
                    if ("*/*".equals(mimeType)) {
                        if (message != null) {
                            String type = message.getType();
                            if ("image".equals(type)) {
                                mimeType = "image/*";
                            } else if ("video".equals(type)) {
                                mimeType = "video/*";
                            }
                        }
                    }
                    Log.i(TAG, "openFile Type:" + mimeType + ",src:" + path + "," + uri.getEncodedPath());
                    intent.addFlags(1);
                    intent.setDataAndType(uri, mimeType);
                    ResolveInfo selected = null;
                    List<ResolveInfo> list;
                    try {
                        // 131072 is PackageManager.MATCH_ALL. A failed query is treated like an
                        // empty list.
                        list = activity.getApplicationContext().getPackageManager().queryIntentActivities(intent, 131072);
                    } catch (Exception e) {
                        e.printStackTrace();
                        list = null;
                    }
                    if (list != null && list.size() != 0) {
                        Context applicationContext = activity.getApplicationContext();
                        // app the user chose earlier for this mime type
                        String selectOpenFileAppInfo = AccountManager2.getInstance().getSelectOpenFileAppInfo(mimeType);
                        "application/vnd.android.package-archive".equals(mimeType);
                        if (!TextUtils.isEmpty(selectOpenFileAppInfo)) {
                            JSONObject object = JSON.parseObject(selectOpenFileAppInfo);
                            String pkg = object.getString("pkg");
                            // When isAlways is false, the saved app is only preselected in the
                            // chooser. When isAlways is true and that app is still in the list, it
                            // is launched directly and no chooser is shown.
                            if (!object.getBoolean("isAlways")) {
                                for (ResolveInfo candidate : list) {
                                    if (candidate.activityInfo.packageName.equals(pkg)) {
                                        selected = candidate;
                                        break;
                                    }
                                }
                            } else {
                                for (ResolveInfo candidate : list) {
                                    if (candidate.activityInfo.packageName.equals(pkg)) {
                                        AkeyChatUtils.startTargetActivityForOpenFile(activity, mimeType, uri, candidate);
                                        return;
                                    }
                                }
                            }
                        }
                        // This is reached when there is no saved choice or the saved package no
                        // longer resolves. The user then picks from every app that matched.
                        AppChooserAdapter adapter = new AppChooserAdapter(applicationContext, list);
                        adapter.setSelectedApp(selected);
                        OpenFileDialog dialog = new OpenFileDialog(activity);
                        dialog.setUri(uri);
                        dialog.setType(mimeType);
                        dialog.setmAdapter(adapter);
                        dialog.show();
                        return;
                    }
                    // When no app matched at all, the bare intent is tried anyway.
                    // ActivityNotFoundException becomes a toast.
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.file_cannotopen)));
                    }
                }
            });
        } else {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.file_unex)));
        }
    }

    /**
     * Opens a file inside the app when a viewer exists. For image and video messages the message
     * type decides the viewer, not the file extension.
     */
    public static void openFilePreview(Activity activity, String filePath, ChatMessage message) {
        if (FileUtil.isFileExist(filePath)) {
            Log.w(TAG, "open file to preview1: " + filePath);
            Attachment attachment = message.getAttachment();
            boolean readOnly = attachment != null ? attachment.isReadOnly() : false;
            String fileType;
            if ("image".equals(message.getType())) {
                fileType = "picture";
            } else if ("video".equals(message.getType())) {
                fileType = "video";
            } else {
                fileType = FileUtil.getFileType(filePath, false);
            }
            // Routing: pdf, xps and epub go to DocumentActivity. Office types go to LOActivity.
            // picture goes to the image preview. video and audio go to the video preview. web and
            // txt go to the web activity. zip goes to the folder preview. Anything else is opened
            // externally unless the message may not be saved.
            if (!fileType.equals("pdf") && !fileType.equals("xps") && !fileType.equals("epub")) {
                if (!fileType.equals("word") && !fileType.equals("ppt") && !fileType.equals("excel") && !fileType.equals("document")) {
                    if (fileType.equals("picture")) {
                        Intent intent = new Intent();
                        ArrayList<String> msgIds = new ArrayList<>();
                        msgIds.add(message.getUniqueId());
                        intent.putStringArrayListExtra("message.im.key", msgIds);
                        // The whole message object is passed under the "count" key, next to the id
                        // list.
                        intent.putExtra("message.im.key.count", message);
                        intent.putExtra("attachment.file.path.key", filePath);
                        intent.setClass(appContext, ChatImagePreviewActivity.class);
                        startActivityWithoutAnimation(activity, intent);
                    } else if (!fileType.equals("video") && !fileType.equals("audio")) {
                        if (!fileType.equals("web") && !fileType.equals("txt")) {
                            if (fileType.equals("zip")) {
                                if (FileUtil.isVaultPath(filePath)) {
                                    File file = FileUtil.copyVaultFileToTemp(filePath);
                                    // If the vault copy returns null, the original vault path is
                                    // used for the preview.
                                    if (file != null) {
                                        filePath = file.getAbsolutePath();
                                    }
                                }
                                String zipPath = filePath;
                                // The preview looks the message up by unique id, so it must be in
                                // the temp store before launch.
                                MessageManager.addOneMsgIntoTmp(message);
                                // This needs the main activity to be a live MainActivity, or the
                                // cast fails.
                                startFolderPreviewActivity(((MainActivity) AKApplication.getMainActivity())
                                        .getIBaseActivity(), message.getUniqueId(), zipPath, zipPath, "", readOnly);
                            } else if (UserManager.getInstance().JudgeReadMsgCantSave(message)) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.dlp_file_preview_not_supported)));
                            } else {
                                openFile(activity, filePath, message, null);
                            }
                        } else {
                            startWebActivity(filePath, activity, true);
                        }
                    } else {
                        startVideoPreviewActivity(activity, message, filePath);
                    }
                } else {
                    // office documents are opened with the bundled LibreOffice viewer
                    Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(filePath));
                    intent.addFlags(1);
                    // 2 is FLAG_GRANT_WRITE_URI_PERMISSION, added together with read access for
                    // the edit action.
                    intent.addFlags(2);
                    String packageName = activity.getApplicationContext().getPackageName();
                    intent.setComponent(new ComponentName(packageName, LOActivity.class.getName()));
                    activity.startActivity(intent);
                }
            } else {
                Intent intent = new Intent(activity, DocumentActivity.class);
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(filePath));
                activity.startActivity(intent);
            }
        } else {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.file_unex)));
        }
    }

    public static void openFileUnfied(Activity activity, String filePath, ChatMessage message) {
        boolean readOnly = message.getAttachment() != null && message.getAttachment().isReadOnly();
        String srcUri = message.getAttachment().getSrcUri();
        if (TextUtils.isEmpty(filePath)) {
            filePath = srcUri;
        }
        String mimeType = "image".equals(message.getType()) ? "image/*" : null;
        if (!readOnly) {
            openFile(activity, filePath, message, mimeType);
        } else {
            openFilePreview(activity, filePath, message);
        }
    }

    /**
     * The message is put into the temp store before the list activity starts, so it can be found
     * there by unique id.
     */
    public static void prepareTransmitMsg(ChatMessage msg, Activity base) {
        if (msg == null || base == null) {
            Log.w(TAG, "msg is is null or base is null:" + msg);
            return;
        }
        Intent intent = new Intent(base, RecentChatListActivity.class);
        intent.putExtra("purpose", "dHJhbnNtaXQtbmV3LW1zZw==");
        MessageManager.addOneMsgIntoTmp(msg);
        intent.putExtra("message.im.key", msg.getUniqueId());
        base.startActivity(intent);
    }

    public static void prepareTransmitArticle(IMMessage.ArticleMsgInfo article, Activity base) {
        if (article == null || base == null) {
            Log.w(TAG, "article or base is null:" + article);
            return;
        }
        Intent go = new Intent(base, RecentChatListActivity.class);
        go.putExtra("purpose", "dHJhbnNtaXQtYQ==");
        // The article object itself travels in the intent. It is not placed in the temp store.
        go.putExtra("a-m-k", article);
        base.startActivity(go);
    }

    /**
     * Nothing happens unless checkIsConnected() is true. A meeting is launched with a one-entry
     * jid list; otherwise a user is chosen for a one-to-one call.
     */
    public static void prepareAVCall(Activity baseActivity, String toJid, boolean isVideoCall, boolean isMeeting) {
        boolean isConnected = checkIsConnected();
        if (!isConnected){
            return;
        }
        if (isMeeting) {
            ArrayList<String> jidList = new ArrayList<>();
            jidList.add(toJid);
            VoIpManager.getInstance().launchAVConference(jidList, null, isVideoCall, isMeeting);
        }else{
            selectUserForAVCall(baseActivity, toJid, isVideoCall);
        }
    }

    /**
     * This always throws. Inside Observable.create the exception reaches the subscriber's onError
     * with the not-found text.
     */
    private static void errorGroupNotFound(ObservableEmitter emitter) throws Exception {
        throw new RuntimeException(ResourceUtils.getString(AKApplication.getResourceForString(), StringRes.not_find_group));
    }

    /**
     * "empty" maps to the group-not-found text and "error" to the network failure text. Any other
     * value becomes the exception message as it is.
     */
    private static void throwResponseError(Object res, ObservableEmitter emitter) throws Exception {
        if ("empty".equals(res)) {
            throw new RuntimeException(StringUtils.getStrByResId(StringRes.not_find_group));
        } else if ("error".equals(res)) {
            throw new RuntimeException(StringUtils.getStrByResId(StringRes.net_err_op_failed));
        } else {
            throw new RuntimeException(res.toString());
        }
    }

    /**
     * Any result other than "C-S-M-P" is thrown as the exception message. The check is made with
     * "never_burn".
     */
    private static ChatMessage checkMessageSendPermission(String recipientsId, String type, ChatMessage msg) throws Exception {
        String perResult = checkSendMessagePermission(recipientsId, type, msg.getType(), "never_burn");
        if (!"C-S-M-P".equals(perResult)) {
            throw new IllegalStateException(perResult);
        } else {
            return msg;
        }
    }

    /**
     * The progress dialog is shown first, and nothing in this method dismisses it. Contact and
     * server lookups run synchronously on the calling thread before any Observable exists; only
     * the emission is deferred.
     */
    public static Observable<Object> recogniseCardInfo(IMMessage.CardInfo info, IBaseActivity baseActivity) {
        Log.i(TAG, "recognise card info:" + info.toString());
        String cardType = info.cardType;
        String akeyId = info.akeyId;
        String name = info.name;
        String searching = StringUtils.getStrByResId(StringRes.searching);
        User user = null;
        baseActivity.showPGDialog(null, searching, true);
        // Lookup order is: local contact, then stranger by name, then by akeyId. The first
        // non-null result wins.
        if ("single".equals(cardType)) {
            if (name != null) {
                User contact = UserManager.getInstance().getContacterByUserName(name);
                if (contact != null) {
                    return Observable.create(emitter -> emitUser(contact, emitter));
                }
                user = UserManager.getInstance().getOneStrangerFormServer(name);
            }
            if (user == null && akeyId != null) {
                user = UserManager.getInstance().queryUserFromServer(akeyId);
            }
            if (user == null) {
                Log.w(TAG, "  searchedUser is null ");
                return Observable.create(emitter -> failUserNotFound(emitter));
            }
            String userName = user.getName();
            // A stranger is cached in memory unless it is already a contact, so later lookups by
            // name find it.
            if (!UserManager.getInstance().contactersContainsKey(userName)) {
                UserManager.getInstance().addOneStrangerIntoRam(user);
            }
            User searchedUser = user;
            return Observable.create(emitter -> emitUserValue(searchedUser, emitter));
        }
        if ("group".equals(cardType)) {
            Group localGroup = GroupManager.getInstance().getGroupBySimpleName(name);
            if (localGroup != null) {
                return Observable.create(emitter -> emitGroup(localGroup, emitter));
            }
            // The server is only asked when the connection is effective. Without one, a group card
            // ends in failReadCard.
            if (XMPPConnectionManager.Companion.getInstance().isEffective()) {
                Object result = GroupManager.getInstance().queryStrangeGroupFromServer(name);
                if (result instanceof SparseArray) {
                    // groups from the server are keyed by the hash of the simple name
                    Group group = (Group) ((SparseArray) result).get(name.split("@")[0].hashCode());
                    return Observable.create(emitter -> emitGroupOrFail(group, emitter));
                }
                if (result instanceof String) {
                    return Observable.create(emitter -> failWithMessage(result, emitter));
                }
            }
        } else {
            if ("channel".equals(cardType)) {
                // The first search result whose name equals the card name is used.
                return ChannelManager.getSingleton()
                        .searchChannelFromServer(name, Akeychat.ChannelQueryRequestType.ChannelInnerIdType)
                        .map(list -> findChannelByName(name, list));
            }
            if ("bot".equals(cardType)) {
                return BotManager.getSingleton().searchBotFromServer(name, Akeychat.BotQueryRequestType.BotInnerIdType)
                        .map(list -> findBotByName(name, list));
            }
        }
        // Unknown card types also end here.
        return Observable.create(emitter -> failReadCard(emitter));
    }

    public static void recogniseQRCode(String imagePath, IBaseActivity baseActivity, Activity activity) {
        baseActivity.showPGDialog(null, StringUtils.getStrByResId(StringRes.recognising_qr__code));
        // Decoding runs on the io scheduler and the result is handled on the main thread.
        QRCodeUtils.recognizeQRCode(imagePath).flatMap(qrData -> flatQrData(qrData)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(generateUGCHandleSubscriber(baseActivity, activity, false, null));
    }

    public static void registerNewReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            // 2 is Context.RECEIVER_EXPORTED. The overload that takes flags exists from API 33.
            context.registerReceiver(receiver, filter, 2);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * When the flag is true, the rationale dialog is shown. The camera is only requested if
     * handlePermissionDenied returns true. When the flag is false, a missing RECORD_AUDIO grant is
     * stored as false in MMKV.
     */
    private static void checkCameraPermission(IBaseActivity baseActivity, Boolean isAccessCamera) throws Exception {
        if (isAccessCamera) {
            Log.debug("权限", "here" + Thread.currentThread().getName());
            boolean showDialog = AkeyChatUtils.handlePermissionDenied(baseActivity, ResourceUtils.getString(baseActivity.getContext(), StringRes.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
            if (showDialog) {
                baseActivity.getRxPermissions().request(Manifest.permission.CAMERA).subscribe(flag -> openMediaRecordAfterPermission(baseActivity, flag));
            }
        } else {
            if (!AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)) {
                AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO, false);
            }
        }
    }

    /**
     * If granted, the recorder opens with request code 14 and no transition animation. If denied,
     * false is stored under the CAMERA key.
     */
    private static void openMediaRecordOnPermissionResult(IBaseActivity baseActivity, Boolean isAccessCamera) throws Exception {
        if (isAccessCamera) {
            Intent mediaRecorder = new Intent();
            mediaRecorder.setClass(appContext, NewMediaRecordActivity.class);
            mediaRecorder.putExtra("oem", "boxtalk");
            baseActivity.getActivity().startActivityForResult(mediaRecorder, 14);
            baseActivity.getActivity().overridePendingTransition(0, 0);
        } else {
            AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
        }
    }

    private static void dismissDialog(IBaseActivity baseActivity, View v) {
        baseActivity.dismissAlertDialog();
    }

    private static void dismissAndSwitchToMain(AKeyDialog dialog, Activity activity, View view){
        dialog.dismiss();
        switchToMainActivity(activity);
        EventBusUtils.sendEvent(new SwitchToMainEvent());
    }

    private static void dismissAKeyDialog(AKeyDialog d, View v){
        d.dismiss();
    }

    public static void pickImage(Activity baseActivity) {
        if (baseActivity == null) {
            Log.w(TAG, "activity is null");
            return;
        }
        // Set before leaving for the picker. The result arrives with request code 3.
        AKApplication.isStartingOtherApp = true;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        baseActivity.startActivityForResult(intent, 3);
    }

    /**
     * Only paths under the external SD root are copied into the global cache. For example, with
     * root "/storage/sd", "/data/a.jpg" is returned unchanged. If the root is null it becomes "",
     * every path matches, and every path is copied.
     */
    public static String prepareImageFileBeforeSend(String picturePath) {
        String sdRoot = FileUtil.getExternalSDCardRootDirectory();
        if (sdRoot == null) {
            sdRoot = "";
        }
        if (!picturePath.startsWith(sdRoot)) {
            return picturePath;
        }
        File imageFile = new File(picturePath);
        String targetPath = FileUtil.getGlobalCachePath() + imageFile.getName();
        // A file already at the cache path is not copied onto itself. An IOException is only
        // printed, and the cache path is returned either way.
        if (!picturePath.equals(targetPath)) {
            try {
                FileUtil.copyFile(imageFile, targetPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return targetPath;
    }

    /**
     * regex is a Java regular expression and every match is removed. For example,
     * replaceAll("a1b2", "\\d") gives "ab".
     */
    public static String replaceAll(String text, String regex) {
        String ret = text.replaceAll(regex, "");
        return ret;
    }

    /**
     * Order matters: spaces are removed, the text is turned from hex into a string, and that
     * string is Base64-decoded from UTF-8 bytes. Empty input or any decode failure returns null.
     */
    public static String parseOuterActionData(Intent intent) {
        String b64 = intent.getStringExtra("ak-data");
        if (TextUtils.isEmpty(b64)) {
            Log.w(TAG, "ak-data is empty do not continue");
            return null;
        } else {
            Log.i(TAG, "check data:" + b64);
            String filtered = b64.replaceAll(" ", "");
            String hexedData = CommonStrings.hexToString(filtered);
            String decodedData = null;
            try {
                decodedData = new String(Base64Codec.decode(hexedData.getBytes("utf-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return decodedData;
        }
    }

    private static void openMediaRecordAfterPermission(IBaseActivity baseActivity, Boolean isAccessCamera) throws Exception {
        if (isAccessCamera) {
            Intent mediaRecorder = new Intent();
            mediaRecorder.setClass(appContext, NewMediaRecordActivity.class);
            mediaRecorder.putExtra("oem", "boxtalk");
            baseActivity.getActivity().startActivityForResult(mediaRecorder, 14);
            baseActivity.getActivity().overridePendingTransition(0, 0);
        } else {
            AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
        }
    }

    public static void reportNotifySetting(){
        // Nothing is reported when BroadcastHelper.get() is null.
        if (null==BroadcastHelper.get()) {
            return;
        }
        // Keys s1 to s7 always carry getButtonValue ids 6, 8, 1, 5, 2, 3, 4, in that fixed order.
        HashMap settings = new HashMap<>();
        settings.put("s1", ""+getButtonValue(6));
        settings.put("s2", ""+getButtonValue(8));
        settings.put("s3", ""+getButtonValue(1));
        settings.put("s4", ""+getButtonValue(5));
        settings.put("s5", ""+getButtonValue(2));
        settings.put("s6", ""+getButtonValue(3));
        settings.put("s7", ""+getButtonValue(4));
        AKCCheckPoint.aliyunLog(settings, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_NOTIFY_SETTING.getValue());
    }

    /**
     * The dialog is dismissed before switching, then SwitchToMainEvent is posted.
     */
    private static void dismissAndGoToMain(IBaseActivity baseActivity, View v) {
        baseActivity.dismissAlertDialog();
        switchToMainActivity(baseActivity.getActivity());
        EventBusUtils.sendEvent(new SwitchToMainEvent());
    }
}
