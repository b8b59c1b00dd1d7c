package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.AKeyMenuOperation;
import ak.im.module.AccountInfo;
import ak.im.module.AppAction;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IQException;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.ChannelInfoActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.uitls.AKCAppConfiguration;
import ak.view.AKeyDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import app.im.task.CreateGroupTask;

import codec.DensityUtils;

import ak.im.event.ToastEvent;

import reactive.Observable2;
import reactive.ReactiveStream;

import resource.AnimRes;
import ak.im.res.BroadcastHelper;
import resource.DrawableRes;
import resource.StringRes;
import java.util.ArrayList;

import scheduler.Schedulers;
import androidscheduler.AndroidSchedulers;
import observer.ApiObserver;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;

public final class AkeyChatUtils {
    private static String TAG = "AkeyChatUtils";
    private static Context appContext = AKApplication.appContext;

    /**
     * This always returns true so the long click counts as handled, even when the tag holds no
     * usable member.
     */
    public static boolean handleGroupMemberLongClick(View v, final Group group, final IBaseActivity activity){
        // 群成员数据保存在 view 的 tag 中
        final Object obj = v.getTag(-835572091);
        String title = ResourceUtils.getString(activity.getContext(),StringRes.kick_member);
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
                                .getStrByResId(StringRes.cancel_manager);
                        operations.add(new AKeyMenuOperation(cancel_manage, new AKeyMenuOperation.OpCallback() {
                            @Override
                            public void execute() {
                                showGroupProhibitDialog(group, user, groupUser, activity.getActivity(), false);
                            }
                        }));
                    }
                } else {
                    String setting_manage = StringUtils
                            .getStrByResId(StringRes.set_manager);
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
                manName = ResourceUtils.getString(activity.getContext(),StringRes.only_check_x_mine);
            else{
                String gender = user.getGender();
                if("Female".equals(gender))
                    manName = ResourceUtils.getString(activity.getContext(),StringRes.only_check_x_her);
                else
                    manName = ResourceUtils.getString(activity.getContext(),StringRes.only_check_x_his);
            }
            String viewSomeMan = StringUtils.getStrByResId(StringRes.only_check_x_msg, manName);
            operations.add(new AKeyMenuOperation(viewSomeMan, ()->watchSomeoneMsgViaActivity(user,activity,group)));
            if( group.isOwnerOrManager(AccountManager2.getInstance().getUsername())){
                User userMe = UserManager.getInstance().getUserMe();
                // Owners may remove anyone but themselves. Managers may remove only plain members,
                // never the owner, another manager or themselves.
                if((!group.isOwner(userMe.getJID())||!userMe.getJID().equals(user.getJID()))&&
                        (group.isOwner(AccountManager2.getInstance().getUsername())||
                                !group.isOwnerOrManager(user.getJID()))) {
                    operations.add(new AKeyMenuOperation(title, ()->kickMemberOrOwner(groupUser, group, activity)));//从群中去掉某个成员
                }
                // Banning an owner or manager is offered only to the owner, and never on the
                // owner's own entry. A plain member can be banned by the owner or by any manager.
                if(group.isOwnerOrManager(user.getName())) {
                    if (group.isOwner(AccountManager2.getInstance().getUsername()) &&  !group.isOwner(user.getName())) {
                        boolean isBan = group.isMemberBanSpeak(user.getName());
                        String banSpeakMsg = ResourceUtils.getString(v.getContext(),StringRes.cancel_ban);
                        if(!isBan)
                            banSpeakMsg = ResourceUtils.getString(v.getContext(),StringRes.ban_speak);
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
                    String banSpeakMsg = ResourceUtils.getString(v.getContext(),StringRes.cancel_ban);
                    if(!isBan)
                        banSpeakMsg = ResourceUtils.getString(v.getContext(),StringRes.ban_speak);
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
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.offline_pls_try_later)));
                break;
            case IQException.SERVER_INTERNAL_ERR:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.server_internal_error)));
                break;
            case IQException.TIMEOUT:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.op_timeout)));
                break;
            default:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.unknow_error)));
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
            activity.showToast(StringRes.file_is_empty_send_failed);
        else if(judgeResult==1)
            activity.showToast(StringRes.media_file_does_not);
        else if(judgeResult==2)
            activity.showToast(StringRes.file_size_over_limit);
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

    /**
     * This is read once from the system resources, when the class loads.
     */
    private final static float density = Resources.getSystem().getDisplayMetrics().density;

    public static void handleQRCode(String result, final IBaseActivity activity){
        // The progress dialog is shown before recognition starts. Parsing runs on the io scheduler
        // and the result is handled on the main thread.
        activity.showPGDialog(null, StringUtils.getStrByResId(StringRes.recognising_qr__code));
        final Activity actvity = activity.getActivity();
        Observable2.just(result)
                .flatMap(AkeyChatUtils::flatRecognisedQRCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AkeyChatUtils.generateUGCHandleSubscriber(activity,actvity,false,null));
    }

    private static ReactiveStream flatRecognisedQRCode(String result) throws Exception {
        return flatRecognisedQRCodeData(result);
    }

    // 按二维码类型解析二维码中的 JSON 数据
    public static Observable2<Object> handleQRCodeData(final JSONObject json){
        String type;
        String info;
        // A failure reading type or info gives the invalid-data result.
        try {
            Log.i(TAG, "scan qrcode result:" + json.toString());
            type = json.getString("type");
            info = json.getString("info");
        } catch (Exception e) {
            e.printStackTrace();
            return Observable2.create(emitter -> emitInvalidQRCodeData(emitter));
        }
        String name;
        // name is read on its own so that a failure there gives a separate missing-name result.
        try {
            name = json.getString("name");
        } catch (Exception e) {
            Log.w(TAG, "no user name");
            return Observable2.create(emitter -> emitMissingQRCodeName(emitter));
        }
        // The lookup order is: local contact, then the server by name, then the server by info. A
        // found stranger is cached in memory before it is emitted.
        if ("userinfo".equals(type)) {
            User user = null;
            if (name != null) {
                final User contact = UserManager.getInstance().getContacterByUserName(name);
                if (contact != null) {
                    return Observable2.create(emitter -> emitContact(contact, emitter));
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
                return Observable2.create(emitter -> emitUserNotFound(emitter));
            }
            String userName = user.getName();
            // Strangers are kept in memory so that later lookups by name find them.
            if (!UserManager.getInstance().contactersContainsKey(userName)) {
                UserManager.getInstance().addOneStrangerIntoRam(user);
            }
            final User foundUser = user;
            return Observable2.create(emitter -> emitQueriedUser(foundUser, emitter));
        }
        if ("groupinfo".equals(type)) {
            final Group localGroup = GroupManager.getInstance().getGroupBySimpleName(name);
            if (localGroup != null) {
                return Observable2.create(emitter -> emitLocalGroup(localGroup, emitter));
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
                        return Observable2.create(emitter -> emitServerGroup(serverGroup, emitter));
                    }
                    return Observable2.create(emitter -> emitGroupNotFound(emitter));
                }
                if (queryResult instanceof String) {
                    return Observable2.create(emitter -> emitGroupQueryResult(queryResult, emitter));
                }
            }
        } else {
            // Channels and bots are searched by inner id, and the entry matching name is then
            // picked from the results.
            if ("channelinfo".equals(type)) {
                return ChannelManager.getSingleton()
                        .searchChannelFromServer(name, Akeychat.ChannelQueryRequestType.ChannelInnerIdType)
                        .map(channels -> pickChannelByName(name, channels));
            }
            if ("botinfo".equals(type)) {
                return BotManager.getSingleton()
                        .searchBotFromServer(name, Akeychat.BotQueryRequestType.BotInnerIdType)
                        .map(bots -> pickBotByName(name, bots));
            }
            if ("url".equals(type)) {
                return Observable2.create(emitter -> emitQRCodeUrl(json, emitter));
            }
            if ("server".equals(type)) {
                // Logs whether this code runs on the main thread.
                Log.d("devx", "name is " + name + "***current thread is "
                        + (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()));
                return Observable2.create(emitter -> emitServerInfo(name, emitter));
            }
        }
        return Observable2.create(emitter -> emitUnsupportedQRCode(emitter));
    }


    public static void handleSelectUsers(final IBaseActivity activity, final Intent data, final ChatMessage chatMsg){
        Observable2.just(chatMsg)
                .map(AkeyChatUtils::getDeletedMessageHint)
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
        activity.showToast(StringRes.permission_deny_read_storage);
    }

    /**
     *  Android13 及以上用 READ_MEDIA_IMAGES 代替外部存储读写权限
     */
    public static boolean handlePermissionDenied(IBaseActivity activity, String hint, String permission, boolean showDialog) {
        // From API 33 the storage permissions are replaced by READ_MEDIA_IMAGES, along with the
        // matching hint, before anything is checked or recorded.
        if(Build.VERSION.SDK_INT>=33 && ("android.permission.READ_EXTERNAL_STORAGE".equals(permission)||"android.permission.WRITE_EXTERNAL_STORAGE".equals(permission))){
            hint = ResourceUtils.getString(activity.getActivity(),StringRes.new_boxtalk_request_store, AKApplication.getAppName());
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
                    message = StringRes.permission_storage;
                    break;
                case "android.permission.CAMERA":
                    message = StringRes.permission_camera;
                    break;
                case "android.permission.RECORD_AUDIO":
                    // 录音
                    message = StringRes.permission_audio;
                    break;
                case "android.permission.READ_MEDIA_AUDIO":
                    // An empty hint selects the _m variant of the audio text.
                    message = hint.isEmpty() ? StringRes.permission_storage_audio_m: StringRes.permission_storage_audio;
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
                    Drawable drawable = BroadcastHelper.get().getDrawable(DrawableRes.bg_white_12);
                    contentView.setBackground(drawable);
                    // applyDimension with COMPLEX_UNIT_PX returns 14 unchanged, and
                    // setTextSize(float) reads the value as sp, so the body text is 14sp.
                    contentView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 14, BroadcastHelper.get().getResources().getDisplayMetrics()));
                    int padding = DensityUtils.dipToPx(BroadcastHelper.get(),12);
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
            dialog.setTip(hint).setPositiveButton(ResourceUtils.getString(activity, StringRes.confirm), l)
                    .setNegativeButton(ResourceUtils.getString(activity, StringRes.cancel),
                            (v) -> confirmLogoutAction(dialog, accountInfo, currentCall, v))
                    .setCanceledOnTouchOutside(true).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
