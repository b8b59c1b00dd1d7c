package ak.im.utils;

import ak.application.AKApplication;
import ak.event.FindBoxFailedEvent;
import ak.im.module.AKCDiscoverGlobal;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.AccountInfo;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.ImageTokenResult;
import ak.im.module.Server;
import ak.im.module.User;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.ImageActivity;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.view.AKeyDialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import androidscheduler.AndroidSchedulers;

import common.CheckPointResult;
import common.ToastUtils;

import ak.im.event.ToastEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import naming.UserNameUtils;

import network.AccessTokenInterceptor;
import network.ImageCheckApi;
import app.network.RetrofitRequestBodies;

import observer.ApiObserver;

import reactivex.Observable;
import reactivex.ObservableEmitter;

import res.StringRes;

import scheduler.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import kf.g_2;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;

import retrofit2.Retrofit;

public final class AkeyChatUtils {
    private static String TAG = "AkeyChatUtils";
    private static Context appContext = AKApplication.context;
    private static int defaultValue = 55;

    private static final int defaultScaledMaxSize = ValueConvertUtils.dip2px(200.0F);
    private static final int pxSize160 = ValueConvertUtils.dip2px(160.0F);

    public static void transmitVoteFeedback(Group group, Akeychat.MucVoteInfo vote, Activity activity) {
        if (vote == null) {
            Log.w(TAG, "info is empty");
            return;
        }
        if (group == null) {
            Log.w(TAG, "your group is null pls check it");
            return;
        }
        //construct file content
        Akeychat.MucVoteResult mucVoteResult = vote.getResult();
        if (mucVoteResult == null) {
            Log.w(TAG, "empty result");
            showToast(StringRes.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucVoteResult> userVoteResults = mucVoteResult.getUserVoteResultListList();
        if (userVoteResults == null || userVoteResults.size() == 0) {
            Log.w(TAG, "empty vote list");
            showToast(StringRes.nothing_feedback);
            return;
        }
        // sb stays null until the first non-empty feedback, so a null here means no voter left any
        // feedback.
        StringBuilder sb = null;
        for (Akeychat.UserMucVoteResult userMucVoteResult : userVoteResults) {
            if (!userMucVoteResult.hasFeedback()) {
                continue;
            }
            String feedback = userMucVoteResult.getFeedback();
            if (TextUtils.isEmpty(feedback)) {
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder();
            }
            String voter = userMucVoteResult.getVoter();
            String displayName = getGroupUserDisplayName(group, voter, activity);
            sb.append(displayName);
            sb.append(" : ");
            sb.append(feedback);
            // Each entry is followed by a blank line, e.g. "name : text\r\n\r\n".
            sb.append("\r\n\r\n");
        }
        if (sb == null) {
            showToast(StringRes.nothing_feedback);
            return;
        }
        String subject = vote.getSubject();
        subject = handleFileName(subject);
        // handleFileName is applied first, then the subject is cut to its first 64 characters, so
        // a 100-character subject keeps 64.
        if (subject.length() > 64) {
            subject = subject.substring(0, 64);
        }
        String fileName = String.format(StringUtils.getStrByResId(StringRes.feedback_x_sub), subject);
        //generate file
        String pathByWith = FileUtil.getFilePathByWith(group.getName());
        File file = new File(pathByWith + fileName);
        int i = 1;
        //find not exist file
        while (file.exists()) {
            String tmpName = subject + "-" + i;
            fileName = String.format(StringUtils.getStrByResId(StringRes.feedback_x_sub), tmpName);
            file = new File(pathByWith + fileName);
            i++;
        }
        // A failed write is only logged. The file message below is still built from the same path.
        try {
            if (FileUtil.isVaultPath(file.getPath())) {
                ImageUtil.write(new File(FileUtil.Companion.getPath(file.getPath())), sb.toString().getBytes());
            } else {
                FileUtil.write(file, new String(sb.toString().getBytes(), "utf-8"), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ChatMessage message = MessageManager.getInstance().generateOneFileMessage(file.getPath(), null, null, "never_burn", "", null, false, false);
        prepareTransmitMsg(message, activity);
    }


    /**
     * Create an ssl socket factory that validates certificate chains with the platform's default trust managers
     *
     * @return ssl socket factory
     */
    public static SSLSocketFactory trustAllHosts() {
        SSLSocketFactory socketFactory;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            socketFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            socketFactory = null;
        }
        return socketFactory;
    }

    /**
     * aBoolean is the permission result. Before leaving the app, the external-activity flag is set
     * and the capture is started with request code 4. A denial is stored as false under the CAMERA
     * permission key.
     */
    private static void startCameraCapture(Activity activity, File destFile, Boolean aBoolean) throws Exception {
        if (aBoolean) {//we got the permission
            AKApplication.launchedExternalActivity = true;
            activity.startActivityForResult(getImageCaptureIntent(activity, destFile), 4);
        } else {
            AccountManager2.getInstance().getMMKV().putBoolean(android.Manifest.permission.CAMERA, false);
        }
    }

    private static void emitJsonResult(JSONObject qrCodeJsonObj, ObservableEmitter emitter) throws Exception {
        emitter.onNext(qrCodeJsonObj);
        emitter.onComplete();
    }

    /**
     * Off-server mode cannot change group roles, so only the server-off dialog is shown. isSetting
     * chooses between the "set" and "cancel" prompt text.
     */
    private static void showGroupProhibitDialog(Group group, User user, GroupUser groupUser, Activity activity, boolean isSetting) {
        //did not support group prohibit change
        if (AccountManager2.getInstance().isOffServerModel()) {
            showServerOffDialog(activity);
            return;
        }
        AKeyDialog akDialog = new AKeyDialog(activity);
        String tip = null;
        if (isSetting) {
            String des = ResourceUtils.getString(activity, StringRes.group_manager_set);
            tip = String.format(des, UserNameUtils.getUserDisplayNameWithGroupProhibit(groupUser, group));

        } else {
            String des = ResourceUtils.getString(activity, StringRes.group_manager_cancel);
            tip = String.format(des, UserNameUtils.getUserDisplayNameWithGroupProhibit(groupUser, group));
        }
        akDialog.setTip(tip);
        akDialog.setCanceledOnTouchOutside(true)
                .setPositiveButton(ResourceUtils.getString(activity, StringRes.yes),
                        v -> setGroupManagerRole(akDialog, activity, group, user, isSetting, groupUser, v))
                .setNegativeButton(ResourceUtils.getString(activity, StringRes.no),
                        v -> dismissConfirmDialog(akDialog, v));
        akDialog.show();
    }

    /**
     * Returns 0 once the archive is extracted and -1 when the file is not a zip, or when
     * extraction fails for a reason other than the password. An IOException whose message mentions
     * "password" or "Password" is rethrown, so the caller can tell a wrong or missing password
     * apart from other failures.
     */
    public static int unzipFolderArchive(ChatMessage chatMessage, String finalZipPath, String pwd) throws IOException {
        Attachment attachment = chatMessage.getAttachment();
        try {
            String unzipFolderPath = getUnzipFolderPath(chatMessage, finalZipPath);
            // Any existing target folder is deleted first, so files from an earlier extraction
            // never mix with the new ones.
            if (FileUtil.checkPathValid(unzipFolderPath)) {
                FileUtil.deleteFile(unzipFolderPath);
            }
            //unzip files
            String srcFile = attachment.getSrcUri();
            if (!TextUtils.isEmpty(finalZipPath)) srcFile = finalZipPath;
            // A vault file is copied to a temp file and extracted from there. The type check below
            // still reads the vault path, srcFile.
            String unzipFileName = FileUtil.isVaultPath(srcFile) ? FileUtil.copyVaultFileToTemp(srcFile).getPath() : srcFile;
            Log.i(TAG, "unzip file " + finalZipPath + ", in msg attach " + attachment.getSrcUri() + ", final file " + unzipFileName + ", to " + unzipFolderPath);
            if (chatMessage.isDirectory()) {
                ZipUtil.unZipFile(unzipFileName, unzipFolderPath, pwd);
            } else {
                String fileType = FileUtil.getFileType(srcFile, false);
                Log.i(TAG, "start uncompress file type " + fileType);
                if ("zip".equals(fileType)) {
                    ZipUtil.unZipFile(unzipFileName, unzipFolderPath, pwd);
                    Log.i(TAG, "unzip file to folder " + unzipFolderPath + " done");
                } else {
                    return -1;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            String msg = e.getMessage() != null ? e.getMessage() : "";
            if (msg.contains("password") || msg.contains("Password")) {
                throw e;
            }
            return -1;
        }
        return 0;
    }

    /**
     * 是否使用老版本的取消息的接口
     */
    public static boolean useOldLoadMsg() {
        // Returns true when the configuration does not support loading from the last sequence
        // number.
        return !AKCAppConfiguration.INSTANCE.SupportViewFromLastSeqNo();
    }

    /**
     * Without a callback the dialog is simply dismissed. With one, the callback gets true and the
     * dialog is left to it.
     */
    private static void handleDialogCallback(Function1<Boolean, Unit> callback, AKeyDialog akeyDialog, View view) {
        if (callback == null) {
            akeyDialog.dismiss();
        } else {
            callback.invoke(true);
        }
    }

    /**
     * An error code of -1 means the lookup succeeded. The checkpoint was started in
     * requestManualIdpServer; if it returns null, nothing is logged.
     */
    private static Unit handleDiscoverResponse(String serverNumber, ObservableEmitter<Server> emitter, AKCDiscoverGlobal.DiscoverServerResponse result) {
        CheckPointResult checkPoint = AKCCheckPoint.endCheckActionSinglePoint("CHECKPOINT_MANUAL_IDP");
        if (checkPoint != null) {
            if (result.getError().getCode() == -1) {//成功
                // On success the log carries the elapsed time under "tt"; on failure it carries
                // the error code under "t". Both go to the same topic.
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                    {
                        put("id", serverNumber.toLowerCase());
                        put("tt", "" + checkPoint.total1());
                    }
                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_MANUALIDPARSEDURATION.getValue());
            } else {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                    {
                        put("id", serverNumber.toLowerCase());
                        put("t", "" + result.getError().getCode());
                    }
                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_MANUALIDPARSEDURATION.getValue());
            }
        }
        if (result.getError().getCode() == -1) {
            AKCDiscoverInstance discoverInstance = AKCDiscoverInstance.Companion.queryDiscoverInstanceBy(AKCDiscoverManager.Companion.getInstance().getLastServerSearchKey());
            boolean isUse = discoverInstance.isBoxUse();
            // A successful lookup still fails with FindBoxFailedEvent when the instance for the
            // last search key is not in use. The server is then never emitted.
            if (!isUse) {
                emitter.onError(new FindBoxFailedEvent(-1, ""));
                emitter.onComplete();
                return null;
            }
            emitter.onNext(result.getServer());
        } else {
            emitter.onError(new Exception(result.getError().getDescription()));
        }
        emitter.onComplete();
        // Returning null satisfies the Unit return type of the Kotlin Function1 callback.
        return null;
    }

    /**
     * A negative request code makes startActivityForResult behave like startActivity, so no result
     * is delivered.
     */
    private static void startActivityForResultDefault(Activity activity, Intent intent) {
        startActivityWithRequestCode(activity, intent, -1);
    }

    private static void openNotifyWeb(Activity activity, AKeyDialog dialog, View v) {
        AccountManager2.getInstance().setHadGotoNotifyWeb(true);
        String notificationUrl = AKCAppConfiguration.INSTANCE.getNotifyCheck();
        startWebActivity(notificationUrl, activity);
        dialog.dismiss();
    }

    /**
     * The checkpoint must be started before the lookup, because handleDiscoverResponse ends it to
     * measure the duration.
     */
    private static void requestManualIdpServer(String s, ObservableEmitter<Server> emitter) throws Exception {
        AKCCheckPoint.initCheckActionSinglePoint("CHECKPOINT_MANUAL_IDP");
        AKCDiscoverManager.Companion.getInstance().getServer(s, 1, result ->
                handleDiscoverResponse(s, emitter, result), false, false);
    }

    private static void startActivityWithRequestCode(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public static void watchSomeoneMsg(User user, Activity activity, Group group) {
        if (user == null || activity == null || group == null) {
            Log.w(TAG, "user is null,watch failed.");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, GroupChatActivity.class);
        intent.putExtra("message.prop.chattype", "group");
        intent.putExtra("aim_group", group.getName());
        // CLEAR_TOP brings an existing GroupChatActivity forward instead of stacking a new one.
        // start_mode_key carries the current security mode.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("watch_sb_msg_key", user.getJID());
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        activity.startActivity(intent);
    }

    public static void watchSpecialAttentionMsg(Activity activity, String groupName) {
        if (groupName == null || activity == null) {
            Log.w(TAG, "user is null,watch failed.");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, GroupChatActivity.class);
        intent.putExtra("message.prop.chattype", "group");
        intent.putExtra("aim_group", groupName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("watch_special_attention_key", "spec_attn_on");
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        activity.startActivity(intent);
    }

    /**
     * The request is sent unchanged except for the Host header, which is replaced with the token's
     * host.
     */
    private static Response applyHostHeader(ImageTokenResult token, Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response resp = chain.proceed(request.newBuilder()
                .header("Host", token.getHost()).build());
        return resp;
    }

    /**
     * The emitter is not used; the error is raised by throwing, with the localized QR read
     * message.
     */
    private static void throwQrReadError(ObservableEmitter<JSONObject> emitter) throws Exception {
        throw new RuntimeException(StringUtils.getStrByResId(StringRes.can_read_info_from_qr_code));
    }

    private static void startImageActivity(Activity activity, String path, String type) {
        Intent intent = new Intent(activity, ImageActivity.class);
        intent.putExtra("image_uri", path);
        intent.putExtra("image_type", type);
        activity.startActivity(intent);
        // Passing 0 and 0 turns off the open animation.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * A failed decode or save is only logged, and the same file is returned either way. When
     * sampling yields no bitmap, the file is left as it was.
     */
    private static File compressAndSaveImage(Context context, File file) throws Exception {
        try {
            Bitmap src = ImageUtil.handleSamplingAndRotationBitmap(context, getUriByFileProvider(context, file));
            if (src != null)
                ImageUtil.saveImage(src, file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    private static void confirmSecurityExit(AKeyDialog confirmDialog, BaseActivity activity,
                                            IBaseActivity iBaseActivity, boolean isCallingExit, View v) {
        confirmDialog.dismiss();
        securityExit(activity, iBaseActivity, isCallingExit);
        Log.i(TAG, "exit with calling ");
    }

    private static void startSatelliteChat(Activity activity) {
        Intent intent = new Intent(appContext, ChatActivity.class);
        intent.putExtra("message.prop.chattype", "session_type_my_satellite");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start_mode_key", false);
        startActivityForResultDefault(activity, intent);
        activity.overridePendingTransition(0, 0);
    }

    private static Response applyHostHeaderForImage(ImageTokenResult token, Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response resp = chain.proceed(request.newBuilder()
                .header("Host", token.getHost()).build());
        return resp;
    }

    /**
     * The chosen account is cleared only when account info was given. The VoIP logout request is
     * reset only when there is no call.
     */
    private static void confirmLogoutAction(AKeyDialog exitAppDialog, AccountInfo info,
                                            SipCall call, View v) {
        exitAppDialog.dismiss();
        if (info != null) {
            AccountManager2.getInstance().setChosenAccount("");
        }
        if (call == null)
            VoIpManager.setIsWantLogout(false);
    }

    private static void sendMediaMessages(Observable<ChatMessage> m,
                                          ActivitySupport activitySupport, String newSession, String mode) {
        if (m == null) {
            Log.w(TAG, "null observable");
            return;
        }
        // The permission check in map runs on the io thread; the results are handled on the main
        // thread.
        m.map(message -> checkMessageSendPermission(newSession, mode, message))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ChatMessage>() {

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "media send complete");
                        // The screen is finished after sending, unless isDestroyOldVersion reports
                        // it as already destroyed.
                        if(!activitySupport.getIBaseActivity().isDestroyOldVersion())
                            activitySupport.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e != null) e.printStackTrace();
                        // An IllegalStateException has its own message shown; any other error
                        // shows the generic file path text.
                        if (e instanceof IllegalStateException) {
                            activitySupport.getIBaseActivity().showToast(e.getMessage());
                        } else {
                            activitySupport.getIBaseActivity().showToast(StringUtils.getStrByResId(StringRes.cannot_get_file_path));
                        }
                        Log.w(TAG, "send media error");
                    }

                    @Override
                    public void onNext(ChatMessage message) {
                        // Outside security mode, only messages to the AKey assistant are sent.
                        // Everything else gets the forbidden toast.
                        if (AKeyManager.isSecurity()) {
                            Log.i(TAG, "we will send message");
                            startChatActivity(activitySupport, newSession, message, mode, null);
                        } else {
                            if (!isAKeyAssistant(message.getWith())) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.no_sec_mode_forbidden_send_msg)));
                            } else {
                                startChatActivity(activitySupport, newSession, message, mode, null);
                            }
                        }
                    }
                });
    }

    /**
     * Only the width is capped: 160dp for received messages, 200dp for sent ones. The height keeps
     * the aspect ratio. For example, if the cap is 480px and the image is 960x600, the factor is
     * 0.5 and the result is 480x300. Images at or under the cap keep their own size, so a width of
     * 0 never reaches the division.
     */
    public static int[] calculateScaledSize(Attachment file, boolean isRecvMsg) {
        if (isRecvMsg) {
            if (file.getWidth() > pxSize160) {
                int width = pxSize160;
                float wid = pxSize160 * 1.0f / file.getWidth();
                int height = (int) (wid * file.getHeight());
                return new int[]{width, height};
            }
        } else {
            if (file.getWidth() > defaultScaledMaxSize) {
                int width = defaultScaledMaxSize;
                float wid = defaultScaledMaxSize * 1.0f / file.getWidth();
                int height = (int) (wid * file.getHeight());
                return new int[]{width, height};
            }
        }
        return new int[]{file.getWidth(), file.getHeight()};
    }

    public static void crop(Uri oldUri, Uri targetFile, IBaseActivity baseActivity, boolean try2check) {
        Activity activity = baseActivity.getActivity();
        // When the connection is not usable, the method waits with a progress dialog and then
        // calls itself once more with try2check false. The retry runs whether the wait succeeds or
        // fails, and the false flag stops it from looping.
        if (!XMPPConnectionManager.Companion.getInstance().isEffective() && try2check) {
            baseActivity.showPGDialog(" ");
            Observable.just("")
                    .map(s -> waitForConnection(s))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<Boolean>() {

                        @Override
                        public void onError(Throwable e) {
                            baseActivity.dismissPGDialog();
                            crop(oldUri, targetFile, baseActivity, false);
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            baseActivity.dismissPGDialog();
                            crop(oldUri, targetFile, baseActivity, false);
                        }
                    });

        } else {
            // If cropping the original Uri throws, the content is copied to an attachment file on
            // the io thread and cropping is tried once more on the copy. If that also fails, the
            // can't-crop toast is shown.
            try {
                toCrop(oldUri, targetFile, activity);
            } catch (Exception e) {
                e.printStackTrace();
                Observable.just(oldUri)
                        .map(uri -> copyUriToAttachFile(activity, uri))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ApiObserver<Uri>() {

                            @Override
                            public void onError(Throwable e) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.can_t_use_crop));
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(Uri uri) {
                                try {
                                    toCrop(uri, targetFile, activity);
                                } catch (Exception e1) {
                                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.can_t_use_crop));
                                    e1.printStackTrace();
                                }
                            }
                        });
            }
        }
    }

    public static Observable<ImageTokenResult> getCheckApiToken(String collection, String file, boolean use2CheckToken) {
        Server server = AccountManager2.getInstance().getServer();
        // When there is no server, the server lacks image-check support, or the matching feature
        // switch is off, the method returns an Observable that only errors. The switch is head
        // check for "image" and nickname check for any other collection.
        if (server == null || !server.isSupport_image_check() || ("image".equals(collection) ?
                !AKCAppConfiguration.INSTANCE.supportCheckHead() :
                !AKCAppConfiguration.INSTANCE.supportCheckNickName()))
            return Observable.create(emitter -> emitEmptyError(emitter));
        else {
            String url = AccountManager2.getInstance().getBaseURL();

            // use2CheckToken selects the temporary token instead of the access token.
            String token = use2CheckToken ? AccountManager2.getInstance().getTemp_token() : AccountManager2.getInstance().getAccessToken();
            OkHttpClient.Builder clientBuilder = HttpURLTools.getOkHttpClientBuilder(url,
                    token, true);
            List<Interceptor> interceptors = clientBuilder.interceptors();
            // The interceptor that getAccessTokenInterceptor returns for this token is removed
            // from the client. The token is instead passed directly to getImageToken.
            if (!TextUtils.isEmpty(token)) {
                AccessTokenInterceptor accessTokenInterceptor =
                        AccessTokenInterceptor.getAccessTokenInterceptor(token);
                if (interceptors != null) interceptors.remove(accessTokenInterceptor);
            }
            OkHttpClient newClient = clientBuilder.build();
            Retrofit.Builder builder = new Retrofit.Builder();
            Retrofit retrofit = builder.client(newClient).baseUrl(url)
                    .addCallAdapterFactory(g_2.create())
                    .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory())
                    .build();
            ImageCheckApi service = retrofit.create(ImageCheckApi.class);
            return service.getImageToken(token, collection, file);
        }
    }

    public static void showToast(String msg) {
        ToastUtils.INSTANCE.showToast(appContext, msg, Toast.LENGTH_SHORT);
    }
}
