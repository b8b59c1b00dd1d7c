package ak.worker;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.Message;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import app.network.ChunkFileRequestBody;
import app.network.PutFileService;
import app.network.RetrofitCallback;
import app.network.RetrofitRequestBodies;
import app.network.WholeFileRequestBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * The common part of sending one chat message: the message is stored and put at the head of its
 * session before it goes out; a file message first uploads its file (in the chunks the server handed
 * out for it, or whole) and then sends the stanza that names it.
 */
public abstract class BaseMessageHandler {
    private static final String TAG = "BaseMessageHandler";

    protected final boolean isOffline;
    protected final String uniqueId;
    protected ChatMessage message;
    protected Attachment attachment;
    protected Message xmppMessage;
    protected AbstractSendCallback callback;
    /** The key of the message in the forward table while it is being forwarded. */
    protected String transformKey;
    /** 1 own chat, 2 one-to-one, 3 channel, 4 group, 5 bot. */
    protected int sessionType;
    protected AKeyManager.AttachEncryptInfo attachEncryptInfo;
    /** The chunk ids that the server handed out for a seaweedfs upload. */
    protected Akeychat.GetSeaweedfsUploadTokenResponse seaweedUploadToken;
    protected String qiniuUploadToken;

    public BaseMessageHandler(boolean offline, ChatMessage msg, AbstractSendCallback callback) {
        this.isOffline = offline;
        this.message = msg;
        this.callback = callback;
        this.uniqueId = msg != null ? msg.getUniqueId() : "";
        this.transformKey = uniqueId;
        this.attachment = msg != null ? msg.getAttachment() : null;
    }

    public BaseMessageHandler(boolean offline, String uniqueId) {
        this.isOffline = offline;
        this.uniqueId = uniqueId;
        this.transformKey = uniqueId;
    }

    public abstract void execute();

    /** The key that a text is encrypted with, when the handler has one of its own. */
    protected AKeyManager.KeyInfo getKeyInfo() {
        return null;
    }

    protected AKeyManager.AttachEncryptInfo getAttachEncryptInfo() {
        return attachEncryptInfo;
    }

    /** Gets what the file store needs for the upload (e.g. the chunk ids); nothing by default. */
    protected void initToken(String ver, long targetServerId) {
    }

    /** Sends the stanza once the file is in the store. */
    protected void dispatchSend() {
    }

    /** Stores the text message and puts it at the head of its session before it goes out. */
    protected void prepareSend() {
        ChatMessage m = message != null ? message : MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
        if (m == null) return;
        message = m;
        MessageManager.getInstance().saveIMMessage(m);
        SessionManager.getInstance().onMessage(m, false);
    }

    /** The same for a file message. */
    protected void prepareSession() {
        prepareSend();
    }

    /** A message whose session can not be sent to is given up. */
    protected void onIllegalSession() {
        message.setStatus("error");
        MessageManager.getInstance().saveIMMessage(message);
        if (callback != null) callback.onSentResult(message, null);
    }

    /** Whether the file is in the store already (e.g. a forwarded file), so no upload is needed. */
    protected boolean canTransmit() {
        return attachment != null && !TextUtils.isEmpty(attachment.getKey());
    }

    /** The file's type travels with the stanza, so the receiver can tell it before the body. */
    protected void addExtraProperties() {
        if (attachment != null && attachment.getFileType() != null) {
            MessageManager.addProperty(xmppMessage, "message.prop.filetype", attachment.getFileType());
        }
    }

    /** Whether the file key is derived per file (the newer encryption of attachments). */
    protected boolean shouldUseEncryptV2(Attachment att, ChatMessage msg) {
        return AccountManager2.getInstance().isUseNewEncryptFile() && att != null && !TextUtils.isEmpty(att.getFileKeyBase64());
    }

    /** Group messages go as groupchat; a forwarded file names where the file is kept. */
    protected void setupMessage(Message m, String type, boolean transmit) {
        if ("group".equals(message.getChatType())) m.setType(Message.Type.groupchat);
        if (transmit) MessageManager.addProperty(m, "message.prop.msgstorage", message.getMsgStorage());
    }

    /**
     * Uploads the file of the attachment into the collection of the app server's file store, then
     * sends the stanza. Progress goes to the callback; a failure marks the message as failed.
     */
    protected void uploadFile(String collect, Akeychat.ChatType chatType, String cloudFS) {
        new Thread(() -> {
            try {
                initToken(message.getAKeyType(), 0L);
                File file = new File(attachment.getSrcUri());
                String key = upload(collect, file);
                attachment.setKey(key);
                message.setMsgStorage(key);
                dispatchSend();
            } catch (Exception e) {
                Log.w(TAG, "upload of " + uniqueId + " failed," + e.getMessage());
                message.setStatus("error");
                MessageManager.getInstance().saveIMMessage(message);
                if (callback != null) callback.onSentResult(message, null);
                MessageManager.remindSendEventFinish(message);
            }
        }, "upload-" + uniqueId).start();
    }

    private String upload(String collect, File file) throws Exception {
        String baseUrl = AccountManager2.getInstance().getBaseURL();
        PutFileService service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(HttpURLTools.getOkHttpClientBuilder(baseUrl, AccountManager2.getInstance().getAccessToken(), false).build())
                .build()
                .create(PutFileService.class);
        Map<String, String> params = new HashMap<>();
        params.put("name", file.getName());
        if (!TextUtils.isEmpty(qiniuUploadToken)) params.put("token", qiniuUploadToken);
        RetrofitCallback<String> progress = new RetrofitCallback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }

            @Override
            public void onSuccess(Call<String> call, Response<String> response) {
            }

            @Override
            public void onLoading(long total, long done) {
                if (callback != null) callback.reportProgress(done, total, message);
            }
        };
        List<String> fids = seaweedUploadToken == null ? null : seaweedUploadToken.getChunkfidListList();
        if (fids == null || fids.isEmpty()) {
            String path = "files/" + collect + "/" + uniqueId;
            Response<String> r = service.putBodyFile(path, params, new WholeFileRequestBody(file, progress)).blockingFirst();
            if (!r.isSuccessful()) throw new IllegalStateException("upload answered " + r.code());
            return path;
        }
        long chunk = seaweedUploadToken.getChunksize() > 0 ? seaweedUploadToken.getChunksize() : file.length();
        long offset = 0;
        for (String fid : fids) {
            long len = Math.min(chunk, file.length() - offset);
            if (len <= 0) break;
            Response<String> r = service.putBodyFile(fid, params,
                    new ChunkFileRequestBody(file, offset, len, false, "application/octet-stream", progress)).blockingFirst();
            if (!r.isSuccessful()) throw new IllegalStateException("chunk upload answered " + r.code());
            offset += len;
        }
        return TextUtils.join(",", fids);
    }
}
