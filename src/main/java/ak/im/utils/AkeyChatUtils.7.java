package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.AppAction;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.ThirdAppInfo;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import app.im.task.BackgroundTask;
import ak.im.ui.activity.AChatActivity;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import androidx.core.content.FileProvider;

import androidscheduler.AndroidSchedulers;

import codec.Base64Codec;
import codec.CommonStrings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.tbruyelle.rxpermissions2.RxPermissions;

import ak.im.event.EmptyMarker2;
import ak.im.event.GroupHolder2;
import ak.im.event.ReceivedMessage;
import ak.im.event.ToastEvent;

import observer.ApiObserver;

import reactive.Observable2;

import ak.im.res.BroadcastHelper;
import res.DrawableRes;
import res.StringRes;

import scheduler.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 *@function 系统的一些和akeychat业务有关的实用工具类
 */
public final class AkeyChatUtils {

    private static String TAG = AkeyChatUtils.class.getSimpleName();
    private static Context appContext = AKApplication.appContext;
    private static final Canvas canvas = new Canvas();
    private static int defaultValue = 55;
    public static Uri getUriByFileProvider(Context context, File file) {
        if (file == null){
            return null;
        }
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= 24) {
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
                    return isSecurity?DrawableRes.bkey_normal:DrawableRes.bkey_gray;
                }else if(user.getBindingID()!=null&&user.getBindingID().contains("akey.tf")){
                    return  isSecurity?DrawableRes.tkey_normal:DrawableRes.tkey_gray;
                }else if(user.getBindingID()!=null&&user.getBindingID().contains("akey.sw")){
                    return  isSecurity?DrawableRes.ic_solid_s_shield:DrawableRes.skey_gray;
                }else if(user.getBindingID()!=null&&(user.getBindingID().contains("akey.usb")||user.getBindingID().contains("@"))){
                    return  isSecurity?DrawableRes.ukey_normal:DrawableRes.ukey_gray;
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
                    dialog.setTip(ResourceUtils.getString(context, StringRes.go_to_play_failed_hint));
                    dialog.setPositiveButton(ResourceUtils.getString(context, StringRes.ok), v->cancelDialogClick(dialog,v));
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
            baseWindow.showPGDialog(StringRes.please_wait);
            Observable2.just("ban or cancel").map(s -> setGroupMemberBanSpeak(references, member, isCancel, s))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new ApiObserver<String>() {
                        @Override
                        public void onError(Throwable t) {
                            super.onError(t);
                            baseWindow.dismissPGDialog();
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.failed));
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
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.success));
                                EventBusUtils.sendEvent(new GroupHolder2(references));
                            } else if (s == null || "failed".equals(s)) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.failed));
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
                String base64Str = CommonStrings.hexToString(akData);
                String resultStr = null;
                try {
                    resultStr = new String(Base64Codec.decode(base64Str.getBytes("utf-8")));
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
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.illegal_app_id)));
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
                                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.illegal_app_id)));
                                        return;
                                    }
                                    if (finalResultObj.containsKey("ak_share_targets")){
                                        AKeyDialog confirmDialog = new AKeyDialog(activity);
                                        confirmDialog.setTip(finalResultObj.getString("ak_share_targets"))
                                                .setPositiveButton(ResourceUtils.getString(activity, StringRes.confirm), v -> {
                                                    confirmDialog.dismiss();
                                                    Observable2.timer(0, TimeUnit.MILLISECONDS,Schedulers.io()).subscribe(l-> sendToTargets(finalResultObj,l));
                                                })
                                                .setNegativeButton(ResourceUtils.getString(activity, StringRes.cancel), v -> cancelDialogClick(confirmDialog, v))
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
                                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.send_complete)));
                                }
                            });
                }
            }
        }
    }


    public static void handleCameraDenied(IBaseActivity baseWindow){
        String msg = ResourceUtils.getString(baseWindow.getContext(), StringRes.boxtalk_request_camera, AKApplication.getAppName());
        baseWindow.showNotificationLimitHint(msg);
    }

    public static void handleCopyGroupClick(Group group, IBaseActivity baseWindow) {
        ApiObserver<Akeychat.OpBaseResult> akObserver = new ApiObserver<Akeychat.OpBaseResult>() {

            @Override
            public void onError(Throwable e) {
                EventBusUtils.sendEvent(new EmptyMarker2());
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Akeychat.OpBaseResult opBaseResult) {
                if (opBaseResult != null && opBaseResult.getReturnCode() == 0) {
                    //do_nothing
                } else {
                    EventBusUtils.sendEvent(new EmptyMarker2());
                    if (opBaseResult != null) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(opBaseResult.getDescription()));
                    } else {
                        Log.w(TAG, "ret is null");
                        EventBusUtils.sendEvent(StringUtils.getStrByResId(StringRes.net_err_op_failed));
                    }
                }
            }
        };
        if (!baseWindow.isDestroyed()) {
            baseWindow.showPGDialog(null, ResourceUtils.getString(baseWindow.getContext(), StringRes.copying_mixin), false, true);
        }
        GroupManager.getInstance().copyOneGroupWithRx(group.getName(), "create")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(akObserver);

        logNormalAppAction(true, group.getName(), AppAction.APP_ACTION_5, "", 0);
    }

    private static void submitGroupDescription(AKeyDialog akeyDialog, String text, IBaseActivity baseWindow, View v) {
        akeyDialog.dismiss();
        BackgroundTask backgroundTask = new BackgroundTask(() -> destroyGroupByName(text), StringRes.desing_group, true,baseWindow);
        backgroundTask.execute(new String[]{"des-group"});
    }
    /**
     * 查看当退出的情况，退出登录 或者是退出应用
     * @param context
     */
    public static void handleExitProgress(ActivitySupport context, IBaseActivity baseWindow, String journalName , boolean needsChecked) {
        AccountManager2.getInstance().clearAccountDataWhenExit();
        AKeyDialog akeyDialog = new AKeyDialog(context);
        View.OnClickListener submitListener = v->exitAppWithLog(akeyDialog,context,baseWindow,needsChecked,v);
        try {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (isAllowed()&&needsChecked) {
                akeyDialog.setTip(journalName).setJournal(ResourceUtils.getString(context,StringRes.upload_log_auto))
                        .setPositiveButton(ResourceUtils.getString(context,StringRes.know), submitListener)
                        .setNegativeButton(ResourceUtils.getString(context,StringRes.cancel), v->cancelLogoutOnClick(akeyDialog,call,v))
                        .setCanceledOnTouchOutside(true).show();
            } else {
                akeyDialog.setTip(journalName).setPositiveButton(ResourceUtils.getString(context,StringRes.confirm), submitListener)
                        .setNegativeButton(ResourceUtils.getString(context,StringRes.cancel), v->cancelLogoutOnTap(akeyDialog,call,v))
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
        String msg = ResourceUtils.getString(baseWindow.getContext(),StringRes.boxtalk_request_store, AKApplication.getAppName());
        boolean isBtnClick = handlePermissionDenied(baseWindow,msg,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,true);
        boolean judgePermissonFlag = judgeThePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (activity instanceof ChatActivity || activity instanceof GroupChatActivity) {
            if (activity instanceof ChatActivity) {
                if (AkeyChatUtils.isAKeyAssistant(userName)) {
                    User userInfo = UserManager.getInstance().getUserInfoByName(userName);
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                            String.format(ResourceUtils.getString(baseWindow.getContext(),StringRes.un_customer_service_sendfile),
                                    userInfo.getDisplayName())));
                    return;
                }
            }

            BaseChatActivity chatActivity = (BaseChatActivity) activity;
            String destroy = chatActivity.getDestroy();
            if ("burn_after_read".equals(destroy) || "antiShot".equals(destroy)) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(baseWindow.getContext(),
                        StringRes.files_not_suport_burn)));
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
                                startFilePickIfGranted(baseWindow, granted));
                    } else {
                        requestPer.request(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> startFilePickIfGranted(baseWindow, granted));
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
                                startFilePickOnPermission(baseWindow, granted));
                    } else {
                        requestPer.request(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> startFilePickOnPermission(baseWindow, granted));
                    }
                }
            }
        } else if (activity instanceof NewBroadcastActivity) {
            NewBroadcastActivity newBroadcastActivity =(NewBroadcastActivity)activity;
            String destroy = newBroadcastActivity.getDestroy();
            if ("burn_after_read".equals(destroy) || "antiShot".equals(destroy)) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(baseWindow.getContext(),
                        StringRes.files_not_suport_burn)));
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
}
