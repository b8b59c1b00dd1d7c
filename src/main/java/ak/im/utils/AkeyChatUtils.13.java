package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ApprovalNotificationActivity;
import ak.im.ui.activity.ArticleListActivity;
import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.BotInfoActivity;
import ak.im.ui.activity.BotListActivity;
import ak.im.ui.activity.ChannelInfoActivity;
import ak.im.ui.activity.ChannelListActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.FileDownloadActivity;
import ak.im.ui.activity.FolderPreviewActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.GroupPreviewActivity;
import ak.im.ui.activity.GroupReviewActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.ImageSelectPreviewActivity;
import ak.im.ui.activity.InputPasswordActivity;
import ak.im.ui.activity.InputPhoneActivity;
import ak.im.ui.activity.InputProfilesActivity;
import ak.im.ui.activity.InputSMSCodeActivity;
import ak.im.ui.activity.LabelActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.NewChooseEnterpriseActivity;
import ak.im.ui.activity.NotificationListActivity;
import ak.im.ui.activity.OrganizationEditActivity;
import ak.im.ui.activity.OrganizationSelectActivity;
import ak.im.ui.activity.QRCodeActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.view.AKeyDialog;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import androidx.annotation.RequiresApi;
import event.EnterFeedbackEvent;
import ak.im.event.ToastEvent;
import names.UserNameUtils;
import observer.ApiObserver;
import res.StringRes;
import td.l_2;

import java.io.File;
import java.util.ArrayList;

//相关跳转
public final class AkeyChatUtils {

    /**
     * Captured once when the class loads; most intents here are built against this application
     * context rather than the calling activity.
     */
    private static Context appContext = AKApplication.appContext;
    private static String TAG = AkeyChatUtils.class.getSimpleName();
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static JobScheduler jobScheduler;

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
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.channel_not_support_the_msg)));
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
        dialog.setMessage(ResourceUtils.getString(base.getContext(), StringRes.kick_member_confirm));
        dialog.setCanceledOnTouchOutside(true).
                setPositiveButton(ResourceUtils.getString(base.getContext(), StringRes.yes),
                        (view -> confirmKickMember(dialog, user, group, base, view))).
                setNegativeButton(ResourceUtils.getString(base.getContext(), StringRes.no), (view -> dismissDialog(dialog, view)));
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
        dialog.setTip(ResourceUtils.getString(base.getContext(), StringRes.group_owner_kickout));
        dialog.setCanceledOnTouchOutside(true).
                setPositiveButton(ResourceUtils.getString(base.getContext(), StringRes.yes),
                        (view -> submitGroupDescription(dialog, group_name, base, view))).
                setNegativeButton(ResourceUtils.getString(base.getContext(), StringRes.no), (view -> dismissDialog2(dialog, view)));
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
        dialog.setTitle(ResourceUtils.getString(context, StringRes.server_model_3));
        String monitor_outline = AccountManager2.getInstance().getCurrentServerStatus();
        String hint_string = ResourceUtils.getString(context, StringRes.server_model_4);
        // The status "immediately" gets only the base hint. Any other status adds a second line
        // formatted with that status string.
        if (!monitor_outline.equals("immediately")) {
            hint_string += ("\n" + ResourceUtils.getString(context, StringRes.server_model_2, monitor_outline));
        }
        dialog.setMessage(hint_string);
        dialog.setPositiveButton(ResourceUtils.getString(context, StringRes.system_hint_3), (view -> dismissAlertDialog(dialog, view)));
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
    public static void startImageChooseActivity(File image, IBaseActivity base, l_2<String, String> op) {
        // The rotation check runs on the io scheduler and its result arrives on the main thread.
        // The progress dialog shown at subscribe is dismissed on both the success and error paths.
        AkeyChatUtils.checkImageRotation(base.getContext(), image).subscribeOn(ed.b_2.io()).observeOn(gc.a_2.mainThread()).subscribe(new ApiObserver<File>() {

            @Override
            public void onSubscribe(hc.b_2 countdownDisposable) {
                super.onSubscribe(countdownDisposable);
                base.showPGDialog(ResourceUtils.getString(base.getContext(), StringRes.handling_picture_hint));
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
}
