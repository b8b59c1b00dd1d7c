package app.im.task;

import android.text.TextUtils;

import ak.im.event.ChatMessageFlags;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;

/**
 * Fetches the image of a picture message (or of the message it quotes) that is not on the device
 * yet. When it is there, its path is cached for the message and the message's row is refreshed, so
 * the chat shows the image.
 */
public class ChatImageLoadTask extends BaseAsyncTask<Void, Void, String> {
    private final boolean skipResize;
    private ChatMessage currentMsg;
    private boolean isRefMsg;
    private int[] wh;

    public ChatImageLoadTask(boolean skipResize) {
        this.skipResize = skipResize;
    }

    public void setCurrentMsg(ChatMessage msg) {
        this.currentMsg = msg;
    }

    public void setIsRefMsg(boolean isRef) {
        this.isRefMsg = isRef;
    }

    /** The size the image is shown in. */
    public void setWH(int[] wh) {
        this.wh = wh;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (currentMsg == null) return null;
        if (isRefMsg) return FileUtil.downloadReferenceMsgAttach(currentMsg, !skipResize);
        return FileUtil.downloadImageSource(currentMsg) ? FileUtil.getImgPath(currentMsg) : null;
    }

    @Override
    protected void onPostExecute(String path) {
        if (TextUtils.isEmpty(path)) {
            Log.w("ChatImageLoadTask", "image of " + (currentMsg == null ? null : currentMsg.getUniqueId()) + " not loaded");
            return;
        }
        GlideImageManager.getInstance().addCachedPath(currentMsg.getUniqueId(), isRefMsg, path);
        EventBusUtils.sendEvent(new ChatMessageFlags(currentMsg, false, false));
    }
}
