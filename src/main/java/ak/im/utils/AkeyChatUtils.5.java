package ak.im.utils;

import ak.application.AKApplication;
import ak.event.FindBoxFailedEvent;
import ak.event.NeedShowHintFromServerException;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKImageInfo;
import ak.im.module.AKSessionBean;
import ak.im.module.AppAction;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IQException;
import ak.im.module.Server;
import ak.im.module.ThirdAppInfo;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.BoxTalkActivitedActivity;
import ak.im.ui.activity.ChooseEnterpriseActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.uitls.AKCCheckPoint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.zxing.CaptureActivity;
import dc.z;

import common.Base64Codec;
import common.CommonStrings;

import ak.im.event.AlertDismissedEvent;
import ak.im.event.EmptyMarker6;
import ak.im.event.TextEvent;
import ak.im.event.ToastEvent;
import observer.ApiObserver;
import ak.im.res.BroadcastHelper;
import res.ColorRes;
import ak.im.res.DrawableRes2;
import res.StringRes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class AkeyChatUtils {
    private static String TAG = "AkeyChatUtils";

    public static ApiObserver<Akeychat.OpBaseResult> opResultObserver;


    private static Context appContext = AKApplication.context;
    private static int defaultValue = 55;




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
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.illegal_app_id)));
            return null;
        }
        String contentType = js.getString("ak_share_content_type");
        if (TextUtils.isEmpty(contentType)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.not_supported_share_content)));
            return null;
        } else {
            if (!"webpage".equals(contentType)) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.not_supported_share_content)));
                return null;
            }
        }

        String webTitle = js.getString("ak_share_web_title");
        if (TextUtils.isEmpty(webTitle)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.share_web_info_error)));
            return null;
        }
        String webUrl = js.getString("ak_share_web_url");
        if (TextUtils.isEmpty(webUrl)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.share_web_info_error)));
            return null;
        }
        String webDes = js.getString("ak_share_web_des");
        if (TextUtils.isEmpty(webTitle)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.share_web_info_error)));
            return null;
        }

        ThirdAppInfo nti = MessageManager.getInstance().getThirdAppInfo(appId);
        if (nti == null) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.illegal_app_id)));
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
            public void onSubscribe(hc.b_2 disposable) {
                super.onSubscribe(disposable);
                if (iba != null) {
                    // The progress dialog is shown only when subscribed on the main thread;
                    // otherwise no dialog appears.
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        iba.showPGDialog(null, StringUtils.getStrByResId(StringRes.please_wait), true);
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
            attachment.setWidth(akImageInfo.width + CommonStrings.getEmptyString());
            attachment.setHeight(akImageInfo.height + CommonStrings.getEmptyString());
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
        String result = idPhotoPath + ".thumb";
        return result;
    }


    /**
     * The result type decides the next screen. A null result only dismisses the progress dialog,
     * and needFinish closes the current activity before any navigation starts.
     */
    public static dc.g0_2<Object> generateUGCHandleSubscriber(IBaseActivity ibash, Activity currentActivity,
                                                                         final boolean needFinish,
                                                                         final String purpose) {
        return new ApiObserver<Object>() {
            // The same listener serves both dialog buttons; from the scanner it also posts
            // EmptyMarker6.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 弹窗退出
                    ibash.dismissAlertDialog();
                    if (currentActivity instanceof CaptureActivity) {
                        EventBusUtils.sendEvent(new EmptyMarker6());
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
                bytes = Base64Codec.decode(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bitmap bitmap = ImageUtil.bytesToBitmap(bytes);
            return bitmap;
        } else {
            return null;
        }
    }

    public static z<Bitmap> getBitmapByBase64DataWithRX(String data) {
        return z.just(data).flatMap(value -> loadQrBitmap(data, value));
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
                    name.append(StringUtils.getStrByResId(StringRes.caesura_sign));//添加顿号
                } else {//添加句号
                    name.append(StringUtils.getStrByResId(StringRes.full_stop));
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
        int chatTextColor = currentActivity.getResources().getColor(ColorRes.black_33);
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
                chatName.setText(StringUtils.getStrByResId(StringRes.caesura_sign));//添加顿号
                chatName.setTextColor(chatTextColor);
                chatName.setTextSize(TypedValue.COMPLEX_UNIT_PX, chatNameSize);
                list.add(chatName);
            } else if (i == size - 1){//添加句号
                chatName = new TextView(currentActivity);
                chatName.setText(StringUtils.getStrByResId(StringRes.full_stop));
                chatName.setTextColor(chatTextColor);
                chatName.setTextSize(TypedValue.COMPLEX_UNIT_PX, chatNameSize);
                list.add(chatName);
            }


        }

        return list;
    }

}
