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

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observable;

import ak.im.utils.Base64Util;
import ak.im.utils.HexUtil;

import ak.im.event.ToastEvent;
import ak.im.event.GroupUpdateEvent;
import ak.im.event.NameEvent;
import ak.im.event.UserWrapper;
import ak.im.event.SessionRefreshEvent;

import ak.im.net.ApiObserver;

import ak.im.R;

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
import ak.im.module.Attachment;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.ActivityHost;
import ak.im.uitls.AKCCheckPoint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import androidx.annotation.NonNull;
import com.tbruyelle.rxpermissions2.RxPermissions;
import ak.im.res.BroadcastHelper;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;
import io.reactivex.functions.Function;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import okhttp3.OkHttpClient;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;
import retrofit2.Retrofit;
import app.im.task.ExitMixinTask;
import io.reactivex.schedulers.Schedulers;
import retrofit2.converter.gson.GsonConverterFactory;
import ak.im.module.AKTopic;
import ak.im.module.CheckImgResult;
import ak.im.module.ImageTokenResult;
import ak.im.module.OpenReportData;
import ak.im.module.Server;
import ak.im.ui.activity.ComplainActivity;
import ak.im.uitls.AKCAppConfiguration;
import app.network.AccessTokenInterceptor;
import app.network.RetrofitRequestBodies;
import app.network.ContentCheckApi;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import kotlin.Unit;
import java.lang.reflect.Method;
import java.util.regex.Pattern;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Interceptor;
import org.jivesoftware.smack.XMPPConnection;
import kotlin.jvm.functions.Function1;
import ak.im.module.AKSessionBean;
import ak.im.module.BoxBean;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.SessionManager;
import app.im.task.BackgroundTask;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.animation.LinearInterpolator;
import ak.im.res.AnimRes;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import ak.im.net.HttpLogger;
import okhttp3.logging.HttpLoggingInterceptor;
import app.network.RetryInterceptor;
import app.network.ApiService;
import ak.im.utils.UserNameUtils;
import retrofit2.converter.protobuf.ProtoConverterFactory;
import io.reactivex.android.schedulers.AndroidSchedulers;
import ak.event.FindBoxFailedEvent;
import ak.event.NeedShowHintFromServerException;
import ak.im.module.AKImageInfo;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.ThirdAppInfo;
import ak.im.ui.activity.BoxTalkActivitedActivity;
import ak.im.ui.activity.ChooseEnterpriseActivity;
import android.content.ClipData;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.scan.CaptureActivity;
import ak.im.event.AlertDismissedEvent;
import ak.im.event.ScanAlertDismissedEvent;
import ak.im.event.TextEvent;
import ak.im.res.DrawableRes2;
import ak.im.module.LanResourceData;
import ak.im.uitls.AKTools;
import ak.smack.LoginResultEvent;
import android.content.pm.PackageInfo;
import android.os.LocaleList;
import android.provider.MediaStore;
import androidx.core.app.NotificationManagerCompat;
import ak.im.utils.Md5Util;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import ak.im.ui.activity.AChatActivity;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.RecentChatListActivity;
import android.database.Cursor;
import androidx.core.content.FileProvider;
import ak.im.event.CopyGroupFailedEvent;
import ak.im.event.ReceivedMessage;
import ak.im.module.AccountInfo;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.ChannelInfoActivity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import app.im.task.CreateGroupTask;
import ak.im.modules.mask.MaskManager;
import ak.im.sdk.manager.SyncManager;
import app.im.task.ChatImageLoadTask;
import ak.im.ui.activity.AddBoxActivity;
import ak.im.ui.activity.DealAddBoxActivity;
import ak.im.ui.activity.ImageGridViewActivity;
import ak.im.ui.activity.lock.PatternLockActivity;
import ak.view.AKeyPGDialog;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import ak.im.event.GroupInfoChangedEvent;
import ak.im.utils.IdCardUtils;
import java.net.URL;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.ThreeTeeCallActivity;
import ak.im.NewMediaRecordActivity;
import ak.im.ui.activity.BurnMsgViewActivity;
import ak.im.ui.activity.ChatImagePreviewActivity;
import ak.im.ui.activity.ImagePreviewActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import ak.im.ui.view.AppChooserAdapter;
import ak.im.ui.view.OpenFileDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import com.artifex.mupdf.viewer.DocumentActivity;
import ak.im.event.SwitchToMainEvent;
import org.libreoffice.androidlib.LOActivity;
import app.adapter.OtherBoxAdapter;
import ak.im.module.OtherBoxNotice;
import ak.im.module.ServerInfo;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlobalValueProvider;
import ak.im.ui.activity.SearchActivity;
import ak.im.ui.activity.UserListActivity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import com.google.gson.Gson;
import ak.im.event.BoxInfoRefreshEvent;
import ak.im.event.OtherBoxNoticeEvent;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ApprovalNotificationActivity;
import ak.im.ui.activity.ArticleListActivity;
import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.BotInfoActivity;
import ak.im.ui.activity.BotListActivity;
import ak.im.ui.activity.ChannelListActivity;
import ak.im.ui.activity.FileDownloadActivity;
import ak.im.ui.activity.FolderPreviewActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.GroupPreviewActivity;
import ak.im.ui.activity.GroupReviewActivity;
import ak.im.ui.activity.ImageSelectPreviewActivity;
import ak.im.ui.activity.InputPasswordActivity;
import ak.im.ui.activity.InputPhoneActivity;
import ak.im.ui.activity.InputProfilesActivity;
import ak.im.ui.activity.InputSMSCodeActivity;
import ak.im.ui.activity.LabelActivity;
import ak.im.ui.activity.NewChooseEnterpriseActivity;
import ak.im.ui.activity.NotificationListActivity;
import ak.im.ui.activity.OrganizationEditActivity;
import ak.im.ui.activity.OrganizationSelectActivity;
import ak.im.ui.activity.QRCodeActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.im.event.EnterFeedbackEvent;
import ak.im.ui.activity.AddressBookActivity;
import ak.im.ui.activity.ProfileActivity;
import ak.im.ui.activity.SelectCountryActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.ui.activity.VoterActivity;
import ak.im.ui.activity.WorkflowApplyActivity;
import ak.im.ui.activity.WorkflowSelectActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.yalantis.ucrop.UCrop;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import ak.im.res.ActionConstants;
import ak.im.module.AKCDiscoverGlobal;
import ak.im.module.AKCDiscoverInstance;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.ui.activity.ImageActivity;
import android.widget.Toast;
import ak.im.uitls.CheckPoint;
import ak.im.utils.ToastUtils;
import app.network.ImageCheckApi;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import okhttp3.Request;
import okhttp3.Response;
import ak.im.sdk.manager.ApprovalNotificationManger;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.TipsInputActivity;
import android.view.LayoutInflater;
import java.util.Collections;
import com.alibaba.fastjson.JSONArray;
import com.uber.autodispose.AutoDisposeConverter;

/**
 *
 * 聊天的工具类
 *@function 系统的一些和akeychat业务有关的实用工具类
 */
//相关跳转
@SuppressWarnings("unused")
public final class AkeyChatUtils {
    /**
     * Read once when the class loads. Later changes to AKApplication.appContext are not seen here.
     * Captured once when the class loads; most intents here are built against this application
     * context rather than the calling activity.
     */
    private static Context appContext = AKApplication.appContext;

    public static ApiObserver<Akeychat.OpBaseResult> opResultObserver;

    public static ApiObserver<String> autoJoinMucObserver;

    private static String TAG = AkeyChatUtils.class.getSimpleName();
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static JobScheduler jobScheduler = null;

    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    private static final Canvas CANVAS = new Canvas();

    /**
     * Job id used when cancelling the connectivity job.
     */
    private static int defaultValue = 55;// id of the connectivity job

    private static final int SIZE_150_DP = ValueConvertUtils.dip2px(150.0F);
    private static final int SIZE_200_DP = ValueConvertUtils.dip2px(200.0F);
    private static final int SIZE_160_DP = ValueConvertUtils.dip2px(160.0F);
    private static final int SIZE_240_DP = ValueConvertUtils.dip2px(240.0F);
    public static final int DEFAULT_THUMB_SIZE = ValueConvertUtils.dip2px(100.0F);
    private static final int SIZE_100_DP = ValueConvertUtils.dip2px(100.0F);

    private static void dismissAndFinish(IBaseActivity iActivity, boolean finish, View view) {
        iActivity.dismissAlertDialog();
        if(finish) {
            iActivity.getActivity().finish();
        }
    }

    private static String getMessageDeletedHint(ChatMessage message) throws Exception {
        return MessageManager.getInstance().isChatMessageDeleted(message.getUniqueId())
                ? StringUtils.getStrByResId(R.string.msg_is_deleted_or_remote_destroied) : "C-S-M-P";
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
        GroupManager.getInstance().clearScreenWithRx(group.getSimpleName()).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).subscribe(new ApiObserver<Akeychat.OpBaseResult>() {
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
                    NoticeManager.getInstance().clearIMMessageNotify(group.getName());
                    MessageManager.getInstance().deleteSessionMessage(group.getName(), true);
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.destroy_group_all_messages_success));
                }
            }

            @Override
            public void onComplete() {}
        });
        logRemoteDestroyAction(true, group.getSimpleName(), AppAction.APP_ACTION_4);
    }

    private static void emitBitmapFromLocalFile(String path, ObservableEmitter emitter) throws Exception {
        emitter.onNext(FileUtil.readBitmapFromLocalFile(path));
        emitter.onComplete();
    }

    private static void onDialogCancel(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    private static void emitUser(User user, ObservableEmitter emitter) throws Exception {
        emitter.onNext(user);
        emitter.onComplete();
    }

    private static String rethrowAsException(Exception cause, String value) throws Exception {
        throw new Exception(cause);
    }

    private static void emitUserNotFound(ObservableEmitter emitter) throws Exception {
        throw new RuntimeException(StringUtils.getStrByResId(R.string.not_find_user));
    }

    private static void cancelSpecialAttention(Group group, User user) {
        GroupManager.getInstance()
                .cancelGroupMemebrIntoSpecialAttentionList(group, user.getName(), "GroupInfoActivity");
    }

    private static void emitFoundUser(User user, ObservableEmitter emitter) throws Exception {
        emitter.onNext(user);
        emitter.onComplete();
    }

    private static void addSpecialAttention(Group group, User user) {
        GroupManager.getInstance()
                .addGroupMemebrIntoSpecialAttentionList(group, user.getName(), "GroupInfoActivity");
    }

    private static void emitGroup(Group group, ObservableEmitter emitter) throws Exception {
        emitter.onNext(group);
        emitter.onComplete();
    }

    private static void doMenuOperation(ArrayList operations, DialogInterface dialogInterface, int which) {
        ((AKeyMenuOperation) operations.get(which)).doOperation();
    }

    private static void emitGroupIfFound(Group group, ObservableEmitter emitter) throws Exception {
        if (group == null) {
            throw new RuntimeException(StringUtils.getStrByResId(R.string.not_find_group));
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

    private static void emitGroupQueryError(Object error, ObservableEmitter emitter) throws Exception {
        if ("empty".equals(error)) {
            throw new RuntimeException(StringUtils.getStrByResId(R.string.not_find_group));
        }
        if ("error".equals(error)) {
            throw new RuntimeException(StringUtils.getStrByResId(R.string.net_err_op_failed));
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
            throw new RuntimeException(StringUtils.getStrByResId(R.string.error_qr_code_type));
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
    private static ObservableSource decodeQRCodeObject(JSONObject object) throws Exception {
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

    private static void emitCardReadError(ObservableEmitter emitter) throws Exception {
        throw new RuntimeException(StringUtils.getStrByResId(R.string.can_read_info_from_card));
    }

    private static ObservableSource loadQRCodeBitmap(String url, String data) throws Exception {
        Bitmap bitmapByBase64Data;
        if (!data.startsWith("http://") && !data.startsWith("https://")) {
            bitmapByBase64Data = getBitmapByBase64Data(data);
        } else {
            bitmapByBase64Data = GlideImageManager.getInstance().getBitmapFromUrl(url);
        }
        if (bitmapByBase64Data == null) {
            return Observable.error(new AKStrException("null bitmap"));
        }
        return Observable.just(bitmapByBase64Data);
    }

    private static ObservableSource flatQRCodeData(String content) throws Exception {
        return flatRecognisedQRCodeData(content);
    }

    private static void emitEmptyError(ObservableEmitter emitter) throws Exception {
        emitter.onError(new Exception());
    }

    private static ObservableSource flatQRCodeDataFromImage(String content) throws Exception {
        return flatRecognisedQRCodeData(content);
    }

    private static void emitPathFromUri(Uri uri, Context context, ObservableEmitter emitter) throws Exception {
        Log.i(TAG, "uri is " + uri);
        String path;
        try {
            path = FileUtil.getPath(context, uri);
        } catch (Exception e) {
            Log.i(TAG, "getPath failed ,reason is " + e.getMessage());
            path = "";
        }
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) && FileUtil.checkPathValid(path)) {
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
                String cachePath = FileUtil.getGlobalCachePath() + FileUtil.getFileName(FileUtil.getFileName(context, uri));
                FileUtil.copyFile(stream, cachePath);
                if (!FileUtil.checkPathValid(cachePath)) {
                    emitter.onError(new IllegalStateException(StringUtils.getStrByResId(R.string.cannot_get_file_path)));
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

    private static void emitSavedAttachPath(ChatMessage message, ObservableEmitter emitter) throws Exception {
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
        if (!ImageUtil.saveImage(bitmap, imagePath)) throw new IOException("can not save " + imagePath);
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

    private static void emitAKShareMessage(String with, String chatType, Intent intent, ObservableEmitter emitter) throws Exception {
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

    private static void emitShareContentMessage(String with, String chatType, String content, Intent intent, ObservableEmitter emitter) throws Exception {
        emitter.onNext(generateChatMessageByShareContent(with, null, chatType, content, intent));
        emitter.onComplete();
    }

    private static void banOrCancelBanSpeak(IBaseActivity iActivity, Group group, GroupUser memberUser, boolean isBanned) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            showServerOffDialog(iActivity.getActivity());
            return;
        }
        if (checkIsConnected()) {
            iActivity.showPGDialog(R.string.please_wait);
            Observable.just("ban or cancel").map(action -> updateBanSpeakOnServer(group, memberUser, isBanned, action))
                    .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                    .subscribe(new ApiObserver<String>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    iActivity.dismissPGDialog();
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.failed));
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
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.success));
                        EventBusUtils.sendEvent(new GroupUpdateEvent(group));
                        EventBusUtils.sendEvent(new NameEvent(group.getName()));
                    } else if (result != null && !"failed".equals(result)) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(result));
                    } else {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.failed));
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
            throw new IllegalStateException(StringUtils.getStrByResId(R.string.forbidden_send_file));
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
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.delete_failed)));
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
        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.delete_success)));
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
                    + ResourceUtils.getString(iActivity.getContext(), R.string.in_a_voice_call_new_unstablemessage_with_you)
                    + ResourceUtils.getString(iActivity.getContext(), R.string.apoint)
                    + ResourceUtils.getString(iActivity.getContext(), R.string.eidt_wait));
            Intent intent = new Intent();
            intent.setClass(iActivity.getContext(), UnStableInCallScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            iActivity.getActivity().startActivity(intent);
            return;
        }
        dialog.dismiss();
        iActivity.showPGDialog(R.string.deling_user);
        Observable.just(user).map(mappedUser -> deleteFriend(user, mappedUser)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                imagePath = FileUtil.genTempFilePath(".jpg");
            } else {
                imagePath = FileUtil.getGlobalCachePath() + FileUtil.genCaptureImageName();
            }
            AccountManager2.getInstance().setTempPic(imagePath);
            Log.d(TAG, "file name :" + imagePath);
            File file = new File(imagePath);
            captureImage(iActivity.getActivity(), file, iActivity);
        } else {
            AccountManager2.getInstance().getMMKV().putBoolean("android.permission.CAMERA", false);
        }
    }

    // 使用系统默认的主机名校验
    public static final HostnameVerifier TRUST_ALL_HOSTNAME_VERIFIER = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            // Every check is delegated to the platform default verifier, so this accepts exactly
            // the hostnames the default accepts.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Holds one static lookup table from error key names to R.string ids. The table starts empty and
     * is filled only by initMap. A lookup made before that returns null for every key, and unboxing
     * that null into an int throws a NullPointerException.
     */
    // Error string keys mapped to their string resource ids.
    public static HashMap<String, Integer> codeMap = new HashMap<>();

    private static void requestCameraAndCapture(IBaseActivity baseActivity, AKeyDialog dialog) {
        // Called on every tap before the permission check. Its result decides whether a runtime
        // request may be made when the permission is missing. If it is false, nothing happens.
        boolean shouldRequest = handlePermissionDenied(baseActivity,
                ResourceUtils.getString(baseActivity.getContext(), R.string.boxtalk_request_camera, AKApplication.getAppName()),
                "android.permission.CAMERA", true);
        if (judgeThePermission("android.permission.CAMERA")) {
            dialog.dismiss();
            String path;
            // API 23 and above capture into a generated temp .jpg. Older versions write into the
            // global cache directory under a generated capture name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
                ResourceUtils.getString(baseActivity.getContext(), R.string.boxtalk_request_store, AKApplication.getAppName()),
                "android.permission.READ_EXTERNAL_STORAGE", true);
        if (judgeThePermission("android.permission.READ_EXTERNAL_STORAGE")) {
            dialog.dismiss();
            pickImage(baseActivity.getActivity());
        } else if (shouldRequest) {
            RxPermissions rxPermissions = baseActivity.getRxPermissions();
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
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
                    R.string.friend_num_hint,
                    AccountManager2.getInstance().getLimitNumForFriend()),
                    ResourceUtils.getString(baseActivity.getActivity(), R.string.do_delete),
                    ResourceUtils.getString(baseActivity.getActivity(), R.string.cancel),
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
                baseActivity.showToast(R.string.forbidden_chat);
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
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.invite_code_expired));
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
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.other_server_invite_code));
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
                        R.string.friend_num_hint,
                        AccountManager2.getInstance().getLimitNumForFriend()));
                mAKeyDialog.setPositiveButton(ResourceUtils.getString(a, R.string.do_delete),
                        v -> dismissAndSwitchToMain(mAKeyDialog, a, v));
                mAKeyDialog.setNegativeButton(ResourceUtils.getString(a, R.string.cancel),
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
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.add_new_user));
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
                AkeyChatUtils.showToast(ResourceUtils.getString(context, R.string.add_new_user));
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
            AkeyChatUtils.showToast(ResourceUtils.getString(context, R.string.add_new_user_failure));
            // On failure the notice is deleted only when tip is set.
            if (tip) {
                NoticeManager.getInstance().delNoticeByWith(u.getJID());
            }
            return -1;
        }
    }

    public static Observable<String> cacheWebViewBitmap(final Bitmap bitmap, String key) {
        // Lazy: nothing is saved until the result is subscribed to, and the save runs on the
        // subscriber's scheduler.
        return Observable.just(bitmap).map(b -> saveBitmapToCache(key, b));
    }

    private static void exitAppWithLog(AKeyDialog mAKeyDialog, Activity activitySupport, IBaseActivity baseActivity, boolean forRestart, View v) {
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
                act.getWindow().getDecorView().setBackgroundResource(R.color.transparent_absolute);
                break;
            }
        }

        // The progress dialog is skipped when the old version is being destroyed.
        if (!baseActivity.isDestroyOldVersion()) {
            baseActivity.showPGDialog(ResourceUtils.getString(activitySupport, R.string.exiting_mixin));
        }

        AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_44, "", 0);
        // The log is uploaded only when all three hold: uploading is allowed, the dialog checkbox
        // is checked, and this is a restart. The upload runs on the io scheduler. In that path the
        // exit task is started from onError.
        if (isAllowed() && mAKeyDialog.getChecked() && forRestart) {
            Observable.just("uploadLog").map(new Function<String, Object>() {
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
                        .getColor(R.color.black_33)), 0,
                mChatViewQueryIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(R.color.main_green)), mChatViewQueryIndex2,
                mChatViewQueryIndex2 + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(R.color.black_33)), mChatViewQueryIndex2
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
        int hintStrId = R.string.need_download_before_forward;
        // Type 5 (used by beforeTransmitDoCheck) swaps the hint for the source-file-lost message.
        if (type == 5) {
            hintStrId = R.string.src_file_loss_hint;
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
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.forbidden_send_file));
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
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        }

        String type = chatMessage.getType();
        if ("muc_vote".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("muc_review".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("sip_call".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("voip_call".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("call".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("ak_call".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("ak_mcu_call".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("tips".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        }

        if ("screenshot".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        }
        //foward of redpacket is forbiden
        if ("redpocket".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        }
        if ("tips_redpocket".equals(type)) {
            if (showToast) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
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
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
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
                .client(downloadCallback).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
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
                .client(downloadCallback).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static final int MIN_SIZE = ValueConvertUtils.dip2px(100f);

    public static final int DEFAULT_SIZE = ValueConvertUtils.dip2px(100f);

    private static final Canvas canvas = new Canvas();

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
        String req = ResourceUtils.getString(context, R.string.boxtalk_request_camera, AKApplication.getAppName());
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
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.passwd_not_null)));
            return false;
        }
        int length = scanText.length();
        // Length must be 8 to 30 inclusive. Each failing check posts its own toast and stops, so
        // only the first problem found is reported.
        if (length < 8 || length > 30) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.pwd_length_less)));
            return false;
        } else if (Pattern.compile("[^\\x21-\\xff]", Pattern.CASE_INSENSITIVE).matcher(scanText).find()) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.pwd_contains_illegal_chars)));
            return false;
        }
        boolean containsNumber = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE).matcher(scanText).find();
        boolean containsLetter = Pattern.compile("[a-z]+", Pattern.CASE_INSENSITIVE).matcher(scanText).find();
        if (!containsNumber || !containsLetter) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.pwd_must_include_number_and_letter)));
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
            dialog.setTip(ResourceUtils.getString(mActivity, R.string.app_backend_dialog_msg));
            dialog.setNegativeButton(ResourceUtils.getString(mActivity, R.string.app_backend_dialog_cancel),
                    v -> handleDialogCallback(callback, dialog, v));

            dialog.setPositiveButton(ResourceUtils.getString(mActivity, R.string.app_backend_dialog_ok),
                    v -> openNotifyWeb(mActivity, dialog, v));
            dialog.show();
            if (view != null) {
                // Keeps the shown dialog on the view under this tag id so it can be reached
                // through the view later.
                view.setTag(R.id.tv_approval_key,dialog);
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
    public static Observable<CheckImgResult> checkImage(ImageTokenResult imageToken, File f, String filename) {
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
        ContentCheckApi checkApi = new Retrofit.Builder().client(okHttpClient).baseUrl(address)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory()).build().create(ContentCheckApi.class);
        ArrayList<MultipartBody.Part> parts = new ArrayList<>();
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"),
                f);
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", filename, requestFile);
        RequestBody tenant = RequestBody.create(MediaType.parse("text/plain"), "mx_mx");
        RequestBody api = RequestBody.create(MediaType.parse("text/plain"), "imageRecognition");
        MultipartBody.Part tenantPart = MultipartBody.Part.createFormData("tenant", null, tenant);
        MultipartBody.Part apiPart = MultipartBody.Part.createFormData("api", null, api);
        // The form fields go out in this order: tenant, api, then the file.
        parts.add(tenantPart);
        parts.add(apiPart);
        parts.add(fileBody);

        String sign = imageToken.getSign();
        String ts = imageToken.getTs();
        return checkApi.checkImage(sign, ts, parts);
    }

    /**
     * 检测本地图片的旋转角度，并做相应的调整
     *
     * @return 目标输出文件
     */
    public static Observable<File> checkImageRotation(Context ctx, File file) {
        // The map runs only when the observable is subscribed, on the subscriber's scheduler.
        return Observable.just(file).map(f -> compressAndSaveImage(ctx, f));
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
            String msg = ResourceUtils.getString(ctx, R.string.message_server_unavailable) +
                    ResourceUtils.getString(ctx, R.string.apoint) +
                    ResourceUtils.getString(ctx, R.string.eidt_wait);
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
    public static Observable<CheckImgResult> checkNickName(ImageTokenResult imageToken, String jsonBody, boolean useTempToken) {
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
        ContentCheckApi checkApi = new Retrofit.Builder().client(okHttpClient)
                .baseUrl(address)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory()).build().create(ContentCheckApi.class);
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);

        String sign = imageToken.getSign();
        String ts = imageToken.getTs();
        return checkApi.checkNickName(accessToken, sign, ts, requestFile);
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
                        ResourceUtils.getString(context, R.string.lng_report_alert_title),
                        ResourceUtils.getString(context, R.string.lng_report_alert_subtitle),
                        ResourceUtils.getString(context, R.string.lng_report_alert_confirm),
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
            tmpE = StringUtils.getStrByResId(R.string.msg_is_deleted_or_remote_destroied);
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
            openComplaintPage(activity, id, target);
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
            org.json.JSONArray jo = new org.json.JSONArray();
            jo.put(groupUser.getUser().getJID());
            String kickResult = GroupManager.getInstance().kickMemberFromExistGroup(group.getName(), jo);
            if ("kick_failed".equals(kickResult)) {
                EventBus.getDefault().post(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.kick_failed)));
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
                    R.string.delete_customerservice_hint, user.getDisplayName()));
            return -1;
        }
        if (jid.equals(UnstableChatManager.getIntance().getmActiveUnstableChatJID())) {
            AkeyChatUtils.showToast(user.getDisplayName() +
                    ResourceUtils.getString(mActivity.getContext(), R.string.in_a_voice_call_new_unstablemessage_with_you) +
                    ResourceUtils.getString(mActivity.getContext(), R.string.apoint) +
                    ResourceUtils.getString(mActivity.getContext(), R.string.eidt_wait));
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
                        ResourceUtils.getString(mActivity.getContext(), R.string.in_a_voice_call_with_you) +
                        ResourceUtils.getString(mActivity.getContext(), R.string.apoint) +
                        ResourceUtils.getString(mActivity.getContext(), R.string.eidt_wait));
            } else {
                showDeleteUserDialog(mActivity, user);
            }
        }
        // Returns 0 whenever the early checks pass, even if not connected or the contact is in a
        // call. 0 does not mean the contact was deleted.
        return 0;
    }

    public static void destroyGroup(String jid){
        // Messages are hidden before the group is destroyed.
        MessageManager.getInstance().hideAllMessagesByGroup(jid);
        GroupManager.getInstance().destroyOneGroup(jid, false);
    }

    /**
     * 销毁对应群组所有的消息，先弹出确认对话框
     *
     * @param t 相应的activity
     * @param g 销毁消息的群组
     */
    public static void destroyGroupAllMsgs(final IBaseActivity t, Group g){
        final Group group = g;
        // A null group is treated as expired: the user gets the group_expired toast and no dialog
        // opens.
        if(group==null){
            Log.w(TAG,"group is not exist; ");
            AkeyChatUtils.showToast(ResourceUtils.getString(t.getContext(),R.string.group_expired));
            return;
        }
        final AKeyDialog dlg = new AKeyDialog(t.getContext());
        dlg.setTitle(ResourceUtils.getString(t.getContext(), R.string.destroy_group_all_messages));
        dlg.setMessage(ResourceUtils.getString(t.getContext(), R.string.destroy_group_all_messages_dialog_message));
        // Touching outside does not dismiss the dialog, so the user must pick OK or cancel.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setPositiveButton(ResourceUtils.getString(t.getContext(),R.string.ok), v -> AkeyChatUtils.onClearGroupScreenConfirmed(dlg,group,v))
                .setNegativeButton(ResourceUtils.getString(t.getContext(),R.string.cancel), v -> AkeyChatUtils.onDialogCancel(dlg,v));
        dlg.show();
    }

    public static Observable<BoxBean> discoverBox(String url, String domain){
        if (TextUtils.isEmpty(url)){
            Log.w(TAG,"base url is empty");
            // An empty URL returns null, not an Observable, so callers must check for null before
            // subscribing.
            return null;
        }

        Log.i(TAG, "will discover server from:"+url);
        OkHttpClient.Builder okhttpBuilder = HttpURLTools.getOkHttpClientBuilder(url, AccountManager2.getInstance().getAccessToken(),true);
        List<Interceptor> iceptors = okhttpBuilder.interceptors();
        for (Interceptor ic : iceptors){
            // Existing RetryInterceptor instances are taken out so the single one added below,
            // with a count of 3, is the only retry layer.
            if (ic instanceof RetryInterceptor){
                iceptors.remove(ic);
                Log.i(TAG,"we remove a retry interceptor");
            }
        }
        okhttpBuilder.addInterceptor(new RetryInterceptor(3));
        // Connect, read and write are each capped at 5 s, so one attempt fails fast before the
        // retry interceptor repeats it.
        okhttpBuilder.connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .writeTimeout(5000L, TimeUnit.MILLISECONDS);

        OkHttpClient okHttpClient= okhttpBuilder.build();

        ApiService service = new Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        Observable<BoxBean> boxObservable = service.discoverBox("discovery",domain);

        return boxObservable;
    }

    /**
     * 不带token、使用系统默认主机名校验并打印请求日志的发现接口
     *
     * @param url 要请求的服务端url
     * @param domain 要发现的域名
     * @return 发现结果
     */
    public static Observable<BoxBean> discoverBoxNew(String url, String domain){
        // Uses no access token and false for the third flag, unlike discoverBox. There is no
        // empty-URL check here, so an empty url reaches Retrofit's baseUrl.
        OkHttpClient.Builder okhttpBuilder = HttpURLTools.getOkHttpClientBuilder(url, null,false);
        okhttpBuilder.connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .writeTimeout(5000L, TimeUnit.MILLISECONDS);
        // The platform default hostname verifier replaces whatever the builder had installed.
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        okhttpBuilder.hostnameVerifier(hostnameVerifier);
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLogger());
        // BODY level logs full request and response bodies through HttpLogger.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        okhttpBuilder.addInterceptor(loggingInterceptor);
        OkHttpClient okHttpClient= okhttpBuilder.build();

        ApiService service = new Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        Observable<BoxBean> boxObservable = service.discoverBox("discovery",domain);

        return boxObservable;
    }

    /**
     * @param url 要请求的服务端url
     * @param domain 要发现的域名
     * @return 发现结果
     */
    public static Observable<String> discoverServerFromRemote(String url, String domain) {
        String discUrl = null;
        if (TextUtils.isEmpty(url)){
            Log.w(TAG,"base url is empty");
            // An empty URL returns null, not an Observable, so callers must check for null before
            // subscribing.
            return null;
        }
        // Lowercasing makes the scheme and host checks below case-insensitive. The same lowercased
        // string is used as the Retrofit base URL.
        discUrl = url.toLowerCase();

        Log.i(TAG, "will discover server from:"+discUrl+domain);
        try{
            OkHttpClient.Builder okhttpBuilder = HttpURLTools.getOkHttpClientBuilder(discUrl, AccountManager2.getInstance().getAccessToken(),false);
            List<Interceptor> iceptors = okhttpBuilder.interceptors();
            for (Interceptor ic : iceptors){
                // Existing RetryInterceptor instances are taken out so the single one added below,
                // with a count of 3, is the only retry layer.
                if (ic instanceof RetryInterceptor){
                    iceptors.remove(ic);
                    Log.i(TAG,"we remove a retry interceptor");
                }
            }
            okhttpBuilder.addInterceptor(new RetryInterceptor(3));
            okhttpBuilder.connectTimeout(5000L, TimeUnit.MILLISECONDS)
                    .readTimeout(5000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(5000L, TimeUnit.MILLISECONDS);

            OkHttpClient okHttpClient= okhttpBuilder.build();

            ApiService service = new Retrofit.Builder()
                    .baseUrl(discUrl)
                    .client(okHttpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ProtoConverterFactory.create())
                    .build()
                    .create(ApiService.class);

            // 取 "scheme://" 之后的部分
            String domainInner="";
            if(discUrl.contains(":")) {
                String[] strS = discUrl.split(":");
                if(strS[1].length()>2) {
                    domainInner = strS[1].substring(2);
                }else{
                    Log.d(TAG, "url is short " + strS[1]);
                }
            }
            Log.d(TAG,"domain is "+domainInner);
            return service.discoverServer(domain,domainInner);
        }catch(Exception e){
            Log.d(TAG,"baseUrl is error, "+discUrl);
            e.printStackTrace();
            // The caught exception goes through the map step instead of being thrown here, so
            // callers always get an Observable back from this branch.
            return Observable.just("").map(s -> rethrowAsException(e, s));
        }
    }

    public static void dispatchBotMsg(String from, boolean play){
        if(TextUtils.isEmpty(from)){
            Log.w(TAG,"from is null");
            return;
        }
        String currentChatUser = AKApplication.getsCurrentChatUser();
        // No notification is raised while the sender's chat is the one currently open.
        if(!from.equals(currentChatUser)){
            Log.d(TAG,"new message notice from "+from+" dispatch,current chat user:"+currentChatUser);
            // Only the part before "@" is used as the bot name, for example "helper@host" gives
            // "helper".
            AKBot bot = BotManager.getSingleton().getBotByName(from.split("@")[0]);
            NoticeManager.getInstance().dispatchBotMessageNotify(bot, play);
        }
    }

    public static void dispatchChannelMsg(String from, boolean play){
        if(TextUtils.isEmpty(from)){
            Log.w(TAG,"from is null");
            return;
        }
        String currentChatUser = AKApplication.getsCurrentChatUser();
        if(!from.equals(currentChatUser)){
            Log.d(TAG,"new message notice from "+from+" dispatch,current chat user:"+currentChatUser);
            AKChannel channel = ChannelManager.getSingleton().getChannelByName(from.split("@")[0]);
            NoticeManager.getInstance().dispatchChannelMessageNotify(channel, play);
        }
    }

    public static void dispatchFeedbackMsg(String from, boolean play){
        if(TextUtils.isEmpty(from)){
            Log.w(TAG,"from -single is null");
            return;
        }
        String currentChatUser = AKApplication.getsCurrentChatUser();
        AKSessionBean session = SessionManager.getInstance().getAKSession(from);
        // When feedback handling is enabled, auto-reply feedback sessions are dropped before the
        // current-chat check, so they never notify.
        if(AccountManager2.getInstance().canDealFeedback() && session.getFeedbackSession()!=null
                && session.getFeedbackSession().isIs_auto_reply()){
            Log.i(TAG,"dispatchFeedbackMsg drop ,is ai reply");
            return;
        }
        if(!from.equals(currentChatUser)){
            Log.d(TAG,"new message notice from "+from+" dispatch,current chat user:"+currentChatUser+",play:"+play);
            NoticeManager.getInstance().dispatchFdMessageNotify(from, false, play);
        }
    }

    public static void dispatchNotificationMsg(ChatMessage message, boolean play){
        if(message==null){
            Log.w(TAG,"from is null");
            return;
        }
        NoticeManager.getInstance().dispatchNotificationNotify(message, play);
    }

    public static void dispatchSingleMsg(String from, boolean play, boolean vibrate){
        if(TextUtils.isEmpty(from)){
            Log.w(TAG,"from -single is null");
            return;
        }
        String currentChatUser = AKApplication.getsCurrentChatUser();
        if(!from.equals(currentChatUser)){
            Log.d(TAG,"new message notice from "+from+" dispatch,current chat user:"+currentChatUser);
            User user = UserManager.getInstance().getUserIncontacters(from);
            NoticeManager.getInstance().dispatchIMMessageNotify(user, false, play, vibrate);
        }
    }

    public static void downloadAndSaveCircleImage(String url, String serverId){
        try
        {
            final String token = AccountManager2.getInstance().getAccessToken();
            final String finalUrlStr = GlideImageManager.getInstance().getRealUrl(url);
            final File f = new File(FileUtil.getServerLogoPath(url));

            final InputStream is = HttpURLTools.getInputStreamFromOkHttpsUrl(finalUrlStr,15000,token,serverId);
            // Every call writes to the same temp_server file, overwriting the previous download.
            File saveFile = new File(FileUtil.getGlobalCachePath()+"/temp_server");
            FileUtil.write(saveFile,is);
            Bitmap src = BitmapFactory.decodeFile(saveFile.getPath());
            Bitmap dde = Bitmap.createBitmap(src.getWidth(),src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(dde);
            Paint paint = new Paint();
            Rect bitmap_rect = new Rect(0,0,src.getWidth(),src.getHeight());
            paint.setAntiAlias(true);
            // Clearing with alpha 0 makes everything outside the circle transparent.
            c.drawARGB(0,255,255,255);
            paint.setColor(Color.WHITE);
            // The radius is half the width, centred on the image. For 200x100 this is radius 100
            // at (100,50), so on non-square images the circle follows the width.
            c.drawCircle(src.getWidth()/2,src.getHeight()/2,src.getWidth()/2, paint);
            // 只保留圆形区域内的原图
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            c.drawBitmap(src,bitmap_rect,bitmap_rect,paint);
            FileOutputStream out = new FileOutputStream(f);

            // PNG keeps the transparent corners. The quality value 100 has no effect for PNG.
            dde.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            // Any failure, including a download or decode error, is logged and swallowed. No icon
            // is written and the caller is not told.
            e.printStackTrace();
        }
    }

    public static void downloadServerIcon(String url,String serverId){
        downloadAndSaveCircleImage(url,serverId);
    }

    /**
     * Density is read once from system resources when the class loads. For example, dp 10 at
     * density 2.75 gives 27.5, which rounds to 28.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;

    public static int dp2Px(int dp) {
        return Math.round(dp * density);
    }

    private static void onWatchSomeoneMsgClick(User user, IBaseActivity activity, Group group){
        watchSomeoneMsg(user, activity.getActivity(), group);
    }

    private static void onKickMemberConfirm(AKeyDialog dlg, GroupUser user, Group group, IBaseActivity activity, View v){
        // The dialog is dismissed before the background task starts, so it is not left open during
        // the kick.
        dlg.dismiss();
        new BackgroundTask(() -> kickGroupMember(user, group), R.string.kiking_member, false, activity)
                .execute(new String[]{"kik-mem"});
    }

    private static void showKickDialogIfConnected(GroupUser user, Group group, IBaseActivity activity){
        // Another member gets the kick dialog. The current user gets the owner dialog instead.
        // Either dialog opens only while connected.
        if(!user.getUser().getJID().equals(UserManager.getInstance().getUserMe().getJID())){
            if(checkIsConnected()){
                showKickMemberDialog(user, group, activity);
            }
        }else if(checkIsConnected()){
            showKickOwnerDialog(user, activity, group.getName());
        }
    }

    private static void dismissOnClick(AKeyDialog dlg, View v){
        dlg.dismiss();
    }

    public static void displayTitleAfterImageClick(View header,
                                              View back, Activity ctx, int headerTransDownAnim, int backTransUpAnim, int btnuptoselfcenterAnim) {
        AnimationBuilder topAnim;
        topAnim = new AnimationBuilder(header.getContext(),AnimRes.translate_down_current);
        topAnim.setInterpolator(new LinearInterpolator());
        // Fill-after keeps the header and the back button at their end positions after the
        // animation.
        topAnim.setFillAfter(true);
        topAnim.startAnimation(header);
        AnimationBuilder btnAnim;
        btnAnim = new AnimationBuilder(back.getContext(),AnimRes.translate_up_current_btn);
        btnAnim.setInterpolator(new LinearInterpolator());
        btnAnim.setFillAfter(true);
        btnAnim.startAnimation(back);

    }

    /**
     * 弹出菜单，非本人时加入"添加/取消特别关注"选项
     * @param menuOptions 菜单项
     * @param user 目标用户
     * @param act 当前activity
     * @param group 所在群组
     */
    public static void doAddOrCancelSpecialAttentionOperation(ArrayList<AKeyMenuOperation> menuOptions , final User user, final Activity act,
                                                         final Group group){
        if(user==null||group==null||act==null||menuOptions==null){
            Log.w(TAG, "some var is null,pls check them-do add-or cancel");
            return;
        }
        String myName = AccountManager2.getInstance().getUsername();
        // The attention toggle is appended only for other users. Either way, menuOptions is
        // changed by the caller's list.
        if(!myName.equals(user.getName())){
            if(group.isMemberInAttentionList(user.getName())){
                final String cancel_attentionStr = ResourceUtils.getString(act,R.string.cancel_attention_list);
                menuOptions.add(new AKeyMenuOperation(cancel_attentionStr, () -> cancelSpecialAttention(group,user)));
            }else{
                final String attentionStr = ResourceUtils.getString(act,R.string.add_attention_list);
                menuOptions.add(new AKeyMenuOperation(attentionStr, () -> addSpecialAttention(group,user)));
            }
        }

        // Labels are copied in list order, so the "which" index from the dialog maps straight back
        // into menuOptions.
        String[] strs = new String[menuOptions.size()];
        int index = 0;
        for(AKeyMenuOperation ope3 : menuOptions){
            strs[index] = ope3.getmName();
            index++;
        }

        // Auto-size is cancelled for this activity before the AlertDialog is built.
        AutoSizeUtils2.cancelAutoSize(act);
        new AlertDialog.Builder(act)
                .setItems(strs,
                        (dialog, which) -> doMenuOperation(menuOptions,dialog,which))
                .show();
    }

    /**
     *
     * @param art 要转发的文章
     * @param jid 转发到哪个会话
     * @param ctx 当前activity
     * @param with 当前会话
     */
    public static void doTransmitArticle(final IMMessage.ArticleMsgInfo art, final String jid, final Activity ctx, String with){
        String errorCode = checkSendMessagePermission(jid, with, "articles", "never_burn");

        // 检查通过时返回 "C-S-M-P"，否则返回错误提示
        if(!"C-S-M-P".equals(errorCode)){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(errorCode));
            return;
        }

        ChatMessage message = MessageManager.generateOneArticleMessage(art,with,jid);

        AkeyChatUtils.startChatActivity(ctx,jid,message,with, null);
    }

    public static boolean doTransmitMessages(List<ChatMessage> messages, final String jid, final IBaseActivity activity, String with){
        // needVerify is null here, so each message decides its own existence check. Always returns
        // true.
        doTransmitMsgs(messages,jid, activity.getActivity(), with,null,false);
        return true;
    }

    /**  消息转发
     * @param msg 要转发的消息
     * @param jid 转发到哪个会话
     * @param ctx 位于哪个activity，用于事件转递
     * @param with  当前会话的用户名字
     * @param burn 是否检查消息是否存在
     */
    public static void doTransmitMsg(final ChatMessage msg,final String jid,final Activity ctx,String with,boolean burn){

        ArrayList<ChatMessage> msgs = new ArrayList<>();
        msgs.add(msg);
        // The burn argument is passed as needVerify and controls the existence check. The trailing
        // burn argument is always false.
        doTransmitMsgs(msgs,jid, ctx, with, burn,false);
    }

    public static void doTransmitMsgs(final List<ChatMessage> msgs, final String jid, final Activity ctx, final String with, final Boolean needVerify, final boolean burn){


        // The checks and any image download run on the io scheduler. The result is handled on the
        // main thread.
        Observable.just(msgs)
                .map(new Function<List<ChatMessage>, String>() {
                    @Override
                    public String apply(@NonNull List<ChatMessage> messages) throws Exception {
                        String errorCode="";
                        for(ChatMessage msg:messages){
                            boolean isRepeat;
                            // An explicit needVerify overrides the per-message setting for every
                            // message in the list.
                            if(needVerify==null)
                                isRepeat = msg.isNeedCheckWhetherMsgExist();
                            else
                                isRepeat = needVerify;

                            errorCode = checkSendPermissionAndChatMessageExist(jid, with, msg.getType(), msg.getDestroy(), msg.getUniqueId(), isRepeat);

                            // Stops at the first message that fails, so later messages are not
                            // checked or downloaded.
                            if(!"C-S-M-P".equals(errorCode)){
                                return errorCode;
                            }
                            String type = msg.getType();
                            Attachment att = msg.getAttachment();
                            boolean isEn = !MessageManager.isNewEncMsg(att);
                            // 自己发给自己的消息总是需要下载原图
                            if(msg.getFrom().equals(msg.getWith()) && UserManager.getInstance().getUserMe().getJID().equals(msg.getFrom())){
                                isEn = true;
                            }

                            if(att!=null&&"image".equals(type)&&isEn){
                                Log.i(TAG,"is need to download");
                                if (!FileUtil.downloadImageSource(msg)){
                                    return StringUtils.getStrByResId(R.string.download_failed);
                                }
                            }

                        }
                        // An empty list returns "", which is not "C-S-M-P", so it ends up as a
                        // toast with empty text.
                        return errorCode;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<String>(){

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG,"doTransmitMessages failed ,reason is "+e.getMessage());
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String errorCode) {
                        if(!"C-S-M-P".equals(errorCode)){
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(errorCode));

                            return;
                        }else {
                            // Only a single message with an explicit needVerify opens the chat
                            // with that message. Every other case goes through the batch path.
                            if (msgs.size()==1&&needVerify!=null){
                                startChatActivity(ctx,jid,msgs.get(0),with,null);
                            }else{
                                // The cast requires msgs to be an ArrayList on this path. The
                                // activity is finished after the batch starts.
                                startChatActivity(ctx,jid,null,with,null,"dHJhbnNtaXRfbXNncw==",(ArrayList<ChatMessage>)msgs);//普通转发
                                ctx.finish();
                            }
                        }
                    }
                });

    }

    public static Observable<Object> flatRecognisedQRCodeData(String qrText){
        // Parsing runs in map and the result is resolved in flatMap, so nothing happens until
        // subscription.
        return Observable.just(qrText).map(s -> parseQRCodeJson(s))
                .flatMap(qrJson ->  decodeQRCodeObject(qrJson));

    }

    public static void exportCSV(Group group, Akeychat.MucReviewInfo info, IBaseActivity baseActivity){
        if(info==null){
            Log.w(TAG,"info is empty");
            return;
        }
        if(group==null){
            Log.w(TAG,"your group is null pls check it");
            return;
        }
        Akeychat.MucReviewResult reviewResult = info.getResult();
        if(reviewResult==null){
            Log.w(TAG,"empty result");
            AkeyChatUtils.showToast(R.string.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucReviewResult> userMucReviewResultList = reviewResult.getUserReviewResultListList();
        if(userMucReviewResultList==null||userMucReviewResultList.size()==0){
            Log.w(TAG,"empty vote list");
            AkeyChatUtils.showToast(R.string.nothing_feedback);
            return;
        }
        StringBuilder sb = null;

        for(Akeychat.UserMucReviewResult result:userMucReviewResultList){
            if(result.getMucReviewItemListCount()==0)
                continue;
            // The header is built only when the first reviewer with items appears. If no reviewer
            // has items, sb stays null and the nothing_feedback toast is shown.
            if(sb==null){
                sb = new StringBuilder();
                sb.append(ResourceUtils.getString(baseActivity.getContext(),R.string.review_subject))
                        .append(",").append(ResourceUtils.getString(baseActivity.getContext(),R.string.review_expert_name));
                List<Akeychat.MucReviewItem> items = info.getMucReviewItemListList();
                // Columns are subject, expert name, one column per item (name and max score), then
                // feedback.
                for(Akeychat.MucReviewItem item:items){
                    sb.append(",").append(StringUtils.getStrByResId(R.string.review_index_name_x,item.getName(),item.getMaxScore()));
                }
                sb.append(",").append(ResourceUtils.getString(baseActivity.getContext(),R.string.review_feedback)).append("\r\n");
            }
            GroupUser gu = group.getMemberByName(result.getReviewer());
            // Reviewers not found in the group are skipped. If every reviewer is skipped, the file
            // holds only the header.
            if(gu!=null) {
                sb.append(info.getSubject());
                List<Akeychat.MucReviewItem> theItems2 = result.getMucReviewItemListList();
                sb.append(",").append(UserNameUtils.getGroupUserDisplayNameWithoutOrgGroupIgnorRemark(gu));
                // Scores are written in the reviewer's own item order, which must match the
                // header's item order to line up.
                for (Akeychat.MucReviewItem item : theItems2) {
                    sb.append(",").append(item.getCurrentScore());
                }
                // Rows end with CRLF.
                sb.append(",").append(result.getFeedback()).append("\r\n");
            }
        }

        if(sb == null) {
            AkeyChatUtils.showToast(R.string.nothing_feedback);
            return;
        }
        String subjectName = handleFileName(info.getSubject());
        // The subject is capped at 64 characters before it goes into the file name.
        if(subjectName.length()>64){
            subjectName = subjectName.substring(0,64);
        }
        String fileName = String.format(StringUtils.getStrByResId(R.string.review_index_x_sub),subjectName);
        String fileFolderWithRoomName = FileUtil.getFilePathByWith(group.getName());
        File file = new File(fileFolderWithRoomName+fileName);
        int index = 1;
        //为防覆盖
        while (file.exists()){
            fileName = String.format(StringUtils.getStrByResId(R.string.review_index_x_sub),subjectName + "-"+index);
            file = new File(fileFolderWithRoomName+fileName);
            index++;
        }
        Log.i(TAG,"file path is "+file.getPath());
        try{
            File outFile = File.createTempFile("vft",fileName,BroadcastHelper.get().getCacheDir());
            FileOutputStream fos = new FileOutputStream(outFile);
            // The UTF-8 BOM lets spreadsheet tools detect the encoding.
            byte[] uft8Bom = {(byte)0xef, (byte)0xbb, (byte)0xbf};
            fos.write(uft8Bom);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
            osw.write(sb.toString());
            osw.flush();
            fos.close();
            osw.close();
            // The plaintext temp copy in the cache is encrypted into the vault path for file, then
            // deleted.
            FileUtil.copyFile(outFile, FileUtil.getPath(FileUtil.getVaultPath(file.getPath())));
            outFile.delete();

        }catch(Exception e){
            e.printStackTrace();
            Log.w(TAG,"export csv file exception");
        }

        MessageManager mMgr = MessageManager.getInstance();

        // The file message points at the plain file path, not the temp file.
        ChatMessage attacheFileMessage = mMgr.generateOneFileMessage(file.getPath(), null, null, "never_burn", "", null,false,false);

        prepareTransmitMsg(attacheFileMessage,baseActivity.getActivity());

    }

    public static SpannableString formatText(String text, String key, int colorKey,
                                             final View.OnClickListener l) {
        Spannable span = new SpannableString(text);
        int start,end;
        // Matching is case-insensitive and only the first occurrence is styled. key must occur in
        // text, or start is -1 and setSpan throws.
        start = text.toLowerCase().indexOf(key.toLowerCase());
        end = start+key.length();
        span.setSpan(new ForegroundColorSpan(colorKey), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.BOLD) ,start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(l!=null) {
            ClickableSpan sp = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    l.onClick(widget);
                }
            };
            span.setSpan(sp, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return (SpannableString)span;
    }

    /**
     * The value sent is the inverse of isBan, so banning sends "false". A null server result
     * becomes an empty string.
     */
    private static String setGroupMemberBanSpeak(Group group, GroupUser gu, boolean isBan, String reason ) throws Exception{
        String[] params = new String[]{"ban_speak_mems"};
        String result = GroupManager.getInstance().updateGroupInfoToServer(group,params,new String[]{gu.getName(),"" + !isBan});
        if (result == null){
            return "";
        }
        return result;
    }

    private static void destroyGroupByName(String groupName){
        destroyGroup(groupName);
    }

    /**
     * Fills and returns the same map passed in. "t" is always the action value; "pn" and "pt" are
     * added only when a package name is given. Example: action 26, s "x", l 5 gives "tex" =
     * {"ns":"x","ban":5}.
     */
    public static  HashMap<String,String> generalAppActionMap(HashMap<String, String> params, String package_name, String param, AppAction oneItemAction, String s, long l) {
        int key = oneItemAction.getValue();

        if (!TextUtils.isEmpty(package_name)) {
            params.put("pn", package_name);
            params.put("pt", param);
        }
        params.put("t", key + "");

        JSONObject tex = null;
        // Actions 9 to 25 and 40 to 43 never get a JSON extra, but a non-empty s is still sent raw
        // as "tex" further down.
        if ((key >= 9 && key <= 25) || (key >= 40 && key <= 43)) {
            // these actions carry no json extra
            tex = null;
        } else if (key == 26) {

            tex = new JSONObject();
            tex.put("ns", s);
            tex.put("ban", l);
        } else if (key == 50) {
            tex = new JSONObject();
            tex.put("ns", s);
            tex.put("c", l);
        } else if (key == 51) {
            tex = new JSONObject();
            tex.put("ns", s);
        }
        else if (key == 62) {
            tex = new JSONObject();
            tex.put("unsafe",param);
            tex.put("type",s);
            Log.i(TAG,"manuel click to "+param+","+s);
        }

        // A built JSON extra takes precedence; otherwise s goes into "tex" unchanged, and an empty
        // s leaves "tex" out.
        if (tex != null) {
            params.put("tex", tex.toJSONString());
        }else if (!TextUtils.isEmpty(s)){
            params.put("tex", s);
        }
        Log.debug(TAG, "generalAppActionMap map is " +
                JSON.toJSONString(params));
        return params;
    }

    /**
     * Returns null when the source cannot be decoded. The width and height come from the full
     * source bitmap, not from the JPEG thumbnail written to disk.
     */
    public static AKImageInfo generateAKImageThumb(String sourcePic) {
        String thumbNailpath = AkeyChatUtils.generateThumbnailPath(sourcePic);
        Bitmap bitmap = FileUtil.readBitmapFromLocalFile(sourcePic);
        if (null == bitmap) {
            Log.w(TAG, "load thumbnail failed");
            return null;
        }
        ImageCompressUtil.saveBitmapFile(bitmap, thumbNailpath, Bitmap.CompressFormat.JPEG);
        return new AKImageInfo().setWidth(bitmap.getWidth()).setHeight(bitmap.getHeight()).setThumbnailPath
                (thumbNailpath);
    }

    /**
     * 从Intent里面生成ChatMessage
     */
    public static ChatMessage generateAKShareMsgByIntent(String with, String type, Intent intent) {
        String json = parseOuterActionData(intent);
        JSONObject js = JSON.parseObject(json);
        if (null == js) {
            Log.w(TAG, "illegal data ignore it");
            return null;
        }
        return generateAKShareMsgByJson(with, type, js);
    }

    /**
     * Checks run in order and the first failure shows a toast and returns null. Only the "webpage"
     * content type is accepted, and the app id must be known locally.
     */
    public static ChatMessage generateAKShareMsgByJson(String with,String type,JSONObject js){
        if (null == js) {
            Log.w(TAG, "illegal data ignore it");
            return null;
        }
        String appId = js.getString("ak_share_app_id");
        if (TextUtils.isEmpty(appId)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.illegal_app_id)));
            return null;
        }
        String contentType = js.getString("ak_share_content_type");
        if (TextUtils.isEmpty(contentType)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.not_supported_share_content)));
            return null;
        } else {
            if (!"webpage".equals(contentType)) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.not_supported_share_content)));
                return null;
            }
        }

        String webTitle = js.getString("ak_share_web_title");
        if (TextUtils.isEmpty(webTitle)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.share_web_info_error)));
            return null;
        }
        String webUrl = js.getString("ak_share_web_url");
        if (TextUtils.isEmpty(webUrl)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.share_web_info_error)));
            return null;
        }
        String webDes = js.getString("ak_share_web_des");
        if (TextUtils.isEmpty(webTitle)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.share_web_info_error)));
            return null;
        }

        ThirdAppInfo nti = MessageManager.getInstance().getThirdAppInfo(appId);
        if (nti == null) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.illegal_app_id)));
            return null;
        }
        String webThumbUrl = js.getString("ak_share_web_thumb");
        // Falls back to the registered app logo when the request has no thumbnail.
        if (TextUtils.isEmpty(webThumbUrl)) {
            //如果请求里面没有缩略图，则使用app自身logo
            webThumbUrl = nti.getAppLogo();
        }
        String appName = nti.getAppName();
        String appIcon = nti.getSmallAppLogo();
        ChatMessageBuilder builder = new ChatMessageBuilder();
        builder.setChatType(type).setWith(with).setMessageContentType(contentType).setAppId(appId).setAppName(appName).
                setAppIcon(appIcon).setWebUrl(webUrl).setWebDes(webDes).setWebThumbUrl(webThumbUrl).setWebTitle(webTitle);
        ChatMessage info = MessageManager.generateOneShareWebMessage(builder);

        Log.i(TAG, "check p:" + appId + "," + appName + "," + webTitle + "," + webDes + "," + webThumbUrl + appIcon);
        return info;
    }

    /**
     * Builds the observer into the static opResultObserver field. Each call replaces the previous
     * one, so only the latest request's callbacks are held there.
     */
    public static void generateAutoAddFriendSub(String userName, boolean isNeedLock, boolean needShowHint,
                                                IBaseActivity iba) {
        opResultObserver = new ApiObserver<Akeychat.OpBaseResult>() {
            @Override
            public void onComplete() {
                if (iba != null) {
                    iba.dismissPGDialog();
                }
            }

            @Override
            public void onNext(Akeychat.OpBaseResult opBaseResult) {
                Log.i(TAG,"check time-on next:"+System.currentTimeMillis()+"_"+opBaseResult.toString());
                if (iba != null) {
                    iba.dismissPGDialog();
                    // The caller's activity is finished before the top activity is read, so
                    // chatActivity is whichever activity sits under it.
                    if (iba instanceof Activity) {
                        ((Activity) iba).finish();
                    }
                }
                Activity chatActivity = AKApplication.getTopActivity();
                if (opBaseResult.getReturnCode() != 0) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("e", "4");
                            put("pn", userName);
                            put("res", "" + opBaseResult.getReturnCode());
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.getValue());
                    // For this code, the friend request is sent again through addFriend, and then
                    // the code continues to the toast below.
                    if (opBaseResult.getReturnCode() == 20109) {
                        if(chatActivity!=null) {
                            String jid = UserManager.getJidByName(userName);
                            addFriend(jid, chatActivity);
                        }
                    }
                    // Every failure code except 20108 ends here with the server description as a
                    // toast; 20108 falls through and is handled like success.
                    if (opBaseResult.getReturnCode() != 20108) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(opBaseResult.getDescription()));
                        return;
                    }
                }
                User user =  UserManager.getInstance().getContacterByUserName(userName);
                // The chat opens and the pending auto-add request is cleared only when the user is
                // now a contact and a top activity exists.
                if (user!=null){
                    if (chatActivity!=null) {
                        AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                            {
                                put("e", "4");
                                put("pn", user.getName());
                                put("res", "0");
                            }
                        }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.getValue());
                        UserManager.getInstance().clearAutoAddFriendRequest();
                        startChatActivity(chatActivity, user.getName(), null,
                                "single", null);
                    }
                    if (isNeedLock) {
                        AKeyManager.getInstance().maybeStartLock();
                    }
                } else {
                    Log.w(TAG, "user still not my friend:" + userName);
                }
            }

            @Override
            public void onError(Throwable e) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                    {
                        put("e", "4");
                        put("pn", userName);
                        put("res", "1");
                    }
                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.getValue());
                e.printStackTrace();
                Log.w(TAG,"check time-on-error:"+System.currentTimeMillis());
                if (iba != null) {
                    iba.dismissPGDialog();
                }
                // The failure is always logged, but the user sees a hint only when needShowHint is
                // set.
                if (!needShowHint){
                    Log.w(TAG,"auto add user failed and do not need hint it");
                    return;
                }
                if (e instanceof IQException) {
                    handleIQException((IQException) e);
                } else {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(e.getMessage()));
                }
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                if (iba != null) {
                    // The progress dialog is shown only when subscribed on the main thread;
                    // otherwise no dialog appears.
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        iba.showPGDialog(null, StringUtils.getStrByResId(R.string.please_wait), true);
                    }
                }
            }
        };
    }

    public static ChatMessage generateChatMessageByShareContent(String shareContentType, String path, String with,
                                                                String type, Intent shareIntent) {
        ChatMessage cmsg;
        if (shareContentType != null && shareContentType.contains("image")) {
            //构造一个cm
            String imgPath = prepareImageFileBeforeSend(path);
            Log.i(TAG, "we send image path:" + imgPath);
            cmsg = MessageManager.generateOneImageMessage(imgPath, with, type, "", "never_burn", 0,
                    null , null, null);
            AKImageInfo akImageInfo = generateAKImageThumb(imgPath);
            Attachment attachment = cmsg.getAttachment();
            attachment.setThumbUri(akImageInfo.thumbnailPath);
            attachment.setWidth(akImageInfo.width + StringUtils.getEmptyStr());
            attachment.setHeight(akImageInfo.height + StringUtils.getEmptyStr());
        } else if (shareContentType != null && shareContentType.contains("text") && TextUtils.isEmpty(path)) {
            //构造一个文字message
            String text = null;
            ClipData cd = shareIntent.getClipData();
            if (cd != null && cd.getItemCount() > 0) {
                ClipData.Item cdi = cd.getItemAt(0);
                text = cdi != null && cdi.getText() != null ? cdi.getText().toString() : null;
            }
            cmsg = MessageManager.generateOneTextMessage(TextUtils.isEmpty(text) ?
                    shareIntent.getExtras().getString(Intent.EXTRA_TEXT) : text,
                    type, with, "never_burn",  null, "");
        } else {
            //构造一个文件message
            Log.i(TAG, "we get mime type in file br:" + shareContentType);
            if (ImageUtil.isImage(path)) {
                cmsg = MessageManager.getInstance().generateOneFileMessage(path, with, type, "never_burn",
                        null , null, false,false);
            } else {
                cmsg = MessageManager.getInstance().generateOneFileMessage(path, with, type, "never_burn",
                        null , null, false,false);
            }
        }
        return cmsg;
    }

    /**
     * Returns the source path with ".thumb" appended. For a path outside the vault, the file name
     * is first prefixed with a hash of its length and modification time, so an edited file gets a
     * new thumbnail path. Example: a.jpg of 1000 bytes modified at 5 hashes "1000_5" and becomes
     * "<hash>_a.jpg.thumb".
     */
    public static String generateThumbnailPath(String idPhotoPath) {
        // An empty path skips renaming; a null path yields "null.thumb" through string
        // concatenation.
        if (TextUtils.isEmpty(idPhotoPath)) {
            return idPhotoPath + ".thumb";
        }

        if (!FileUtil.isVaultPath(idPhotoPath)) {
            try {
                if (!FileUtil.isVaultPath(idPhotoPath)) {
                    File dataFile = new File(idPhotoPath);
                    String temp = dataFile.length() + "_" + dataFile.lastModified();
                    String thump_fake_name = temp.hashCode() + "_" + dataFile.getName();
                    Log.i(TAG, "generateThumbnailPath temp:" + temp + "," + thump_fake_name);
                    // String.replace swaps every occurrence of the file name in the path, not only
                    // the last segment.
                    idPhotoPath = idPhotoPath.replace(dataFile.getName(), thump_fake_name);
                }
            } catch (Exception e) {
                // On failure the unrenamed path is kept and still gets ".thumb".
                logException(e);
            }
        }
        return idPhotoPath + ".thumb";
    }

    /**
     * The result type decides the next screen. A null result only dismisses the progress dialog,
     * and needFinish closes the current activity before any navigation starts.
     */
    public static Observer<Object> generateUGCHandleSubscriber(IBaseActivity ibash, Activity currentActivity,
                                                                         final boolean needFinish,
                                                                         final String purpose) {
        return new ApiObserver<Object>() {
            // The same listener serves both dialog buttons; from the scanner it also posts
            // ScanAlertDismissedEvent.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 弹窗退出
                    ibash.dismissAlertDialog();
                    if (currentActivity instanceof CaptureActivity) {
                        EventBusUtils.sendEvent(new ScanAlertDismissedEvent());
                    }
                }
            };
            @Override
            public void onNext(Object o) {

                ibash.dismissPGDialog();
                if (o == null) {
                    Log.w(TAG, "o is null ignore this result");
                    return;
                }
                if (needFinish) {
                    currentActivity.finish();
                }
                if (o instanceof User) {
                    startUserInfoActivity(currentActivity, ((User) (o)).getJID());
                } else if (o instanceof Group) {
                    String groupName = ((Group) o).getSimpleName();
                    startGroupInfoOrGroupPreviewActivity(currentActivity, groupName);
                } else if (o instanceof AKChannel) {
                    startChannelInfoActivity(currentActivity, ((AKChannel) o).name);
                } else if (o instanceof AKBot) {
                    startBotInfoActivity(currentActivity, ((AKBot) o).name);
                }
                else if(o instanceof JSONObject){
                    JSONObject js = (JSONObject) o;
                    if (js.containsKey("name")){
                        startWebActivity(js.getString("name"),currentActivity);
                    }
                }
                else if(o instanceof Server) {
                    Intent in=new Intent();
                    Server server= (Server) o;
                    // The server data is broadcast even when the scanned server is not opened
                    // below.
                    EventBusUtils.sendEvent(new TextEvent(server.getSeverData()));
                    // a scanned server is only opened here when already logged in
                    if("scan_server".equals(purpose)&&!AKApplication.isAppHadLogin()){
                        return;
                    }
                    in.setClass(currentActivity, ChooseEnterpriseActivity.class);
                    in.putExtra("purpose",purpose);
                    in.putExtra("ak-data",server.getSeverData());
                    startActivityForResultDefault(currentActivity, in);
                    return;
                }else {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(o.toString()));
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                ibash.dismissPGDialog();
               boolean r= e instanceof FindBoxFailedEvent;
               // A FindBoxFailedEvent with type -1 replaces the current screen with
               // BoxTalkActivitedActivity instead of showing an alert.
               if (r&&((FindBoxFailedEvent) e).getType() ==-1){
                    Intent in = new Intent(currentActivity, BoxTalkActivitedActivity.class);
                    in.putExtra("isScan", true);
                    currentActivity.startActivity(in);
                    currentActivity.finish();
                    return;
                }
                Log.i(TAG, "lwxid e is " + (e instanceof NeedShowHintFromServerException));
                // For the alert text, a server hint comes first, then a box failure error, then
                // the exception message.
                String value = e instanceof NeedShowHintFromServerException ? ((NeedShowHintFromServerException) e).getError() : r ?
                        ((FindBoxFailedEvent) e).getError() : e.getMessage();
                ibash.showAlertDialog(value,  clickListener, clickListener);
                EventBusUtils.sendEvent(new AlertDismissedEvent());
            }



        };
    }

    /**
     * 利用签名计算
     */
    public static String getAPKSignature() {
        return ScreenUtils.getSignature(BroadcastHelper.get(), AKApplication.getAsimPackageName());
    }

    /**
     * 获取url
     */
    public static String getArticleUrl(String url) {
        if (url == null) {
            new Exception("pls-check-your-code-for-null-ku").printStackTrace();
            return null;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return FileUtil.getArticleUrlByKey(url);
        } else {
            return url;
        }

    }

    /**
     * Accepts only data URIs containing "base64,"; everything after its first occurrence is
     * decoded. Example: "data:image/png;base64,AAAA" decodes "AAAA". A decode failure passes an
     * empty array on to bytesToBitmap, and a null argument throws.
     */
    public static Bitmap getBitmapByBase64Data(String data) {
        //data:image/JPEG;base64
        if (data.startsWith("data:") && data.contains("base64,")) {
            String head = "base64,";
            data = data.substring(data.indexOf(head) + head.length());
            byte[] bytes = new byte[0];
            try {
                bytes = Base64Util.decode(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ImageUtil.bytesToBitmap(bytes);
        } else {
            return null;
        }
    }

    public static Observable<Bitmap> getBitmapByBase64DataWithRX(String data) {
        return Observable.just(data).flatMap(value -> loadQRCodeBitmap(data, value));
    }

    public static final String getBotJid(String input) {
        if (input == null) {
            Log.w(TAG, "null bot name");
            return null;
        }
        // Input that already contains "@bot." is returned unchanged so the domain is not appended
        // twice.
        if (input.contains("@bot.")) {
            Log.w(TAG, "error logic pls check your code:" + input);
            return input;
        }
        return input + "@bot." + AccountManager2.getInstance().getServer().getXmppDomain();
    }

    /**
     * An entry containing "_" is looked up as a group by the part before "@"; any other entry is
     * looked up as a contact. Unresolved entries add no name and no punctuation. A null list gives
     * an empty string.
     */
    public static String getBroadcastTargetName(ArrayList<String> jids) {
        if (null == jids) {
            return StringUtils.getEmptyStr();
        }
        StringBuilder name = new StringBuilder();
        int size = jids.size();
        final int[] invalid = new int[]{0};

        for (int i = 0; i < size; i++) {
            String jid = jids.get(i);
            boolean invalid_name = false;
            if (jid.contains("_")) {
                String local_name = jid.split("@")[0];
                Group g = ak.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName(local_name);
                if (g != null) {
                    name.append(g.getNickName());
                } else {
                    invalid_name = true;
                    Log.w(TAG, "some error-g:" + jid);
                }
            } else {
                User u = UserManager.getInstance().getContacterByUserName(
                        UserManager.getInstance().getUserNameByJid(jid));
                if (u != null) {
                    name.append(u.getDisplayName());
                } else {
                    invalid_name = true;
                    Log.w(TAG, "some error-u:" + jid);
                }
            }
            if (!invalid_name) {
                invalid[0]++;
                // Punctuation follows the index in the list, not the count of resolved names:
                // every entry but the last gets a caesura sign, and the last gets a full stop.
                if (i >= 0 && i < size - 1) {
                    name.append(StringUtils.getStrByResId(R.string.caesura_sign));//添加顿号
                } else {//添加句号
                    name.append(StringUtils.getStrByResId(R.string.full_stop));
                }
            }
        }
        return invalid[0] == 0 ? name.substring(0, name.length()) : name.toString();
    }

     /***
     * 获取广播目标名称的View列表
     */
    public static ArrayList<View> getBroadcastTargetNameList(ArrayList<String> jids, Context currentActivity) {
        ArrayList<View> list = new ArrayList<View>();
        if (null == jids)
            return list;
        int size = jids.size();
        TextView chatName = null;

        // The size is already converted to pixels, so it is applied with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        float chatNameSize = ValueConvertUtils.sp2px(14.0F);
        int chatTextColor = currentActivity.getResources().getColor(R.color.black_33);
        for (int i = 0; i < size; i++) {
            chatName = new TextView(currentActivity);
            String jid = jids.get(i);
            StringBuffer name = new StringBuffer();
            if (jid.contains("_")) {
                String local_name = jid.split("@")[0];
                Group g = ak.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName(local_name);
                if (g != null) {
                    name.append(g.getNickName());
                } else {
                    Log.w(TAG, "some error-g:" + jid);
                    continue;
                }
            } else {
                User u = UserManager.getInstance().getContacterByUserName(
                        UserManager.getInstance().getUserNameByJid(jid));
                if (u != null) {
                    name.append(u.getDisplayName());
                } else {
                    Log.w(TAG, "some error-u:" + jid);
                    continue;
                }
            }
            chatName.setText(name);
            chatName.setTextColor(chatTextColor);
            chatName.setTextSize(TypedValue.COMPLEX_UNIT_PX, chatNameSize);
            list.add(chatName);

            // The read icon is added only when the session exists and is marked read. Its width is
            // 13dp, and the height -1 is MATCH_PARENT.
            AKSessionBean akSessionBean = SessionManager.getInstance().getAKSession(jids.get(i));
            if (akSessionBean != null && akSessionBean.isReadStatus()) {
                ImageView messageLevel = new ImageView(currentActivity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ValueConvertUtils.dip2px(13.0F), -1);
                params.gravity = Gravity.CENTER_VERTICAL;
                messageLevel.setLayoutParams(params);
                int readId = DrawableRes2.file_read_icon;
                messageLevel.setImageResource(readId);
                list.add(messageLevel);
            }
            if (i >= 0 && i < size - 1) {
                chatName = new TextView(currentActivity);
                chatName.setText(StringUtils.getStrByResId(R.string.caesura_sign));//添加顿号
                chatName.setTextColor(chatTextColor);
                chatName.setTextSize(TypedValue.COMPLEX_UNIT_PX, chatNameSize);
                list.add(chatName);
            } else if (i == size - 1){//添加句号
                chatName = new TextView(currentActivity);
                chatName.setText(StringUtils.getStrByResId(R.string.full_stop));
                chatName.setTextColor(chatTextColor);
                chatName.setTextSize(TypedValue.COMPLEX_UNIT_PX, chatNameSize);
                list.add(chatName);
            }


        }

        return list;
    }

    @NonNull
    public static ArrayList<AKeyMenuOperation> getGroupMemberHandleItem

            (final GroupUser groupUser, final Group group, final IBaseActivity baseActivity, boolean isOwnerOrManager) {
        String  kickMember = ResourceUtils.getString(baseActivity.getContext(), R.string.kick_member);
        ArrayList<AKeyMenuOperation> handleList = new ArrayList<>();
        final User user = groupUser.getUser();
        // A member with no user gets an empty menu rather than a failure.
        if (user == null) {
            Log.w(TAG, "group user is null");
            return handleList;
        }
        if (isOwnerOrManager) {
            // Only the owner sees manager items. "Cancel manager" is offered for managers other
            // than the owner, and "set manager" for plain members.
            if (group.isOwner(AccountManager2.getInstance().getUsername())) {
                if (group.isOwnerOrManager(user.getJID())) {
                    if (!group.isOwner(user.getJID())) {
                        String text = StringUtils.getStrByResId(R.string.cancel_manager);
                        handleList.add(new AKeyMenuOperation(text, new AKeyMenuOperation.OpCallback() {
                            @Override
                            public void execute() {
                                showGroupProhibitDialog(group, user, groupUser, baseActivity.getActivity(), false);
                            }
                        }));
                    }
                } else {
                    String text = StringUtils.getStrByResId(R.string.set_manager);
                    handleList.add(new AKeyMenuOperation(text, new AKeyMenuOperation.OpCallback() {
                        @Override
                        public void execute() {
                            showGroupProhibitDialog(group, user, groupUser, baseActivity.getActivity(), true);
                        }
                    }));
                }
            }
            String onlyCheckTitle ;
            if (user.getName().equals(AccountManager2.getInstance().getUsername())) onlyCheckTitle = ResourceUtils.getString(baseActivity.getContext(), R.string.only_check_x_mine);
            else {
                if ("Female".equals(user.getGender())) onlyCheckTitle = ResourceUtils.getString(baseActivity.getContext(), R.string.only_check_x_her);
                else onlyCheckTitle = ResourceUtils.getString(baseActivity.getContext(), R.string.only_check_x_his);

            }
            String finalOnlyCheckTitle = StringUtils.getStrByResId(R.string.only_check_x_msg, onlyCheckTitle);
            handleList.add(new AKeyMenuOperation(finalOnlyCheckTitle, () -> watchMemberMessages(user, baseActivity, group)));

            if (group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
                final User me = UserManager.getInstance().getUserMe();
                // The owner never gets a kick item for themselves. The owner may kick anyone else,
                // while a manager may kick only plain members.
                if (((!group.isOwner(me.getJID())) || (!me.getJID().equals(user.getJID()))) &&
                        (group.isOwner(AccountManager2.getInstance().getUsername()) || (!group.isOwnerOrManager(user.getJID())))) {
                    handleList.add(new AKeyMenuOperation(kickMember, () -> onKickClicked(groupUser, group, baseActivity)));
                }
                // No ban item is shown for a manager target unless the viewer is the owner, and
                // never for the owner.
                if ((group.isOwnerOrManager(user.getName()))
                        && ((!group.isOwner(AccountManager2.getInstance().getUsername())) || (group.isOwner(user.getName())))) {
                    Log.w(TAG, "click member or manager:" + groupUser.getName());
                } else {
                    boolean isBanned = group.isMemberBanSpeak(user.getName());
                    String banStatus ;
                    if (isBanned) banStatus = ResourceUtils.getString(baseActivity.getContext(), R.string.cancel_ban);
                    else banStatus = ResourceUtils.getString(baseActivity.getContext(), R.string.ban_speak);
                    handleList.add(new AKeyMenuOperation(banStatus, () -> banOrCancelBanSpeak(baseActivity, group, groupUser, isBanned)));
                    // This is logged each time the menu is built. The last argument is 1 when the
                    // item will ban and 0 when it will lift a ban.
                    logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_26, JSON.toJSONString(new String[]{groupUser.getName()}), isBanned ? 0L : 1L);
                }
            }
        }

        // Attention items are shown for every member except the current account.
        if (!AccountManager2.getInstance().getUsername().equals(user.getName()))
            if(group.isMemberInAttentionList(user.getName())) {
                String  title = ResourceUtils.getString(baseActivity.getActivity(), R.string.cancel_attention_list);
                handleList.add((new AKeyMenuOperation(title, ()->cancelSpecialAttentionForMember(group, user))));
            } else {
                String title = ResourceUtils.getString(baseActivity.getActivity(), R.string.add_attention_list);
                handleList.add(new AKeyMenuOperation(title, ()->addSpecialAttentionForMember(group, user)));
            }
        return handleList;
    }

    public static Intent getImageCaptureIntent(Context context, File cacheFile) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE );
        // A FileProvider URI lets the camera app write into cacheFile.
        Uri uri = getUriByFileProvider(context, cacheFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        Log.i(TAG, "check uri :" + uri);
        return intent;
    }

    public static int getButtonValue(int rule) {
        // -1 means this rule has no check on the current device. 0 means granted or enabled, and 1
        // means not.
        int value = -1;
        Context context = BroadcastHelper.get();
        if ("xiaomi".equals(AKApplication.getRealPushType())) {
            if (rule == 1) {
                value = checkOp(context, 10008);
            } else if(rule==2){
                value = checkOp(context,10021);
            } else if(rule == 7){
                value = checkOp(context,10020);
            }

        } else if ("vivo".equals(AKApplication.getRealPushType())) {
            if (rule == 1) {
                value = getVivoBgStartPermissionStatus(context,"bg_start_up_apps");

            }else if(rule==2){
                value = getVivoBgStartPermissionStatus(context,"start_bg_activity");
            } else if(rule == 7){
                // 后台锁屏显示
                value = getVivoBgStartPermissionStatus(context,"control_locked_screen_action");
            }

        }  else {
            // The name at the start of getRom() is this one only for the "huawei" push type when
            // that property has a value. That means only those devices get a rule 2 answer in this
            // branch.
            if (getRom().startsWith("hw_sc.build.platform.version")) {
                if(rule == 2 )
                    value = checkOpForHm(context);
            }
    }
        // Rules 3, 5, 6 and 8 are set here whatever the push type, and they replace any value set
        // above.
        if (3 == rule){
            value = isIgnoringBatteryOptimizations() ? 0 : 1;
        }
        if (5 == rule){
            boolean isFloatGranted = true;
            // Below Android M, overlay drawing needs no runtime grant, so it counts as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isFloatGranted = Settings.canDrawOverlays(context);
            }
            value = isFloatGranted ? 0 : 1;
        }
        if (6 == rule) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            boolean isOpened = manager.areNotificationsEnabled();
            value = isOpened ? 0 : 1;
        }
        if (8 == rule) {
            value = AccountManager2.getInstance().isHadStartForeground() ? 0 : 1;

        }
        Log.debug("getButtonValue", "rule is "+rule+",value is "+value);
        return value;
    }

    public static String getPackageNameFromApk(String path){
        PackageManager pm = BroadcastHelper.get().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        // An archive the package manager cannot parse yields "".
        if(info != null){
            return info.packageName;
        }else{
            return "";
        }
    }

    public static String getLan(boolean addCountry) {
            Locale locale = LocaleHelper.getInstance(AKApplication.appContext).getCurrentLocale();
            // When no locale has been chosen, the first system locale is used, or
            // Locale.getDefault() before Android N.
            if (locale == null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = LocaleList.getDefault().get(0);
                } else {
                    locale = Locale.getDefault();
                }
            String lan = locale.getLanguage();
            android.util.Log.i(TAG, "lwxlan before " + lan);
        // With addCountry, or for any Chinese locale, the region-qualified form is returned.
        // Otherwise the bare language code, e.g. "en", is returned.
        if (addCountry) {
            lan = getShowLanguage(locale);
        } else if (lan.startsWith("zh")) {
            lan = getShowLanguage(locale);
        }
        android.util.Log.i(TAG, "lwxlan after " + lan);
        return lan;
    }

    public static String getLanForInterface() {
        String lan = "en-US";
        // Any exception in this block leaves lan at "en-US" or at whatever was chosen before the
        // failure.
        try {
            String tag = LocaleHelper.getInstance(null).getCurrentLocale().toLanguageTag().replace("_", "-");
            Log.i(TAG, "antiFraud tag:" + tag);
            String language;
            if (tag.contains("-")) {
                language = tag.split("-")[0];
            } else {
                language = tag;
            }
            if (tag.startsWith("zh")) {
                if (tag.contains("-")) {
                    String[] parts = tag.split("-");
                    if ("CN".equalsIgnoreCase(parts[1]) || "hans".equalsIgnoreCase(parts[1])) {
                        lan = "zh-CN";
                    } else if ("TW".equals(parts[1]) || parts.length == 3 && "TW".equals(parts[2])) {
                        lan = "zh-TW";
                    } else if ("HK".equals(parts[1]) || parts.length == 3 && "HK".equals(parts[2])
                            || "hant".equalsIgnoreCase(parts[1])) {
                        lan = "zh-HK";
                    } else {
                        // Any other Chinese tag, such as plain "zh" or an unknown region, falls
                        // back to "zh-CN".
                        lan = "zh-CN";
                    }
                } else {
                    lan = "zh-CN";
                }
            } else if (!language.equals("en")) {
                if (language.equals("vi")) {
                    lan = "vi-VN";
                } else {
                    // For other languages, the first server language with the same base code is
                    // used, e.g. "fr" matches "fr-FR". With no match the result stays "en-US".
                    List<LanResourceData> lanDatas = AccountManager2.getInstance().getLanResourceDatas();
                    if (lanDatas != null) {
                        for (LanResourceData lanResourceData : lanDatas) {
                            String lng = lanResourceData.getLng_code();
                            String c = lng.contains("-") ? lng.split("-")[0] : lng;
                            if (c.equals(language)) {
                                lan = lng;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // falls back to the value chosen so far
        }
        Log.i(TAG, "getLanForInterface zh:" + lan);
        return lan;
    }

    @NonNull
    public static String getShowLanguage(Locale locale) {
        String lan = "zh-CN";
        HashMap<Integer, String> lan_hash_map = getIntegerStringHashMap();
            int ch_lan = AccountManager2.getInstance().getChooseLan();
        try {
            // A non-zero chosen language takes precedence over the locale. If its id has no entry
            // in the map, the method falls through to "en".
            if (ch_lan != 0) {
                String could_lan = lan_hash_map.get(ch_lan);
                    Log.i(TAG, "getShowLanguage chooseLan is " + ch_lan + ",value:" + could_lan);
                if (!TextUtils.isEmpty(could_lan)) {
                    if (could_lan.equals("zh-Hans")) {
                        lan = "zh-CN";
                    } else if (could_lan.equals("zh-Hant")) {
                        lan = "zh-HK";
                    } else {
                        lan = could_lan;
                    }
                    // Values from the chosen language and from the server list are lower-cased,
                    // e.g. "zh-hk". The Chinese values derived from the locale below keep "zh-CN"
                    // / "zh-HK".
                    lan = lan.toLowerCase();
                    return lan;
                }
            } else {
                lan = locale.getLanguage();
                if (lan.startsWith("zh")) {
                    String script = locale.getScript();
                    String country = locale.getCountry();
                    // Traditional script or a TW, HK or MO region maps to "zh-HK". Every other
                    // Chinese locale maps to "zh-CN".
                    if (script.equals("Hant") || country.equals("TW") || country.equals("HK")
                            || country.equals("MO")) {
                        lan = "zh-HK";
                    } else {
                        lan = "zh-CN";
                    }
                    return lan;
                } else {
                    String tag = locale.toLanguageTag();
                    tag = tag.replace("_", "-");
                        Log.i(TAG, "getShowLanguage tag:" + tag + ",lan:" + lan);
                    if (tag.contains("-"))
                        tag = tag.split("-")[0];
                    for (String could_lan : lan_hash_map.values()) {
                        String c = could_lan;
                        if (could_lan.contains("-"))
                            c = could_lan.split("-")[0];
                        if (tag.equals(c)) {
                            lan = could_lan;
                            lan = lan.toLowerCase();
                            return lan;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logException(e);
        }
            // This is reached on an exception, an unmatched locale, or an unknown chosen id.
            lan = "en";
        return lan;
    }

    public static HashMap<Integer, String> getIntegerStringHashMap() {
        HashMap<Integer, String> lan_hash_map = AKTools.getIntegerStringHashMap();
            Log.i(TAG, "ChangeLanguageActivity before:" + JSON.toJSONString(lan_hash_map.keySet()));
        Collection<String> lan_set = lan_hash_map.values();
        List<LanResourceData> lanDatas = AccountManager2.getInstance().getLanResourceDatas();
        if (lanDatas != null) {
            for (LanResourceData lanResourceData : lanDatas) {
                String lng = lanResourceData.getLng_code();
                // A code already in the built-in map is skipped, so it keeps its built-in key.
                if (lan_set.contains(lng))
                    continue;
                // Server languages are keyed by String.hashCode of their code, e.g. "fr" gives
                // 102*31+114 = 3276. Chosen-language ids looked up in getShowLanguage must use the
                // same keys. A hash equal to an existing key replaces that entry.
                lan_hash_map.put(lng.hashCode(), lng);
            }
        }
            Log.i(TAG, "ChangeLanguageActivity after:" + JSON.toJSONString(lan_hash_map.keySet()));
        return lan_hash_map;
    }

    public static String getLocalErrorByReturnCode(int code, String resultStr, String key) {
        // codeMap is filled lazily by initMap on first use.
        if (codeMap.isEmpty())
            initMap();
        String returnStr = null;
        // The lookup key is the prefix followed by the code, e.g. prefix "p" and code 5 give "p5".
        // An entry in codeMap wins over a string resource with that name.
        String msg = key + code;
        if (codeMap.containsKey(msg)) {
            Integer strId = codeMap.get(msg);
            if (strId != null)
                returnStr = ResourceUtils.getString(BroadcastHelper.getResource(), strId.intValue());
        } else {
            returnStr = ResourceUtils.getStringByKey(msg);

        }
        if (!TextUtils.isEmpty(returnStr))
            return getServerDes(resultStr, returnStr);
        // null means no local text exists for this code.
        return null;
    }

    public static String getServerDes(String resultStr, String returnStr) {
        if (TextUtils.isEmpty(resultStr)) {
            Pattern p = Pattern.compile("\\{(.*?)\\}");
            Matcher matcher = p.matcher(returnStr);

            // With no server data, a template that still has a {placeholder} returns null, so raw
            // braces are never shown.
            if (matcher.find())
                return null;
            return returnStr;
        } else {
            try {
                JSONObject jsonObject = JSON.parseObject(resultStr);

                if (jsonObject == null)
                    return returnStr;
                Pattern p = Pattern.compile("\\{(.*?)\\}");
                Matcher matcher = p.matcher(returnStr);

                // Each {key} is replaced with that field of the server JSON, e.g. "Wait {sec} s"
                // with {"sec":"30"} becomes "Wait 30 s". A key missing from the JSON leaves its
                // placeholder in place.
                while (matcher.find()) {
                    String key = matcher.group(1);
                    String value = jsonObject.getString(key);
                    if (value != null)
                        returnStr = returnStr.replace("{" + key + "}", value);

                }
            } catch (Exception e) {
                // On a parse failure the template is returned as it stands, with any replacements
                // made so far.
                logException(e);
            }
        }
        return returnStr;
    }

    public static String getServerIdByDomain(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return domain;
        }
        // only host names are reduced, plain IPv4 addresses are returned unchanged
        if (domain.contains(".")
                && !domain.matches("\\b(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\b")) {
            String lowerDomain = domain.toLowerCase();
            Log.i(TAG, "getServerIdByDomain old is " + lowerDomain);
            // A domain holding this suffix keeps it as the default. The chain below is tried in
            // order, and the first suffix that matches wins. A domain with none of them keeps an
            // empty suffix and is returned in its original case.
            String suffix = ".one.alpha.example";
            if (!lowerDomain.contains(".one.alpha.example")) {
                if (lowerDomain.contains(".one.bravo.example")) {
                    suffix = ".one.bravo.example";
                } else if (lowerDomain.contains(".one.charlie.example")) {
                    suffix = ".one.charlie.example";
                } else if (lowerDomain.contains(".two.delta.example")) {
                    suffix = ".two.delta.example";
                } else if (lowerDomain.contains(".three.bravo.example")) {
                    suffix = ".three.bravo.example";
                } else if (lowerDomain.contains(".three.echo.example")) {
                    suffix = ".three.echo.example";
                } else if (lowerDomain.contains(".four.foxtrot.example")) {
                    suffix = ".four.foxtrot.example";
                } else if (lowerDomain.contains(".four.delta.example")) {
                    suffix = ".four.delta.example";
                } else if (lowerDomain.contains(".one.hotel.example")) {
                    suffix = ".one.hotel.example";
                } else if (lowerDomain.contains(".five.four.delta.example")) {
                    suffix = ".five.four.delta.example";
                } else {
                    suffix = "";
                }
            }
            if (!TextUtils.isEmpty(suffix)) {
                // String.split takes a regular expression, so the suffix acts as a pattern here.
                // For "abc.one.alpha.example" parts[0] is "abc" and becomes the result. For
                // "x.y.one.alpha.example" parts[0] is "x.y", which still holds a dot, so the
                // domain is returned unchanged.
                String[] parts = lowerDomain.split(suffix);
                if (parts.length > 0 && !parts[0].contains(".")) {
                    Log.i(TAG, "getServerIdByDomain new is " + parts[0]);
                    domain = parts[0];
                }
            }
        }
        // The result is lower-cased only when it was reduced to its first label. Otherwise the
        // caller gets back exactly what it passed in.
        return domain;
    }

    public static Observable<String> getFilePathByUri(Context context, Uri uri) {
        // Resolution is deferred until the observable is subscribed.
        return Observable.create(emitter -> emitPathFromUri(uri, context, emitter));
    }

    public static String getFormatFileSize(long size) {
        if (size == -1L) {
            return StringUtils.getStrByResId(R.string.unknown_size);
        }
        // Integer division truncates, so 1536 gives "1 KB" and 1048575 gives "1023 KB". Only -1
        // means unknown; other negative sizes print as bytes.
        return size < 1024L ? size + " B"
                : size < 1048576L ? size / 1024L + " KB"
                : size < 1073741824L ? size / 1048576L + " MB" : size / 1073741824L + " GB";
    }

    public static String getMimeTypeByBase64Data(String base64Date){
        // This returns the text between "data:" and "base64,". Input not in that form is taken as
        // "image/jpg".
        return base64Date.startsWith("data:") && base64Date.contains("base64,") ?
                base64Date.substring(5,base64Date.indexOf("base64,")) : "image/jpg";
    }

    public static int getNumFromString(String text) {
        // Only the first run of digits is used, e.g. "a12b34" gives 12. No digits, or a value
        // beyond int range, gives -1.
        Matcher matcher = Pattern.compile("\\d+").matcher(text);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public static final String getChannelJid(String channelName){
        if (channelName ==null){
            Log.w(TAG,"null channel name");
            return null;
        }
        // An argument that already holds "@channel." is returned unchanged rather than given a
        // second domain.
        if (channelName.contains("@channel.")){
            Log.w(TAG,"error logic pls check your code:"+channelName);
            return channelName;
        }
        // For example, "news" becomes "news@channel." followed by the server's XMPP domain.
        return channelName + "@channel."+ AccountManager2.getInstance().getServer().getXmppDomain();
    }

    public static LoginResultEvent getEnvironmentDetectResult(Context context) {
        LoginResultEvent event = null;
        String appName = ResourceUtils.getString(context, R.string.app_name);
        // The checks run in order and each hit overwrites the last one. So a connected debugger
        // (816) wins over a debuggable build (815), which wins over root (814). null means none
        // applied.
        if (checkIsRootIfNecessary()){
            String content = ResourceUtils.getString(context,R.string.root_hint, appName);
            event = new LoginResultEvent(814, content);
        }
        if (checkIsDebuggableIfNecessary(context)){
            String content = ResourceUtils.getString(context,R.string.debuggable_hint, appName, appName);
            event = new LoginResultEvent(815, content);
        }
        if (checkIsDebuggerConnectIfNecessary()){
            String content = ResourceUtils.getString(context,R.string.debugger_connect_hint, appName, appName);
            event = new LoginResultEvent(816, content);
        }
        return event;
    }

    /**
     * 获取到版本号信息
     *
     * @return
     */
    public static String getRom() {
        AccountManager2 accountManager2 = AccountManager2.getInstance();
        String brand = Build.BRAND;
        String romVersionPropName = "ro.build.version.emui";
        String romVersion;
        String emuiProp = "hw_sc.build.platform.version";
        brand = brand.toLowerCase(Locale.ROOT);
        // The result has the form "<property name>***<value>", for example
        // "ro.build.version.release***13". getButtonValue matches on the name prefix, so the
        // property names are part of the contract.
        switch (AKApplication.getRealPushType()) {
            case "meizu":
                romVersionPropName = "ro.build.display.id";
                romVersion = accountManager2.getPropValue("ro.build.display.id");
                break;
            case "vivo":
                romVersionPropName = "ro.vivo.os.version";
                romVersion = accountManager2.getPropValue("ro.vivo.os.version");
                break;
            case "xiaomi":
                romVersionPropName = "ro.miui.ui.version.name";
                romVersion = accountManager2.getPropValue("ro.miui.ui.version.name");
                break;
            case "oppo":
                romVersionPropName = "ro.build.version.opporom";
                romVersion = accountManager2.getPropValue("ro.build.version.opporom");
                if (TextUtils.isEmpty(romVersion)){
                    romVersionPropName = "ro.build.version.oplusrom";
                    romVersion = accountManager2.getPropValue("ro.build.version.oplusrom");
                }
                break;
            case "huawei":
                // If the hw_sc property is empty, the name stays "ro.build.version.emui" from its
                // initial value. Only a non-empty hw_sc value puts "hw_sc.build.platform.version"
                // at the start of the result.
                romVersion = accountManager2.getPropValue(emuiProp);
                if (TextUtils.isEmpty(romVersion)){
                    romVersion = accountManager2.getPropValue("ro.build.version.emui");
                    break;
                }
                romVersionPropName = emuiProp;
                break;
            default:
                romVersionPropName = "ro.build.version.release";
                romVersion = accountManager2.getPropValue("ro.build.version.release");
                break;
        }

        return romVersionPropName+"***"+romVersion;
    }

    public static String getNewDisplayPhone(String countryCode, String phoneNumber){
        String displayPhone = phoneNumber;
        if (isChina(countryCode))
            return phoneNumber;
        else {
            // Empty or null numbers outside China become "", while China numbers are returned as
            // given.
            if (TextUtils.isEmpty(phoneNumber)) return "";
            // "00"+countryCode is stripped only when digits remain after it. For example, code
            // "44" turns "0044123" into "123".
            if (phoneNumber.length() > countryCode.length() + 2) {
                String start = "00"+countryCode;
                if(phoneNumber.startsWith(start)){
                    displayPhone = phoneNumber.substring(start.length());
                }
            }
        }
        return displayPhone;

    }

    public static String getDisplayPhone(String countryCode, String phoneNumber){
        Log.i(TAG, "getDisplayPhone:"+countryCode+",phone:"+phoneNumber);
        if (phoneNumber == null)return null;
        String displayPhone = phoneNumber;
        if (isChina(countryCode))
            if (phoneNumber.length() >= 8)
                displayPhone = "+86 " + phoneNumber.substring(0, 3) + " " + phoneNumber.substring(3, 7) + " " + phoneNumber.substring(7);
            else if (phoneNumber.length() >= 4) {
                displayPhone = "+86 " + phoneNumber.substring(0, 3) + " " + phoneNumber.substring(3);
            } else displayPhone = "+86 " + phoneNumber;
        else {
            if(phoneNumber.length() >= 4){
                // The number is expected to start with two characters and then the country code.
                // For example, code "44" and "0044123456" give "+44 123456".
                displayPhone = "+" + phoneNumber.substring(2, countryCode.length()+2) + " " + phoneNumber.substring(countryCode.length()+2);
            }

        }
        return displayPhone;

    }

    public static String getDownloadUrl(String ku) {
        if(ku == null) {
            // A null key logs a stack trace and returns null instead of throwing.
            new Exception("pls-check-your-code-for-null-ku").printStackTrace();
            return null;
        }
        // Absolute http(s) URLs pass through, and anything else is treated as a storage key.
        if(ku.startsWith("http://") || ku.startsWith("https://")) {
            return ku;
        } else {
            return FileUtil.getDownloadUrlByKey(ku);
        }
    }

    public static Observable<ImageTokenResult> getCheckApiToken(String ku) {
        return getCheckApiToken(ku, "", false);
    }

    public static String getUnzipFolderPath(ChatMessage chatMessage, String unzipFileName){
        Context context = BroadcastHelper.get();
        String cacheDir = context.getCacheDir()+"";
        String hexStr = Md5Util.MD5Encode(chatMessage.getUniqueId());
        // The path is cacheDir/md5(uniqueId), plus /md5(unzipFileName) when a name is given.
        // Hashing keeps the folder names a fixed length and free of path separators taken from
        // message data.
        String path = cacheDir +File.separator + hexStr;
        if(!TextUtils.isEmpty(unzipFileName)) {
            String hexName = Md5Util.MD5Encode(unzipFileName);
            path = path + File.separator + hexName;
        }
        return path;
    }

    public static Observable<Integer> getRequestWriteAndReadPermissions(RxPermissions rxPermissions) {
        Observable<Boolean> listObservable2;
        // Android 14 and later also ask for partial media access. Android 13 asks only for the
        // media permissions, and older releases use the legacy storage pair.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            listObservable2 = rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            listObservable2 = rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        }else {
            listObservable2 = rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return listObservable2.map(AkeyChatUtils::getPermissionsResult);
    }

    public static Observable<Boolean> getRequestWriteAndReadPermissionsAgain(RxPermissions rxPermissions) {
        // This repeat request asks only for image and video access on Android 13 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return rxPermissions.request( Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            return rxPermissions.request( Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        }else {
            return rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public static Uri getUriByFileProvider(Context context, File file) {
        if (file == null){
            return null;
        }
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileProvider.getUriForFile(context
                        , context.getPackageName() + ".FileProvider",
                        file);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "error is " + e.getMessage());
                try {
                    uri = Uri.fromFile(file);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e(TAG, "error1 is " + e1.getMessage());
                }
            }

        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static int getUserAKeyImage(User user){
        if(user==null){
            Log.w(TAG,"user is null");
            return 0;
        }
        boolean isSecurity=false;
        isSecurity= AKeyManager.isSecurity();
                if(user.getBindingID()!=null&&user.getBindingID().contains("akey.bt")){
                    return isSecurity?R.drawable.bkey_normal:R.drawable.bkey_gray;
                }else if(user.getBindingID()!=null&&user.getBindingID().contains("akey.tf")){
                    return  isSecurity?R.drawable.tkey_normal:R.drawable.tkey_gray;
                }else if(user.getBindingID()!=null&&user.getBindingID().contains("akey.sw")){
                    return  isSecurity?R.drawable.ic_solid_s_shield:R.drawable.skey_gray;
                }else if(user.getBindingID()!=null&&(user.getBindingID().contains("akey.usb")||user.getBindingID().contains("@"))){
                    return  isSecurity?R.drawable.ukey_normal:R.drawable.ukey_gray;
                }else{
                   return 0;
                }
    }

    public static int getVivoBgStartPermissionStatus(Context context , String name) {
        Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/"
                + name);
        String selection = "pkgname = ?";
        String[] selectionArgs = {context.getPackageName()};
        Cursor cursor =null;
        int currentmode =1;
        try {
            cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            cursor.moveToFirst();
            currentmode = cursor.getInt(cursor.getColumnIndex("currentstate"));
        }catch (Exception e){
            e.printStackTrace();
        }
        return currentmode ;
    }

    public static String getWholePhone(String countryCode, String phone) {
        if (isChina(countryCode)){
            return phone;
        } else {
            if (TextUtils.isEmpty(phone)){
                return "";
            }
            return "00" + countryCode + phone;
        }
    }

    /** 跳转至google play */
    public static void goToGooglePlay(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    AKeyDialog dialog = new AKeyDialog(context);
                    dialog.setTip(ResourceUtils.getString(context, R.string.go_to_play_failed_hint));
                    dialog.setPositiveButton(ResourceUtils.getString(context, R.string.ok), v->onDialogDismiss(dialog,v));
                    dialog.show();
                }
            }
        } catch (Throwable throwable){
            Log.i(TAG ,"goToGooglePlay failed ,error is " + throwable.getMessage());
            throwable.printStackTrace();
        }
    }

    /**
     * 跳转到市场
     * @param context
     */
    public static void goToMarket(Context context) {
        try {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable throwable) {
            Log.i(TAG, "goToMarket failed ,error is " + throwable.getMessage());
            throwable.printStackTrace();
        }
    }

    /**
     * 跳转到外部网页
     * @param context
     */
    public static void goToOutSideWeb(Context context,String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable throwable) {
            Log.i(TAG, "goToOutSideWeb failed ,error is " + throwable.getMessage());
            throwable.printStackTrace();
        }
    }

    /**
     * 跳转到设置
     */
    public static void gotoApplicationSetting() {
        Intent localIntent = new Intent();
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.fromParts("package", BroadcastHelper.get().getPackageName(), null));
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BroadcastHelper.get().startActivity(localIntent);
    }

    public static void gotoPhoneDateSetting(){
        Intent localIntent = new Intent();
        localIntent.setAction(Settings.ACTION_DATE_SETTINGS);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BroadcastHelper.get().startActivity(localIntent);
    }

    public static void gotoPhoneSetting(){
        Intent localIntent = new Intent();
        localIntent.setAction(Settings.ACTION_SETTINGS);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BroadcastHelper.get().startActivity(localIntent);
    }

    /**
     * 禁言/取消禁言某人
     */
    private static void banSpeakForMember(IBaseActivity baseWindow, Group references, GroupUser member, boolean isCancel) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            showServerOffDialog(baseWindow.getActivity());
            return;
        }
        if (checkIsConnected()) {
            baseWindow.showPGDialog(R.string.please_wait);
            Observable.just("ban or cancel").map(s -> setGroupMemberBanSpeak(references, member, isCancel, s))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new ApiObserver<String>() {
                        @Override
                        public void onError(Throwable t) {
                            super.onError(t);
                            baseWindow.dismissPGDialog();
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.failed));
                        }

                        @Override
                        public void onNext(String s) {
                            baseWindow.dismissPGDialog();
                            if ("success".equals(s)) {
                                if (!isCancel) {
                                    references.banSpeakForMember(member.getName());
                                } else {
                                    references.cancelBanSpeakForMember(member.getName());
                                }
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.success));
                                EventBusUtils.sendEvent(new GroupUpdateEvent(references));
                            } else if (s == null || "failed".equals(s)) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.failed));
                            } else {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(s));
                            }
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * 处理分享的逻辑
     * @param intent
     * @param activity
     */
    public static void handleAKShareIntent(Intent intent, Activity activity) {
        if (intent==null){
            Log.w(TAG,"out intent is null do not continue");
            return;
        }
        Log.i(TAG ,"handle outside send file intent,and start recent chat list activity");
        Intent sendIntent = new Intent(activity, RecentChatListActivity.class);
        sendIntent.putExtra("purpose", "me.akey.boxtalk.ak_share_action");
        sendIntent.putExtra("ak-data",intent.getStringExtra("ak-data"));
        activity.startActivity(sendIntent);
    }

    /**
     * 处理通过浏览器打开应用的情况
     * @param intent
     */
    public static void handleBrowserOpenEvent(Intent intent,boolean enterInForeground,Activity activity){
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String phoneNumber = uri.getQueryParameter("tophonenumber");
                Log.i(TAG, "we get user name from browser:" + phoneNumber);
                if (!TextUtils.isEmpty(phoneNumber)){
                    Log.i(TAG,"after date handling name is:"+phoneNumber);
                    checkAutoAddFriend(phoneNumber,enterInForeground);
                }
                String scheme = uri.getScheme();
                String akData = uri.getQueryParameter("ak-data");
                if (TextUtils.isEmpty(akData)){
                    if ("http".equals(scheme)
                            || "https".equals(scheme)){
                        String akDataStr = uri.toString();
                        Log.w(TAG,"ak-data is empty we think this is open with browser:"+akDataStr);
                        startWebActivity(akDataStr,activity);
                        if (enterInForeground) {
                            AKeyManager.getInstance().maybeStartLock();
                        }
                    }
                    Log.w(TAG,"ak-data is empty is do not continue");
                    return;
                }
                String base64Str = HexUtil.hexToString(akData);
                String resultStr = null;
                try {
                    resultStr = new String(Base64Util.decode(base64Str.getBytes("utf-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                JSONObject resultObj = null;
                try {
                    resultObj = JSON.parseObject(resultStr);
                }catch (Exception e){e.printStackTrace();}
                if (resultObj == null){
                    Log.w(TAG,"empty json pls check data:"+akData+",base64-str:"+base64Str);
                    return;
                }
                String akAction = resultObj.getString("action");
                if (TextUtils.isEmpty(akAction)) {
                    Log.w(TAG, "action is null return");
                    return;
                }
                String akActionData = resultObj.getString("data");
                Log.i(TAG, "check ak-action:" + akAction + ",data:" + akActionData);
                if ("auto_join_mucroom".equals(akAction)) {
                    checkAutoJoinGroup(akActionData,enterInForeground);
                } else if ("auto_add_friend".equals(akAction)) {
                    Log.i(TAG,"after auto-add-f handling name is:"+akActionData);
                    checkAutoAddFriend(akActionData,enterInForeground);
                } else if ("ak-share".equals(akAction)){
                    String appId = resultObj.getString("ak_share_app_id");
                    if (TextUtils.isEmpty(appId)){
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.illegal_app_id)));
                        return;
                    }
                    final JSONObject finalResultObj = resultObj;
                    MessageManager.getInstance().queryThirdAppInfo(appId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ApiObserver<ThirdAppInfo>() {
                                boolean needHandler = true;
                                @SuppressLint("CheckResult")
                                @Override
                                public void onNext(ThirdAppInfo appInfo) {
                                    Log.i(TAG,"check app info:"+appInfo);
                                    if (!needHandler){
                                        Log.w(TAG,"ignore this");
                                        return;
                                    }
                                    if (appInfo.getReturnCode()!=0){
                                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.illegal_app_id)));
                                        return;
                                    }
                                    if (finalResultObj.containsKey("ak_share_targets")){
                                        AKeyDialog confirmDialog = new AKeyDialog(activity);
                                        confirmDialog.setTip(finalResultObj.getString("ak_share_targets"))
                                                .setPositiveButton(ResourceUtils.getString(activity, R.string.confirm), v -> {
                                                    confirmDialog.dismiss();
                                                    Observable.timer(0, TimeUnit.MILLISECONDS,Schedulers.io()).subscribe(l-> sendToTargets(finalResultObj,l));
                                                })
                                                .setNegativeButton(ResourceUtils.getString(activity, R.string.cancel), v -> onDialogDismiss(confirmDialog, v))
                                                .show();
                                    }else{
                                        intent.setAction("me.akey.boxtalk.ak_share_action");
                                        intent.putExtra("ak-data",akData);
                                        handleAKShareIntent(intent,activity);
                                    }
                                    needHandler = false;
                                }

                                private void sendToTargets(JSONObject finalResultObj, Long aLong) throws Exception {
                                    com.alibaba.fastjson.JSONArray targets = finalResultObj.getJSONArray("ak_share_targets");
                                    String target;
                                    for(int i=0;i<targets.size();i++){
                                        target = targets.getString(i);
                                        ChatMessage chatMessage = null;
                                        if (target.contains("_")){
                                            chatMessage = AkeyChatUtils.generateAKShareMsgByJson(StringUtils.getGroupNameBySimpleName(target), "group",finalResultObj);
                                        }else{
                                            chatMessage = AkeyChatUtils.generateAKShareMsgByJson(StringUtils.getJidByName(target), "single",finalResultObj);
                                        }
                                        if (chatMessage!=null){
                                            MessageManager.getInstance().saveIMMessage(chatMessage);
                                            EventBusUtils.sendEvent(new ReceivedMessage(chatMessage));
                                        }else{
                                            Log.w(TAG,"get null msg:"+target);
                                        }
                                    }
                                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.send_complete)));
                                }
                            });
                }
            }
        }
    }

    public static void handleCameraDenied(IBaseActivity baseWindow){
        String msg = ResourceUtils.getString(baseWindow.getContext(), R.string.boxtalk_request_camera, AKApplication.getAppName());
        baseWindow.showNotificationLimitHint(msg);
    }

    public static void handleCopyGroupClick(Group group, IBaseActivity baseWindow) {
        ApiObserver<Akeychat.OpBaseResult> akObserver = new ApiObserver<Akeychat.OpBaseResult>() {

            @Override
            public void onError(Throwable e) {
                EventBusUtils.sendEvent(new CopyGroupFailedEvent());
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Akeychat.OpBaseResult opBaseResult) {
                if (opBaseResult != null && opBaseResult.getReturnCode() == 0) {
                    //do_nothing
                } else {
                    EventBusUtils.sendEvent(new CopyGroupFailedEvent());
                    if (opBaseResult != null) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(opBaseResult.getDescription()));
                    } else {
                        Log.w(TAG, "ret is null");
                        EventBusUtils.sendEvent(StringUtils.getStrByResId(R.string.net_err_op_failed));
                    }
                }
            }
        };
        if (!baseWindow.isDestroyed()) {
            baseWindow.showPGDialog(null, ResourceUtils.getString(baseWindow.getContext(), R.string.copying_mixin), false, true);
        }
        GroupManager.getInstance().copyOneGroupWithRx(group.getName(), "create")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(akObserver);

        logNormalAppAction(true, group.getName(), AppAction.APP_ACTION_5, "", 0);
    }

    private static void submitGroupDescription(AKeyDialog akeyDialog, String text, IBaseActivity baseWindow, View v) {
        akeyDialog.dismiss();
        BackgroundTask backgroundTask = new BackgroundTask(() -> destroyGroupByName(text), R.string.desing_group, true,baseWindow);
        backgroundTask.execute(new String[]{"des-group"});
    }

    /** Cancel on the exit dialog: it closes and nothing is left (a running call goes on). */
    private static void cancelLogoutOnClick(AKeyDialog dialog, SipCall call, View v) {
        dialog.dismiss();
        if (call != null) Log.i(TAG, "exit cancelled during a call");
    }

    /**
     * 查看当退出的情况，退出登录 或者是退出应用
     * @param context
     */
    public static void handleExitProgress(Activity context, IBaseActivity baseWindow, String journalName , boolean needsChecked) {
        AccountManager2.getInstance().clearAccountDataWhenExit();
        AKeyDialog akeyDialog = new AKeyDialog(context);
        View.OnClickListener submitListener = v->exitAppWithLog(akeyDialog,context,baseWindow,needsChecked,v);
        try {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (isAllowed()&&needsChecked) {
                akeyDialog.setTip(journalName).setJournal(ResourceUtils.getString(context,R.string.upload_log_auto))
                        .setPositiveButton(ResourceUtils.getString(context,R.string.know), submitListener)
                        .setNegativeButton(ResourceUtils.getString(context,R.string.cancel), v->cancelLogoutOnClick(akeyDialog,call,v))
                        .setCanceledOnTouchOutside(true).show();
            } else {
                akeyDialog.setTip(journalName).setPositiveButton(ResourceUtils.getString(context,R.string.confirm), submitListener)
                        .setNegativeButton(ResourceUtils.getString(context,R.string.cancel), v->cancelLogoutOnClick(akeyDialog,call,v))
                        .setCanceledOnTouchOutside(true).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle / into _ , \ into -;
     * @param fileName
     */
    public static String handleFileName(String fileName){
        if (TextUtils.isEmpty(fileName)){
            return fileName;
        }
        return fileName.replace("/", "_").replace("\\", "-");
    }

    /**
     * @param baseWindow context
     * @param userName   对话的人或群组
     */
    @SuppressLint("CheckResult")
    public static void handleFileSendAction(final IBaseActivity baseWindow, final String userName) {
        Activity activity = baseWindow.getActivity();
        String msg = ResourceUtils.getString(baseWindow.getContext(),R.string.boxtalk_request_store, AKApplication.getAppName());
        boolean isBtnClick = handlePermissionDenied(baseWindow,msg,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,true);
        boolean judgePermissonFlag = judgeThePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (activity instanceof ChatActivity || activity instanceof GroupChatActivity) {
            if (activity instanceof ChatActivity) {
                if (AkeyChatUtils.isAKeyAssistant(userName)) {
                    User userInfo = UserManager.getInstance().getUserInfoByName(userName);
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                            String.format(ResourceUtils.getString(baseWindow.getContext(),R.string.un_customer_service_sendfile),
                                    userInfo.getDisplayName())));
                    return;
                }
            }

            BaseChatActivity chatActivity = (BaseChatActivity) activity;
            String destroy = chatActivity.getDestroy();
            if ("burn_after_read".equals(destroy) || "antiShot".equals(destroy)) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(baseWindow.getContext(),
                        R.string.files_not_suport_burn)));
                return;
            }

            if (judgePermissonFlag) {
                startFilePickActivity(baseWindow.getActivity(), null);
            } else {
                if (isBtnClick) {
                    RxPermissions requestPer = baseWindow.getRxPermissions();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPer.request(
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO,
                                 Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted ->
                                onFilePickPermissionResult(baseWindow, granted));
                    } else {
                        requestPer.request(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> onFilePickPermissionResult(baseWindow, granted));
                    }
                }
            }
        }else if (activity instanceof AChatActivity){
            if (judgePermissonFlag) {
                startFilePickActivity(baseWindow.getActivity(), null);
            } else {
                if (isBtnClick) {
                    RxPermissions requestPer = baseWindow.getRxPermissions();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPer.request(
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted ->
                                onFilePickPermissionGranted(baseWindow, granted));
                    } else {
                        requestPer.request(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> onFilePickPermissionGranted(baseWindow, granted));
                    }
                }
            }
        } else if (activity instanceof NewBroadcastActivity) {
            NewBroadcastActivity newBroadcastActivity =(NewBroadcastActivity)activity;
            String destroy = newBroadcastActivity.getDestroy();
            if ("burn_after_read".equals(destroy) || "antiShot".equals(destroy)) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(baseWindow.getContext(),
                        R.string.files_not_suport_burn)));
                return;
            }
            if (judgePermissonFlag) {
                startFilePickActivity(baseWindow.getActivity(), null);
            } else {
                if (isBtnClick) {
                    RxPermissions requestPer = baseWindow.getRxPermissions();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPer.request(
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted ->
                                startFilePickIfGranted2(baseWindow, granted));
                    } else {
                        requestPer.request(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> startFilePickIfGranted2(baseWindow, granted));
                    }
                }
            }
        }
    }

    /**
     * This always returns true so the long click counts as handled, even when the tag holds no
     * usable member.
     */
    public static boolean handleGroupMemberLongClick(View v, final Group group, final IBaseActivity activity){
        // 群成员数据保存在 view 的 tag 中
        final Object obj = v.getTag(-835572091);
        String title = ResourceUtils.getString(activity.getContext(),R.string.kick_member);
        if(obj==null){
            Log.w(TAG,"obj is null,pls check data");
            return true;
        }
        if(obj instanceof GroupUser){
            final GroupUser groupUser = (GroupUser) obj;
            final User user = groupUser.getUser();
            if (user == null) {
                Log.w(TAG, "group user is null");
                return true;
            }
            ArrayList<AKeyMenuOperation> operations = new ArrayList<>();
            // Only the owner can grant or revoke manager rights, and never on the owner's own
            // entry.
            if (group.isOwner(AccountManager2.getInstance().getUsername())) {
                if (group.isOwnerOrManager(user.getJID())) {
                    if (!group.isOwner(user.getJID())) {
                        String cancel_manage = StringUtils
                                .getStrByResId(R.string.cancel_manager);
                        operations.add(new AKeyMenuOperation(cancel_manage, new AKeyMenuOperation.OpCallback() {
                            @Override
                            public void execute() {
                                showGroupProhibitDialog(group, user, groupUser, activity.getActivity(), false);
                            }
                        }));
                    }
                } else {
                    String setting_manage = StringUtils
                            .getStrByResId(R.string.set_manager);
                    operations.add(new AKeyMenuOperation(setting_manage, new AKeyMenuOperation.OpCallback() {
                        @Override
                        public void execute() {
                            showGroupProhibitDialog(group, user, groupUser, activity.getActivity(), true);
                        }
                    }));
                }

            }
            String username = user.getName();
            String manName = "";
            // user.getName() must not be null here. A null or non-"Female" gender takes the "his"
            // wording.
            if(username.equals(AccountManager2.getInstance().getUsername()))
                manName = ResourceUtils.getString(activity.getContext(),R.string.only_check_x_mine);
            else{
                String gender = user.getGender();
                if("Female".equals(gender))
                    manName = ResourceUtils.getString(activity.getContext(),R.string.only_check_x_her);
                else
                    manName = ResourceUtils.getString(activity.getContext(),R.string.only_check_x_his);
            }
            String viewSomeMan = StringUtils.getStrByResId(R.string.only_check_x_msg, manName);
            operations.add(new AKeyMenuOperation(viewSomeMan, ()->onWatchSomeoneMsgClick(user,activity,group)));
            if( group.isOwnerOrManager(AccountManager2.getInstance().getUsername())){
                User userMe = UserManager.getInstance().getUserMe();
                // Owners may remove anyone but themselves. Managers may remove only plain members,
                // never the owner, another manager or themselves.
                if((!group.isOwner(userMe.getJID())||!userMe.getJID().equals(user.getJID()))&&
                        (group.isOwner(AccountManager2.getInstance().getUsername())||
                                !group.isOwnerOrManager(user.getJID()))) {
                    operations.add(new AKeyMenuOperation(title, ()->onKickClicked(groupUser, group, activity)));//从群中去掉某个成员
                }
                // Banning an owner or manager is offered only to the owner, and never on the
                // owner's own entry. A plain member can be banned by the owner or by any manager.
                if(group.isOwnerOrManager(user.getName())) {
                    if (group.isOwner(AccountManager2.getInstance().getUsername()) &&  !group.isOwner(user.getName())) {
                        boolean isBan = group.isMemberBanSpeak(user.getName());
                        String banSpeakMsg = ResourceUtils.getString(v.getContext(),R.string.cancel_ban);
                        if(!isBan)
                            banSpeakMsg = ResourceUtils.getString(v.getContext(),R.string.ban_speak);
                        operations.add(new AKeyMenuOperation(banSpeakMsg, ()->banSpeakForMember(activity,group, groupUser,isBan)));
                        // This is logged while the menu is built, before any choice is made. The
                        // last value is 1 when the offered action is a ban and 0 when it lifts
                        // one.
                        logNormalAppAction(true,group.getSimpleName(),AppAction.APP_ACTION_26,JSON.toJSONString(new String[]{groupUser.getName()}),isBan?0:1);
                    } else {
                        Log.w(TAG, "click member or manager:" + groupUser.getName());
                    }
                } else {
                    boolean isBan = group.isMemberBanSpeak(user.getName());
                    String banSpeakMsg = ResourceUtils.getString(v.getContext(),R.string.cancel_ban);
                    if(!isBan)
                        banSpeakMsg = ResourceUtils.getString(v.getContext(),R.string.ban_speak);
                    operations.add(new AKeyMenuOperation(banSpeakMsg, ()->banSpeakForMember(activity,group, groupUser,isBan)));
                    logNormalAppAction(true,group.getSimpleName(),AppAction.APP_ACTION_26,JSON.toJSONString(new String[]{groupUser.getName()}),isBan?0:1);
                }
            }
            doAddOrCancelSpecialAttentionOperation(operations,user,activity.getActivity(),group);
        }
        return true;
    }

    /**
     * Only offline, internal error and timeout have their own toast. Every other status code gets
     * the generic error text.
     */
    public static void handleIQException(IQException ex){
        switch (ex.status_code){
            case IQException.OFFLINE:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.offline_pls_try_later)));
                break;
            case IQException.SERVER_INTERNAL_ERR:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.server_internal_error)));
                break;
            case IQException.TIMEOUT:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.op_timeout)));
                break;
            default:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.unknow_error)));
                break;
        }

    }

    /*
处理文件大小判断结果
 */
    public static void handleJudgeFileSizeResult(IBaseActivity activity,int judgeResult){
        // 1 means the media file is missing, 2 means it is over the size limit, and 3 means it is
        // empty. Any other value, such as 0, shows nothing.
        if(judgeResult==3)
            activity.showToast(R.string.file_is_empty_send_failed);
        else if(judgeResult==1)
            activity.showToast(R.string.media_file_does_not);
        else if(judgeResult==2)
            activity.showToast(R.string.file_size_over_limit);
    }

    public static void handleOutsideIntent(Intent outsideIntent, Activity context){
        if (outsideIntent == null) {
            Log.w(TAG,"out intent is null do not continue");
            return ;
        }
        // The MIME type, not the intent action, decides whether this is an outside share.
        String outIntentAction = outsideIntent.getType();
        if (isOutsideSend(outIntentAction)) {
            Log.i(TAG,"handle outside send file intent,and start recent chat list activity");
            Intent intent = new Intent(context, RecentChatListActivity.class);
            intent.setType(outsideIntent.getType());
            Parcelable extra = outsideIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            Bundle extras = outsideIntent.getExtras();
            intent.setClipData(outsideIntent.getClipData());
            // EXTRA_TEXT is copied only when extras exist, and the copied value may be null.
            if(extras!=null){
                intent.putExtra(Intent.EXTRA_TEXT,extras.getString(Intent.EXTRA_TEXT));
            }
            // The cast selects the Bundle overload of putExtra. Anything else, including null,
            // goes through the Parcelable overload.
            if(extra instanceof Bundle)
                intent.putExtra(Intent.EXTRA_STREAM, (Bundle)extra);
            else
                intent.putExtra(Intent.EXTRA_STREAM, extra);
            context.startActivity(intent);
            Log.i(TAG,"check start activity:"+intent);
        }else{
            Log.w(TAG, "other intent do not handle it");
        }
    }

    public static void handleSelectAppForOpenFile(ResolveInfo res,String filePath, boolean isAlways){
        // The choice is stored per file path as JSON, for example
        // {"pkg":"com.example.viewer","isAlways":true}.
        JSONObject obj = new JSONObject();
        obj.put("pkg", res.activityInfo.packageName);
        obj.put("isAlways", isAlways);
        AccountManager2.getInstance().updateSimpleData(filePath, obj.toJSONString());
    }

    public static void handleQRCode(String result, final IBaseActivity activity){
        // The progress dialog is shown before recognition starts. Parsing runs on the io scheduler
        // and the result is handled on the main thread.
        activity.showPGDialog(null, StringUtils.getStrByResId(R.string.recognising_qr__code));
        final Activity actvity = activity.getActivity();
        Observable.just(result)
                .flatMap(AkeyChatUtils::flatRecognisedQRCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AkeyChatUtils.generateUGCHandleSubscriber(activity,actvity,false,null));
    }

    private static Observable flatRecognisedQRCode(String result) throws Exception {
        return flatRecognisedQRCodeData(result);
    }

    // 按二维码类型解析二维码中的 JSON 数据
    public static Observable<Object> handleQRCodeData(final JSONObject json){
        String type;
        String info;
        // A failure reading type or info gives the invalid-data result.
        try {
            Log.i(TAG, "scan qrcode result:" + json.toString());
            type = json.getString("type");
            info = json.getString("info");
        } catch (Exception e) {
            e.printStackTrace();
            return Observable.create(emitter -> throwQrCodeFormatError(emitter));
        }
        String name;
        // name is read on its own so that a failure there gives a separate missing-name result.
        try {
            name = json.getString("name");
        } catch (Exception e) {
            Log.w(TAG, "no user name");
            return Observable.create(emitter -> throwQrCodeTypeError(emitter));
        }
        // The lookup order is: local contact, then the server by name, then the server by info. A
        // found stranger is cached in memory before it is emitted.
        if ("userinfo".equals(type)) {
            User user = null;
            if (name != null) {
                final User contact = UserManager.getInstance().getContacterByUserName(name);
                if (contact != null) {
                    return Observable.create(emitter -> emitUser(contact, emitter));
                }
                // A name of the form "box#user" is searched across boxes as parts[0] and parts[1].
                // Anything after a second '#' is dropped. A name like "a#" splits into one part,
                // so it is looked up as a plain stranger instead.
                if (name.contains("#") && name.split("#").length > 1) {
                    String[] parts = name.split("#");
                    ArrayList<User> users = UserManager.getInstance()
                            .queryOtherBoxUser(parts[0], parts[1], Akeychat.UserSearchType.QR_CODE);
                    if (users != null && users.size() > 0) {
                        UserManager userManager = UserManager.getInstance();
                        user = users.get(0);
                        userManager.addStgIntoCheckMap(user);
                        userManager.addOneStrangerIntoRam(user);
                    }
                } else {
                    user = UserManager.getInstance().getOneStrangerFormServer(name);
                }
                Log.i("devtest", "s is " + (user == null) + name);
            }
            if (user == null && info != null) {
                user = UserManager.getInstance().queryUserFromServer(info);
            }
            if (user == null) {
                return Observable.create(emitter -> emitUserNotFound(emitter));
            }
            String userName = user.getName();
            // Strangers are kept in memory so that later lookups by name find them.
            if (!UserManager.getInstance().contactersContainsKey(userName)) {
                UserManager.getInstance().addOneStrangerIntoRam(user);
            }
            final User foundUser = user;
            return Observable.create(emitter -> emitFoundUser(foundUser, emitter));
        }
        if ("groupinfo".equals(type)) {
            final Group localGroup = GroupManager.getInstance().getGroupBySimpleName(name);
            if (localGroup != null) {
                return Observable.create(emitter -> emitGroup(localGroup, emitter));
            }
            // Without an effective connection, or when the query returns neither a SparseArray nor
            // a String, control falls through to the unsupported-code result at the end.
            if (XMPPConnectionManager.Companion.getInstance().isEffective()) {
                final Object queryResult = GroupManager.getInstance().queryStrangeGroupFromServer(name);
                if (queryResult instanceof SparseArray) {
                    // The server result is keyed by the hash of the group name before '@'. For
                    // example, "g1@host" is looked up under "g1".hashCode().
                    final Group serverGroup = (Group) ((SparseArray) queryResult).get(name.split("@")[0].hashCode());
                    if (serverGroup != null) {
                        return Observable.create(emitter -> emitGroupToSubscriber(serverGroup, emitter));
                    }
                    return Observable.create(emitter -> errorGroupNotFound(emitter));
                }
                if (queryResult instanceof String) {
                    return Observable.create(emitter -> emitGroupQueryError(queryResult, emitter));
                }
            }
        } else {
            // Channels and bots are searched by inner id, and the entry matching name is then
            // picked from the results.
            if ("channelinfo".equals(type)) {
                return ChannelManager.getSingleton()
                        .searchChannelFromServer(name, Akeychat.ChannelQueryRequestType.ChannelInnerIdType)
                        .map(channels -> findChannelByName(name, channels));
            }
            if ("botinfo".equals(type)) {
                return BotManager.getSingleton()
                        .searchBotFromServer(name, Akeychat.BotQueryRequestType.BotInnerIdType)
                        .map(bots -> findBotByName(name, bots));
            }
            if ("url".equals(type)) {
                return Observable.create(emitter -> emitJsonResult(json, emitter));
            }
            if ("server".equals(type)) {
                // Logs whether this code runs on the main thread.
                Log.d("devx", "name is " + name + "***current thread is "
                        + (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()));
                return Observable.create(emitter -> requestManualIdpServer(name, (ObservableEmitter) emitter));
            }
        }
        return Observable.create(emitter -> throwQrCodeTypeError(emitter));
    }

    public static void handleSelectUsers(final IBaseActivity activity, final Intent data, final ChatMessage chatMsg){
        Observable.just(chatMsg)
                .map(AkeyChatUtils::getMessageDeletedHint)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<String>() {
                    @Override
                    public void onNext(String hint) {
                        // "C-S-M-P" is the value meaning the message may be sent. Any other value
                        // is a user-facing reason and is shown as a toast instead.
                        if(!"C-S-M-P".equals(hint)){
                            activity.showToast(hint);
                            return;
                        }
                        if(data.getBooleanExtra("message_forwarding", false) == true){
                            Intent intent = new Intent(appContext, GroupChatActivity.class);
                            intent.putExtra("message.prop.chattype", "group");
                            intent.putExtra("aim_group", data.getStringExtra("aim_group"));
                            intent.putExtra("message.im.key", chatMsg);
                            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.getActivity().startActivity(intent);
                            // ChannelInfoActivity stays open after forwarding; any other calling
                            // activity is finished.
                            if( !(activity.getActivity() instanceof ChannelInfoActivity))
                                activity.getActivity().finish();
                        }else {
                            ArrayList<String> aim_users = data.getStringArrayListExtra("aim_user_list");
                            // An empty selection does nothing. A null list skips the single-target
                            // path and reaches the chat-or-create-group branch.
                            if(aim_users != null && aim_users.size() == 0)
                                return;

                            if(aim_users != null && aim_users.size() == 1){
                                // A single target is checked again against the message type and
                                // destroy setting before the chat opens.
                                String s = UserManager.checkSendSingleMessage(StringUtils.getUserNameByJid(aim_users.get(0)), chatMsg.getType(), chatMsg.getDestroy());
                                if("C-S-M-P".equals(s)){
                                    Intent intent = new Intent(appContext, ChatActivity.class);
                                    intent.putExtra("message.prop.chattype", "single");
                                    intent.putExtra("aim_user", aim_users.get(0));
                                    intent.putExtra("message.im.key", chatMsg);
                                    intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.getActivity().startActivity(intent);
                                    activity.getActivity().finish();
                                }else
                                    activity.showToast(s);
                            } else {
                                String uidn = data.getStringExtra("ucg-n");
                                String selectedChat = data.getStringExtra("select_a_chat");
                                if(uidn != null) {
                                    if ("single".equals(selectedChat)) {
                                        startChatActivity(activity.getActivity(), uidn, chatMsg, "single", null);
                                        activity.getActivity().finish();
                                        return;
                                    } else if ("group".equals(selectedChat)) {
                                        startChatActivity(activity.getActivity(), data.getStringExtra("aim_group"), chatMsg, "group", null);
                                        activity.getActivity().finish();
                                        return;
                                    }
                                }
                                // This is reached when no existing chat was chosen. A group is
                                // created from the selected users and the message is sent there.
                                new CreateGroupTask(activity, aim_users, chatMsg, true, null)
                                        .execute(new String[]{"CreateGroup"});
                            }
                        }
                    }

                });
    }

    public static void handleStorageDenied(IBaseActivity activity){
        activity.showToast(R.string.permission_deny_read_storage);
    }

    /**
     *  Android13 及以上用 READ_MEDIA_IMAGES 代替外部存储读写权限
     */
    public static boolean handlePermissionDenied(IBaseActivity activity, String hint, String permission, boolean showDialog) {
        // From API 33 the storage permissions are replaced by READ_MEDIA_IMAGES, along with the
        // matching hint, before anything is checked or recorded.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && ("android.permission.READ_EXTERNAL_STORAGE".equals(permission)||"android.permission.WRITE_EXTERNAL_STORAGE".equals(permission))){
            hint = ResourceUtils.getString(activity.getActivity(),R.string.new_boxtalk_request_store, AKApplication.getAppName());
            permission = "android.permission.READ_MEDIA_IMAGES";
        }
        // The return value tells the caller whether this is the first request for the permission.
        // Only a first request can show the top explanatory dialog.
        boolean firstQuery = AccountManager2.getInstance().isFirstToRequestPermission(permission);
        if (!firstQuery) {
            // On later requests the hint is shown only if the permission is still not granted and
            // the caller asked for a dialog.
            if(activity.getContext().getPackageManager().checkPermission(permission,
                    AKApplication.getAsimPackageName()) != PackageManager.PERMISSION_GRANTED){
                if(showDialog)
                    activity.showNotificationLimitHint(hint);
            }
            return firstQuery;
        } else {
            // The dialog is shown only for the permissions listed below, and only when
            // judgeThePermission reports false for the permission.
            boolean handleDealPermission = !judgeThePermission(permission);
            int message = 0;
            switch (permission) {
                case "android.permission.READ_EXTERNAL_STORAGE":
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                case "android.permission.READ_MEDIA_IMAGES":
                    // 创建文件夹或者存文件
                    message = R.string.permission_storage;
                    break;
                case "android.permission.CAMERA":
                    message = R.string.permission_camera;
                    break;
                case "android.permission.RECORD_AUDIO":
                    // 录音
                    message = R.string.permission_audio;
                    break;
                case "android.permission.READ_MEDIA_AUDIO":
                    // An empty hint selects the _m variant of the audio text.
                    message = hint.isEmpty() ? R.string.permission_storage_audio_m: R.string.permission_storage_audio;
                    break;
                default:
                    handleDealPermission = false;
                    break;
            }
            if (handleDealPermission) {
                try{
                    // Any earlier permission dialog is closed first. The new one is stored below
                    // so it can be closed the same way.
                    AccountManager2.getInstance().dismissPermissionDialog();
                    Dialog dialog = new Dialog(activity.getActivity());
                    dialog.getWindow().setGravity(Gravity.TOP);
                    TextView contentView = new TextView(activity.getActivity());
                    Drawable drawable = BroadcastHelper.get().getDrawable(R.drawable.bg_white_12);
                    contentView.setBackground(drawable);
                    // applyDimension with COMPLEX_UNIT_PX returns 14 unchanged, and
                    // setTextSize(float) reads the value as sp, so the body text is 14sp.
                    contentView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 14, BroadcastHelper.get().getResources().getDisplayMetrics()));
                    int padding = ValueConvertUtils.dipToPX(BroadcastHelper.get(),12);
                    contentView.setPadding(padding,padding,padding,padding);
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    String sourceStr = activity.getString(message);
                    // The permission text must contain a newline. The part before it becomes the
                    // bold, dark title and the rest the grey body. With no newline spanIndex is
                    // -1, setSpan throws, and the catch below only logs, so no dialog appears.
                    int spanIndex = sourceStr.indexOf("\n");
                    SpannableString spanValue = new SpannableString(sourceStr);
                    spanValue.setSpan(new ForegroundColorSpan(Color.parseColor("#141517")), 0, spanIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanValue.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanValue.setSpan(new ForegroundColorSpan(Color.parseColor("#565B60")), spanIndex, sourceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // 1.1428572 is 16/14, so the title line renders at about 16sp against the 14sp
                    // body.
                    spanValue.setSpan(new RelativeSizeSpan(1.1428572f),0,spanIndex,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(spanValue);
                    contentView.setText(builder);
                    dialog.setContentView(contentView);
                    dialog.show();
                    Log.debug("权限","show"+dialog.hashCode()+","+Thread.currentThread().getName());
                    AccountManager2.getInstance().setPermissionDialog(dialog);
                }catch (Exception e){
                    logException(e);
                }
            }
        }
        return firstQuery;
    }

    public static void hideTitleAfterImageClick(View title, View viewById, Activity activity) {
        new AnimationBuilder(title.getContext(), AnimRes.translate_up)
                .setInterpolator(new LinearInterpolator())
                .setFillAfter(true)
                .startAnimation(title);
        new AnimationBuilder(viewById.getContext(),AnimRes.translate_down_btn)
                .setInterpolator(new LinearInterpolator())
                .setFillAfter(true)
                .startAnimation(viewById);
    }

    // 拼接举报参数并打开举报页面
    private static void openComplaintPage(Context context, String jid, String type) {
        // "user" maps to the "account" target type, and every other type is sent as "group". For
        // example: type=account&targetId=<name from jid>&orgId=<enterprise id>.
        String query = String.format("type=%1$s&targetId=%2$s&orgId=%3$s", "user".equals(type) ? "account" : "group",
                StringUtils.getUserNameByJid(jid), AccountManager2.getInstance().getServer().getEnterpriseId());
        String url = AKCAppConfiguration.INSTANCE.ReportSubmit() + query;
        Log.i(TAG, "complaintUser:" + url);
        startWebActivityForReport(url, context);
    }

    private static void dismissDialog2(AKeyDialog permissionDialog, View v) {
        permissionDialog.dismiss();
    }

    public static void handleRestartProgress(final BaseActivity activity, final IBaseActivity iBaseActivity,
                                              final String hint, boolean logout, AccountInfo accountInfo) {
        final AKeyDialog dialog = new AKeyDialog(activity);
        View.OnClickListener l = (v)->confirmSecurityExit(dialog, activity, iBaseActivity, logout, v);
        try {
            // The current call is read when the dialog is built, not when cancel is tapped.
            SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
            dialog.setTip(hint).setPositiveButton(ResourceUtils.getString(activity, R.string.confirm), l)
                    .setNegativeButton(ResourceUtils.getString(activity, R.string.cancel),
                            (v) -> confirmLogoutAction(dialog, accountInfo, currentCall, v))
                    .setCanceledOnTouchOutside(true).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Fills codeMap with one entry per error key. It never clears the map, and put replaces any
	 * earlier value for the same key, so a second call leaves the same contents rather than adding
	 * duplicates. HashMap does no locking of its own, so this should finish before any other
	 * thread reads codeMap.
	 */
	public static void initMap(){

		// Each key string is spelled exactly like the R.string field it maps to. The compiler
		// checks the field reference but not the string, so a mistyped key still builds and only
		// shows up later as a null from codeMap.get. The numbers are not contiguous: keys such as
		// lng_error_5 or lng_error_8 have no entry here and also return null.
		codeMap.put("lng_error_1", R.string.lng_error_1);
		codeMap.put("lng_error_2", R.string.lng_error_2);
		codeMap.put("lng_error_3", R.string.lng_error_3);
		codeMap.put("lng_error_4", R.string.lng_error_4);
		codeMap.put("lng_error_6", R.string.lng_error_6);
		codeMap.put("lng_error_7", R.string.lng_error_7);
		codeMap.put("lng_error_9", R.string.lng_error_9);
		codeMap.put("lng_error_12", R.string.lng_error_12);
		codeMap.put("lng_error_16", R.string.lng_error_16);
		codeMap.put("lng_error_17", R.string.lng_error_17);
		codeMap.put("lng_error_18", R.string.lng_error_18);
		codeMap.put("lng_error_19", R.string.lng_error_19);
		codeMap.put("lng_error_20", R.string.lng_error_20);
		codeMap.put("lng_error_21", R.string.lng_error_21);
		codeMap.put("lng_error_22", R.string.lng_error_22);
		codeMap.put("lng_error_23", R.string.lng_error_23);
		codeMap.put("lng_error_24", R.string.lng_error_24);
		codeMap.put("lng_error_28", R.string.lng_error_28);
		codeMap.put("lng_error_30", R.string.lng_error_30);
		codeMap.put("lng_error_31", R.string.lng_error_31);
		codeMap.put("lng_error_32", R.string.lng_error_32);
		codeMap.put("lng_error_35", R.string.lng_error_35);
		codeMap.put("lng_error_36", R.string.lng_error_36);
		codeMap.put("lng_error_37", R.string.lng_error_37);
		codeMap.put("lng_error_38", R.string.lng_error_38);
		codeMap.put("lng_error_39", R.string.lng_error_39);
		codeMap.put("lng_error_40", R.string.lng_error_40);
		codeMap.put("lng_error_41", R.string.lng_error_41);
		codeMap.put("lng_error_42", R.string.lng_error_42);
		codeMap.put("lng_error_43", R.string.lng_error_43);
		codeMap.put("lng_error_44", R.string.lng_error_44);
		codeMap.put("lng_error_45", R.string.lng_error_45);
		codeMap.put("lng_error_46", R.string.lng_error_46);
		codeMap.put("lng_error_48", R.string.lng_error_48);
		codeMap.put("lng_error_49", R.string.lng_error_49);
		codeMap.put("lng_error_50", R.string.lng_error_50);
		codeMap.put("lng_error_51", R.string.lng_error_51);
		codeMap.put("lng_error_52", R.string.lng_error_52);
		codeMap.put("lng_error_53", R.string.lng_error_53);
		codeMap.put("lng_error_54", R.string.lng_error_54);
		codeMap.put("lng_error_55", R.string.lng_error_55);
		codeMap.put("lng_error_56", R.string.lng_error_56);
		codeMap.put("lng_error_57", R.string.lng_error_57);
		codeMap.put("lng_error_58", R.string.lng_error_58);
		codeMap.put("lng_error_59", R.string.lng_error_59);
		codeMap.put("lng_error_60", R.string.lng_error_60);
		codeMap.put("lng_error_61", R.string.lng_error_61);
		codeMap.put("lng_error_62", R.string.lng_error_62);
		codeMap.put("lng_error_63", R.string.lng_error_63);
		codeMap.put("lng_error_64", R.string.lng_error_64);
		codeMap.put("lng_error_65", R.string.lng_error_65);
		codeMap.put("lng_error_66", R.string.lng_error_66);
		codeMap.put("lng_error_67", R.string.lng_error_67);
		codeMap.put("lng_error_68", R.string.lng_error_68);
		codeMap.put("lng_error_69", R.string.lng_error_69);
		codeMap.put("lng_error_70", R.string.lng_error_70);
		codeMap.put("lng_error_71", R.string.lng_error_71);
		codeMap.put("lng_error_72", R.string.lng_error_72);
		codeMap.put("lng_error_73", R.string.lng_error_73);
		codeMap.put("lng_error_74", R.string.lng_error_74);
		codeMap.put("lng_error_75", R.string.lng_error_75);
		codeMap.put("lng_error_76", R.string.lng_error_76);
		codeMap.put("lng_error_77", R.string.lng_error_77);
		codeMap.put("lng_error_78", R.string.lng_error_78);
		codeMap.put("lng_error_79", R.string.lng_error_79);
		codeMap.put("lng_error_80", R.string.lng_error_80);
		codeMap.put("lng_error_81", R.string.lng_error_81);
		codeMap.put("lng_error_82", R.string.lng_error_82);
		codeMap.put("lng_error_83", R.string.lng_error_83);
		codeMap.put("lng_error_84", R.string.lng_error_84);
		codeMap.put("lng_error_85", R.string.lng_error_85);
		codeMap.put("lng_error_86", R.string.lng_error_86);
		codeMap.put("lng_error_87", R.string.lng_error_87);
		codeMap.put("lng_error_88", R.string.lng_error_88);
		codeMap.put("lng_error_89", R.string.lng_error_89);
		// Entries are grouped by the number in the key, but HashMap keeps no insertion order.
		// Where a put sits changes neither lookups nor iteration order, so blocks can be moved or
		// sorted freely.
		codeMap.put("lng_error_9901", R.string.lng_error_9901);
		codeMap.put("lng_error_9902", R.string.lng_error_9902);
		codeMap.put("lng_error_9903", R.string.lng_error_9903);
		codeMap.put("lng_error_9904", R.string.lng_error_9904);
		codeMap.put("lng_error_9905", R.string.lng_error_9905);
		codeMap.put("lng_error_9906", R.string.lng_error_9906);
		codeMap.put("lng_error_9907", R.string.lng_error_9907);
		codeMap.put("lng_error_9908", R.string.lng_error_9908);
		codeMap.put("lng_error_9909", R.string.lng_error_9909);
		codeMap.put("lng_error_9910", R.string.lng_error_9910);
		codeMap.put("lng_error_9911", R.string.lng_error_9911);
		codeMap.put("lng_error_10001", R.string.lng_error_10001);
		codeMap.put("lng_error_10002", R.string.lng_error_10002);
		codeMap.put("lng_error_10003", R.string.lng_error_10003);
		codeMap.put("lng_error_10004", R.string.lng_error_10004);
		codeMap.put("lng_error_10005", R.string.lng_error_10005);
		codeMap.put("lng_error_10006", R.string.lng_error_10006);
		codeMap.put("lng_error_10008", R.string.lng_error_10008);
		codeMap.put("lng_error_10011", R.string.lng_error_10011);
		codeMap.put("lng_error_10012", R.string.lng_error_10012);
		codeMap.put("lng_error_10013", R.string.lng_error_10013);
		codeMap.put("lng_error_10015", R.string.lng_error_10015);
		codeMap.put("lng_error_10016", R.string.lng_error_10016);
		codeMap.put("lng_error_10017", R.string.lng_error_10017);
		codeMap.put("lng_error_10018", R.string.lng_error_10018);
		codeMap.put("lng_error_10020", R.string.lng_error_10020);
		codeMap.put("lng_error_10021", R.string.lng_error_10021);
		codeMap.put("lng_error_10022", R.string.lng_error_10022);
		codeMap.put("lng_error_10023", R.string.lng_error_10023);
		codeMap.put("lng_error_10024", R.string.lng_error_10024);
		codeMap.put("lng_error_10103", R.string.lng_error_10103);
		codeMap.put("lng_error_10104", R.string.lng_error_10104);
		codeMap.put("lng_error_10105", R.string.lng_error_10105);
		codeMap.put("lng_error_10106", R.string.lng_error_10106);
		codeMap.put("lng_error_10201", R.string.lng_error_10201);
		codeMap.put("lng_error_10202", R.string.lng_error_10202);
		codeMap.put("lng_error_20101", R.string.lng_error_20101);
		codeMap.put("lng_error_20102", R.string.lng_error_20102);
		codeMap.put("lng_error_20103", R.string.lng_error_20103);
		codeMap.put("lng_error_20104", R.string.lng_error_20104);
		codeMap.put("lng_error_20105", R.string.lng_error_20105);
		codeMap.put("lng_error_20106", R.string.lng_error_20106);
		codeMap.put("lng_error_20107", R.string.lng_error_20107);
		codeMap.put("lng_error_20108", R.string.lng_error_20108);
		codeMap.put("lng_error_20109", R.string.lng_error_20109);
		codeMap.put("lng_error_20110", R.string.lng_error_20110);
		codeMap.put("lng_error_20111", R.string.lng_error_20111);
		codeMap.put("lng_error_20112", R.string.lng_error_20112);
		codeMap.put("lng_error_20113", R.string.lng_error_20113);
		codeMap.put("lng_error_20201", R.string.lng_error_20201);
		codeMap.put("lng_error_20202", R.string.lng_error_20202);
		codeMap.put("lng_error_20203", R.string.lng_error_20203);
		codeMap.put("lng_error_20300", R.string.lng_error_20300);
		codeMap.put("lng_error_20301", R.string.lng_error_20301);
		codeMap.put("lng_error_20302", R.string.lng_error_20302);
		codeMap.put("lng_error_20303", R.string.lng_error_20303);
		codeMap.put("lng_error_20401", R.string.lng_error_20401);
		codeMap.put("lng_error_20402", R.string.lng_error_20402);
		codeMap.put("lng_error_20403", R.string.lng_error_20403);
		codeMap.put("lng_error_20404", R.string.lng_error_20404);
		codeMap.put("lng_error_20405", R.string.lng_error_20405);
		codeMap.put("lng_error_20406", R.string.lng_error_20406);
		codeMap.put("lng_error_20408", R.string.lng_error_20408);
		codeMap.put("lng_error_20500", R.string.lng_error_20500);
		codeMap.put("lng_error_20501", R.string.lng_error_20501);
		codeMap.put("lng_error_20502", R.string.lng_error_20502);
		codeMap.put("lng_error_20503", R.string.lng_error_20503);
		codeMap.put("lng_error_20504", R.string.lng_error_20504);
		codeMap.put("lng_error_20505", R.string.lng_error_20505);
		codeMap.put("lng_error_20506", R.string.lng_error_20506);
		codeMap.put("lng_error_20507", R.string.lng_error_20507);
		codeMap.put("lng_error_20508", R.string.lng_error_20508);
		codeMap.put("lng_error_30001", R.string.lng_error_30001);
		codeMap.put("lng_error_30002", R.string.lng_error_30002);
		codeMap.put("lng_error_30003", R.string.lng_error_30003);
		codeMap.put("lng_error_30004", R.string.lng_error_30004);
		codeMap.put("lng_error_30005", R.string.lng_error_30005);
		codeMap.put("lng_error_30006", R.string.lng_error_30006);
		codeMap.put("lng_error_30007", R.string.lng_error_30007);
		codeMap.put("lng_error_30008", R.string.lng_error_30008);
		codeMap.put("lng_error_30009", R.string.lng_error_30009);
		codeMap.put("lng_error_30010", R.string.lng_error_30010);
		codeMap.put("lng_error_30011", R.string.lng_error_30011);
		codeMap.put("lng_error_30012", R.string.lng_error_30012);
		codeMap.put("lng_error_30013", R.string.lng_error_30013);
		codeMap.put("lng_error_30014", R.string.lng_error_30014);
		codeMap.put("lng_error_30015", R.string.lng_error_30015);
		codeMap.put("lng_error_50004", R.string.lng_error_50004);
		codeMap.put("lng_error_60001", R.string.lng_error_60001);
		codeMap.put("lng_error_60002", R.string.lng_error_60002);
		codeMap.put("lng_error_60003", R.string.lng_error_60003);
		codeMap.put("lng_error_60004", R.string.lng_error_60004);
		codeMap.put("lng_error_60005", R.string.lng_error_60005);
		codeMap.put("lng_error_100025", R.string.lng_error_100025);
		codeMap.put("lng_error_100026", R.string.lng_error_100026);
		codeMap.put("lng_error_100027", R.string.lng_error_100027);
		codeMap.put("lng_error_100028", R.string.lng_error_100028);
		codeMap.put("lng_error_100100", R.string.lng_error_100100);
		codeMap.put("lng_error_100101", R.string.lng_error_100101);
		codeMap.put("lng_error_100102", R.string.lng_error_100102);
		codeMap.put("lng_error_100104", R.string.lng_error_100104);
		codeMap.put("lng_error_100105", R.string.lng_error_100105);
		codeMap.put("lng_error_100106", R.string.lng_error_100106);
		codeMap.put("lng_error_100107", R.string.lng_error_100107);
		codeMap.put("lng_error_100108", R.string.lng_error_100108);
		codeMap.put("lng_error_100109", R.string.lng_error_100109);
		codeMap.put("lng_error_100110", R.string.lng_error_100110);
		codeMap.put("lng_error_100111", R.string.lng_error_100111);
		codeMap.put("lng_error_100112", R.string.lng_error_100112);
		codeMap.put("lng_error_200000", R.string.lng_error_200000);
		codeMap.put("lng_error_200100", R.string.lng_error_200100);
		codeMap.put("lng_error_200101", R.string.lng_error_200101);
		codeMap.put("lng_error_200102", R.string.lng_error_200102);
		codeMap.put("lng_error_10000001", R.string.lng_error_10000001);
		codeMap.put("lng_error_10000002", R.string.lng_error_10000002);
		codeMap.put("lng_error_10000003", R.string.lng_error_10000003);
		codeMap.put("lng_error_300000001", R.string.lng_error_300000001);
		codeMap.put("lng_error_300000002", R.string.lng_error_300000002);
		codeMap.put("lng_error_300000003", R.string.lng_error_300000003);
		codeMap.put("lng_error_300000004", R.string.lng_error_300000004);
		codeMap.put("lng_error_300000005", R.string.lng_error_300000005);
		codeMap.put("lng_error_300000006", R.string.lng_error_300000006);
		codeMap.put("lng_error_300000007", R.string.lng_error_300000007);
		codeMap.put("lng_error_301000001", R.string.lng_error_301000001);
		codeMap.put("lng_error_301000002", R.string.lng_error_301000002);
		codeMap.put("lng_error_301000003", R.string.lng_error_301000003);
		codeMap.put("lng_error_301000004", R.string.lng_error_301000004);
		codeMap.put("lng_error_301000005", R.string.lng_error_301000005);
		codeMap.put("lng_error_301000006", R.string.lng_error_301000006);
		codeMap.put("lng_error_301000007", R.string.lng_error_301000007);
		codeMap.put("lng_error_301000008", R.string.lng_error_301000008);
		codeMap.put("lng_error_301000009", R.string.lng_error_301000009);
		codeMap.put("lng_error_301000010", R.string.lng_error_301000010);
		codeMap.put("lng_error_301000011", R.string.lng_error_301000011);
		codeMap.put("lng_error_301000012", R.string.lng_error_301000012);
		codeMap.put("lng_error_301000013", R.string.lng_error_301000013);
		codeMap.put("lng_error_301000014", R.string.lng_error_301000014);
		codeMap.put("lng_error_301000015", R.string.lng_error_301000015);
		codeMap.put("lng_error_301000016", R.string.lng_error_301000016);
		codeMap.put("lng_error_301000017", R.string.lng_error_301000017);
		codeMap.put("lng_error_301000018", R.string.lng_error_301000018);
		codeMap.put("lng_error_301000019", R.string.lng_error_301000019);
		codeMap.put("lng_error_301000020", R.string.lng_error_301000020);
		codeMap.put("lng_error_301000021", R.string.lng_error_301000021);
		codeMap.put("lng_error_301000022", R.string.lng_error_301000022);
		codeMap.put("lng_error_301000023", R.string.lng_error_301000023);
		codeMap.put("lng_error_301000024", R.string.lng_error_301000024);
		codeMap.put("lng_error_301000025", R.string.lng_error_301000025);
		codeMap.put("lng_error_301000026", R.string.lng_error_301000026);
		codeMap.put("lng_error_301000027", R.string.lng_error_301000027);
		codeMap.put("lng_error_301000028", R.string.lng_error_301000028);
		codeMap.put("lng_error_301000029", R.string.lng_error_301000029);
		codeMap.put("lng_error_301000030", R.string.lng_error_301000030);
		codeMap.put("lng_error_301000031", R.string.lng_error_301000031);
		codeMap.put("lng_error_301000032", R.string.lng_error_301000032);
		codeMap.put("lng_error_301000033", R.string.lng_error_301000033);
		codeMap.put("lng_error_301000034", R.string.lng_error_301000034);
		codeMap.put("lng_error_301000035", R.string.lng_error_301000035);
		// This key is listed ahead of lng_error_302000001 through lng_error_302000013. Its
		// position has no effect, since every key in the map is looked up by its own string.
		codeMap.put("lng_error_302000014", R.string.lng_error_302000014);
		codeMap.put("lng_error_302000001", R.string.lng_error_302000001);
		codeMap.put("lng_error_302000002", R.string.lng_error_302000002);
		codeMap.put("lng_error_302000003", R.string.lng_error_302000003);
		codeMap.put("lng_error_302000004", R.string.lng_error_302000004);
		codeMap.put("lng_error_302000005", R.string.lng_error_302000005);
		codeMap.put("lng_error_302000006", R.string.lng_error_302000006);
		codeMap.put("lng_error_302000007", R.string.lng_error_302000007);
		codeMap.put("lng_error_302000008", R.string.lng_error_302000008);
		codeMap.put("lng_error_302000009", R.string.lng_error_302000009);
		codeMap.put("lng_error_302000010", R.string.lng_error_302000010);
		codeMap.put("lng_error_302000011", R.string.lng_error_302000011);
		codeMap.put("lng_error_302000012", R.string.lng_error_302000012);
		codeMap.put("lng_error_302000013", R.string.lng_error_302000013);

		// Adding a key that is already present would silently replace the earlier id, because put
		// overwrites. Before adding an entry, search this method for the same key string.
		codeMap.put("lng_error_99000100", R.string.lng_error_99000100);
		codeMap.put("lng_error_99000101", R.string.lng_error_99000101);
		codeMap.put("lng_error_99000102", R.string.lng_error_99000102);
		codeMap.put("lng_error_99000103", R.string.lng_error_99000103);
		codeMap.put("lng_error_99000104", R.string.lng_error_99000104);
		codeMap.put("lng_error_99000105", R.string.lng_error_99000105);
		codeMap.put("lng_error_99100000", R.string.lng_error_99100000);
		codeMap.put("lng_error_99100001", R.string.lng_error_99100001);
		codeMap.put("lng_error_99100002", R.string.lng_error_99100002);
		codeMap.put("lng_error_99100003", R.string.lng_error_99100003);
		codeMap.put("lng_error_99100004", R.string.lng_error_99100004);
		codeMap.put("lng_error_99100005", R.string.lng_error_99100005);
		codeMap.put("lng_error_99100006", R.string.lng_error_99100006);
		codeMap.put("lng_error_99100007", R.string.lng_error_99100007);
		codeMap.put("lng_error_99100008", R.string.lng_error_99100008);
		codeMap.put("lng_error_99100009", R.string.lng_error_99100009);
		codeMap.put("lng_error_99100010", R.string.lng_error_99100010);
		codeMap.put("lng_error_99100011", R.string.lng_error_99100011);
		codeMap.put("lng_error_99100012", R.string.lng_error_99100012);
		codeMap.put("lng_error_99100013", R.string.lng_error_99100013);
		// lng_error_99100021 is listed between 99100013 and 99100014. As with every entry here,
		// the position does not matter, and the key resolves only to its own R.string field.
		codeMap.put("lng_error_99100021", R.string.lng_error_99100021);
		codeMap.put("lng_error_99100014", R.string.lng_error_99100014);
		codeMap.put("lng_error_99100015", R.string.lng_error_99100015);
		codeMap.put("lng_error_99100016", R.string.lng_error_99100016);
		codeMap.put("lng_error_99100017", R.string.lng_error_99100017);
		codeMap.put("lng_error_99100018", R.string.lng_error_99100018);
		codeMap.put("lng_error_99100019", R.string.lng_error_99100019);
		codeMap.put("lng_error_99100020", R.string.lng_error_99100020);
		codeMap.put("lng_error_99100100", R.string.lng_error_99100100);
		codeMap.put("lng_error_99100101", R.string.lng_error_99100101);
		codeMap.put("lng_error_99100102", R.string.lng_error_99100102);
		codeMap.put("lng_error_99100200", R.string.lng_error_99100200);
		codeMap.put("lng_error_99100201", R.string.lng_error_99100201);
		codeMap.put("lng_error_99100300", R.string.lng_error_99100300);
		codeMap.put("lng_error_99100400", R.string.lng_error_99100400);
		codeMap.put("lng_error_99100401", R.string.lng_error_99100401);
		codeMap.put("lng_error_99100402", R.string.lng_error_99100402);
		codeMap.put("lng_error_99100500", R.string.lng_error_99100500);
		codeMap.put("lng_error_99100501", R.string.lng_error_99100501);
		codeMap.put("lng_error_99100502", R.string.lng_error_99100502);
		codeMap.put("lng_error_99100503", R.string.lng_error_99100503);
		codeMap.put("lng_error_99100504", R.string.lng_error_99100504);
		codeMap.put("lng_error_99100505", R.string.lng_error_99100505);
		codeMap.put("lng_error_99100506", R.string.lng_error_99100506);
		codeMap.put("lng_error_99100507", R.string.lng_error_99100507);
		codeMap.put("lng_error_99100508", R.string.lng_error_99100508);
		codeMap.put("lng_error_99100600", R.string.lng_error_99100600);
		codeMap.put("lng_error_99100601", R.string.lng_error_99100601);
		codeMap.put("lng_error_99100602", R.string.lng_error_99100602);
		codeMap.put("lng_error_99100603", R.string.lng_error_99100603);
		codeMap.put("lng_error_99100604", R.string.lng_error_99100604);
		codeMap.put("lng_error_99100605", R.string.lng_error_99100605);
		codeMap.put("lng_error_99100606", R.string.lng_error_99100606);
		codeMap.put("lng_error_99100607", R.string.lng_error_99100607);
		codeMap.put("lng_error_99100608", R.string.lng_error_99100608);
		codeMap.put("lng_error_99100609", R.string.lng_error_99100609);
		codeMap.put("lng_error_99100610", R.string.lng_error_99100610);
		codeMap.put("lng_error_99100611", R.string.lng_error_99100611);
		codeMap.put("lng_error_99100612", R.string.lng_error_99100612);
		codeMap.put("lng_error_99100613", R.string.lng_error_99100613);
		codeMap.put("lng_error_99100614", R.string.lng_error_99100614);
		codeMap.put("lng_error_99100615", R.string.lng_error_99100615);
		codeMap.put("lng_error_99100616", R.string.lng_error_99100616);
		codeMap.put("lng_error_99100617", R.string.lng_error_99100617);
		codeMap.put("lng_error_99100618", R.string.lng_error_99100618);
		codeMap.put("lng_error_99100619", R.string.lng_error_99100619);
		codeMap.put("lng_error_99100620", R.string.lng_error_99100620);
		codeMap.put("lng_error_99100621", R.string.lng_error_99100621);
		codeMap.put("lng_error_99100622", R.string.lng_error_99100622);
		codeMap.put("lng_error_99100623", R.string.lng_error_99100623);
		codeMap.put("lng_error_99100624", R.string.lng_error_99100624);
		codeMap.put("lng_error_99100625", R.string.lng_error_99100625);
		codeMap.put("lng_error_99100626", R.string.lng_error_99100626);
		codeMap.put("lng_error_99100627", R.string.lng_error_99100627);
		codeMap.put("lng_error_99100628", R.string.lng_error_99100628);
		codeMap.put("lng_error_99100629", R.string.lng_error_99100629);
		codeMap.put("lng_error_99100630", R.string.lng_error_99100630);
		codeMap.put("lng_error_99100631", R.string.lng_error_99100631);
		codeMap.put("lng_error_99100632", R.string.lng_error_99100632);
		codeMap.put("lng_error_99100633", R.string.lng_error_99100633);
		codeMap.put("lng_error_99100634", R.string.lng_error_99100634);
		codeMap.put("lng_error_99100700", R.string.lng_error_99100700);
		codeMap.put("lng_error_99100701", R.string.lng_error_99100701);
		codeMap.put("lng_error_99100702", R.string.lng_error_99100702);
		codeMap.put("lng_error_99100703", R.string.lng_error_99100703);
		codeMap.put("lng_error_99100704", R.string.lng_error_99100704);
		codeMap.put("lng_error_99100705", R.string.lng_error_99100705);
		codeMap.put("lng_error_99100706", R.string.lng_error_99100706);
		codeMap.put("lng_error_99100707", R.string.lng_error_99100707);
		codeMap.put("lng_error_99100708", R.string.lng_error_99100708);
		codeMap.put("lng_error_99100709", R.string.lng_error_99100709);
		codeMap.put("lng_error_99100710", R.string.lng_error_99100710);
		codeMap.put("lng_error_99100711", R.string.lng_error_99100711);
		codeMap.put("lng_error_99100712", R.string.lng_error_99100712);
		codeMap.put("lng_error_99100713", R.string.lng_error_99100713);
		codeMap.put("lng_error_99100714", R.string.lng_error_99100714);
		codeMap.put("lng_error_99100715", R.string.lng_error_99100715);
		codeMap.put("lng_error_99100716", R.string.lng_error_99100716);
		codeMap.put("lng_error_99100717", R.string.lng_error_99100717);
		codeMap.put("lng_error_99100718", R.string.lng_error_99100718);
		codeMap.put("lng_error_99100719", R.string.lng_error_99100719);
		codeMap.put("lng_error_99100720", R.string.lng_error_99100720);
		codeMap.put("lng_error_99100721", R.string.lng_error_99100721);
		codeMap.put("lng_error_99100722", R.string.lng_error_99100722);
		codeMap.put("lng_error_99100723", R.string.lng_error_99100723);
		codeMap.put("lng_error_99100724", R.string.lng_error_99100724);
		codeMap.put("lng_error_99100725", R.string.lng_error_99100725);
		codeMap.put("lng_error_99100726", R.string.lng_error_99100726);
		codeMap.put("lng_error_99100727", R.string.lng_error_99100727);
		codeMap.put("lng_error_99100728", R.string.lng_error_99100728);
		codeMap.put("lng_error_99100729", R.string.lng_error_99100729);
		codeMap.put("lng_error_99100800", R.string.lng_error_99100800);
		codeMap.put("lng_error_99100801", R.string.lng_error_99100801);
		codeMap.put("lng_error_99100802", R.string.lng_error_99100802);
		codeMap.put("lng_error_99100803", R.string.lng_error_99100803);
		codeMap.put("lng_error_99100804", R.string.lng_error_99100804);
		codeMap.put("lng_error_99100805", R.string.lng_error_99100805);
		codeMap.put("lng_error_99100900", R.string.lng_error_99100900);
		codeMap.put("lng_error_99100901", R.string.lng_error_99100901);
		codeMap.put("lng_error_99100902", R.string.lng_error_99100902);
		codeMap.put("lng_error_99100903", R.string.lng_error_99100903);
		codeMap.put("lng_error_99100904", R.string.lng_error_99100904);
		codeMap.put("lng_error_99100905", R.string.lng_error_99100905);
		// This key carries a number of a different size from the entries around it, and it is a
		// key in its own right. There is no put for lng_error_99100906, so a lookup of that key
		// returns null.
		codeMap.put("lng_error_131072",R.string.lng_error_131072);
		codeMap.put("lng_error_99100907", R.string.lng_error_99100907);
		codeMap.put("lng_error_99100908", R.string.lng_error_99100908);
		codeMap.put("lng_error_99100909", R.string.lng_error_99100909);
		codeMap.put("lng_error_99100910", R.string.lng_error_99100910);
		codeMap.put("lng_error_99100911", R.string.lng_error_99100911);
		codeMap.put("lng_error_99100912", R.string.lng_error_99100912);
		codeMap.put("lng_error_99100913", R.string.lng_error_99100913);
		codeMap.put("lng_error_99100914", R.string.lng_error_99100914);
		codeMap.put("lng_error_99100915", R.string.lng_error_99100915);
		codeMap.put("lng_error_99100916", R.string.lng_error_99100916);
		codeMap.put("lng_error_99100917", R.string.lng_error_99100917);
		codeMap.put("lng_error_99100918", R.string.lng_error_99100918);
		codeMap.put("lng_error_99100919", R.string.lng_error_99100919);
		codeMap.put("lng_error_99100920", R.string.lng_error_99100920);
		codeMap.put("lng_error_99100921", R.string.lng_error_99100921);
		codeMap.put("lng_error_99100922", R.string.lng_error_99100922);
		codeMap.put("lng_error_99100923", R.string.lng_error_99100923);
		codeMap.put("lng_error_99100924", R.string.lng_error_99100924);
		codeMap.put("lng_error_99100925", R.string.lng_error_99100925);
		codeMap.put("lng_error_99200000", R.string.lng_error_99200000);
		codeMap.put("lng_error_99200001", R.string.lng_error_99200001);
		codeMap.put("lng_error_99200002", R.string.lng_error_99200002);
		codeMap.put("lng_error_99300000", R.string.lng_error_99300000);
	}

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
        if (!IdCardUtils.INSTANCE.isMobileNumber(mobile)) {
            edit.setFocusable(true);
            edit.requestFocus();
            edit.setError(ResourceUtils.getString(BroadcastHelper.getResource().getResources(), R.string.phone_number_form_error));
            return false;
        }
        return true;
    }

    public static boolean isCountryMobileNumber(TextView edit) {
        String mobile = edit.getText().toString();
        mobile = mobile.replaceAll("\\s*", "");
        if (!IdCardUtils.INSTANCE.isCountryMobileNumber(mobile)) {
            edit.setFocusable(true);
            edit.requestFocus();
            edit.setError(ResourceUtils.getString(edit.getContext(), R.string.phone_number_form_error));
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
            edit.setError(name + " " + ResourceUtils.getString(BroadcastHelper.getResource().getResources(), R.string.can_not_be_empty));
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
        String result = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.illegal_phone_number);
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
            Observable.timer(0, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((y) ->
                    openSingleChat(user, needStartLock, y));
        }else {
            Log.i(TAG, "check time-start:"+System.currentTimeMillis());
            UserManager.getInstance().requestAutoAddFriend(toUser, null, "phone");
            generateAutoAddFriendSub(toUser, needStartLock, false, null);
            UserManager.getInstance().checkRequestAddFriend();
        }
    }

    /**
     * Always throws, and the ObservableEmitter argument is ignored.
     */
    private static void throwQrCodeTypeError(ObservableEmitter s) throws Exception {
        throw new RuntimeException(ResourceUtils.getString(AKApplication.getResourceForString(), R.string.error_qr_code_type));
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(Permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(Permission)){
                Permission = Manifest.permission.READ_MEDIA_IMAGES;
            }
        }
        isCanUse = AKApplication.appContext.getPackageManager().checkPermission(Permission, AKApplication.getAsimPackageName()) == PackageManager.PERMISSION_GRANTED;
        return isCanUse;
    }

    @SuppressLint("CheckResult")
    private static void checkAutoJoinGroup(String groupName, boolean needStartLock) {
        if (GroupManager.getInstance().isGroupExist(groupName)){
            Observable.timer(0, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((y) ->
                    openGroupChat(groupName, needStartLock, y));
        }else {
            Log.i(TAG, "check time-start:"+System.currentTimeMillis());
            GroupManager.getInstance().requestAutoJoinMUC(groupName);
            setAutoJoinMucObserver(groupName, needStartLock);
            GroupManager.getInstance().checkRequestJoinMUC(groupName);
        }
    }

    private static void throwQrCodeFormatError(ObservableEmitter s) throws Exception {
        throw new RuntimeException(ResourceUtils.getString(AKApplication.getResourceForString(), R.string.error_qr_code_type));
    }

    private static void updateGroupManagerOnServer(Group group, User sUser, boolean set, ObservableEmitter s) throws Exception {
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

    private static void emitUser2(User user, ObservableEmitter s) throws Exception {
        s.onNext(user);
        s.onComplete();
    }

    private static void setGroupManagerRole(AKeyDialog alertDialog, Activity activity, Group group, User sUser, boolean set, GroupUser gu, View v) {
        alertDialog.dismiss();
        AKeyPGDialog pgDialog = new AKeyPGDialog(activity);
        pgDialog.setMessage(ResourceUtils.getString(activity, R.string.please_wait));
        pgDialog.show();
        // The server call runs on the io scheduler and the result is handled on the main thread.
        // Only the exact string "success" updates the local group. Any other string is shown as a
        // toast.
        Observable.<String>create((s)->updateGroupManagerOnServer(group, sUser, set, s)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new ApiObserver<String>() {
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

                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.success));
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

    public static Observable<Bitmap> loadBitmapWithRx(String localPath) {
        return Observable.create((s)->emitBitmapFromLocalFile(localPath, s));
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
            GlideImageManager.getInstance().displayChatMessageImage(localPath, R.color.image_loading, contentImage, currentMsg, vxas, isRef);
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
            String roleId = String.valueOf(UserManager.getInstance().getUserMe().getUser_role_id());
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
        else name = ResourceUtils.getString(activity, R.string.the_account_was_logout);
    }
    return name;
}

    private static void throwUserNotFoundError(ObservableEmitter emitter) throws Exception {
        throw new RuntimeException(StringUtils.getStrByResId(R.string.not_find_user));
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

    private static void emitUserOnSubscribe(User targetUser, ObservableEmitter emitter) throws Exception {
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
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            File file = FileUtil.copyVaultFileToTemp(path);
                            path = file.getPath();
                        } else {
                            File file = FileUtil.copyVaultFileToTempForAndroid6(path);
                            path = file.getPath();
                        }
                    }
                    return path;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<String>() {
                @Override
                public void onError(Throwable e) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.abkey_update_down_firmware_error)));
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
                    // The receiving app needs read access to the provider Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.file_cannotopen)));
                    }
                }
            });
        } else {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.file_unex)));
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
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.dlp_file_preview_not_supported)));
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
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.file_unex)));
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
        throw new RuntimeException(ResourceUtils.getString(AKApplication.getResourceForString(), R.string.not_find_group));
    }

    /**
     * "empty" maps to the group-not-found text and "error" to the network failure text. Any other
     * value becomes the exception message as it is.
     */
    private static void throwResponseError(Object res, ObservableEmitter emitter) throws Exception {
        if ("empty".equals(res)) {
            throw new RuntimeException(StringUtils.getStrByResId(R.string.not_find_group));
        } else if ("error".equals(res)) {
            throw new RuntimeException(StringUtils.getStrByResId(R.string.net_err_op_failed));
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
        String searching = StringUtils.getStrByResId(R.string.searching);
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
                return Observable.create(emitter -> throwUserNotFoundError(emitter));
            }
            String userName = user.getName();
            // A stranger is cached in memory unless it is already a contact, so later lookups by
            // name find it.
            if (!UserManager.getInstance().contactersContainsKey(userName)) {
                UserManager.getInstance().addOneStrangerIntoRam(user);
            }
            User searchedUser = user;
            return Observable.create(emitter -> emitUserOnSubscribe(searchedUser, emitter));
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
                    return Observable.create(emitter -> emitGroupIfFound(group, emitter));
                }
                if (result instanceof String) {
                    return Observable.create(emitter -> throwResponseError(result, emitter));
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
        return Observable.create(emitter -> emitCardReadError(emitter));
    }

    public static void recogniseQRCode(String imagePath, IBaseActivity baseActivity, Activity activity) {
        baseActivity.showPGDialog(null, StringUtils.getStrByResId(R.string.recognising_qr__code));
        // Decoding runs on the io scheduler and the result is handled on the main thread.
        QRCodeUtil.recognizeQRCode(imagePath).flatMap(qrData -> flatQRCodeData(qrData)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(generateUGCHandleSubscriber(baseActivity, activity, false, null));
    }

    public static void registerNewReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
            boolean showDialog = AkeyChatUtils.handlePermissionDenied(baseActivity, ResourceUtils.getString(baseActivity.getContext(), R.string.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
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
        return text.replaceAll(regex, "");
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
            String hexedData = HexUtil.hexToString(filtered);
            String decodedData = null;
            try {
                decodedData = new String(Base64Util.decode(hexedData.getBytes("utf-8")));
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

    private static int defaultSize = 55;

    /**
     * Flags the exit as a wanted logout before anything is hidden or torn down. The top activity
     * may be null; then no progress dialog is shown, but the exit task still starts.
     */
    public static void selfDestruct(String reason){
        VoIpManager.setIsWantLogout(true);

        final Activity ac=AKApplication.getTopActivity();

        if(ac != null){
            // Hides the current screen and leaves a transparent background so only the
            // non-cancelable progress dialog showing the reason is visible while the exit runs.
            ac.getWindow().getDecorView().setVisibility(View.INVISIBLE);
            ac.getWindow().getDecorView().setBackgroundResource(R.color.transparent_absolute);
            AKeyPGDialog pgDialog = new AKeyPGDialog(ac);
            pgDialog.setHintText(reason);
            pgDialog.setCancelable(false);
            pgDialog.show();
        }
        ExitMixinTask task = new ExitMixinTask(ac,1,true,true,true);
        task.start();
    }

    /**
     * Hides one other activity, shows the exiting dialog unless ib reports isDestroyOldVersion,
     * then starts the exit task. isRestart is passed straight to the task.
     */
    public static void securityExit(final Activity ac,IBaseActivity ib,boolean isRestart){
        VoIpManager.setIsWantLogout(true);
        List<WeakReference<Activity>> activityList = AKApplication.getActivityList();
        Activity tempActivity;
        if(activityList!=null){
            for(WeakReference<Activity> activity: activityList){
                tempActivity = activity.get();
                if(tempActivity!=ac) {
                    // only the first activity other than the given one is hidden
                    tempActivity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                    tempActivity.getWindow().getDecorView().setBackgroundResource(R.color.transparent_absolute);
                    break;
                }
            }
        }
        // When isDestroyOldVersion is true, no progress dialog is shown and the exit task still
        // starts.
        if(!ib.isDestroyOldVersion()){
            ib.showPGDialog(ResourceUtils.getString(ac, R.string.exiting_mixin));
        }


        ExitMixinTask task = new ExitMixinTask(ac,1,isRestart,true);
        task.start();
    }

    /**
     * The extra keys "purpose", "aim_group" and "is_video" are the contract with UserListActivity
     * and must match what it reads.
     */
    public static void selectUserForAVCall(Activity ac, String aim_group, boolean is_video){
        Intent intent = new Intent(ac, UserListActivity.class);
        intent.putExtra("purpose", "voip_call");
        intent.putExtra("aim_group", aim_group);
        intent.putExtra("is_video", is_video);
        ac.startActivity(intent);
    }

    /**
     * Saving runs on the io scheduler and the result is handled on the main thread, so the toast
     * and MediaStore calls happen there. The toast text depends on the message type: image, video,
     * audio and file each get their own, and any other type sends a toast with null text.
     */
    public static void saveAsMsgAttachment(final ChatMessage msg){
        Observable.<String>create(emitter -> emitSavedAttachPath(msg,emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<String>() {
                    @Override
                    public void onNext(String  fullPath) {
                        Log.i(TAG,"onNext");
                        if(TextUtils.isEmpty(fullPath) || !FileUtil.checkPathValid(fullPath)) {
                            Log.w(TAG,"illegal state:" + fullPath);
                        }
                        String msg_txt = null;
                        // GIFs are flagged so the MediaStore entry keeps the gif type. Audio is
                        // never inserted into the MediaStore; only the toast names its folder.
                        if ("image".equals(msg.getType())) {
                            boolean isGif = "image/gif".equals(msg.getAttachment().getAkcType());
                            FileUtil.insertIntoMediaStore(appContext, false,isGif,fullPath, System.currentTimeMillis());
                            msg_txt = StringUtils.getStrByResId(R.string.image_has_saved_as) + FileUtil.getSaveAttachImagePath() + StringUtils.getStrByResId(R.string.folder);
                        }
                        else if ("video".equals(msg.getType())) {
                            FileUtil.insertIntoMediaStore(appContext,true,false,fullPath,System.currentTimeMillis());
                            msg_txt = StringUtils.getStrByResId(R.string.video_has_saved_as) + FileUtil.getSaveAttachVideoPath() + StringUtils.getStrByResId(R.string.folder);
                        }
                        else if ("audio".equals(msg.getType())) {
                            msg_txt = StringUtils.getStrByResId(R.string.audio_has_saved_as) + FileUtil.getSaveAttachAudioPath() + StringUtils.getStrByResId(R.string.folder);
                        }
                        else if ("file".equals(msg.getType())) {
                            // A saved "file" that turns out to be an image goes into the image
                            // store. Any other file uses the generic insert.
                            boolean isImg = ImageUtil.isImage(fullPath);
                            if(isImg) {
                                FileUtil.insertIntoMediaStore(appContext, false,false,fullPath,System.currentTimeMillis());
                            }else {
                                FileUtil.insertMediaStore(appContext, fullPath);
                            }
                            msg_txt = StringUtils.getStrByResId(R.string.file_has_saved_as) + FileUtil.getSaveAttachFilePath() + StringUtils.getStrByResId(R.string.folder);
                        }
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(msg_txt));
                        Log.i(TAG, "save attach success");
                    }
                });

    }

    /**
     * Lazy: nothing is written until the returned stream is subscribed.
     */
    public static Observable<String> saveWebViewBitmap(Bitmap bitmap,String fileName) {
        return Observable.just(bitmap).map(bitmapToSave -> saveBitmapToGallery(fileName, bitmapToSave));
    }

    public static <A extends Activity & ActivityHost> void sendAKShareContent(A support, String jid, String content, Intent intent) {
        sendMediaMessages(Observable.create(emitter -> emitAKShareMessage(jid, content, intent, emitter)), support, jid, content);
    }

    /**
     * Sends a user's contact card as an encrypted, never-burn message. Off-server mode shows the
     * server-off dialog instead. The assistant account cannot be sent as a card. Any exception
     * while building the card is only logged, and nothing is sent.
     */
    public static void sendCard(IBaseActivity mActivity, User user) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            showServerOffDialog(mActivity.getActivity());
            return;
        }
        String mJid = user.getJID();
        if (isAKeyAssistant(mJid)) {
            mActivity.showToast(ResourceUtils.getString(mActivity.getActivity(), R.string.card_customerservice_hint, UserNameUtils.getUserDisplayNameWithoutOrgGroup(user)));
            return;
        }
        try {
            ChatMessage message = new ChatMessage();
            JSONObject json = new JSONObject();
            // Keeps only the local part of the JID, e.g. "bob@host" becomes "bob".
            message.setWith(mJid.split("@")[0]);
            message.setReadStatus("read");
            message.setDir("send_message");
            message.setFrom(UserManager.getInstance().getUserMe().getJID());
            message.setType("card");
            message.setDestroy("never_burn");
            message.setmAttention(null);
            message.setTime(DateUtils.getDate(DateUtils.getRightTime()));
            message.setTimestamp(DateUtils.getRightTime() + "");
            message.setSecurity("encryption");
            MessageManager.setSecurity(message, true);
            message.setUniqueId(StringUtils.genMessageUniqueId());
            String serverId = null;
            String nameStr = user.getName();
            // A name of the form "alice#box1" carries its server: serverId becomes "box1" and the
            // displayed name becomes "alice". A name containing "#" with nothing after it, such as
            // "alice#", keeps its full name and no serverId. A name without "#" uses the current
            // enterprise ID.
            if (!TextUtils.isEmpty(user.getName()) && user.getName().contains("#")) {
                String[] name = user.getName().split("#");
                if (name.length > 1) {
                    serverId = name[1];
                    nameStr = name[0];
                }
            } else {
                serverId = EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID;
            }
            json.put("name", nameStr);
            json.put("nickname", user.getDisplayName());
            json.put("akeyid", user.getAkeyId());
            json.put("photo_thumb_url", user.getHeadImgThumb());
            json.put("card_type", "single");
            // The serverId key is left out entirely when it is empty, not written as an empty
            // value.
            if (!TextUtils.isEmpty(serverId)){
                json.put("serverId", serverId);
            }
            message.setContent(json.toJSONString());
            message.loadsCardInfo(json.toString());
            GlobalValueProvider.setForwardTip(message.getUniqueId(), R.string.dialog_share_card);
            prepareTransmitMsg(message, mActivity.getActivity());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /**
     * Plain text goes straight to a message only when type contains "text" and there is no usable
     * path. Anything else first resolves the Uri to a file path, and the message is built from
     * that path.
     */
    public static <A extends Activity & ActivityHost> void sendAkeyIMMessage(A support, String jid, final Uri path, String type, String content , Intent realIntent, boolean isFile) {
        Observable<ChatMessage> observable;
        if(type != null && type.contains("text") && (path == null || TextUtils.isEmpty(path.getPath()))) {
            observable = Observable.create(emitter -> emitShareContentMessage(type,jid, content, realIntent, emitter));
        } else {
            observable = getFilePathByUri(support, path).map(filePath -> generateShareMessageIfAllowed(isFile, type, jid, content, realIntent, filePath));
        }

        sendMediaMessages(observable,support,jid,content);
    }

    /**
     * Builds a copy of msg as a message the user sends to themselves in a single chat, stores it
     * and announces it. Returns fallbackMsg instead when cloning fails or the attachment's source
     * file is not local yet, with a toast in both cases.
     */
    private static ChatMessage collectMessage(ChatMessage msg, ChatMessage fallbackMsg) throws Exception{
        ChatMessage tmpMsg;
        try {
            tmpMsg = msg.clone();
        } catch (CloneNotSupportedException e) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.unkown_error)));
            return fallbackMsg;
        }
        String mChatType = msg.getType();
        Attachment mCurrentAttachment = msg.getAttachment();
        if (mCurrentAttachment != null && !"text".equals(mChatType)) {
            String srcUri = mCurrentAttachment.getSrcUri();
            // An empty srcUri is let through; only a non-empty path that is not valid asks the
            // user to download the file first.
            if (!FileUtil.checkPathValid(srcUri) && !TextUtils.isEmpty(srcUri)) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.download_file_before_collect)));
                return fallbackMsg;
            }
        }
        // Media copies get a fixed placeholder text as content. Text messages keep their own
        // content.
        if ("video".equals(mChatType)) {
            tmpMsg.setContent(ak.im.utils.StringUtils.getStrByResId(R.string.you_send_a_video));
        } else if ("file".equals(mChatType)) {
            tmpMsg.setContent(ak.im.utils.StringUtils.getStrByResId(R.string.you_send_a_file));
        } else if ("audio".equals(mChatType)) {
            tmpMsg.setContent(ak.im.utils.StringUtils.getStrByResId(R.string.you_send_a_voice));
        } else if ("image".equals(mChatType)) {
            tmpMsg.setContent(ak.im.utils.StringUtils.getStrByResId(R.string.you_send_a_picture));
        }


        // Clears reply, mention and sequence data so the copy carries nothing from the original
        // conversation.
        tmpMsg.setStatus("inprogress");
        tmpMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        tmpMsg.setWith(UserManager.getInstance().getUserMe().getJID());
        tmpMsg.setChatType("single");
        tmpMsg.setDir("send_message");
        tmpMsg.setReplyInfo(null);
        tmpMsg.setmAttention(null);
        tmpMsg.setmBeAtJidsList(null);
        tmpMsg.setmSeqNO(-1L);

        tmpMsg.setReadStatus("message_default_receipt");

        // Encryption is decided for the user's own JID, since the copy is addressed to self. The
        // encrypt version is set only when encrypting.
        boolean isEncryption = needEncryption("single",tmpMsg.getWith());
        tmpMsg.setSecurity(isEncryption?"encryption":"plain");
        MessageManager.setSecurity(tmpMsg,isEncryption);
        if(isEncryption)
            tmpMsg.setEncryptVer(1L);
        long time = DateUtils.getRightTime();
        tmpMsg.setTime(DateUtils.getDate(time));
        tmpMsg.setTimestamp("" + time);

        if ("text".equals(mChatType)) {
            tmpMsg.setAttachment(null);
        } else if (tmpMsg.getAttachment() != null) {
            // The attachment is rebuilt from its dumped form before its file key is blanked and
            // its version reset to 0.
            tmpMsg.setAttachment(Attachment.loads(tmpMsg.getAttachment().dumps(false)));
            tmpMsg.getAttachment().setFileKeyBase64("");
            tmpMsg.getAttachment().setVerson(0);
        }
        // A new unique id keeps the copy distinct from the original message.
        tmpMsg.setUniqueId(StringUtils.genMessageUniqueId());
        tmpMsg.setMsgStorage("");



        // The id comes from the store, so the message must be saved before the event is sent and
        // the id recorded. The collect map is keyed by the new unique id.
        tmpMsg.setId(""+MessageManager.getInstance().saveIMMessage(tmpMsg));

        ReceivedMessage rMsg = new ReceivedMessage(tmpMsg);
        EventBusUtils.sendEvent(rMsg);
        MessageManager.getInstance().getCollectMsg().put(tmpMsg.getUniqueId(), tmpMsg.getUniqueId());
        return tmpMsg;
    }

    /**
     * The gradient is vertical from y = 0 to the text size, e.g. 0 to 42 px for a 42 px font.
     * Lines below that are clamped to the last color. The white base color is overridden by the
     * shader when the span draws.
     */
    public static void setGradientText(TextView mTextView,String text,final int[] colors){
        SpannableString mSpannableString = new SpannableString(text);
        Shader mShader = new LinearGradient(0, 0, 0, mTextView.getTextSize(), colors, null, Shader.TileMode.CLAMP);

        ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(Color.WHITE){
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setShader(mShader);
            }
        };
        // Inclusive at both ends, so text later inserted at either edge also takes the gradient.
        mSpannableString.setSpan(mForegroundColorSpan, 0, mSpannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mTextView.setText(mSpannableString);
    }

    public static void setSearchBoxHint(EditText editText) {
        Context context = editText.getContext();
        String searchHintText = ResourceUtils.getString(context, R.string.search);
        Drawable drawable = context.getResources().getDrawable(R.drawable.search_icon);
        // ImageSpan draws at the drawable's bounds, so they must be set to its intrinsic minimum
        // size or the icon has no size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        ImageSpan span = new ImageSpan(drawable);
        // The leading space is a placeholder that the image span at [0, 1) replaces with the
        // search icon.
        SpannableStringBuilder builder = new SpannableStringBuilder(" " + searchHintText);
        builder.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        editText.setHint(builder);
    }

    public static void setTextColor(TextView textView, int colorId) {
        if (textView == null) {
            return;
        }
        // From API 23 the two-argument getColor is used; older versions only have the
        // single-argument one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(textView.getResources().getColor(colorId, null));
        } else {
            textView.setTextColor(textView.getResources().getColor(colorId));
        }
    }

    /**
     * The authority "<package>.FileProvider" must match the provider declared for the app, or
     * getUriForFile throws. NEW_TASK allows a non-activity context. The grant flags let the chosen
     * app open the content URI.
     */
    public static void shareToPhone(String imagePath, Context context) {
        Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", new File(imagePath)));
        shareIntent.setType("image/*");
        context.startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * country, when given, is {code, name}. Otherwise the name comes from the stored region, then
     * the stored country name, then a lookup by the stored code, in that order. For example
     * "China" and "86" give "China +86".
     */
    public static void showCountryName(TextView countryTextView, String[] country) {
        int color1 = Color.parseColor("#33383D");
        ForegroundColorSpan selfColorSpan = new ForegroundColorSpan(color1);
        ForegroundColorSpan countryCodeSpan = new ForegroundColorSpan(BroadcastHelper.get().getResources().getColor(R.color.bonchat_txt_gray));
        String countryStr = "";
        String countryNameRes = "";
        String countryCodeRes = "";
        if (country != null) {
            countryCodeRes = country[0];
            countryNameRes = country[1];
        } else {
            List<String> rN = AKApplication.getCountryDateByRegion(AccountManager2.getInstance().getCountryRegion());
            countryCodeRes = AccountManager2.getInstance().getCountryCode();
            if (rN != null) {
                countryNameRes = rN.get(0);
            } else if (!TextUtils.isEmpty(AccountManager2.getInstance().getCountryName())) {
                countryNameRes = AccountManager2.getInstance().getCountryName();
            } else {
                countryNameRes = AKApplication.getCountryDate(countryCodeRes).get(0);
            }
        }
        countryStr = String.format("%s +%s", countryNameRes, countryCodeRes);
        SpannableString sNative = new SpannableString(countryStr);
        countryTextView.setText(sNative);
    }

    /**
     * Shows an inline banner for an inter-box notice on the given activity, or on the top activity
     * when ac is null. Notices with an empty server id are ignored, and no event is sent for them.
     */
    public static void showDialog(OtherBoxNotice otherBoxNotice, Activity ac) {
        Log.i(TAG,"show dialog is "+otherBoxNotice);
        Activity topActivity = ac;
        if (topActivity == null) {
            topActivity = AKApplication.getTopActivity();
        }
        if (TextUtils.isEmpty(otherBoxNotice.getNotice().getServerId())) {
            Log.i(TAG,"OtherBoxNotice server id is empty,"+otherBoxNotice);
            return;
        }
        EventBusUtils.sendEvent(new OtherBoxNoticeEvent());
        Akeychat.NoticeType noticeType = otherBoxNotice.getNotice().getNoticeType();
        // Apply records the server as pending in the wait-deal map, keyed by server id. Both apply
        // and rejected then ask box info to refresh.
        if (noticeType == Akeychat.NoticeType.interconnection_rejected || noticeType == Akeychat.NoticeType.interconnection_apply) {
            if (noticeType == Akeychat.NoticeType.interconnection_apply) {
                ServerInfo wp = new ServerInfo(otherBoxNotice.getNotice().getServerId(), otherBoxNotice.getNotice().getContent(), true, true, OtherBoxAdapter.Companion.getPENDING(), 1,0);
                AccountManager2.getInstance().getCurrentWaitDealServerInfo().put(wp.getServer_id(), wp);
            }
            BoxInfoRefreshEvent refresh = new BoxInfoRefreshEvent();
            EventBusUtils.sendEvent(refresh);
        }
        // A cancel only drops the pending entry and never shows a banner.
        if (noticeType == Akeychat.NoticeType.interconnection_cancel) {
            AccountManager2.getInstance().getCurrentWaitDealServerInfo().remove(otherBoxNotice.getNotice().getServerId());
            return;
        }


        // On an activity where the banner is not allowed, the notice is kept as pending so it can
        // be shown later, except on AddBoxActivity, where it is dropped.
        if (!isNotRestrictedActivity(topActivity)) {
            if (!(topActivity instanceof AddBoxActivity)) {
                AccountManager2.pendingBoxNotice = otherBoxNotice;
            }
            Log.i(TAG,"judgeCanShowFloatDialogInActivity is false");
            return;
        }
        List<View> tagList = new ArrayList<>();
        if (topActivity != null && !topActivity.isFinishing()) {
            Activity currentActivity = topActivity;
            ViewGroup viewGroup = (ViewGroup) topActivity.getWindow().getDecorView();

            // Existing banners are recognized by the "dialog_tag" tag. A child with no tag throws
            // a NullPointerException on toString, which is caught so the scan goes on.
            for (int i = viewGroup.getChildCount(); i >= 0; i--) {
                try {
                    if ("dialog_tag".equals(viewGroup.getChildAt(i).getTag().toString())) {
                        tagList.add(viewGroup.getChildAt(i));
                    }
                } catch (NullPointerException e) {}
            }
            topActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("dbgview", "acount is " + viewGroup.getChildCount());
                    View view = currentActivity.getLayoutInflater().inflate(R.layout.float_dialog_layout, null);
                    TextView cancel_text = (TextView) view.findViewById(R.id.cancel);
                    TextView sure_text = (TextView) view.findViewById(R.id.sure);
                    TextView content = (TextView) view.findViewById(R.id.content);
                    TextView introduce = (TextView) view.findViewById(R.id.introduce);
                    Akeychat.NoticeMessage noticeMessage = otherBoxNotice.getNotice();
                    final String serverId = noticeMessage.getServerId();
                    content.setText(addColorToStr(noticeMessage.getNotice(), serverId));
                    final String noticeContent = noticeMessage.getContent();
                    Log.i(TAG,"dbgcontent is "+noticeContent);
                    if (!TextUtils.isEmpty(noticeContent)) {
                        introduce.setText(noticeContent);

                    }
                    // Only interconnection_accepted, rejected and apply set cancel text.
                    // common_type just has a "know" button that dismisses.
                    switch (noticeMessage.getNoticeType()) {
                        case common_type:
                            sure_text.setText(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.know));
                            sure_text.setOnClickListener(v -> {
                                AccountManager2.pendingBoxNotice = null;
                                viewGroup.removeView(view);
                            });
                            break;
                        case interconnection_accepted:
                            sure_text.setText(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.box_content_50));
                            cancel_text.setText(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.dismiss));
                            sure_text.setOnClickListener(v -> {
                                AccountManager2.pendingBoxNotice = null;
                                viewGroup.removeView(view);
                                Intent intent = new Intent(currentActivity, SearchActivity.class);
                                currentActivity.startActivity(intent);
                            });
                            break;
                        case interconnection_rejected:
                            sure_text.setText(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.box_content_53));
                            cancel_text.setText(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.dismiss));
                            sure_text.setOnClickListener(v -> {
                                AccountManager2.pendingBoxNotice = null;

                                viewGroup.removeView(view);
                                Intent intent = new Intent(currentActivity, DealAddBoxActivity.class);
                                intent.putExtra("server_info", new Gson().toJson(new ServerInfo(serverId, "", false, false, OtherBoxAdapter.Companion.getREQUEST(), 1, 0)));
                                currentActivity.startActivity(intent);

                            });
                            break;
                        case interconnection_apply:
                            sure_text.setText(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.box_content_7));

                            cancel_text.setText(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.box_content_49));
                            sure_text.setOnClickListener(v -> {
                                AccountManager2.pendingBoxNotice = null;
                                viewGroup.removeView(view);
                                // When boxes are disabled, accepting an apply shows a dialog that
                                // can open the URL from getM5MBase instead of the deal screen.
                                if (!AccountManager2.boxEnabled) {
                                    currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AKeyDialog dialog = new AKeyDialog(currentActivity);
                                            dialog.setTitle(ResourceUtils.getString(currentActivity, R.string.box_content_42));
                                            dialog.setMessage(ResourceUtils.getString(currentActivity, R.string.box_content_43, AccountManager2.getInstance().getM5MBase()));
                                            dialog.setPositiveButton(ResourceUtils.getString(currentActivity, R.string.box_content_19), v -> {
                                                Intent intent = new Intent();
                                                intent.setAction("android.intent.action.VIEW");
                                                intent.setData(Uri.parse(AccountManager2.getInstance().getM5MBase()));
                                                currentActivity.startActivity(intent);
                                            });
                                            dialog.setNegativeButton(ResourceUtils.getString(currentActivity, R.string.cancel), (View.OnClickListener) v -> dialog.dismiss());
                                            dialog.show();
                                        }
                                    });
                                } else {

                                    ServerInfo wp = new ServerInfo(serverId, noticeContent, true, true, OtherBoxAdapter.Companion.getPENDING(), 1, 0);
                                    String jpWp = new Gson().toJson(wp);
                                    Intent intent = new Intent(currentActivity, DealAddBoxActivity.class);
                                    intent.putExtra("server_info", jpWp);
                                    intent.putExtra("isfromdialog", true);
                                    currentActivity.startActivity(intent);
                                }
                            });
                            break;
                    }
                    // Every dismissal clears the pending notice so it is not shown again.
                    cancel_text.setOnClickListener(v -> {
                        AccountManager2.pendingBoxNotice = null;
                        viewGroup.removeView(view);
                    });
                    // The banner spans the full width and is 130 dp high.
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ValueConvertUtils.dip2px(130.0F));
                    view.setLayoutParams(lp);
                    view.setTag("dialog_tag");
                    // Old banners found before posting are removed first, so at most one banner is
                    // on screen. The notice stays pending until a button clears it.
                    for (View v : tagList) {
                        viewGroup.removeView(v);
                    }
                    AccountManager2.pendingBoxNotice = otherBoxNotice;
                    viewGroup.addView(view);
                    Log.i("dbgview", "count is " + viewGroup.getChildCount());
                }
            });
        }
    }

    /**
     * In off-server mode the server-off dialog is shown instead of the image chooser.
     */
    public static void showDialogChooseImage(IBaseActivity mIBaseActivity) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            showServerOffDialog(mIBaseActivity.getActivity());
            return;
        }
        showDialogChooseImage(mIBaseActivity, null);
    }

    //make bot chat activity
    public static void startBotChatActivity(final android.app.Activity activity, String bot_name, ChatMessage chat_message, final String purpose) {
        Intent i = new Intent(appContext, ChatActivity.class);
        i.putExtra("message.prop.chattype", "bot");
        i.putExtra("aim_user", bot_name);
        if (chat_message != null) {
            MessageManager.addOneMsgIntoTmp(chat_message);
            i.putExtra("message.im.key", chat_message);
        }
        // With CLEAR_TOP, if ChatActivity is already in the back stack, the activities above it
        // are finished and that instance receives the intent.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("start_mode_key", AKeyManager.isSecurity());
        i.putExtra("purpose", purpose);
        startActivityForResultDefault(activity, i);
        // Passing zero for both animations disables the transition; this has to come right after
        // the start call to take effect.
        activity.overridePendingTransition(0, 0);
    }

    //make channel chat activity
    public static void startChannelChatActivity(final android.app.Activity activity, String channel_jid, ChatMessage chat_message, final String purpose) {
        Intent i = new Intent(appContext, ChatActivity.class);
        i.putExtra("message.prop.chattype", "channel");
        i.putExtra("aim_user", channel_jid);
        if (chat_message != null) {
            MessageManager.addOneMsgIntoTmp(chat_message);
            i.putExtra("message.im.key", chat_message);
            // Channels accept neither file nor card messages. For those, a toast is posted and no
            // activity is started.
            if ("file".equals(chat_message.getType()) || "card".equals(chat_message.getType())) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.channel_not_support_the_msg)));
                return;
            }
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("start_mode_key", AKeyManager.isSecurity());
        i.putExtra("purpose", purpose);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
    }

    //打开反馈聊天界面
    public static void startFeedBackActivity(final android.app.Activity activity, String aim_user, final String purpose, ChatMessage chat_message) {
        // The feedback event is posted before the chat activity is created.
        EventBusUtils.sendEvent(new EnterFeedbackEvent());
        Intent i = new Intent(appContext, ChatActivity.class);
        i.putExtra("message.prop.chattype", "feedback");
        i.putExtra("aim_user", aim_user);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("start_mode_key", AKeyManager.isSecurity());
        i.putExtra("purpose", purpose);
        if (chat_message != null) {
            MessageManager.addOneMsgIntoTmp(chat_message);
            i.putExtra("message.im.key", chat_message);
        }
        startActivityForResultDefault(activity, i);
        activity.overridePendingTransition(0, 0);
    }

    public static void startApprovalNotificatinActivity(final android.app.Activity activity) {
        Intent i = new Intent(appContext, ApprovalNotificationActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
    }

    public static void startNotificatinListActivity(final android.app.Activity activity) {
        Intent i = new Intent(appContext, NotificationListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
    }

    public static void showKickMemberDialog(GroupUser user, Group group, final IBaseActivity base) {
        // Returns silently on any null argument, so nothing is shown.
        if (user == null || group == null || base == null) {
            Log.w(TAG, "some var is null,pls check them");
            return;
        }
        // In off-server mode, the server-off dialog is shown in place of the confirm dialog.
        if (AccountManager2.getInstance().isOffServerModel()) {
            showServerOffDialog(base.getActivity());
            return;
        }
        final AKeyDialog dialog = new AKeyDialog(base.getActivity());
        dialog.setTitle(UserNameUtils.getUserDisplayNameWithGroupProhibit(user, group));
        dialog.setMessage(ResourceUtils.getString(base.getContext(), R.string.kick_member_confirm));
        dialog.setCanceledOnTouchOutside(true).
                setPositiveButton(ResourceUtils.getString(base.getContext(), R.string.yes),
                        (view -> onKickMemberConfirm(dialog, user, group, base, view))).
                setNegativeButton(ResourceUtils.getString(base.getContext(), R.string.no), (view -> dismissAKeyDialog(dialog, view)));
        dialog.show();
    }

    public static void showKickOwnerDialog(GroupUser user, final IBaseActivity base, String group_name) {
        // Same null and off-server handling as the kick-member dialog; the positive button runs
        // submitGroupDescription with the group name.
        if (user == null || group_name == null || base == null) {
            Log.w(TAG, "some var is null,pls check them");
            return;
        }
        if (AccountManager2.getInstance().isOffServerModel()) {
            showServerOffDialog(base.getActivity());
            return;
        }
        final AKeyDialog dialog = new AKeyDialog(base.getActivity());
        dialog.setTip(ResourceUtils.getString(base.getContext(), R.string.group_owner_kickout));
        dialog.setCanceledOnTouchOutside(true).
                setPositiveButton(ResourceUtils.getString(base.getContext(), R.string.yes),
                        (view -> submitGroupDescription(dialog, group_name, base, view))).
                setNegativeButton(ResourceUtils.getString(base.getContext(), R.string.no), (view -> dismissDialog2(dialog, view)));
        dialog.show();
    }

    public static void showUnstableTimesUpLimitDialog(final Activity activity) {
        Log.w(TAG, "show unstable time up");
    }

    public static void showSipTimesUpLimitDialog(final Activity activity) {
        Log.w(TAG, "show sip time up");
    }

    public static void showRemoteDestroyTimesUpLimitDialog(final Activity activity) {
        Log.w(TAG, "show remote destroy");
    }

    public static void startActivityWithoutAnimation(Activity activity, Intent intent) {
        // Null arguments are logged and ignored, so this never throws for a missing activity or
        // intent.
        if (activity == null || intent == null) {
            Log.w(TAG, "illegal params:" + activity + "," + intent);
            return;
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void startAKCoreService(Context context) {
        AccountManager2.getInstance();
        Log.debug(TAG, "current activity size is " + (AKApplication.getTopActivity() == null ? "0" : AKApplication.getTopActivity().getClass().getName()));
        // When this is the first login and no activity is on top on the isMeMaOrHW devices, only
        // the foreground start is allowed. If foreground is off, nothing is started and the call
        // is dropped.
        if (AKApplication.isMeMaOrHW && AKApplication.isFirstLogin() && AKApplication.getTopActivity() == null) {
            if (AccountManager2.getInstance().isOpenForeground()) {
                Log.i(TAG, "startAKCoreServiceForVoip startAKCoreService for xiaomi or isOpenForeground");
                AKApplication.isForegroundService = true;
                startAKCoreServiceForVoip(context);
            }
            Log.i(TAG, "drop startAKCoreService");
            return;
        }
        // The foreground path returns here, so the plain start below runs only when foreground
        // mode is off.
        if (AccountManager2.getInstance().isOpenForeground()) {
            Log.i(TAG, "startAKCoreService for isOpenForeground");
            AKApplication.isForegroundService = true;
            startAKCoreServiceForVoip(context);
            return;
        }
        Intent service = new Intent(context, AKCoreService.class);
        service.putExtra("launch-mode", "key.check.self");
        // A refused background start is logged here instead of propagating to the caller.
        try {
            context.startService(service);
        } catch (Exception e) {
            Log.e(TAG, "start service failed,reason is " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void startAKCoreServiceForVoip(Context context) {
        Intent service = new Intent(context, AKCoreService.class);
        service.putExtra("launch-mode", "key.check.self");
        // From API 26, startService from the background throws IllegalStateException. Every start
        // in this block is inside the try, so a refused start is only logged and never reaches the
        // caller.
        try {
            Log.debug(TAG, "startAKCoreServiceForVoip:" + judgeThePermission(android.Manifest.permission.RECORD_AUDIO));
            // On Android 14 and later, a missing record-audio permission or the isMeMaOrHW flag
            // sends the service down the plain startService path instead. The stored foreground
            // settings and the global flag are cleared first so that they agree with how the
            // service was actually started.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) && (!judgeThePermission(android.Manifest.permission.RECORD_AUDIO)
                    || AKApplication.isMeMaOrHW)) {
                AccountManager2.getInstance().setOpenForeground(false);
                AccountManager2.getInstance().setHadStartForeground(false);
                AKApplication.isForegroundService = false;
                context.startService(service);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        } catch (Exception e) {
            Log.e(TAG, "start service failed,reason is " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity. The caller's intent
     * travels nested as an extra so the launcher can act on it later.
     */
    public static void startLauncherActivityIntentForMeizu(Intent start_intent, Context context) {
        Intent launch_intent = new Intent(context, AKeyLauncherActivity.class);
        launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (start_intent != null) {
            launch_intent.putExtra("enter_main_activity_purpose_key", start_intent);
        }
        context.startActivity(launch_intent);
    }

    public static void startLauncherActivityIntent(Intent start_intent, Context context) {
        Intent launch_intent = new Intent(context, AKeyLauncherActivity.class);
        launch_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // MAIN with the LAUNCHER category matches the app's launcher entry.
        launch_intent.setAction(Intent.ACTION_MAIN);
        launch_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A null start_intent simply omits the extra.
        if (start_intent != null) {
            launch_intent.putExtra("enter_main_activity_purpose_key", start_intent);
        }
        context.startActivity(launch_intent);
    }

    //open channel list activity
    public static void startChannelListActivity(final android.app.Activity activity) {
        Intent intent = new Intent(activity, ChannelListActivity.class);
        startActivityForResultDefault(activity, intent);
    }

    //open channel info activity
    public static void startChannelInfoActivity(final android.app.Activity activity, String channel_jid) {
        Intent intent = new Intent(activity, ChannelInfoActivity.class);
        intent.putExtra("12CFF710F2357181", channel_jid);
        startActivityForResultDefault(activity, intent);
    }

    //open bot list activity
    public static void startBotListActivity(final android.app.Activity activity) {
        Intent intent = new Intent(activity, BotListActivity.class);
        startActivityForResultDefault(activity, intent);
    }

    //open bot info activity
    public static void startBotInfoActivity(final android.app.Activity activity, String bot_jid) {
        Intent intent = new Intent(activity, BotInfoActivity.class);
        intent.putExtra("40AD75F28615AD86", bot_jid);
        startActivityForResultDefault(activity, intent);
    }

    public static void startGroupInfoOrGroupPreviewActivity(Activity activity, String group_name) {
        // A null activity or an empty group name is rejected before any intent is built.
        if (activity == null || TextUtils.isEmpty(group_name)) {
            Log.w(TAG, "illegal params:" + group_name);
            return;
        }
        Intent i = new Intent();
        // Groups not known locally open the preview screen and known ones open the info screen;
        // both receive the name under aim_group.
        if (!GroupManager.getInstance().isGroupExist(group_name)) {
            //group not exist
            i.setClass(activity, GroupPreviewActivity.class);
            i.putExtra("aim_group", group_name);
        } else {
            //group exist
            i.setClass(activity, GroupInfoActivity.class);
            i.putExtra("aim_group", group_name);
        }
        activity.startActivity(i);
    }

    //打开聊天窗口
    public static void startChatActivity(final android.app.Activity activity, String aim_user, ChatMessage origin, final String purpose, String performance_mark) {
        // Delegates with null as the fifth argument.
        startChatActivity(activity, aim_user, origin, purpose, null, performance_mark);
    }

    public static void startOutsideWeb(String url, Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The url is parsed as given; Uri.parse throws on null. If no app handles ACTION_VIEW,
        // startActivity throws ActivityNotFoundException, which is not caught here.
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        activity.startActivity(intent);
    }

    /**
     * 打开我的文章界面
     */
    public static void startArticleListActivity(Activity activity, String jid) {
        Intent intent = new Intent(activity, ArticleListActivity.class);
        intent.putExtra("12CFF710F2357181", jid);
        startActivityForResultDefault(activity, intent);
    }

    /**
     * 打开文章浏览界面
     */
    public static void startArticleViewActivity(IMMessage.ArticleMsgInfo info, Activity activity) {
        // Either argument null means nothing is started.
        if (activity == null || info == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "5ededa3c69349f30");
        intent.putExtra("a-m-k", info);
        activity.startActivity(intent);
    }

    public static void start61SuoSelectUserActivity(IBaseActivity base, ArrayList<String> disabled_list, int max_user_count_can_be_selected, boolean clear_selected_user, String forbidden_level, String cur_user) {
        Intent intent = new Intent();
        intent.setClass(appContext, UserListActivity.class);
        intent.putExtra("purpose", "select_any_users");
        intent.putExtra("is_61_suo", true);
        intent.putExtra("key_61_suo_level", forbidden_level);
        intent.putExtra("key_61_suo_cur_user", cur_user);
        intent.putExtra("EXTRA_BOOLEAN_CLEAR_SELECTED_USER", clear_selected_user);
        intent.putExtra("EXTRA_INT_MAX_COUNT", max_user_count_can_be_selected);
        intent.putStringArrayListExtra("forbidden_list", disabled_list);
        // Results return to the base activity under request code 16; disabled_list goes out as
        // forbidden_list.
        startActivityWithRequestCode(base.getActivity(), intent, 16);
    }

    /**
     * 打开组织架构人物选择页面
     */
    public static void startChooseDepartmentActivity(IBaseActivity base) {
        Intent intent = new Intent();
        intent.setClass(appContext, OrganizationSelectActivity.class);
        intent.putExtra("purpose", "choose_department");
        startActivityForResultDefault(base.getActivity(), intent);
    }

    /**
     * 新建广播
     */
    public static void startNewBroadcastActivity(Activity activity, ArrayList<String> users) {
        Intent intent = new Intent(activity, NewBroadcastActivity.class);
        intent.putExtra("aim_user_list", users);
        activity.startActivity(intent);
    }

    /**
     * 打开电话
     */
    public static void startCallPhone(IBaseActivity base, String phone) {
        // The phone string is appended to the tel scheme unchanged. ACTION_DIAL only fills in the
        // dialer and places no call, so it needs no call permission.
        String uri = "tel:" + phone;
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResultDefault(base.getActivity(), intent);
    }

    /**
     * 打开机构编辑界面
     */
    public static void startOrgEditActivity(String purpose, Activity activity) {
        // Null activity is logged and ignored.
        if (activity == null) {
            Log.w(TAG, "parent activity is null return");
            return;
        }
        Intent intent = new Intent(activity, OrganizationEditActivity.class);
        intent.putExtra("purpose", purpose);
        activity.startActivity(intent);
    }

    /**
     * 打开网盘界面
     */
    public static void startCloudDriverActivity(IBaseActivity base, String purpose, String with, long dir_id, boolean sm) {
        Intent intent = new Intent(base.getContext(), AttachManageActivity.class);
        intent.putExtra("purpose", purpose);
        intent.putExtra("with", with);
        // directory_id is sent only for the ak_cloud_check purpose, and flag 2 only when sm is
        // true.
        if ("ak_cloud_check".equals(purpose)) {
            intent.putExtra("directory_id", dir_id);
        }
        if (sm) {
            intent.putExtra("flag", 2);
        }
        startActivityForResultDefault(base.getActivity(), intent);
    }

    /**
     * 打开获取短信验证码界面
     */
    public static void startInputSMSCodeActivity(IBaseActivity base, String purpose) {
        Intent intent = new Intent(base.getContext(), InputSMSCodeActivity.class);
        intent.putExtra("purpose", purpose);
        startActivityForResultDefault(base.getActivity(), intent);
    }

    /**
     * 打开输入手机号界面
     */
    public static void startInputPhoneActivity(IBaseActivity base, String purpose) {
        Intent intent = new Intent(base.getContext(), InputPhoneActivity.class);
        intent.putExtra("purpose", purpose);
        startActivityForResultDefault(base.getActivity(), intent);
    }

    //选择企业
    public static void startChooseEnterpriseActivity(Activity activity, String purpose) {
        // Null activity is logged and ignored.
        if (activity == null) {
            Log.w(TAG, "last activity is null");
            return;
        }
        Intent intent = new Intent(activity, NewChooseEnterpriseActivity.class);
        // A null purpose leaves the extra out rather than sending null.
        if (purpose != null) {
            intent.putExtra("purpose", purpose);
        }
        activity.startActivity(intent);
    }

    /**
     * 打开完善资料界面
     */
    public static void startInputProfilesActivity(IBaseActivity base, String purpose) {
        Intent intent = new Intent(base.getContext(), InputProfilesActivity.class);
        intent.putExtra("purpose", purpose);
        startActivityForResultDefault(base.getActivity(), intent);
    }

    /**
     * 打开设置密码界面
     *
     * @param base 传入一个base
     */
    public static void startInputPasswordActivity(IBaseActivity base, String purpose) {
        Intent intent = new Intent(base.getContext(), InputPasswordActivity.class);
        intent.putExtra("purpose", purpose);
        startActivityForResultDefault(base.getActivity(), intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void startJobService(IBaseActivity base) {
        // The scheduler is looked up only when the app is exempt from battery optimizations, and
        // it is cached after the first lookup.
        if (!isIgnoringBatteryOptimizations()) {
            Log.w(TAG, "not ignore battery optimize cancel job service");
            return;
        }
        if (jobScheduler == null) {
            jobScheduler = (JobScheduler) base.getContext().getSystemService(
                    Context.JOB_SCHEDULER_SERVICE);
        }
    }

    // 调用外部应用选择文件
    public static void startFilePickActivity(Activity base, String file_type) {
        // The picking flag is set before the picker opens. Results come back under request code
        // 13.
        AKApplication.isPickingFile = true;
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // A null type widens the picker to any MIME type.
            if (file_type == null) {
                intent.setType("*/*");
            } else {
                intent.setType(file_type);
            }
            // CATEGORY_OPENABLE limits the choices to content that can be opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // A failure to launch the picker is printed and not rethrown.
            base.startActivityForResult(intent, 13);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //我的标签
    public static void startLabelActivity(IBaseActivity base) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            showServerOffDialog(base.getActivity());
            return;
        }
        if (base == null) {
            Log.w(TAG, "parent activity is null return");
            return;
        }
        Intent intent = new Intent(base.getContext(), LabelActivity.class);
        startActivityForResultDefault(base.getActivity(), intent);
    }

    /**
     * 显示服务器关闭提示
     *
     * @param context 上下文
     */
    public static void showServerOffDialog(Context context) {
        AKeyDialog dialog = new AKeyDialog(context);
        dialog.setTitle(ResourceUtils.getString(context, R.string.server_model_3));
        String monitor_outline = AccountManager2.getInstance().getCurrentServerStatus();
        String hint_string = ResourceUtils.getString(context, R.string.server_model_4);
        // The status "immediately" gets only the base hint. Any other status adds a second line
        // formatted with that status string.
        if (!monitor_outline.equals("immediately")) {
            hint_string += ("\n" + ResourceUtils.getString(context, R.string.server_model_2, monitor_outline));
        }
        dialog.setMessage(hint_string);
        dialog.setPositiveButton(ResourceUtils.getString(context, R.string.system_hint_3), (view -> dismissAlertDialog(dialog, view)));
        dialog.show();
    }

    /**
     * 跳转群组审核界面
     */
    public static void startGroupReviewActivity(IBaseActivity base, String group_id) {
        Intent intent = new Intent(base.getActivity(), GroupReviewActivity.class);
        intent.putExtra("aim_group", group_id);
        startActivityForResultDefault(base.getActivity(), intent);
    }

    /**
     * 打开文件助手界面
     */
    public static void startFileDownloadActivity(IBaseActivity base, int default_fragment) {
        // A null base is logged and nothing is started.
        if (base == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(base.getContext(), FileDownloadActivity.class);
        // The int is passed through unchanged for the download screen to pick its first page.
        intent.putExtra("DEFAULT_FRAGMENT", default_fragment);
        startActivityForResultDefault(base.getActivity(), intent);
    }

    /**
     * 打开文件夹预览页面
     */
    public static void startFolderPreviewActivity(IBaseActivity base, String com_message_id, String com_folder_key, boolean only_read) {
        Intent intent = new Intent(base.getContext(), FolderPreviewActivity.class);
        intent.putExtra("message.im.key", com_message_id);
        intent.putExtra("folder_key", com_folder_key);
        intent.putExtra("only_read", only_read);
        startActivityForResultDefault(base.getActivity(), intent);
    }

    /**
     * 校正图片方向后打开图片选择预览界面
     */
    public static void startImageChooseActivity(File image, IBaseActivity base, Function1<String, String> op) {
        // The rotation check runs on the io scheduler and its result arrives on the main thread.
        // The progress dialog shown at subscribe is dismissed on both the success and error paths.
        AkeyChatUtils.checkImageRotation(base.getContext(), image).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<File>() {

            @Override
            public void onSubscribe(Disposable countdownDisposable) {
                super.onSubscribe(countdownDisposable);
                base.showPGDialog(ResourceUtils.getString(base.getContext(), R.string.handling_picture_hint));
            }

            @Override
            public void onNext(File file) {
                // When image or base is null, the callback receives an empty string in place of
                // opening the preview.
                if (image == null || base == null) {
                    Log.w(TAG, "article or base is null:" + String.valueOf(base));
                    if (op != null) {
                        op.invoke("");
                    }
                } else {
                    Intent origin_intent = new Intent(base.getContext(), ImageSelectPreviewActivity.class);
                    // The preview takes a one-element list holding the absolute path, and its
                    // result returns under request code 17.
                    ArrayList<String> origin_array = new ArrayList<>(1);
                    origin_array.add(image.getAbsolutePath());
                    origin_intent.putStringArrayListExtra("photodata", origin_array);
                    base.getActivity().startActivityForResult(origin_intent, 17);
                    base.dismissPGDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // The callback also receives an empty string on failure, so callers see the same
                // value for an error as for missing input.
                if (op != null) {
                    op.invoke("");
                }
                base.dismissPGDialog();
            }
        });
    }

    /**
     * app内浏览远程图片
     */
    public static void startImageActivityOpenHttp(final Activity context, final String url) {
        startImageActivity(context, url, "http");
    }

    /**
     * app内浏览本地图片
     */
    public static void startImageActivityOpenFile(final Activity context, final String url) {
        startImageActivity(context, url, "file");
    }

    /**
     * 打开指定消息浏览界面
     */
    public static void startAChatActivity(String aim_name, int originContactType, String[] message_ids, Activity activity) {
        Intent i = new Intent();
        // message_ids must hold at least one element, or this throws
        // ArrayIndexOutOfBoundsException. Only the first id is used to position the chat.
        i.putExtra("will_position_msg_id", message_ids[0]);
        // Type 1 converts the name to a jid and type 2 converts it to a group name; types 3 and 4
        // pass the name through unchanged. Any other type leaves the intent without a target
        // class.
        if (originContactType == 1) {
            i.putExtra("aim_user", StringUtils.getJidByName(aim_name));
            i.putExtra("message.prop.chattype", "single");
            i.setClass(appContext, ChatActivity.class);
        } else if (originContactType == 2) {
            i.putExtra("aim_group", StringUtils.getGroupNameBySimpleName(aim_name));
            i.putExtra("message.prop.chattype", "group");
            i.setClass(appContext, GroupChatActivity.class);
        } else if (originContactType == 3) {
            i.putExtra("aim_user", aim_name);
            i.putExtra("message.prop.chattype", "channel");
            i.setClass(appContext, ChatActivity.class);
        } else if (originContactType == 4) {
            i.putExtra("aim_user", aim_name);
            i.putExtra("message.prop.chattype", "bot");
            i.setClass(appContext, ChatActivity.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("start_mode_key", AKeyManager.isSecurity());
        activity.startActivity(i);
    }

    /**
     * 打开二维码界面
     */
    public static void startQRCodeActivity(Activity activity, String type, String name, String info) {
        Intent intent = new Intent();
        intent.setClass(appContext, QRCodeActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("info", info);
        intent.putExtra("name", name);
        startActivityForResultDefault(activity, intent);
    }

    // show toast
    public static void showToast(int resid) {
        // Resolves the id against the application resources, then hands the text to the String
        // overload.
        String string = ResourceUtils.getString(AKApplication.getResourceForString(), resid);
        showToast(string);
    }

    public static void startQRCodeScanActivity(IBaseActivity i_base, final String purpose) {

        // The denial check runs before the permission test. Its result only decides whether to ask
        // again when the camera is not yet granted.
        boolean result = handlePermissionDenied(i_base, ak.im.utils.ResourceUtils.getString(i_base.getContext(), R.string.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
        if (judgeThePermission(Manifest.permission.CAMERA)) {
            Intent intent = new Intent(i_base.getContext(), CaptureActivity.class);
            intent.putExtra("purpose", purpose);
            startActivityForResultDefault(i_base.getActivity(), intent);
        } else {
            if (result) {
                // The subscription is disposed on ON_DESTROY, so the result never starts an
                // activity from a destroyed screen. getActivity must be a LifecycleOwner, or the
                // cast throws.
                i_base.requestPermission(Manifest.permission.CAMERA)
                        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from((LifecycleOwner) i_base.getActivity(), Lifecycle.Event.ON_DESTROY)))
                        .subscribe(new ApiObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean value) {
                                if (value) {
                                    Intent intent = new Intent(i_base.getContext(), CaptureActivity.class);
                                    intent.putExtra("purpose", purpose);
                                    AkeyChatUtils.startActivityForResultDefault(i_base.getActivity(), intent);
                                } else {
                                    // A refusal is recorded in MMKV under the permission name.
                                    AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
                                }
                            }
                        });
            }
        }
    }

    public static void startSearchActivity(Activity activity, String searchType, boolean isClassify) {
        Intent search_intent = new Intent(activity, SearchActivity.class);
        search_intent.putExtra("search_type", searchType);
        search_intent.putExtra("EXTRA_IS_CLASSIFY", isClassify);
        activity.startActivity(search_intent);
        // Zero animations make the search screen appear without a transition.
        activity.overridePendingTransition(0, 0);
    }

    public static void startSelectCountry(Activity activity) {
        Intent intent2 = new Intent(activity, SelectCountryActivity.class);
        startActivityWithRequestCode(activity, intent2, 25);
    }

    public static void startSelectGroupMembers4DLP(final IBaseActivity i_base, String aim_group,
                                                   ArrayList<String> forbidden_list, int max_count) {
        Intent startSelectUserIntent = new Intent();
        // The application context is used for the component only. The activity is started from the
        // caller's activity.
        startSelectUserIntent.setClass(appContext, UserListActivity.class);
        startSelectUserIntent.putExtra("purpose", "select_any_users");
        // 目标群
        startSelectUserIntent.putExtra("aim_group", aim_group);
        // 单选还是多选
        startSelectUserIntent.putExtra("radioMode", false);
        // 传入列表，排除forbidden列表中的人员
        startSelectUserIntent.putStringArrayListExtra("forbidden_list", forbidden_list);
        // 最大的选人数量
        startSelectUserIntent.putExtra("EXTRA_INT_MAX_COUNT", max_count);
        // Any selection left from an earlier use of the picker is cleared before it opens.
        startSelectUserIntent.putExtra("EXTRA_BOOLEAN_CLEAR_SELECTED_USER", true);
        startSelectUserIntent.putExtra("extra_back_text", ak.im.utils.ResourceUtils.getString(i_base.getContext(), R.string.group_member));
        startSelectUserIntent.putExtra("extra_data_source", "ds_group_members");
        // The current user is removed from the group member list.
        startSelectUserIntent.putExtra("extra_remove_me", true);
        startActivityWithRequestCode(i_base.getActivity(), startSelectUserIntent, 16);
    }

    @SuppressLint("CheckResult")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startSelectImageActivity(final IBaseActivity iBase, final String purpose, final int maxChoiceNum) {
        if (iBase == null) {
            Log.w(TAG, "i-base is null do not start select image activity");
            return;
        }
        // Check code 0 means the permission must be requested first. Any other code opens the
        // picker directly.
        int checkCode = checkPermissionsResult();
        if (checkCode == 0) {
            boolean result = handlePermissionDenied(iBase, ak.im.utils.ResourceUtils.getString(iBase.getContext(), R.string.boxtalk_request_store, AKApplication.getAppName()), Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            if (result) {
                // The picker is opened from the request result, which decides whether it opens
                // quickly.
                getRequestWriteAndReadPermissions(iBase.getRxPermissions())
                        .subscribe(quickStartOpen -> openImageGridForResult(iBase, purpose, maxChoiceNum, quickStartOpen));
            }
        } else {
            Intent imgSelect = new Intent(iBase.getContext(), ImageGridViewActivity.class);
            if (!TextUtils.isEmpty(purpose)) {
                imgSelect.putExtra("purpose", purpose);
            }
            // A negative count leaves maxNum unset, and an empty purpose leaves purpose unset, so
            // the picker uses its own defaults.
            if (maxChoiceNum >= 0) {
                imgSelect.putExtra("maxNum", maxChoiceNum);
            }
            // A check code of 2 is passed on as the user-selected-media flag.
            imgSelect.putExtra("READ_MEDIA_VISUAL_USER_SELECTED", checkCode == 2);
            iBase.getActivity().startActivityForResult(imgSelect, 17);
        }

    }

    public static void startSelectUserActivity(IBaseActivity i_base, ArrayList<String> forbidden_list, boolean radioMode) {
        Intent startSelectUserIntent = new Intent();
        startSelectUserIntent.setClass(appContext, AddressBookActivity.class);
        startSelectUserIntent.putExtra("purpose", "select_any_users");
        startSelectUserIntent.putExtra("radioMode", radioMode);
        startSelectUserIntent.putExtra("EXTRA_BOOLEAN_CLEAR_SELECTED_USER", true);
        startSelectUserIntent.putStringArrayListExtra("forbidden_list", forbidden_list);
        startActivityWithRequestCode(i_base.getActivity(), startSelectUserIntent, 16);
    }

    public static void startSendSMS(Activity activity, String phone, String smsContent) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        if (!TextUtils.isEmpty(smsContent))
            intent.putExtra("sms_body", smsContent);

        // NEW_TASK lets the SMS app start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * open share Webview activity
     *
     * @param awk  web-share-key
     * @param acty activity
     */
    public static void startShareWebViewActivity(Akeychat.AKWebShare awk, Activity acty) {
        if (acty == null || awk == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent i = new Intent(acty, WebViewActivity.class);
        i.putExtra("purpose", "ak-share-web");
        i.putExtra("ak-s-w-k", awk);
        acty.startActivity(i);
    }

    public static void startSonicWebActivity(String url, int pos, Activity context) {
        if (context == null || url == null) {
            Log.w(TAG, "illegal params for start article activity");
        }
    }

    public static void startTargetActivityForOpenFile(Activity context, String type, Uri uri, ResolveInfo rInfo) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The grant lets the chosen app read the uri even when it belongs to this app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The intent is aimed at the resolved activity directly, not through a chooser. Any
            // failure, including a missing activity, is caught and logged.
            intent.setComponent(new ComponentName(rInfo.activityInfo.packageName, rInfo.activityInfo.name));
            intent.setDataAndType(uri, type);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "startTargetActivityForOpenFile failed,reason is " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void startUserInfoActivity(Activity activity, String jid) {
        if (activity == null || TextUtils.isEmpty(jid)) {
            Log.w(TAG, "illegal params:" + jid);
            return;
        }
        // The user's own jid opens the profile screen. Any other jid opens the user info screen.
        if (UserManager.getInstance().isUserMebyJID(jid)) {
            Intent intent = new Intent(activity, ProfileActivity.class);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, UserInfoActivity.class);
            // Marks the visit as coming from a scan when the caller is the capture screen.
            intent.putExtra("is_scan_add", activity instanceof CaptureActivity);
            intent.putExtra("aim_user", jid);
            intent.setClass(appContext, UserInfoActivity.class);
            activity.startActivity(intent);
        }

    }

    public static void startVideoPreviewActivity(Activity activity, ChatMessage message) {
        Intent intent = new Intent();
        // The message is kept in the temporary store. Only its unique id travels in the intent, so
        // the preview screen must look it up by that key.
        MessageManager.addOneMsgIntoTmp(message);
        intent.putExtra("message.im.key", message.getUniqueId());
        intent.setClass(appContext, VideoPreviewActivity.class);
        activity.startActivity(intent);
    }

    @SuppressLint("CheckResult")
    public static void startVideoRecord(IBaseActivity iBaseActivity) {
        if (iBaseActivity == null) {
            Log.w(TAG, "illegal activity");
            return;
        }
        // The recorder opens only when both audio and camera are granted.
        boolean audioResult = judgeThePermission(Manifest.permission.RECORD_AUDIO);
        boolean cameraResult = judgeThePermission(Manifest.permission.CAMERA);
        if (audioResult && cameraResult) {
            Intent intent = new Intent();
            intent.setClass(appContext, NewMediaRecordActivity.class);
            intent.putExtra("oem", "boxtalk");
            iBaseActivity.getActivity().startActivityForResult(intent, 14);
            iBaseActivity.getActivity().overridePendingTransition(0, 0);
        } else {
            // we check the audio first and then we check the camera if user has audio permission
            boolean result = handlePermissionDenied(iBaseActivity, ak.im.utils.ResourceUtils.getString(iBaseActivity.getContext(), R.string.boxtalk_request_audio, AKApplication.getAppName()), Manifest.permission.RECORD_AUDIO, true);
            if (!audioResult) {
                if (result) {
                    iBaseActivity.getRxPermissions().request(Manifest.permission.RECORD_AUDIO)
                            .observeOn(Schedulers.io())
                            .map(aBoolean -> {
                                // short pause before the result is handled
                                Thread.sleep(300L);
                                return aBoolean;
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(granted -> checkCameraPermission(iBaseActivity, granted));
                }
            } else {
                boolean cameraAppResult = handlePermissionDenied(iBaseActivity, ak.im.utils.ResourceUtils.getString(iBaseActivity.getContext(), R.string.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
                if (cameraAppResult) {
                    // it has audio permission but no camera permission
                    iBaseActivity.getRxPermissions().request(Manifest.permission.CAMERA)
                            .subscribe(granted -> openMediaRecordOnPermissionResult(iBaseActivity, granted));
                }
            }
        }

    }

    public static void startVoIPInviteActivity(Activity currentActivity, String aimGroup) {
        Intent intent = new Intent(currentActivity, UserListActivity.class);
        intent.putExtra("purpose", "voip_invite");
        intent.putExtra("aim_group", aimGroup);
        currentActivity.startActivity(intent);
    }

    public static void startVoterActivity(Activity context, long mVoteId, GroupUser user, String unique) {
        // A vote id of -1 opens nothing.
        if (-1L == mVoteId) {
            return;
        }
        Intent intent = new Intent(context, VoterActivity.class);
        intent.putExtra("aim_user", user.getName());
        intent.putExtra("aim_group", unique);
        intent.putExtra("vote_id", mVoteId);
        context.startActivity(intent);
    }

    /**
     * open Webview activity
     *
     * @param url
     * @param webview
     */
    public static void startWebActivity(String url, Activity webview) {
        if (webview == null || url == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }

        Intent i = new Intent(webview, WebViewActivity.class);
        i.putExtra("purpose", "ak-url");
        i.putExtra("ak-url-k", url);

        webview.startActivity(i);
    }

    /**
     * open Webview activity for a bot menu
     *
     * @param url
     * @param webview
     */
    public static void startWebActivityForBotMenu(String url, Activity webview) {
        if (webview == null || url == null) {
            Log.w(TAG, "illegal params for start bot menu activity");
            return;
        }
        Intent i = new Intent(webview, WebViewActivity.class);
        i.putExtra("purpose", "bot-menu");
        i.putExtra("ak-url-k", url);
        webview.startActivity(i);
    }

    /**
     * open Webview activity for a report
     *
     * @param url
     * @param webview
     */
    public static void startWebActivityForReport(String url, Context webview) {
        if (webview == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }
        // The url must already carry a query string, since parameters are joined with "&". For
        // example "...?id=1" becomes "...?id=1&headerMobileBar=false&lang=" followed by the
        // getLan() value.
        url += "&headerMobileBar=false&lang=" + getLan();
        Intent i = new Intent(webview, WebViewActivity.class);
        i.putExtra("purpose", "ak-url");
        i.putExtra("ak-url-k", url);
        i.putExtra("web_report", true);
        webview.startActivity(i);
    }

    /**
     * open Webview activity for the workspace
     *
     * @param url
     * @param webview
     */
    public static void startWebActivityForWorkSpace(String url, Activity webview) {
        if (webview == null || url == null) {
            Log.w(TAG, "illegal params for start workspace activity");
            return;
        }

        Intent i = new Intent(webview, WebViewActivity.class);
        i.putExtra("purpose", "work-space");
        i.putExtra("ak-url-k", url);

        webview.startActivity(i);
    }

    public static void startWorkflowApplyActivity(String option, Activity activity) {
        Intent intent = new Intent(appContext, WorkflowApplyActivity.class);
        intent.putExtra("purpose", option);
        // The workflow screen is started for a result through the default request helper.
        startActivityForResultDefault(activity, intent);
    }

    public static void startWorkflowSelectActivity(String wfid, String aim_group, Activity activity) {
        Intent intent = new Intent(appContext, WorkflowSelectActivity.class);
        intent.putExtra(ActionConstants.passWorkflowId, wfid);
        intent.putExtra(ActionConstants.passBaseId, aim_group);
        startActivityWithRequestCode(activity, intent, 15);
    }

    public static void startZMWebActivity(String url, Activity webview, final String simpleName, String chatType) {
        if (webview == null || url == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }

        Intent i = new Intent(webview, WebViewActivity.class);
        i.putExtra("purpose", "ak-url");
        i.putExtra("ak-url-k", url);
        i.putExtra("name-key", simpleName);
        i.putExtra("chat_type", chatType);
        webview.startActivity(i);
    }

    public static void switchToMainActivity(Activity activity) {
        // All activities except the main one are finished first. A new main activity starts only
        // when none is alive or it is finishing.
        Activity mainAct = AKApplication.finishAllActivityExceptMainActivity();
        if (mainAct == null || mainAct.isFinishing()) {
            Intent intent = new Intent(activity, MainActivity.class);
            // If a main activity instance remains in the task, it is brought forward instead of
            // creating a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
    }

    /**
     * Builds a cache file path from the bitmap's hash code. The extension comes from the type:
     * "image/png" gives "png", and a null or empty type gives "jpg". A non-empty type shorter than
     * 6 characters throws.
     */
    private static String saveBitmapToCache(String type, Bitmap bitmap) throws Exception {
        String format = "jpg";
        if (!TextUtils.isEmpty(type))
            format = type.substring(6);
        // Two bitmaps with the same hashCode share one path, so the later save lands on the same
        // file.
        String imagePath = FileUtil.getGlobalCachePath() + bitmap.hashCode() + "." + format;
        if (!ImageUtil.saveImage(bitmap, imagePath)) throw new IOException("can not save " + imagePath);
        return imagePath;
    }

    @SuppressWarnings("unchecked")
    private static Object findBotByName2(String botName, ArrayList list) throws Exception {
        // Every element must be an AKBot, or the cast throws. The first bot with a matching name
        // is returned, and null if none matches.
        for (AKBot bot : (ArrayList<AKBot>) list) {
            if (botName.equals(bot.name))
                return bot;
        }
        return null;
    }

    private static void showDeleteUserDialog(final IBaseActivity iBaseActivity, final User user) {
        AKeyDialog dialog = new AKeyDialog(iBaseActivity.getActivity());
        // Both listeners capture the dialog so they can close it when clicked.
        View.OnClickListener deleteClickListener = view -> onDeleteFriendConfirmed(user, iBaseActivity, dialog, view);
        View.OnClickListener cancelClickListener = view -> onDialogClose(dialog, view);
        dialog.setTip(ResourceUtils.getString(iBaseActivity.getContext(), R.string.delete_user_confim))
                .setPositiveButton(ResourceUtils.getString(iBaseActivity.getContext(), R.string.yes), deleteClickListener)
                .setNegativeButton(ResourceUtils.getString(iBaseActivity.getContext(), R.string.cancel), cancelClickListener)
                .setCanceledOnTouchOutside(true)
                .show();
    }

    public static void toCrop(Uri sourceUri, Uri destUri, Activity fragment) {
        // Any previous file at the destination is deleted so the crop result does not mix with an
        // old image.
        File portraitFile = new File(destUri.getPath());
        if (portraitFile.exists()) {
            portraitFile.delete();
        }
        UCrop.Options options = new UCrop.Options();
        options.setCircleDimmedLayer(true);
        options.setShowCropGrid(false);
        options.setShowCropFrame(false);

        // A 16:16 ratio gives a square crop, at most 500x500, shown with a circular dimmed layer.
        UCrop.of(sourceUri, destUri)
                .withAspectRatio(16.0F, 16.0F)
                .withMaxResultSize(500, 500)
                .withOptions(options)
                .start(fragment);

    }

    public static void toRecentChatListForTransmit(IBaseActivity i_base) {
        Intent intent = new Intent();
        intent.setClass(appContext, RecentChatListActivity.class);
        // This purpose value is passed through unchanged.
        intent.putExtra("purpose", "dHJhbnNtaXRfbXNncw==");
        // The result comes back under request code 19.
        startActivityWithRequestCode(i_base.getActivity(), intent, 19);
    }

    public static void transmitReviewFeedback(Group group, Akeychat.MucReviewInfo reviewInfo,Activity activity) {
        if (reviewInfo == null) {
            Log.w(TAG, "info is empty");
            return;
        }
        if (group == null) {
            Log.w(TAG, "your group is null pls check it");
            return;
        }
        Akeychat.MucReviewResult reviewResult = reviewInfo.getResult();
        if (reviewResult == null) {
            Log.w(TAG, "empty result");
            showToast(R.string.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucReviewResult> userMucReviewResults = reviewResult.getUserReviewResultListList();
        if (userMucReviewResults == null || userMucReviewResults.size() == 0) {
            Log.w(TAG, "empty vote list");
            showToast(R.string.nothing_feedback);
            return;
        }
        // The builder stays null until one non-empty feedback is found, so a null builder
        // afterwards means there is nothing to send.
        StringBuilder builder = null;
        for (Akeychat.UserMucReviewResult result : userMucReviewResults) {
            if (!result.hasFeedback())
                continue;
            String feedback = result.getFeedback();
            if (TextUtils.isEmpty(feedback))
                continue;
            if (builder == null)
                builder = new StringBuilder();
            String name = getGroupUserDisplayName(group, result.getReviewer(),activity);
            // Each entry is "name : feedback" followed by a blank line.
            builder.append(name).append(" : ").append(feedback).append("\r\n\r\n");
        }

        if (builder == null) {
            showToast(R.string.nothing_feedback);
            return;
        }

        // The subject is capped at 64 characters so the generated file name stays bounded.
        String subject = handleFileName(reviewInfo.getSubject());
        if (subject.length() > 64)
            subject = subject.substring(0, 64);
        String template = StringUtils.getStrByResId(R.string.feedback_x_sub);
        String fileName = String.format(template, subject);
        String path = FileUtil.getFilePathByWith(group.getName());
        File f = new File(path + fileName);
        // Suffixes start at 1: if the base name is taken, "subject-1" is tried, then "subject-2",
        // and so on until a free name is found.
        int i = 1;
        // pick a file name that does not exist yet
        while (f.exists()) {
            String newName = String.format(template, subject + "-" + i);
            f = new File(path + newName);
            i++;
        }
        try {
            // Vault paths are written through the vault mapping. Other paths are written as a
            // plain text file that is not appended to.
            if (FileUtil.isVaultPath(f.getPath())) {
                ImageUtil.write(new File(FileUtil.getPath(f.getPath())), builder.toString().getBytes());
            } else {
                FileUtil.write(f, new String(builder.toString().getBytes(), "utf-8"), false);
            }
        } catch (Exception e) {
            // A write failure is only logged. The file message below is still generated for the
            // same path.
            e.printStackTrace();
        }
        Log.i("devfile", "f path is " + f.getPath() + ",** ab is " + f.getAbsolutePath() + ", exist is " + FileUtil.isFileExist(f.getPath()) + FileUtil.isFileExist(f.getAbsolutePath()));
        ChatMessage fileMessage = MessageManager.getInstance().generateOneFileMessage(f.getPath(), null, null, "never_burn", "", null, false, false);
        prepareTransmitMsg(fileMessage, activity);
    }

    public static void transmitToAKCloud(ChatMessage value, IBaseActivity base) {
        if (base != null)
            base.showPGDialog(null, StringUtils.getStrByResId(R.string.please_wait), true);
        // Image messages with an attachment get their source downloaded before collecting. Any
        // other type passes through unchanged.
        Observable.just(value).map(new Function<ChatMessage, ChatMessage>() {
            @Override
            public ChatMessage apply(ChatMessage chatMessage) throws Exception {
                String type = chatMessage.getType();
                if (chatMessage.getAttachment() == null || !"image".equals(type))
                    return chatMessage;
                boolean result = FileUtil.downloadImageSource(chatMessage);
                if (!result) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.download_failed)));
                    // Throwing ends the stream in onError, which dismisses the progress dialog.
                    // collectMessage is then never reached.
                    throw new Exception();
                } else {
                    return chatMessage;
                }

            }
        }).map(chatMessage -> {
            // The original value and the possibly downloaded message are both passed to
            // collectMessage.
            return collectMessage(value, chatMessage);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ChatMessage>() {
                    // The progress dialog is dismissed in onNext, onComplete and onError, so every
                    // ending closes it.
                    @Override
                    public void onComplete() {
                        if (base != null)
                            base.dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (base != null)
                            base.dismissPGDialog();
                    }

                    @Override
                    public void onNext(ChatMessage msg) {
                        Log.i(TAG, "collect over,is main:" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                        if (base != null)
                            base.dismissPGDialog();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });

    }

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
            showToast(R.string.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucVoteResult> userVoteResults = mucVoteResult.getUserVoteResultListList();
        if (userVoteResults == null || userVoteResults.size() == 0) {
            Log.w(TAG, "empty vote list");
            showToast(R.string.nothing_feedback);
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
            showToast(R.string.nothing_feedback);
            return;
        }
        String subject = vote.getSubject();
        subject = handleFileName(subject);
        // handleFileName is applied first, then the subject is cut to its first 64 characters, so
        // a 100-character subject keeps 64.
        if (subject.length() > 64) {
            subject = subject.substring(0, 64);
        }
        String fileName = String.format(StringUtils.getStrByResId(R.string.feedback_x_sub), subject);
        //generate file
        String pathByWith = FileUtil.getFilePathByWith(group.getName());
        File file = new File(pathByWith + fileName);
        int i = 1;
        //find not exist file
        while (file.exists()) {
            String tmpName = subject + "-" + i;
            fileName = String.format(StringUtils.getStrByResId(R.string.feedback_x_sub), tmpName);
            file = new File(pathByWith + fileName);
            i++;
        }
        // A failed write is only logged. The file message below is still built from the same path.
        try {
            if (FileUtil.isVaultPath(file.getPath())) {
                ImageUtil.write(new File(FileUtil.getPath(file.getPath())), sb.toString().getBytes());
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
            String des = ResourceUtils.getString(activity, R.string.group_manager_set);
            tip = String.format(des, UserNameUtils.getUserDisplayNameWithGroupProhibit(groupUser, group));

        } else {
            String des = ResourceUtils.getString(activity, R.string.group_manager_cancel);
            tip = String.format(des, UserNameUtils.getUserDisplayNameWithGroupProhibit(groupUser, group));
        }
        akDialog.setTip(tip);
        akDialog.setCanceledOnTouchOutside(true)
                .setPositiveButton(ResourceUtils.getString(activity, R.string.yes),
                        v -> setGroupManagerRole(akDialog, activity, group, user, isSetting, groupUser, v))
                .setNegativeButton(ResourceUtils.getString(activity, R.string.no),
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
        CheckPoint checkPoint = AKCCheckPoint.endCheckActionSinglePoint("CHECKPOINT_MANUAL_IDP");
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

    /** The "my satellite" session opens in the chat screen. */
    private static void startMySatelliteActivity(Activity activity) {
        Intent intent = new Intent(appContext, ChatActivity.class);
        intent.putExtra("message.prop.chattype", "session_type_my_satellite");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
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
        return chain.proceed(request.newBuilder()
                .header("Host", token.getHost()).build());
    }

    /**
     * The emitter is not used; the error is raised by throwing, with the localized QR read
     * message.
     */
    private static void throwQrReadError(ObservableEmitter<JSONObject> emitter) throws Exception {
        throw new RuntimeException(StringUtils.getStrByResId(R.string.can_read_info_from_qr_code));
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
        return chain.proceed(request.newBuilder()
                .header("Host", token.getHost()).build());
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

    private static <A extends Activity & ActivityHost> void sendMediaMessages(Observable<ChatMessage> m,
                                          A activitySupport, String newSession, String mode) {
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
                            activitySupport.getIBaseActivity().showToast(StringUtils.getStrByResId(R.string.cannot_get_file_path));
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
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.no_sec_mode_forbidden_send_msg)));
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
                    .map(s -> waitForConnectionEffective(s))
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
                        .map(uri -> copyImageToAttachFolder(activity, uri))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ApiObserver<Uri>() {

                            @Override
                            public void onError(Throwable e) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.can_t_use_crop));
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(Uri uri) {
                                try {
                                    toCrop(uri, targetFile, activity);
                                } catch (Exception e1) {
                                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.can_t_use_crop));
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
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory())
                    .build();
            ImageCheckApi service = retrofit.create(ImageCheckApi.class);
            return service.getImageToken(token, collection, file);
        }
    }

    public static void showToast(String msg) {
        ToastUtils.INSTANCE.showToast(appContext, msg, Toast.LENGTH_SHORT);
    }

    private static final int LARGE_SIZE = ValueConvertUtils.dip2px(150.0F);

    private static final int XLARGE_SIZE = ValueConvertUtils.dip2px(240.0F);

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
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.file_can_not_sendto_customeservice));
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
            picFile = new File(FileUtil.getPath(FileUtil.getVaultPath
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
            EventBusUtils.sendEvent(StringUtils.getStrByResId(R.string.file_size_over_limit));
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
            Collections.sort(folderItems, (lhs, rhs) -> AkeyChatUtils.compareFolderItemByPinyin(lhs, rhs));
            Collections.sort(fileItems, (lhs, rhs) -> AkeyChatUtils.comparePreviewItemByPinyin(lhs, rhs));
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
        View view_ = inflater.inflate(R.layout.shoot_pic_or_select_dialog_layout, null);
        AKeyDialog mAkeyDialog = new AKeyDialog(i.getActivity());
        if (listener != null) {
            mAkeyDialog.setOnCancelListener(listener);
        }
        // The dialog is shown before the button listeners are set. Both buttons receive the dialog
        // instance.
        mAkeyDialog.setView(view_).setViewWidth(236).setCanceledOnTouchOutside(true).show();

        view_.findViewById(R.id.btn_1).setOnClickListener((view) -> onTakePhotoClick(i, mAkeyDialog, view));
        view_.findViewById(R.id.btn_2).setOnClickListener((view) -> onPickImageClick(i, mAkeyDialog, view));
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
        i.showPGDialog(null, StringUtils.getStrByResId(R.string.recognising_qr__code));
        // Decoding and parsing run on the io scheduler, and the result is handled on the main
        // thread. The progress dialog is shown before any of this starts.
        QRCodeUtil.readQRCodeInfoFromBitmapByRX(bitmap).flatMap(result -> flatQRCodeDataFromImage(result)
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
            openComplaintPage(activity, ugcId, ownerId);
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
                        String appName = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.app_name);
                        errorMsg = ResourceUtils.getString(BroadcastHelper.getResource(), value, appName);
                        break;
                    case 6:
                    case 89:
                        int phoneResId = R.string.mobile_no;
                        if (AccountManager2.getInstance().getLoginCategory() == 2)
                            phoneResId = R.string.asimid;
                        String string = ResourceUtils.getString(BroadcastHelper.getResource(), phoneResId);
                        errorMsg = ResourceUtils.getString(BroadcastHelper.getResource(), value, string);
                        break;
                    case 20408:
                        String strIp = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.asimid);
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
        return new Retrofit.Builder().baseUrl(baseUrl).client(client).addCallAdapterFactory(RxJava2CallAdapterFactory
                .create())
                .addConverterFactory(GsonConverterFactory.create()).build();
    }

    public static Retrofit boxtalkBaseApi(String baseUrl) {
        OkHttpClient.Builder builder = null;
        // No access token is attached to these requests.
        builder = HttpURLTools.getOkHttpClientBuilder(baseUrl, null, false
        );
        OkHttpClient client = builder.connectTimeout(5000, TimeUnit.MILLISECONDS).readTimeout(5000, TimeUnit
                .MILLISECONDS).writeTimeout(5000,
                TimeUnit.MILLISECONDS).build();
        return new Retrofit.Builder().baseUrl(baseUrl).client(client).addCallAdapterFactory(RxJava2CallAdapterFactory
                .create())
                .addConverterFactory(GsonConverterFactory.create()).build();
    }

    public static void checkNickName(final AutoDisposeConverter<ImageTokenResult> tokenObserver, final AutoDisposeConverter<CheckImgResult> checkObserver, JSONArray params, final String scene, Object destAkeyObject, boolean needPassword, final Function1<Boolean, String> callback) {
        try {
            // Blank-name validation applies only to a single-element list. Lists of any other size
            // go straight to the server. A validation exception is logged and the request still
            // proceeds.
            if (params.size() == 1) {
                String nickName = params.getString(0);
                Log.debug(TAG, "checkNickName:" + nickName + "****");
                if (nickName == null) {
                    callback.invoke(Boolean.FALSE);
                    return;
                } else if (TextUtils.isEmpty(nickName.trim())) {
                    callback.invoke(Boolean.FALSE);
                    return;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "checkNickName failed,e:" + e.getMessage());
            logException(e);
        }
        final JSONObject requestJson = new JSONObject();
        String enterpriseId;
        User me = null;

        // Any failure while building the request, such as a missing current user, is only logged.
        // The request is then sent with whatever fields were added before the failure.
        try {
            enterpriseId = AccountManager2.getInstance().getServer().getEnterpriseId();
            me = UserManager.getInstance().getUserMe();

            requestJson.put("api", "sensitiveWordsDetector");
            requestJson.put("tenant", "mx_mx");
            requestJson.put("textList", params);
            requestJson.put("dict", "mx_check_words");
            requestJson.put("triggerUser", AccountManager2.getInstance().getUsername());
            requestJson.put("triggerTenant", "mx_" + enterpriseId);
            requestJson.put("scene", scene);

            JSONObject sceneArgsJson = new JSONObject();

            sceneArgsJson.put("triggerUserAKeyId", me.getAkeyId());

            byte[] key = AKeyManager.getInstance().getSensitiveKey(AKCAppConfiguration.INSTANCE.getSurveillanceKey4());
            byte[] iv = AKeyManager.getInstance().getSensitiveVi(AKCAppConfiguration.INSTANCE.getSurveillanceIv4());

            // Phone numbers are sent only encrypted, with the key and IV from AKeyManager. Both
            // the trigger phone and the target user phone use the same key and IV.
            sceneArgsJson.put("triggerUserPhone", CryptoUtil.encrypt(me.getPhone(), key, iv));
            // Every target field defaults to an empty string, so the request always carries the
            // full set of keys. They are overwritten only when the destination is a User or a
            // Group.
            sceneArgsJson.put("targetUserPhone", "");
            sceneArgsJson.put("targetUserAKeyId", "");
            sceneArgsJson.put("targetUserName", "");
            sceneArgsJson.put("targetGroupAKeyId", "");
            sceneArgsJson.put("targetGroupName", "");

            if (destAkeyObject instanceof User) {
                User otherUser = (User) destAkeyObject;
                sceneArgsJson.put("targetUserPhone", CryptoUtil.encrypt(otherUser.getPhone(), key, iv));
                sceneArgsJson.put("targetUserAKeyId", otherUser.getAkeyId());
                sceneArgsJson.put("targetUserName", otherUser.getName());
            } else if (destAkeyObject instanceof Group) {
                Group group = (Group) destAkeyObject;
                sceneArgsJson.put("targetGroupAKeyId", group.getAkeyId());
                sceneArgsJson.put("targetGroupName", group.getName());
            }
            sceneArgsJson.put("triggerType", "app");

            requestJson.put("sceneArgs", sceneArgsJson);
        } catch (Exception e) {
            logException(e);
        }


        getCheckApiToken("nickname", requestJson.toJSONString(), needPassword)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(tokenObserver).subscribe(new ApiObserver<ImageTokenResult>() {
            @Override
            public void onNext(final ImageTokenResult itk) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                    {
                        put("t","0");
                        put("res",itk.getReturn_code()+"");
                        put("tex",itk.getDescription());
                    }
                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_Text_RECOGNITION.getValue());
                try {
                    if (itk.getReturn_code() == 0) {
                        // This is the second stage. It runs only when the token request returned
                        // code 0, and it sends the same request JSON together with the token
                        // result.
                        checkNickName(itk, requestJson.toJSONString(), needPassword).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(checkObserver).subscribe(new ApiObserver<CheckImgResult>() {
                            // A check request failure is logged with res "-2" and reports false to
                            // the callback.
                            @Override
                            public void onError(final Throwable throwable) {
                                throwable.printStackTrace();
                                callback.invoke(Boolean.FALSE);
                                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                                    {
                                        put("t","1");
                                        put("res","-2");
                                        put("tex",throwable.getMessage());
                                    }
                                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_Text_RECOGNITION.getValue());
                            }

                            @Override
                            public void onNext(final CheckImgResult cir) {
                                boolean isMatched = true;
                                // The callback gets true only when the response carries a
                                // non-empty match array. A missing data object or missing match
                                // array counts as no match and is logged with the full response.
                                if (cir.getData() == null || cir.getData().getMatch() == null || cir.getData().getMatch().length <= 0) {
                                    isMatched = false;
                                }
                                if (!isMatched) {
                                    String result = JSON.toJSONString(cir);
                                    Log.i(TAG, "checkNickName failed:" + result);
                                }
                                callback.invoke(isMatched);
                                final boolean finalIsMatched = isMatched;
                                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                                    {
                                        put("t","1");
                                        // A match is logged with res "-1"; otherwise the server
                                        // code is logged. The t field separates the check stage
                                        // (1) from the token stage (0).
                                        put("res", finalIsMatched ? "-1":(cir.getCode()+""));
                                        put("tex",cir.getMessage());
                                        put("msg",scene);
                                    }
                                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_Text_RECOGNITION.getValue());
                            }
                        });
                    } else {
                        String result = JSON.toJSONString(itk);
                        Log.i(TAG, "getCheckApiToken failed:" + result);
                        // A non-zero token code ends the flow here with false; no check request is
                        // sent.
                        callback.invoke(Boolean.FALSE);
                    }
                } catch (Exception e) {
                    logException(e);
                }


            }

            // A token request failure is logged with res "-1" and reports false to the callback.
            @Override
            public void onError(final Throwable throwable) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                    {
                        put("t","0");
                        put("res","-1");
                        put("tex",throwable.getMessage());
                    }
                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_Text_RECOGNITION.getValue());
                throwable.printStackTrace();
                callback.invoke(Boolean.FALSE);
            }
        });
    }

    /**
     * Returns 0 on success and -1 on an IOException. Other exceptions reach the caller.
     */
    public static int unzipFolderArchive(ChatMessage cm) {
        final Attachment attachment = cm.getAttachment();
        try {
            String targetPath = getUnzipFolderPath(cm);
            // An existing target path is removed first, so no files from an earlier extraction mix
            // with the new contents.
            if (FileUtil.checkPathValid(targetPath)) {
                FileUtil.deleteFile(targetPath);

            }
            ZipUtil.unZipFile(attachment.getSrcUri(), targetPath);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    public static void startChatActivity(Activity activity, String withKey, ChatMessage mIMMessageKey, String chatType, AKTopic mTopicKey, String purpose, ArrayList<ChatMessage> selectedMessages) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("message.im.key.array", selectedMessages);
        // The waiting transmit list is cleared before any checks. This happens even when no
        // activity ends up being started.
        MessageManager.getInstance().clearWaitingTransmitList();
        if ("single".equals(chatType) || "unstable".equals(chatType)) {
            // The chat opens only for a known contact or for the current user. Any other key
            // returns with nothing started and nothing logged.
            if (UserManager.getInstance().contactersContainsKey(withKey) || UserManager.getInstance().isUserMebyJID(withKey))
                if ("single".equals(chatType)) {
                    intent.setClass(appContext, ChatActivity.class);
                    intent.putExtra("message.prop.chattype", "single");
                    intent.putExtra("purpose", purpose);
                    intent.putExtra("aim_user", withKey);
                    if (mIMMessageKey != null) {
                        MessageManager.addOneMsgIntoTmp(mIMMessageKey);
                        intent.putExtra("message.im.key", mIMMessageKey);
                        // A file message forwarded to the assistant is refused with a toast, and
                        // no activity is started.
                        if (AkeyChatUtils.isAKeyAssistant(mIMMessageKey.getWith())) {
                            if ("file".equals(mIMMessageKey.getType())) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.file_can_not_sendto_customeservice));
                                return;
                            }
                        }
                    }
                    intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                    // With a topic the existing task stack is kept. Without one,
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an open chat activity and drops whatever is
                    // above it.
                    if (mTopicKey != null) {
                        intent.putExtra("topic", mTopicKey.topic);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                } else if ("unstable".equals(chatType)) {
                    intent.setClass(appContext, NewUnStableChatActivity.class);
                    intent.putExtra("message.prop.chattype", "unstable");
                    intent.putExtra("unstable.key", UnstableChatManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), withKey));
                    intent.putExtra("aim_user", withKey);
                    // setFlags replaces all earlier flags, so this intent carries only NEW_TASK
                    // and SINGLE_TOP.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                } else {
                    Log.w(TAG, "other chat type");
                }
        } else if ("group".equals(chatType)) {
            String key = withKey;
            String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(key);
            // The group name is mapped to its simple name first, and the chat opens only if
            // GroupManager knows that simple name.
            if (GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(simpleName)) {
                intent.setClass(appContext, GroupChatActivity.class);
                intent.putExtra("message.prop.chattype", "group");
                intent.putExtra("purpose", purpose);
                intent.putExtra("aim_group", key);
                if (mIMMessageKey != null) {
                    MessageManager.addOneMsgIntoTmp(mIMMessageKey);
                    intent.putExtra("message.im.key", mIMMessageKey);
                }
                intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                if (mTopicKey != null) {
                    intent.putExtra("topic", mTopicKey.topic);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            } else {
                Log.w(TAG, "group is not exit " + key);
            }
        } else if ("channel".equals(chatType) || "bot".equals(chatType)) {
            boolean isChannel = "channel".equals(chatType);
            intent.setClass(appContext, ChatActivity.class);
            intent.putExtra("message.prop.chattype", isChannel ? "channel" : "bot");
            // Only the part before "@" is passed, e.g. "news@host" becomes "news". A key without
            // "@" is passed unchanged.
            intent.putExtra("aim_user", withKey.split("@")[0]);
            if (mIMMessageKey != null) {
                MessageManager.addOneMsgIntoTmp(mIMMessageKey);
                intent.putExtra("message.im.key", mIMMessageKey);

                // && binds tighter than ||, so a card message is refused for both channel and bot
                // chats, while a file message is refused only for channel chats. Either refusal
                // shows a toast and returns without starting an activity.
                if (isChannel && "file".equals(mIMMessageKey.getType()) || "card".equals(mIMMessageKey.getType())) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.channel_not_support_the_msg)));
                    return;
                }
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
            intent.putExtra("purpose", purpose);
            activity.startActivity(intent);

            activity.overridePendingTransition(0, 0);
        } else if ("approval_notice".equals(chatType)) {
            startApprovalNotificatinActivity(activity);
            // The with key is set after the approval activity has been started.
            ApprovalNotificationManger.Companion.getInstance().setWith(withKey);
        } else if ("session_type_notification".equals(chatType)) {
            startNotificatinListActivity(activity);
        } else if ("session_type_my_satellite".equals(chatType)) {
            startMySatelliteActivity(activity);
        }
    }

    public static boolean checkIsRootIfNecessary() {
        return false;
    }

    public static boolean isNewPackage() {
        return false;
    }

    private static boolean isAllowed() {
        return true;
    }

    public static void wakeScreen(Context context) {
    }

    public static boolean needClearLoginTypeForCustomized(int function) {
        return false;
    }

    public static boolean oemNeedServerCertificateVerify() {
        return false;
    }

  
}
