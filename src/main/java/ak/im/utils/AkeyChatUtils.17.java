package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.AKTopic;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.CheckImgResult;
import ak.im.module.Group;
import ak.im.module.ImageTokenResult;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.ApprovalNotificationManger;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.text.TextUtils;

import ak.im.event.ToastEvent;
import observer.ApiObserver;
import res.StringRes;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import td.l_2;

public final class AkeyChatUtils {
    private static String TAG = AkeyChatUtils.class.getSimpleName();
    private static Context appContext = AKApplication.context;

    public static void checkNickName(final wa.b_2<ImageTokenResult> tokenObserver, final wa.b_2<CheckImgResult> checkObserver, JSONArray params, final String scene, Object destAkeyObject, boolean needPassword, final l_2<Boolean, String> callback) {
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
            sceneArgsJson.put("triggerUserPhone", crypto.CryptoUtil.encrypt(me.getPhone(), key, iv));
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
                sceneArgsJson.put("targetUserPhone", crypto.CryptoUtil.encrypt(otherUser.getPhone(), key, iv));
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
                .subscribeOn(ed.b_2.io()).observeOn(gc.a_2.mainThread()).as(tokenObserver).subscribe(new ApiObserver<ImageTokenResult>() {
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
                        checkNickName(itk, requestJson.toJSONString(), needPassword).subscribeOn(ed.b_2.io()).observeOn(gc.a_2.mainThread()).as(checkObserver).subscribe(new ApiObserver<CheckImgResult>() {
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
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringRes.file_can_not_sendto_customeservice));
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
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.channel_not_support_the_msg)));
                    return;
                }
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
            intent.putExtra("purpose", purpose);
            startChatIntent(activity, intent);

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

    private static int defaultValue = 55;
    /**
     * Read once at class load from the system resources, not from the app context.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;
    private static final Canvas canvas = new Canvas();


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
