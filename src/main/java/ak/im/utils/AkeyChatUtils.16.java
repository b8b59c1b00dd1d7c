package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.AKTopic;
import ak.im.module.AppAction;
import ak.im.module.ChatMessage;
import ak.im.module.FolderPreviewItem;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.ApprovalNotificationManger;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.AddressBookActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.ComplainActivity;
import ak.im.ui.activity.FolderPreviewActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.ProfileActivity;
import ak.im.ui.activity.SearchActivity;
import ak.im.ui.activity.SelectCountryActivity;
import ak.im.ui.activity.TipsInputActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import codec.Md5Util;
import ak.im.event.ToastEvent;
import ak.im.res.BroadcastHelper;
import res.IdRes2;
import ak.im.res.LayoutRes;
import res.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import androidscheduler.AndroidSchedulers;
import calladapter.RxCallAdapterFactory;
import converter.ConverterFactory;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import scheduler.Schedulers;

public final class AkeyChatUtils {

    private static String TAG = "AkeyChatUtils";

    private static Context appContext = AKApplication.appContext;

    private static final int LARGE_SIZE = ValueConvertUtils.dip2px(150.0F);
    private static final int XLARGE_SIZE = ValueConvertUtils.dip2px(240.0F);
    public static final int DEFAULT_SIZE = ValueConvertUtils.dip2px(100.0F);
    private static final int MIN_SIZE = ValueConvertUtils.dip2px(100.0F);

    public static HashMap<String, Integer> codeMap = new HashMap<>();


    public static void startChatActivity(Activity activity, String aim_user, ChatMessage msg, String chat_type, AKTopic topic, String purp) {
        if ("single".equals(chat_type) || "unstable".equals(chat_type)) {
            // A single or unstable chat opens only for a known contact or for the user's own JID.
            // Otherwise the call does nothing.
            if (UserManager.getInstance().contactersContainsKey(aim_user) || UserManager.getInstance().isUserMebyJID(aim_user)) {
                if ("single".equals(chat_type)) {//stable chat
                    Intent mIntent = new Intent(AkeyChatUtils.appContext, ChatActivity.class);
                    mIntent.putExtra("message.prop.chattype", chat_type);
                    mIntent.putExtra("purpose", purp);
                    mIntent.putExtra("aim_user", aim_user);

                    if (msg != null) {
                        // The message is put into tmp before the assistant/file check, so it stays
                        // there even when that check returns without opening the chat.
                        MessageManager.addOneMsgIntoTmp(msg);
                        mIntent.putExtra("message.im.key", msg);
                        if (isAKeyAssistant(msg.getWith())) {
                            if ("file".equals(msg.getType())) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.file_can_not_sendto_customeservice));
                                return;
                            }
                        }
                    }
                    mIntent.putExtra("start_mode_key", AKeyManager.isSecurity());
                    if (topic != null) {
                        mIntent.putExtra("topic", topic.topic);
                    } else {
                        // With no topic, an existing chat screen is brought forward and the
                        // screens above it are closed, instead of stacking another one.
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    activity.startActivity(mIntent);
                    // Passing 0, 0 suppresses the open animation.
                    activity.overridePendingTransition(0, 0);
                } else if ("unstable".equals(chat_type)) {//unstable chat
                    Intent mIntent = new Intent();
                    mIntent.setClass(AkeyChatUtils.appContext, NewUnStableChatActivity.class);
                    mIntent.putExtra("message.prop.chattype", chat_type);
                    mIntent.putExtra("unstable.key", UnstableChatManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), aim_user));
                    mIntent.putExtra("aim_user", aim_user);
                    // setFlags replaces all flags, so this intent carries only SINGLE_TOP and
                    // NEW_TASK.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(mIntent);
                    activity.overridePendingTransition(0, 0);
                } else {
                    Log.w(TAG, "other chat type");
                }
            }
        } else if ("group".equals(chat_type)) {//group
            String simple_name = GroupManager.getInstance().getSimpleNameByGroupname(aim_user);
            if (GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(simple_name)) {
                Intent mIntent = new Intent();
                mIntent.setClass(AkeyChatUtils.appContext, GroupChatActivity.class);
                mIntent.putExtra("message.prop.chattype", chat_type);
                mIntent.putExtra("purpose", purp);
                mIntent.putExtra("aim_group", aim_user);
                if (msg != null) {
                    MessageManager.addOneMsgIntoTmp(msg);
                    mIntent.putExtra("message.im.key", msg);
                }
                mIntent.putExtra("start_mode_key", AKeyManager.isSecurity());
                if (topic != null) {
                    mIntent.putExtra("topic", topic.topic);
                } else {
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                activity.startActivity(mIntent);
                activity.overridePendingTransition(0, 0);
            } else {
                Log.w(TAG, "group is not exit " + aim_user);
            }
        } else if ("channel".equals(chat_type)) {
            // This keeps the part before the first "@". A value without "@" is passed whole, and a
            // null aim_user throws.
            String channel_jid = aim_user.split("@")[0];
            startChannelChatActivity(activity, channel_jid, null, purp);
        } else if ("bot".equals(chat_type)) {
            String bot_jid = aim_user.split("@")[0];
            startBotChatActivity(activity, bot_jid, null, purp);
        } else if ("approval_notice".equals(chat_type)) {
            startApprovalNotificatinActivity(activity);
            // The approval screen is started first, and the peer is recorded on the manager only
            // afterwards.
            ApprovalNotificationManger.Companion.getInstance().setWith(aim_user);
        } else if ("session_type_notification".equals(chat_type)) {
            AkeyChatUtils.startNotificatinListActivity(activity);
        } else if ("session_type_my_satellite".equals(chat_type)) {
            startSatelliteChat(activity);
        } else if ("feedback".equals(chat_type)) {
            startFeedBackActivity(activity, aim_user, purp, msg);
        }
    }

    public static boolean useOldLoadMsg(String chatType) {
        Log.debug(TAG, "useOldLoadMsg :" + chatType);
        if (!AKCAppConfiguration.INSTANCE.SupportViewFromLastSeqNo()) {
            return true;
        }
        // The old loading path is used unless the configuration supports viewing from the last seq
        // no. Even then, only group and single chats switch to the new path.
        return !("group".equals(chatType) || "single".equals(chatType));
    }

    public static void addFriend(String user, Activity activity) {
        //aim_user = jid
        Intent intent = new Intent();
        intent.setClass(AkeyChatUtils.appContext, TipsInputActivity.class);
        intent.putExtra("aim_user", user);
        // The result arrives with request code 50, so the caller's result handling must match it.
        activity.startActivityForResult(intent, 50);
    }


    public static void destroyGroup(String grp_name, boolean isDestroy) {//true:destroy, false:leave
        MessageManager.getInstance().hideAllMessagesByGroup(grp_name);
        GroupManager.getInstance().destroyOneGroup(grp_name, isDestroy);
    }

    public static boolean isNeedVerifyCertificate(String serverUrl, String scheme) {
        // Only the scheme decides the result, case-insensitively. serverUrl is not examined.
        return "https".equalsIgnoreCase(scheme);
    }


    public static boolean isNeedVerifyCertificate(String serverUrl) {
        String scheme = serverUrl.split(":")[0];
        return isNeedVerifyCertificate(serverUrl, scheme);
    }

    /**
     * return 0:your file size is good enough
     * 1:your file path is illegal
     * 2:file size is over upload capability
     * 3:your picture file size is 0
     */
    public static int judgeFileSize(String fileAbsolutePath) {
        if (TextUtils.isEmpty(fileAbsolutePath)) {
            return 1;
        }
        long size = 0;
        File picFile;
        // Vault paths are resolved to their real location before the size is read.
        if (FileUtil.isVaultPath(fileAbsolutePath)) {
            picFile = new File(FileUtil.vaultAccess.getPath(FileUtil.getVaultPath
                    (fileAbsolutePath)));
        } else {
            picFile = new File(fileAbsolutePath);
        }
        // A missing file keeps size 0 and so returns 3, the same as an empty file.
        if (picFile.exists()) {
            size = picFile.length();
        }
        if (size == 0) return 3;
        long currentLimit = Long.MAX_VALUE;
        if (size > currentLimit) {
            Log.w(TAG, "send media file " + fileAbsolutePath + ", size " + size + " out of limit.");
            EventBusUtils.sendEvent(StringUtils.getStrByResId(StringRes.file_size_over_limit));
            return 2;
        }
        return 0;
    }

    public static ArrayList<FolderPreviewItem> listFolderItem(String absoluteFilePath, ChatMessage msg) {
        ArrayList<FolderPreviewItem> rtnItems = new ArrayList<>();
        ArrayList<FolderPreviewItem> folderItems = new ArrayList<>();
        ArrayList<FolderPreviewItem> fileItems = new ArrayList<>();
        // An invalid path yields an empty list rather than null.
        if (FileUtil.checkPathValid(absoluteFilePath)) {
            File rootFolder = new File(absoluteFilePath);
            File[] fileArray = rootFolder.listFiles();
            for (File f : fileArray) {
                boolean isFolder = f.isDirectory();
                // Hidden entries and "__MACOSX" folders are left out of the preview.
                if ("__MACOSX".equals(f.getName()) || f.isHidden()) {
                    Log.w(TAG, "we skip this file:" + f.getName());
                    continue;
                }
                // msg must be non-null here, because every item records msg.getFrom().
                FolderPreviewItem item = new FolderPreviewItem(isFolder, FileUtil.getFileType(f.getName(), isFolder), f.length(), f.lastModified(), msg.getFrom(), f.getAbsolutePath());
                String ping_yin = PinyinUtils.getPingYin(f.getName()).toLowerCase();
                item.setPinyin(ping_yin);
                if (isFolder) {
                    folderItems.add(item);
                } else {
                    fileItems.add(item);
                }
            }
            Collections.sort(folderItems, (lhs, rhs) -> AkeyChatUtils.compareFolderItems(lhs, rhs));
            Collections.sort(fileItems, (lhs, rhs) -> AkeyChatUtils.compareFileItems(lhs, rhs));
            // Folders always come before files, and each group is sorted with its own comparator.
            rtnItems.addAll(folderItems);
            rtnItems.addAll(fileItems);
        }
        return rtnItems;
    }

    public static void logNormalAppAction(boolean isStartOrSuccess, String with, AppAction appAction,
                                          String value, long timeStamp, HashMap<String, String> hashMap) {
        try {
            String realValue = with;
            if (!TextUtils.isEmpty(realValue) && with.contains("@")) {
                // A JID such as "name@domain" is logged as "name". Values without "@" are kept as
                // they are.
                realValue = with.split("@")[0];
            }
            // booleans are logged as 1/0
            String valueStr = value;
            if (!TextUtils.isEmpty(valueStr)) {
                // These are plain substring replacements, so "true,false" becomes "1,0".
                valueStr = value.replaceAll("true", "1");
                valueStr = valueStr.replaceAll("false", "0");
            }
            generalAppActionMap(hashMap, realValue, isStartOrSuccess ? "1" : "0", appAction, valueStr,
                    timeStamp);
            AKCCheckPoint.aliyunLog(hashMap, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_APP_ACTION.getValue());
        } catch (Exception e) {
            Log.e(TAG, "logRemoteDestroyAction failed," + "e is " + e.getMessage());
        }
    }

    public static void startSelectCountry(Activity activity, String countryCodeSelected, String countryNameSelected) {
        Intent intent = new Intent(activity, SelectCountryActivity.class);
        intent.putExtra("tempCode", countryCodeSelected);
        intent.putExtra("tempName", countryNameSelected);
        // Request code 25 is shared by both startSelectCountry overloads.
        startActivityWithRequestCode(activity, intent, 25);
    }

    public static void showDialogChooseImage(IBaseActivity i, DialogInterface.OnCancelListener listener) {
        // A null IBaseActivity is logged and ignored, and no dialog appears.
        if (i == null) {
            Log.w(TAG, "null i base");
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(appContext);
        View view_ = inflater.inflate(LayoutRes.shoot_pic_or_select_dialog_layout, null);
        AKeyDialog mAkeyDialog = new AKeyDialog(i.getActivity());
        if (listener != null) {
            mAkeyDialog.setOnCancelListener(listener);
        }
        // The dialog is shown before the button listeners are set. Both buttons receive the dialog
        // instance.
        mAkeyDialog.setView(view_).setViewWidth(236).setCanceledOnTouchOutside(true).show();

        view_.findViewById(IdRes2.btn_1).setOnClickListener((view) -> onShootPictureClick(i, mAkeyDialog, view));
        view_.findViewById(IdRes2.btn_2).setOnClickListener((view) -> onSelectPictureClick(i, mAkeyDialog, view));
    }

    public static String getUnzipFolderPath(ChatMessage message) {
        if (message.getAttachment() != null && message.getAttachment().isReadOnly()) {

        }
        return FileUtil.getCacheFileByWith(message.getWith()) + Md5Util.MD5Encode(message.getUniqueId());
    }

    public static void startFolderPreviewActivity(IBaseActivity i, String messageKey, String zipKey, String zipFile, String zipFolder, boolean onlyRead) {
        Intent intent = new Intent(i.getContext(), FolderPreviewActivity.class);
        intent.putExtra("message.im.key", messageKey);
        intent.putExtra("folder_key", zipKey);
        intent.putExtra("attachment.file.path.key", zipFile);
        intent.putExtra("folder_file_path", zipFolder);
        intent.putExtra("only_read", onlyRead);
        startActivityForResultDefault(i.getActivity(), intent);
    }

    public static void startSearchActivity(Activity activity, String searchType, boolean isClassify,
                                           String searchHint) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("search_type", searchType);
        intent.putExtra("EXTRA_IS_CLASSIFY", isClassify);
        intent.putExtra("EXTRA_SEARCH_HINT", searchHint);
        intent.putExtra("add_user", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void startVideoPreviewActivity(Activity activity, ChatMessage message, String videoFilePath) {
        Intent intent = new Intent();
        // Only the unique id goes into the intent. The message itself is placed in tmp beforehand.
        MessageManager.addOneMsgIntoTmp(message);
        intent.putExtra("message.im.key", message.getUniqueId());
        intent.putExtra("attachment.file.path.key", videoFilePath);
        intent.setClass(appContext, VideoPreviewActivity.class);
        activity.startActivity(intent);
    }

    public static void startWebActivity(String url, Context context) {
        // A null context or url is logged and no screen is opened.
        if (context == null || url == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("purpose", "ak-url");
        intent.putExtra("ak-url-k", url);
        context.startActivity(intent);
    }

    /**
     * 设置图片的缩放尺寸
     *
     * @return {width, height}
     */
    public static int[] calculateScaledSize(int width, int height) {
        int w, h;
        // A zero side is replaced before the division, so the ratio is always finite. Negative
        // sizes are not adjusted.
        if (width == 0) width = DEFAULT_SIZE;
        if (height == 0) height = DEFAULT_SIZE;
        float w_pro = width * 1.0f;
        float h_pro = height * 1.0f;

        float ration = w_pro / h_pro;
        // A ratio of exactly 1 (a square image) falls through to the last branch, not this one.
        if (ration > 1) {
            w = DEFAULT_SIZE;
            if (width > DEFAULT_SIZE) {
                w = LARGE_SIZE;
            }
            // h is derived from the chosen width, not the source height. For a 400x200 image wider
            // than DEFAULT_SIZE, w = LARGE_SIZE and h = LARGE_SIZE / 2, which is then raised to
            // MIN_SIZE because it falls below it.
            h = (int) (w / ration);
            if (h <= MIN_SIZE) {
                h = MIN_SIZE;
            }
        } else if (ration < 0.5f) {
            h = MIN_SIZE;
            if (height > MIN_SIZE) {
                h = XLARGE_SIZE;
            }
            // The width follows the XLARGE_SIZE scale even when h stayed at MIN_SIZE. For a
            // 100x400 image, the ratio is 0.25 and w = XLARGE_SIZE / 4, which is then raised to
            // DEFAULT_SIZE.
            w = (int) (XLARGE_SIZE * ration);
            if (w <= DEFAULT_SIZE) {
                w = DEFAULT_SIZE;
            }
        } else {
            w = DEFAULT_SIZE;
            if (width > DEFAULT_SIZE) {
                w = LARGE_SIZE;
            }
            // This branch covers ratios from 0.5 to 1 and leaves h unclamped, so h can reach twice
            // the chosen width.
            h = (int) (w / ration);
        }
        return new int[]{w, h};
    }

    public static void recogniseQRCode(Bitmap bitmap, IBaseActivity i, Activity activity) {
        i.showPGDialog(null, StringUtils.getStrByResId(StringRes.recognising_qr__code));
        // Decoding and parsing run on the io scheduler, and the result is handled on the main
        // thread. The progress dialog is shown before any of this starts.
        QRCodeUtil.readQRCodeInfoFromBitmapByRX(bitmap).flatMap(result -> parseQRCodeResult(result)
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(generateUGCHandleSubscriber(i, activity, false,
                null));
    }

    public static void startSelectCountry(Activity activity, String countryCodeSelected, String countryNameSelected,
                                          boolean isLimited) {
        Intent intent = new Intent(activity, SelectCountryActivity.class);
        intent.putExtra("tempCode", countryCodeSelected);
        intent.putExtra("tempName", countryNameSelected);
        intent.putExtra("isLimited", isLimited);
        startActivityWithRequestCode(activity, intent, 25);
    }

    public static void complaintUser(Activity activity, String ugcId, String ownerId, boolean is_group) {
        // When web reporting is configured, the native complaint screen is skipped entirely.
        if (AKCAppConfiguration.INSTANCE.useWebReport()) {
            startComplaintWeb(activity, ugcId, ownerId);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("target", ownerId);
        intent.putExtra("id", ugcId);
        // need_check is true only for group complaints.
        intent.putExtra("need_check", is_group);
        intent.setClass(activity, ComplainActivity.class);
        activity.startActivity(intent);
    }

    public static void openFile(Activity activity, String filePath) {
        openFile(activity, filePath, null);
    }

    public static void startSelectUserActivity(IBaseActivity i, ArrayList<String> forbiddenList, boolean selectOne,
                                               int max_count, String hint_prefix) {
        Intent intent = new Intent();
        intent.setClass(AkeyChatUtils.appContext, AddressBookActivity.class);
        intent.putExtra("purpose", "select_any_users");
        intent.putExtra("radioMode", selectOne);
        // The previously selected users are cleared each time this picker opens.
        intent.putExtra("EXTRA_BOOLEAN_CLEAR_SELECTED_USER", true);
        intent.putExtra("EXTRA_INT_MAX_COUNT", max_count);
        if (hint_prefix != null) {
            intent.putExtra("hint_prefix", hint_prefix);
        }
        intent.putStringArrayListExtra("forbidden_list", forbiddenList);
        // The selection result returns under request code 16.
        startActivityWithRequestCode(i.getActivity(), intent, 16);
    }

    public static void openFile(Activity activity, String filePath, String fileType) {
        openFile(activity, filePath, null, fileType);
    }

    public static String getLocalErrorByReturnCode(int rtnCode, String exceptionMsg) {
        String errorMsg = null;
        // The map is filled once, on the first lookup that finds it empty.
        if (codeMap.isEmpty()) initMap();
        String langKey = "lng_error_" + rtnCode;
        if (codeMap.containsKey(langKey)) {
            Integer value = codeMap.get(langKey);
            if (value != null) {
                // These cases fill a placeholder in the found string. The listed codes get the app
                // name. Codes 6 and 89 get the mobile-number label, or the asimid label when the
                // login category is 2. Code 20408 always gets the asimid label.
                switch (rtnCode) {
                    case 83:
                    case 85:
                    case 72:
                    case 301000025:
                    case 301000032:
                        String appName = ResourceUtils.getString(BroadcastHelper.getResource(), StringRes.app_name);
                        errorMsg = ResourceUtils.getString(BroadcastHelper.getResource(), value, appName);
                        break;
                    case 6:
                    case 89:
                        int phoneResId = StringRes.mobile_no;
                        if (AccountManager2.getInstance().getLoginCategory() == 2)
                            phoneResId = StringRes.asimid;
                        String string = ResourceUtils.getString(BroadcastHelper.getResource(), phoneResId);
                        errorMsg = ResourceUtils.getString(BroadcastHelper.getResource(), value, string);
                        break;
                    case 20408:
                        String strIp = ResourceUtils.getString(BroadcastHelper.getResource(), StringRes.asimid);
                        errorMsg = ResourceUtils.getString(BroadcastHelper.getResource(), value, strIp);
                        break;
                    default:
                        errorMsg = ResourceUtils.getString(BroadcastHelper.getResource(), value);
                }
            }
        } else {
            // Codes without a map entry are looked up by the "lng_error_<code>" key string
            // instead.
            errorMsg = ResourceUtils.getStringByKey(langKey);
        }
        //handle server error msg
        if (!TextUtils.isEmpty(errorMsg)) {
            return getServerDes(exceptionMsg, errorMsg);
        }
        // Null means no local text exists for this code. Callers must handle that case.
        return null;
    }

    public static String getLan() {
        return getLan(false);
    }

    public static void startUserInfoActivity(Activity activity, String aim_jid, int group_mode, String group_name) {
        // A null activity or an empty JID is logged and ignored.
        if (activity == null || TextUtils.isEmpty(aim_jid)) {
            Log.w(TAG, "illegal params:" + aim_jid);
            return;
        }
        // Opening one's own JID goes to the profile screen, and no extras are passed.
        if (UserManager.getInstance().isUserMebyJID(aim_jid)) {
            Intent intent = new Intent(activity, ProfileActivity.class);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, UserInfoActivity.class);
            intent.putExtra("aim_user", aim_jid);
            intent.putExtra("group_mode", group_mode);
            intent.putExtra("group_name_key", group_name);
            intent.setClass(AkeyChatUtils.appContext, UserInfoActivity.class);
            activity.startActivity(intent);
        }

    }

    public static void startWebActivity(String url, Activity activity, boolean isForbiddenCopy) {
        if (activity == null || url == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }

        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "ak-url");
        intent.putExtra("ak-url-k", url);
        intent.putExtra("web_forbidden_copy", isForbiddenCopy);
        activity.startActivity(intent);
    }

    @TargetApi(16)
    @SuppressLint("CheckResult")
    public static void startSelectImageActivity(IBaseActivity i, String purpose) {
        startSelectImageActivity(i, purpose, -1);
    }

    public static Retrofit baseApi(boolean includeToken, String baseUrl) {
        String host = AccountManager2.getInstance().getServer().getAppSrvHost();
        int port = AccountManager2.getInstance().getServer().getAppSrvPort();
        OkHttpClient.Builder builder = null;
        if (includeToken) {
            // With a token, the baseUrl argument is ignored and rebuilt from the account's server
            // type, host and port, e.g. "<type>host:8080/". The trailing "/" is required because
            // Retrofit rejects a base URL without it.
            baseUrl = AccountManager2.getInstance().getServer().getSvrUrltype() + host + ":" + port + "/";
            builder = HttpURLTools.getOkHttpClientBuilder(baseUrl, AccountManager2.getInstance().getAccessToken(),
                    false);
        } else {
            builder = HttpURLTools.getOkHttpClientBuilder(baseUrl, null, false
            );
        }
        // Connect, read and write timeouts are each 5 seconds.
        OkHttpClient client = builder.connectTimeout(5000, TimeUnit.MILLISECONDS).readTimeout(5000, TimeUnit
                .MILLISECONDS).writeTimeout(5000,
                TimeUnit.MILLISECONDS).build();
        return new Retrofit.Builder().baseUrl(baseUrl).client(client).addCallAdapterFactory(RxCallAdapterFactory
                .create())
                .addConverterFactory(ConverterFactory.create()).build();
    }

    public static Retrofit boxtalkBaseApi(String baseUrl) {
        OkHttpClient.Builder builder = null;
        // No access token is attached to these requests.
        builder = HttpURLTools.getOkHttpClientBuilder(baseUrl, null, false
        );
        OkHttpClient client = builder.connectTimeout(5000, TimeUnit.MILLISECONDS).readTimeout(5000, TimeUnit
                .MILLISECONDS).writeTimeout(5000,
                TimeUnit.MILLISECONDS).build();
        return new Retrofit.Builder().baseUrl(baseUrl).client(client).addCallAdapterFactory(RxCallAdapterFactory
                .create())
                .addConverterFactory(ConverterFactory.create()).build();
    }

}
