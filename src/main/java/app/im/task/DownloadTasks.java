package app.im.task;

import android.util.Pair;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.Md5Util;

/** Fetches attachments of received messages in the background. */
public class DownloadTasks {
    private static final String TAG = "DownloadTasks";

    /**
     * Downloads the audio of a voice message into the user's audio folder; when done the message's
     * attachment points at the file and the message is saved with it.
     */
    public static void downloadAudio(ChatMessage message) {
        if (message == null || message.getAttachment() == null) return;
        new Thread(() -> {
            Attachment att = message.getAttachment();
            String key = att.getKey() == null ? att.getSrcUri() : att.getKey();
            String target = FileUtil.getUserAudioPath() + Md5Util.MD5Encode(key);
            Pair<String, Boolean> url = FileUtil.getDownloadUrlByAtt(att, att.getAntiShot() == 0);
            byte[] data = HttpURLTools.getBytesFromHttpsUrl(url.first, 60 * 1000, AccountManager2.getInstance().getAccessToken(),
                    AccountManager2.getInstance().getServerIdFromChatMessage(message), url.second);
            if (data == null || data.length == 0 || !ImageUtil.saveFile(data, target)) {
                Log.w(TAG, "audio of " + message.getUniqueId() + " not downloaded");
                return;
            }
            att.setSrcUri(target);
            MessageManager.getInstance().updateMsgStorageAndAttachment(message.getUniqueId(), message.getMsgStorage(), att.dumps(true));
            Log.i(TAG, "audio of " + message.getUniqueId() + " downloaded");
        }, "download-audio").start();
    }
}
