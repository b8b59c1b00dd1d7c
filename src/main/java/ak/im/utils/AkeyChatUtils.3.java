package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.AKTopic;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.CheckImgResult;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.ImageTokenResult;
import ak.im.module.OpenReportData;
import ak.im.module.Server;
import ak.im.module.User;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ComplainActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.res.BroadcastHelper;
import res.IdRes2;
import res.StringRes;
import ak.im.event.ToastEvent;
import ak.im.event.NameEvent;
import ak.view.AKeyDialog;

import network.AccessTokenInterceptor;
import app.network.RetrofitRequestBodies;
import network.SecModeCallback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import rx.Observable2;

import lang.Unit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import rxadapter.RxCallAdapterFactory;
import httpbody.MediaType;
import httpbody.MultipartBody;
import httpbody.RequestPayload;
import okhttp3.OkHttpClient;
import okhttp3.Interceptor;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;

import retrofit2.Retrofit;

import functions.Function1;

/**
 *
 * 聊天的工具类
 */
@SuppressWarnings("unused")
public final class AkeyChatUtils {

    private static String TAG = "AkeyChatUtils";
    /**
     * Captured once when the class loads, from the application context.
     */
    private static Context appContext = AKApplication.context;
    private static final int MIN_SIZE = ValueConvertUtils.dip2px(100f);
    public static final int DEFAULT_SIZE = ValueConvertUtils.dip2px(100f);
    public static HashMap<String, Integer> codeMap = new HashMap<>();
    private static final Canvas canvas = new Canvas();
    /**
     * Job id used when cancelling the connectivity job.
     */
    private static int defaultValue = 55;// id of the connectivity job

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static JobScheduler jobScheduler;

    public static int[] calculateScaledSize(ChatMessage msg) {
        Attachment mAttachment = msg.getAttachment();
        boolean isGroup = "group".equals(msg.getChatType());
        return calculateScaledSize(mAttachment, isGroup);
    }

    public static int[] calculateThumbnailSize(int realWidth, int realHeight) {
        int width = 0, height = 0;
        // The ratio is computed in float so integer division cannot round it to 0 or 1. A height
        // of 0 gives Infinity when the width is positive, and NaN when the width is also 0. Both
        // cases end with width DEFAULT_SIZE and height 0.
        float ratio = realWidth * 1f / realHeight;
        // Landscape: 400x200 has ratio 2, so with DEFAULT_SIZE = 300px the result is 300x150.
        if (ratio > 1) {
            width = DEFAULT_SIZE;
            height = (int) (width / ratio);
        } else {
            // Only ratios below 0.4 are pinned by height. Between 0.4 and 1 the width stays
            // DEFAULT_SIZE, so the height can grow to 2.5 times DEFAULT_SIZE. With DEFAULT_SIZE =
            // 300px: 100x200 gives 300x600, but 100x400 (ratio 0.25) gives 75x300.
            if (ratio < 0.4f) {
                height = MIN_SIZE;
                width = (int) (height * ratio);
            } else {
                width = DEFAULT_SIZE;
                height = (int) (width / ratio);
            }
        }
        return new int[]{width, height};
    }

    /**
     * cancel connectivity jobScheduler
     */
    public static void cancelConnectivityJobScheduler() {
        if (jobScheduler != null)
            jobScheduler.cancel(defaultValue);
    }

    @SuppressLint("CheckResult")
    public static void captureImage(Activity act, File f, IBaseActivity mBaseActivity) {
        // Missing input is only logged, and nothing is started.
        if (act == null || f == null) {
            Log.w(TAG, "illegal params:" + act + ",f：" + f);
            return;
        }
        Context context = mBaseActivity.getContext();
        String req = ResourceUtils.getString(context, StringRes.boxtalk_request_camera, AKApplication.getAppName());
        // handlePermissionDenied runs before the permission check, and its result decides whether
        // a runtime request is made.
        boolean granted = handlePermissionDenied(mBaseActivity, req, Manifest.permission.CAMERA, true);
        if (judgeThePermission(Manifest.permission.CAMERA)) {
            // The flag is set before launching the camera, so the app knows an external activity
            // was opened on purpose.
            AKApplication.startedExternalActivity = true;
            // The capture result comes back in onActivityResult with request code 4.
            act.startActivityForResult(AkeyChatUtils.getImageCaptureIntent(act, f), 4);
        } else {
            if (granted) {
                mBaseActivity.getRxPermissions().request(Manifest.permission.CAMERA)
                        .subscribe(isGranted -> startCameraCapture(act, f, isGranted));
            }
        }
    }


    public static boolean checkAKPwd(String scanText) {
        if (TextUtils.isEmpty(scanText)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.passwd_not_null)));
            return false;
        }
        int length = scanText.length();
        // Length must be 8 to 30 inclusive. Each failing check posts its own toast and stops, so
        // only the first problem found is reported.
        if (length < 8 || length > 30) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.pwd_length_less)));
            return false;
        } else if (Pattern.compile("[^\\x21-\\xff]", Pattern.CASE_INSENSITIVE).matcher(scanText).find()) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.pwd_contains_illegal_chars)));
            return false;
        }
        boolean containsNumber = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE).matcher(scanText).find();
        boolean containsLetter = Pattern.compile("[a-z]+", Pattern.CASE_INSENSITIVE).matcher(scanText).find();
        if (!containsNumber || !containsLetter) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.pwd_must_include_number_and_letter)));
            return false;
        }
        return true;
    }

    /**
     * check whether need ask for ignore battery optimizations
     * @return true/false
     */
    public static boolean checkBackendPermission(Activity mActivity, View view, Function1<Boolean,Unit> callback){
        // The dialog is shown only on N and above, and only while the app is not ignoring battery
        // optimizations. On that path it returns false and the callback is not invoked here.
        // Otherwise the callback gets false and the method returns true.
        if(!isIgnoringBatteryOptimizations() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            AKeyDialog dialog = new AKeyDialog(mActivity);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTip(ResourceUtils.getString(mActivity, StringRes.app_backend_dialog_msg));
            dialog.setNegativeButton(ResourceUtils.getString(mActivity, StringRes.app_backend_dialog_cancel),
                    v -> handleDialogCallback(callback, dialog, v));

            dialog.setPositiveButton(ResourceUtils.getString(mActivity, StringRes.app_backend_dialog_ok),
                    v -> openNotifyWeb(mActivity, dialog, v));
            dialog.show();
            if (view != null) {
                // Keeps the shown dialog on the view under this tag id so it can be reached
                // through the view later.
                view.setTag(IdRes2.tv_approval_key,dialog);
            }
            return false;
        }
        if (callback != null) {
            callback.invoke(false);
        }
        return true;
    }

    /**
     * check whether the app ignored battery optimizations
     * @param act activity
     */
    @SuppressLint("BatteryLife")
    public static void checkBatteryOptimizations(Activity act) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = appContext.getPackageName();
            // When the app is already exempt, this opens the general list screen. Otherwise it
            // opens the per-app request, which needs the "package:" data URI. Below M nothing is
            // started.
            if (isIgnoringBatteryOptimizations()) {
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            }
            act.startActivity(intent);
        }
    }

    /**
     * check the image whether contained malignant contents
     * @param imageToken  image recognition server obtained token info
     * @param f  local file
     * @param filename  file name
     */
    public static Observable2<CheckImgResult> checkImage(ImageTokenResult imageToken, File f, String filename) {
        String address = imageToken.getAddress();
        String accessToken = AccountManager2.getInstance().getAccessToken();
        OkHttpClient.Builder builder = HttpURLTools.getOkHttpClientBuilder(address, accessToken, true);
        String host = imageToken.getHost();
        // The Host header interceptor is added only when the token result carries a non-empty
        // host.
        if (!TextUtils.isEmpty(host)) {
            builder.addInterceptor(chain -> applyHostHeader(imageToken, chain));
        }
        OkHttpClient okHttpClient = builder.build();
        SecModeCallback modeCallback = new Retrofit.Builder().client(okHttpClient).baseUrl(address)
                .addCallAdapterFactory(RxCallAdapterFactory.create())
                .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory()).build().create(SecModeCallback.class);
        ArrayList<MultipartBody.Part> parts = new ArrayList<>();
        RequestPayload requestFile = RequestPayload.create(MediaType.parse("application/octet-stream"),
                f);
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", filename, requestFile);
        RequestPayload tenant = RequestPayload.create(MediaType.parse("text/plain"), "mx_mx");
        RequestPayload api = RequestPayload.create(MediaType.parse("text/plain"), "imageRecognition");
        MultipartBody.Part tenantPart = MultipartBody.Part.createFormData("tenant", null, tenant);
        MultipartBody.Part apiPart = MultipartBody.Part.createFormData("api", null, api);
        // The form fields go out in this order: tenant, api, then the file.
        parts.add(tenantPart);
        parts.add(apiPart);
        parts.add(fileBody);

        String sign = imageToken.getSign();
        String ts = imageToken.getTs();
        return modeCallback.checkImage(sign, ts, parts);
    }

    /**
     * 检测本地图片的旋转角度，并做相应的调整
     *
     * @return 目标输出文件
     */
    public static Observable2<File> checkImageRotation(Context ctx, File file) {
        // The map runs only when the observable is subscribed, on the subscriber's scheduler.
        return Observable2.just(file).map(f -> compressAndSaveImage(ctx, f));
    }

    /**
     * 检测用户与服务器的连接是否正常
     *
     * @return true 表示通信正常
     */
    public static boolean checkIsConnected() {
        Context ctx = BroadcastHelper.get();
        XMPPConnection xmppConnection = XMPPConnectionManager.Companion.getInstance().getConnection();
        boolean connect = xmppConnection != null && xmppConnection.isAuthenticated();
        if (!connect) {
            String msg = ResourceUtils.getString(ctx, StringRes.message_server_unavailable) +
                    ResourceUtils.getString(ctx, StringRes.apoint) +
                    ResourceUtils.getString(ctx, StringRes.eidt_wait);
            AkeyChatUtils.showToast(msg);
        }
        return connect;

    }

    /**
     * 检查app是否可调试
     * @param context context
     * @return true/false
     */
    public static boolean checkIsDebuggableIfNecessary(Context context) {
        //noinspection PointlessBitwiseExpression
        return (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;// 1<<1
    }

    /**
     * 检查调试器是否连接app
     * @return true 表示已经连接调试器
     */
    public static boolean checkIsDebuggerConnectIfNecessary() {
        return Debug.isDebuggerConnected();
    }

    /**
     * check whether the method be invoked in main thread
     * throw exception if not in main thread
     */
    public static void checkMainThread() {
        // Compares thread identity with the main looper's thread, and throws on any other thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("should be invoke in main thread");
        }
    }

    /**
     * check the nickname with the image recognition server
     * @param imageToken  image recognition server obtained token info
     * @param jsonBody  json body
     */
    public static Observable2<CheckImgResult> checkNickName(ImageTokenResult imageToken, String jsonBody, boolean useTempToken) {
        String address = imageToken.getAddress();
        // useTempToken picks the temporary token, for calls made before a full access token
        // exists.
        String accessToken = useTempToken ? AccountManager2.getInstance().getTemp_token() : AccountManager2.getInstance().getAccessToken();
        OkHttpClient.Builder builder = HttpURLTools.getOkHttpClientBuilder(address, accessToken, true);
        // Removes the interceptor returned for this token from the builder's list. The removal
        // only succeeds if that instance equals one already in the list. The token is passed to
        // checkNickName as an explicit argument instead.
        if (!TextUtils.isEmpty(accessToken)) {
            AccessTokenInterceptor interceptor = AccessTokenInterceptor.getAccessTokenInterceptor(accessToken);
            List<Interceptor> interceptors = builder.interceptors();
            if (interceptors != null) {
                interceptors.remove(interceptor);
            }
        }
        String host = imageToken.getHost();
        if (!TextUtils.isEmpty(host)) {
            builder.addInterceptor(chain -> applyHostHeaderForImage(imageToken, chain));
        }
        OkHttpClient okHttpClient = builder.build();
        SecModeCallback modeCallback = new Retrofit.Builder().client(okHttpClient)
                .baseUrl(address)
                .addCallAdapterFactory(RxCallAdapterFactory.create())
                .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory()).build().create(SecModeCallback.class);
        RequestPayload requestFile = RequestPayload.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);

        String sign = imageToken.getSign();
        String ts = imageToken.getTs();
        return modeCallback.checkNickName(accessToken, sign, ts, requestFile);
    }

    public static int checkOp(Context context, int op) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // Uses reflection, and any failure returns -1: a missing method, access denied, a null
            // result, or an invocation error. Binder.getCallingUid() returns this process's own
            // uid when not inside a binder call.
            Method method = AppOpsManager.class.getDeclaredMethod("checkOpNoThrow", int.class, int.class, String.class);
            method.setAccessible(true);
            // 判断当前权限
            return (Integer) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 通过反射调用华为的 AppOpsManagerEx 检查权限
     *
     * @return 允许时返回1，否则返回查询结果，失败返回-1
     */
    public static int checkOpForHm(Context ctx) {
        int result = -1;
        try {
            Class<?> clazz = Class.forName("com.huawei.android.app.AppOpsManagerEx");
            Object obj = clazz.newInstance();
            Class[] paramTypes = new Class[4];
            paramTypes[0] = AppOpsManager.class;
            paramTypes[1] = int.class;
            paramTypes[2] = int.class;
            paramTypes[3] = String.class;
            Method m = clazz.getDeclaredMethod("checkHwOpNoThrow", paramTypes);
            AppOpsManager aom = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);

            // The op code passed to checkHwOpNoThrow is kept exactly as given.
            int actType = 100000;
            result = (int) m.invoke(obj, aom, actType, Binder.getCallingUid(), ctx.getPackageName());

            // Any positive result becomes 1, while 0 and negative results pass through unchanged.
            // Every exception, including the class not existing, leaves -1.
            if (result > 0) {
                result = 1;
            }

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 检查存储读取权限
     *
     * @return 权限生效返回1，仅部分授权返回2，不生效返回0
     */
    public static int checkPermissionsResult() {
        // On 13 and above, a result of 1 needs both image and video media permissions. Only on
        // versions above 13 does partial selected-media access return 2. Below 13 only
        // READ_EXTERNAL_STORAGE is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(BroadcastHelper.get(), Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(BroadcastHelper.get(), Manifest.permission.READ_MEDIA_VIDEO)
                            != PackageManager.PERMISSION_GRANTED
            ) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(BroadcastHelper.get(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                            != PackageManager.PERMISSION_GRANTED) {
                        return 0;
                    }
                    return 2;
                }
                return 0;
            }
        } else {
            if (ContextCompat.checkSelfPermission(BroadcastHelper.get(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
        }
        return 1;
    }

    public static void checkReportAfterLogin(IBaseActivity mBaseActivity, boolean finishSelf) {
        Context context = mBaseActivity.getContext();
        OpenReportData openReportData = AccountManager2.getInstance().getOpenReportData();
        if(openReportData == null) {
            return;
        }
        String phone = openReportData.getPhone();
        String entId = openReportData.getServerId();
        Server server = AccountManager2.getInstance().getServer();

        User user = UserManager.getInstance().getUserMe();
        String ccc = openReportData.getCcc();

        // The counter is raised before the match test, so the saved value includes this attempt.
        // The first mismatch saves the data with count 1 and shows the alert. A later mismatch
        // that reaches 2 discards the data without an alert.
        openReportData.setCheckTimes(openReportData.getCheckTimes()+1);
        int checkTimes = openReportData.getCheckTimes();

        Log.i(TAG, "checkReportAfterLogin " + entId + ","
                + (server == null ? "null" : server.getEnterpriseId()));
        // Opening the report needs both the enterprise id (ignoring case) and the full phone
        // number to match the current server and user.
        if ((server != null && server.getEnterpriseId().equalsIgnoreCase(entId)) &&
                (user.getPhone().equals(getWholePhone(ccc, phone)))) {
            startWebActivityForReport(openReportData.getUrl(), context);
            // The report data is cleared after it has been opened, so it opens only once.
            AccountManager2.getInstance().setOpenReportData(null, true);
            if (finishSelf) {
                mBaseActivity.getActivity().finish();
            }
        } else {
            if (checkTimes >= 2) {
                AccountManager2.getInstance().setOpenReportData(null ,true);
                if (finishSelf) {
                    mBaseActivity.getActivity().finish();
                }
            } else {
                AccountManager2.getInstance().setOpenReportData(openReportData, true);
                mBaseActivity.showAlertDialog(
                        ResourceUtils.getString(context, StringRes.lng_report_alert_title),
                        ResourceUtils.getString(context, StringRes.lng_report_alert_subtitle),
                        ResourceUtils.getString(context, StringRes.lng_report_alert_confirm),
                        v -> {
                            dismissAndFinish(mBaseActivity, finishSelf, v);
                        },
                        true
                );
            }

        }

    }

    /**
     * 检查是否具备发送消息得权限，一般用在发送消息前的检测、检查
     *
     * @return 检查结果或相应的提示字符串
     */
    public static final String checkSendMessagePermission(String jidOrg,
                                                          String chatType,
                                                          String specialId,
                                                          String lastDestoryChatSeq) {
        //区分 single 和  group
        if ("group".equals(chatType)) {
            // Only the part before '@' is used. A value without '@' is passed whole.
            return GroupManager.checkSendGroupMessage(jidOrg.split("@")[0], specialId);
        } else if ("single".equals(chatType)) {
            return UserManager.checkSendSingleMessage(jidOrg.split("@")[0], specialId, lastDestoryChatSeq);
        } else if ("channel".equals(chatType)) {
            // Channel, bot and feedback chats all return the same fixed code. Callers compare
            // against this exact string.
            return "C-S-M-P";
        } else if ("bot".equals(chatType)) {
            return "C-S-M-P";
        } else if ("feedback".equals(chatType)) {
            return "C-S-M-P";
        } else {
            // Any other chat type, including null, gets this text rather than a permission result.
            return "not-supported-chat type";
        }
    }

    /**
     * 检查发送权限和消息是否仍存在
     *
     * @param checkIsDestroyedMsg  是否检查消息是否已被删除
     * @param destroyMsgSeq        要检查的消息，当checkIsDestroyedMsg为true时有效
     * @return 消息已删除时返回提示，否则返回发送权限的检查结果
     */
    public static final String checkSendPermissionAndChatMessageExist(String jidOrg,
                                                                      String chatType,
                                                                      String specialId,
                                                                      String lastDestoryChatSeq,
                                                                      String destroyMsgSeq,
                                                                      boolean checkIsDestroyedMsg) {
        final String tmpE;
        // destroyMsgSeq is looked at only when checkIsDestroyedMsg is true. A deleted message
        // takes priority over the permission check.
        if (checkIsDestroyedMsg && MessageManager.getInstance().isChatMessageDeleted(destroyMsgSeq)) {
            tmpE = StringUtils.getStrByResId(StringRes.msg_is_deleted_or_remote_destroied);
        } else {
            tmpE = null;
        }
        if (tmpE == null) {
            return checkSendMessagePermission(jidOrg, chatType, specialId, lastDestoryChatSeq);
        }
        return tmpE;
    }

    /**
     * 发送消息前，检查文字
     *
     * @param str 要发送的文字.
     * @return 如果文字符合要求, 返回文字，并且如果是全话题，则在后面补充一个空格
     */
    public static String checkTextBeforeSend(String str) {
        // Returns null for null, empty or whitespace-only input.
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str.trim())) {
            return null;
        }
        String topic = AKTopic.findTopic(str);
        if (topic != null) {
            // When the trimmed text is exactly as long as the topic found, a trailing space is
            // added. Otherwise trimmed text is returned. For example, "  #abc# " with topic
            // "#abc#" becomes "#abc# ".
            return str.trim().length() == topic.trim().length() ? str.trim() + " " : str.trim();
        }
        return str.trim();
    }

    /**
     * 记录时间差异
     * @param time 时间长度
     * @param info info
     */
    public static void checkTimeDiff(long time, String info) {
        Log.i(TAG, "check time diff," + info + ":" + time);
    }

    public static void clearRefInfo(ChatMessage msg) {
        if (msg == null) {
            Log.w(TAG, "msg is null");
            return;
        }
        Attachment attachment = msg.getAttachment();
        if (attachment == null) {
            return;
        }
        //清除已存储的引用信息
        attachment.setRefUid(null);
        attachment.setRefSrc(null);
        attachment.setRefBody(null);
        attachment.setRefMsgType(null);
        // -1 marks the reference sequence as cleared, matching the null reference fields above.
        attachment.setRefSeq(-1L);
    }

    /**
     * 启动投诉页面
     * @param id 标识
     * @param target 目标
     */
    public static void complaintUser(Activity activity, String id, String target) {
        // With web reporting configured, the complaint opens on the web and ComplainActivity is
        // not started.
        if (AKCAppConfiguration.INSTANCE.useWebReport()) {
            startComplaintWeb(activity, id, target);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("target", target);
        intent.putExtra("id", id);
        intent.setClass(activity, ComplainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * @return the bitmap of the view, or null if it could not be allocated
     */
    public static Bitmap createBitmapFromView(View view) {

        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // Returns the drawable's own bitmap, not a copy, so recycling it also affects the
            // ImageView.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }

        // Clear any temporary state which might cause issues with the rendered output.
        view.clearFocus();

        // One retry means up to two allocation attempts. A view not yet laid out has width or
        // height 0. Bitmap.createBitmap throws IllegalArgumentException for that, which is not an
        // OutOfMemoryError and propagates.
        Bitmap bitmap = createBitmapSafely(view.getWidth(),
                view.getHeight(),
                Bitmap.Config.ARGB_8888, 1);

        if (bitmap != null) {
            // The canvas is a single static instance shared by all callers, so drawing is
            // serialized on it. setBitmap(null) detaches the bitmap so the canvas does not keep it
            // alive.
            synchronized (canvas) {
                canvas.setBitmap(bitmap);
                view.draw(canvas);
                canvas.setBitmap(null);
            }
        }

        return bitmap;
    }

    /**
     * Attempts to allocate a bitmap and call System.gc() if allocation fails.
     * It will try and allocate the bitmap the number of times given by the
     * allocation parameter.
     *
     * @param width      the width of the bitmap in pixels
     * @param height     the height of the bitmap in pixels
     * @param config     the configuration for the bitmap
     * @param allocation the number of attempts to allocate the memory for the bitmap
     * @return null if it fails to allocate the memory, otherwise it returns the
     * created bitmap
     */
    public static Bitmap createBitmapSafely(int width, int height,
                                            Bitmap.Config config, int allocation) {
        // allocation counts the retries left, so the total number of attempts is allocation + 1.
        // With 0 there is one attempt and null is returned on failure.
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (allocation > 0) {
                System.gc();
                return createBitmapSafely(width, height, config, allocation - 1);
            }
            return null;
        }
    }


    /**
     * 裁剪
     */
    public static void crop(Uri uri, Uri outUri, IBaseActivity mBaseActivity) {
        crop(uri, outUri, mBaseActivity, true);
    }

    private static void startFilePickIfGranted2(IBaseActivity baseActivity, Boolean isGranted) throws Exception {
        if (isGranted) {
            startFilePickActivity(baseActivity.getActivity(), null);
        }
    }

    private static void kickGroupMember(GroupUser groupUser, Group group) {
        try {
            JSONArray jo = new JSONArray();
            jo.put(groupUser.getUser().getJID());
            String kickResult = GroupManager.getInstance().kickMemberFromExistGroup(group.getName(), jo);
            if ("kick_failed".equals(kickResult)) {
                EventBus.getDefault().post(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.kick_failed)));
            } else {
                if ("kick_success".equals(kickResult)) {
                    group.getmGroupManagerMap().remove(groupUser.getName());
                    EventBusUtils.sendEvent(new NameEvent(group.getName()));
                } else {
                    EventBus.getDefault().post(ToastEvent.newToastEvent(kickResult));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分析Iq响应参数，做相应的处理
     * return 修复后的参数
     */
    public static GeneratedMessage dealIqResponseParam(Akeychat.OpBaseResult baseResult, GeneratedMessage response) {
        // codeMap is filled on first use. This runs before the null checks, so the map is ready
        // even when the response is returned unchanged.
        if (codeMap.isEmpty()) {
            initMap();
        }
        if (response == null || baseResult == null) {
            return response;
        }
        String descripton = baseResult.getParams();
        int code = baseResult.getReturnCode();
        Log.i(TAG, "dealIqResponseParam code:" + code);
        // Return code 0 means success and the response is kept as is. It is also kept when no
        // local message exists for the code.
        if (code == 0) { // success
            return response;
        }
        String localError = getLocalErrorByReturnCode(code, descripton);
        if (TextUtils.isEmpty(localError)) {
            return response;
        }
        // Builds a copy of the base result with the localized description. The original message is
        // not changed.
        Akeychat.OpBaseResult newResult = Akeychat.OpBaseResult.newBuilder(baseResult).setDescription(localError).build();
        Descriptors.FieldDescriptor key = null;
        // getAllFields() lists only fields that are set. Only the first top-level field holding an
        // OpBaseResult is replaced, and nested messages are not searched.
        for (Descriptors.FieldDescriptor fd : response.getAllFields().keySet()) {
            Object value = response.getAllFields().get(fd);
            Log.i(TAG, "dealIqResponseParam key:" + fd.getFullName() + ",value is " + value.getClass().getName());
            if (value instanceof Akeychat.OpBaseResult) {
                key = fd;
                break;
            }
        }
        if (key != null) {
            Log.i(TAG, "dealIqResponseParam key not null");
            return (GeneratedMessage) response.toBuilder().setField(key, newResult).build();
        } else {
            return response;
        }
    }

    /**
     * 通过 xylink-private 链接打开视频会议应用
     * @param ctx ctx
     */
    public static void delBritVideoMeeting(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("xylink-private://joinMeeting");
        intent.setData(content_url);
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        // The meeting link is started only when some installed activity handles it. Otherwise the
        // call does nothing.
        boolean isValid = !(activities == null || activities.size() <= 0);
        if (isValid) {
            ComponentName resolveActivity = intent.resolveActivity(ctx.getPackageManager());
            if (resolveActivity != null) {
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * 删除联系人
     */
    public static int deleteOneFriend(User user, IBaseActivity mActivity) {
        if (user == null) {
            Log.w(TAG, "be deleted user is null");
            return -1;
        }
        // Each blocking check returns -1 before the next one runs. The connection check comes last
        // because it shows its own toast.
        if (AccountManager2.getInstance().isOffServerModel()) {
            showServerOffDialog(mActivity.getActivity());
            return -1;
        }
        String jid = user.getJID();
        if (isAKeyAssistant(jid)) {
            AkeyChatUtils.showToast(ResourceUtils.getString(mActivity.getContext(),
                    StringRes.delete_customerservice_hint, user.getDisplayName()));
            return -1;
        }
        if (jid.equals(UnstableChatManager.getIntance().getmActiveUnstableChatJID())) {
            AkeyChatUtils.showToast(user.getDisplayName() +
                    ResourceUtils.getString(mActivity.getContext(), StringRes.in_a_voice_call_new_unstablemessage_with_you) +
                    ResourceUtils.getString(mActivity.getContext(), StringRes.apoint) +
                    ResourceUtils.getString(mActivity.getContext(), StringRes.eidt_wait));
            // This closes the calling screen while a temporary chat with this contact is active.
            mActivity.getActivity().finish();
            return -1;
        }
        //check connect
        if (AkeyChatUtils.checkIsConnected()) {
            // isInCall is 0 when the current call partner is this contact, and 1 otherwise.
            int isInCall = (NoticeManager.getInstance().getmCurrentCallUser() != null &&
                    NoticeManager.getInstance().getmCurrentCallUser().getJID().equals(user.getJID())) ? 0 : 1;
            if (isInCall == 0) {
                AkeyChatUtils.showToast(NoticeManager.getInstance().getmCurrentCallUser().getDisplayName() +
                        ResourceUtils.getString(mActivity.getContext(), StringRes.in_a_voice_call_with_you) +
                        ResourceUtils.getString(mActivity.getContext(), StringRes.apoint) +
                        ResourceUtils.getString(mActivity.getContext(), StringRes.eidt_wait));
            } else {
                showDeleteUserDialog(mActivity, user);
            }
        }
        // Returns 0 whenever the early checks pass, even if not connected or the contact is in a
        // call. 0 does not mean the contact was deleted.
        return 0;
    }

}
