package ak.im.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import ak.application.AKApplication;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;

/**
 * Keeps the chat that a push or notification asked to open until the main screen can open it.
 */
public class IntentManager {
    private static final String TAG = "IntentManager";
    private static final IntentManager singleton = new IntentManager();

    /** A chat to open: the extras carry "message.prop.with" and "message.prop.chattype". */
    public static class PendingChat {
        public final HashMap<String, Object> extras = new HashMap<>();
    }

    private PendingChat currentChatIntent;

    public static IntentManager getSingleton() {
        return singleton;
    }

    public PendingChat getCurrentChatIntent() {
        return currentChatIntent;
    }

    public void setCurrentChatIntent(PendingChat chat) {
        this.currentChatIntent = chat;
    }

    /** Takes the chat named by the payload of a vendor push (JSON with "with" and "chattype"). */
    public void handleHuaWeiPushEvent(Context context, String pushMsg) {
        if (TextUtils.isEmpty(pushMsg)) return;
        try {
            JSONObject o = JSON.parseObject(pushMsg);
            String with = o.getString("with");
            if (TextUtils.isEmpty(with)) return;
            PendingChat chat = new PendingChat();
            chat.extras.put("message.prop.with", with);
            chat.extras.put("message.prop.chattype", o.containsKey("chattype") ? o.getString("chattype") : "single");
            currentChatIntent = chat;
        } catch (Exception e) {
            Log.w(TAG, "push payload unreadable," + e.getMessage());
        }
    }

    /** Opens the pending chat, if any, from the screen on top. */
    public void handleChatIntent() {
        PendingChat chat = currentChatIntent;
        Activity top = AKApplication.getTopActivity();
        if (chat == null || top == null) return;
        currentChatIntent = null;
        String with = (String) chat.extras.get("message.prop.with");
        String chatType = (String) chat.extras.get("message.prop.chattype");
        if ("feedback".equals(chatType)) {
            AkeyChatUtils.startFeedBackActivity(top, with, "", null);
        } else {
            AkeyChatUtils.startChatActivity(top, with, null, chatType, null, null);
        }
    }

    /** Opens the pending chat when it came from a call push; other pushes wait for the main screen. */
    public void checkAVPushIntent() {
        PendingChat chat = currentChatIntent;
        if (chat != null && Boolean.TRUE.equals(chat.extras.get("av_push"))) handleChatIntent();
    }
}
