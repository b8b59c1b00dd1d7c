/*
 * Extends IMMessage with the chat screens' extra data: encryption details, quoting, mentions,
 * shared pages, group votes, reviews and sign-ins, articles, cards, calls, red packets and
 * translation. Some values are derived from the inherited type and content. The red packet body
 * and the call info are parsed on first request and cached in their fields, and a card is parsed
 * when loadsCardInfo is called. Static helpers classify chat and message types by exact string.
 * Parcel transfer and clone carry only part of the state: writeToParcel and CREATOR must list the
 * same fields in the same order, and clone gives the copy its own lists and a rebuilt attachment.
 */
package ak.im.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

/**
 * A message as the chat screens show it.
 */
public class ChatMessage extends IMMessage implements Parcelable, Cloneable {
    private String unStableChatOwner;
    private String aKeyType;
    private long encryptVer;
    private boolean imageFile;
    /**
     * Starts true, so a new message gets checked unless a caller clears the flag. The flag is not
     * written to a Parcel, so a message rebuilt from one has it true again.
     */
    private boolean needCheckWhetherMsgExist = true;
    private boolean newTransform;
    private String msgStorage;
    private String replyInfo;
    private List<String> mBeAtJidsList;
    private String articleTitle;
    private String articleImg;
    private Akeychat.AKWebShare shareInfo;
    private Akeychat.MucVoteMessageInfo mVoteInfo;
    private Akeychat.MucReviewMessageInfo mReviewInfo;
    private Akeychat.MucSignInInfo inInfo;
    private ArrayList<ArticleMsgInfo> articlesInfo;
    private CardInfo cardInfo;
    private NotificationBean notificationBean;
    private CallInfo callInfo;
    private org.pjsip.pjsua2.app.CallLog callLog;
    private ApprovalNoticeInfo approvalNoticeInfo;
    private int translateStatus;
    private String content_translate;
    private ak.im.modules.redpacket.RedPacketMessageBody redPacketMessageBody;
    private app.redpacket.RedPacketTipsBody redPacketTipsBody;
    private String original_content;
    private boolean pPrivacy;
    private String bot_type;
    private String mimoTalkChatType;
    private String fromHD;

    /**
     * Leaves every field at its default; CREATOR uses this constructor and then assigns the
     * inherited fields directly.
     */
    public ChatMessage() {
    }

    /**
     * A message quotes another when it names the quoted message and what it showed.
     */
    public static boolean isRefMessage(String refUid, String refSrc, String refContent) {
        // Needs a non-empty refUid plus at least one of refSrc or refContent. For example, ("u1",
        // null, "hi") is a quote, while ("", "a.jpg", "hi") is not because the uid is missing.
        return !TextUtils.isEmpty(refUid) && (!TextUtils.isEmpty(refSrc) || !TextUtils.isEmpty(refContent));
    }

    /**
     * Every chat with one other party counts as single: all chat types except groups.
     */
    public static boolean isGeneralizedSingleMessage(String chatType) {
        // Compares exact strings, so null, "group" or a differently cased type gives false. A new
        // one-to-one chat type counts as single only once it is listed here.
        return "single".equals(chatType) || "unstable".equals(chatType) || "bot".equals(chatType)
                || "channel".equals(chatType) || "feedback".equals(chatType);
    }

    public static boolean isCallType(String type) {
        // Exact match against three call message types; null gives false.
        return "ak_call".equals(type) || "ak_mcu_call".equals(type) || "voip_call".equals(type);
    }

    /**
     * The chat key of the unstable (self-destructing) chat this message belongs to.
     */
    public String getUnStableChatOwner() {
        return unStableChatOwner;
    }

    public void setUnStableChatOwner(String unStableChatOwner) {
        this.unStableChatOwner = unStableChatOwner;
    }

    /**
     * The kind of key the message was encrypted with, empty when none.
     */
    public String getAKeyType() {
        return aKeyType;
    }

    public void setAKeyType(String aKeyType) {
        this.aKeyType = aKeyType;
    }

    public long getEncryptVer() {
        return encryptVer;
    }

    public void setEncryptVer(long encryptVer) {
        this.encryptVer = encryptVer;
    }

    /**
     * A file message whose file is an image.
     */
    public boolean isImageFile() {
        return imageFile;
    }

    public void setImageFile(boolean imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * Whether forwarding must first check that the message still exists.
     */
    public boolean isNeedCheckWhetherMsgExist() {
        return needCheckWhetherMsgExist;
    }

    public void setNeedCheckWhetherMsgExist(boolean needCheckWhetherMsgExist) {
        this.needCheckWhetherMsgExist = needCheckWhetherMsgExist;
    }

    /**
     * Sent as part of a bulk forward.
     */
    public boolean isNewTransform() {
        return newTransform;
    }

    public void setNewTransform(boolean newTransform) {
        this.newTransform = newTransform;
    }

    public String getMsgStorage() {
        return msgStorage;
    }

    public void setMsgStorage(String msgStorage) {
        this.msgStorage = msgStorage;
    }

    /**
     * "replyMe" when the message replies to me.
     */
    public String getReplyInfo() {
        return replyInfo;
    }

    public void setReplyInfo(String replyInfo) {
        this.replyInfo = replyInfo;
    }

    /**
     * JIDs of the members the message mentions (@).
     */
    public List<String> getmBeAtJidsList() {
        return mBeAtJidsList;
    }

    public void setmBeAtJidsList(List<String> mBeAtJidsList) {
        this.mBeAtJidsList = mBeAtJidsList;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    /**
     * Key of the picture of a shared article.
     */
    public String getArticleImg() {
        return articleImg;
    }

    public void setArticleImg(String articleImg) {
        this.articleImg = articleImg;
    }

    /**
     * The web page a "webpage" message shares.
     */
    public Akeychat.AKWebShare getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(Akeychat.AKWebShare shareInfo) {
        this.shareInfo = shareInfo;
    }

    /**
     * The group vote a "muc_vote" message is about.
     */
    public Akeychat.MucVoteMessageInfo getmVoteInfo() {
        return mVoteInfo;
    }

    public void setmVoteInfo(Akeychat.MucVoteMessageInfo mVoteInfo) {
        this.mVoteInfo = mVoteInfo;
    }

    /**
     * The group review a "muc_review" message is about.
     */
    public Akeychat.MucReviewMessageInfo getmReviewInfo() {
        return mReviewInfo;
    }

    public void setmReviewInfo(Akeychat.MucReviewMessageInfo mReviewInfo) {
        this.mReviewInfo = mReviewInfo;
    }

    /**
     * The group sign-in a sign-in message is about.
     */
    public Akeychat.MucSignInInfo getInInfo() {
        return inInfo;
    }

    public void setInInfo(Akeychat.MucSignInInfo inInfo) {
        this.inInfo = inInfo;
    }

    public ArrayList<ArticleMsgInfo> getArticlesInfo() {
        return articlesInfo;
    }

    public void setArticlesInfo(ArrayList<ArticleMsgInfo> articlesInfo) {
        this.articlesInfo = articlesInfo;
    }

    public boolean isMultipleArticleMsg() {
        // True only for two or more articles; a single article or a null list gives false.
        return articlesInfo != null && articlesInfo.size() > 1;
    }

    /**
     * The packet of a "redpocket" message, read from its JSON content on first use.
     */
    public ak.im.modules.redpacket.RedPacketMessageBody getRedPacketMessageBody() {
        // Parsing is tried only for "redpocket" messages that have content. A non-null result is
        // cached, so later changes to the content are not read again, while a null result leaves
        // the field empty and the next call parses again.
        if (redPacketMessageBody == null && "redpocket".equals(getType()) && getContent() != null) {
            redPacketMessageBody = new com.google.gson.Gson().fromJson(getContent(), ak.im.modules.redpacket.RedPacketMessageBody.class);
        }
        return redPacketMessageBody;
    }

    public app.redpacket.RedPacketTipsBody getRedPacketTipsBody() {
        return redPacketTipsBody;
    }

    public void setRedPacketTipsBody(app.redpacket.RedPacketTipsBody redPacketTipsBody) {
        this.redPacketTipsBody = redPacketTipsBody;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    /**
     * Reads a card's JSON: name, nickname, akeyid, photo_thumb_url, card_type and serverId.
     */
    public void loadsCardInfo(String json) {
        // A null parse result clears the previous card. Otherwise a new CardInfo replaces the old
        // one whole, and any key missing from the JSON leaves its field null.
        JSONObject o = JSON.parseObject(json);
        if (o == null) {
            cardInfo = null;
            return;
        }
        CardInfo info = new CardInfo();
        info.name = o.getString("name");
        info.nickname = o.getString("nickname");
        info.akeyId = o.getString("akeyid");
        info.avatarUrl = o.getString("photo_thumb_url");
        info.cardType = o.getString("card_type");
        info.serverId = o.getString("serverId");
        cardInfo = info;
    }

    public NotificationBean getNotificationBean() {
        return notificationBean;
    }

    public void setNotificationBean(NotificationBean notificationBean) {
        this.notificationBean = notificationBean;
    }

    public org.pjsip.pjsua2.app.CallLog getCallLog() {
        return callLog;
    }

    public void setCallLog(org.pjsip.pjsua2.app.CallLog callLog) {
        this.callLog = callLog;
    }

    public CallInfo getCallInfo() {
        // Parsing happens only for "voip_call" messages whose content starts like a JSON object. A
        // value set through setCallInfo, or one already parsed, is returned without parsing, and a
        // missing length reads as 0 through getLongValue.
        if (callInfo == null && "voip_call".equals(getType()) && getContent() != null && getContent().startsWith("{")) {
            JSONObject o = JSON.parseObject(getContent());
            callInfo = new CallInfo(o.getString("call_type"), o.getString("status"), o.getLongValue("length"));
        }
        return callInfo;
    }

    public void setCallInfo(CallInfo callInfo) {
        this.callInfo = callInfo;
    }

    public ApprovalNoticeInfo getApprovalNoticeInfo() {
        return approvalNoticeInfo;
    }

    public void setApprovalNoticeInfo(ApprovalNoticeInfo approvalNoticeInfo) {
        this.approvalNoticeInfo = approvalNoticeInfo;
    }

    public int getTranslateStatus() {
        return translateStatus;
    }

    public void setTranslateStatus(int translateStatus) {
        this.translateStatus = translateStatus;
    }

    public String getContent_translate() {
        return content_translate;
    }

    public void setContent_translate(String content_translate) {
        this.content_translate = content_translate;
    }

    public String getOriginal_content() {
        return original_content;
    }

    public void setOriginal_content(String original_content) {
        this.original_content = original_content;
    }

    /**
     * In an unstable chat: the sender asked that the message not be kept.
     */
    public boolean ispPrivacy() {
        return pPrivacy;
    }

    public void setpPrivacy(boolean pPrivacy) {
        this.pPrivacy = pPrivacy;
    }

    public String getBot_type() {
        return bot_type;
    }

    public void setBot_type(String bot_type) {
        this.bot_type = bot_type;
    }

    public String getMimoTalkChatType() {
        return mimoTalkChatType;
    }

    public void setMimoTalkChatType(String mimoTalkChatType) {
        this.mimoTalkChatType = mimoTalkChatType;
    }

    /**
     * The kind of sender the message came from, e.g. "bot".
     */
    public String getFromHD() {
        return fromHD;
    }

    public void setFromHD(String fromHD) {
        this.fromHD = fromHD;
    }

    public boolean isGif() {
        // Checks both the attachment's source URI and its file name, so a GIF is found even when
        // only one of them ends in .gif.
        return attachment != null && isGifPath(attachment.getSrcUri(), attachment.getFilename());
    }

    /**
     * Whether the quoted message's image is a GIF.
     */
    public boolean isRefGif() {
        // Works without an attachment too; in that case only the message's own refSrc is checked.
        return isGifPath(refSrc, attachment == null ? null : attachment.getRefSrc());
    }

    private static boolean isGifPath(String a, String b) {
        // The suffix test ignores case: e.g. "pic.GIF" matches, "gif.png" does not, and two nulls
        // give false.
        return (a != null && a.toLowerCase().endsWith(".gif")) || (b != null && b.toLowerCase().endsWith(".gif"));
    }

    /**
     * A received file message whose file has been downloaded.
     */
    public boolean msgRecvFileisDownloaded() {
        // The message status wins: "download" there returns true even without an attachment.
        // Otherwise the attachment's file status decides, and no attachment means false.
        if ("download".equals(status)) return true;
        return attachment != null && "download".equals(attachment.getFileStatus());
    }

    /**
     * A file message that carries a whole folder.
     */
    public boolean isDirectory() {
        // Needs an attachment whose getAkcType is "directory"; without an attachment the result is
        // false.
        return attachment != null && "directory".equals(attachment.getAkcType());
    }

    /**
     * Messages without a kind cannot be shown.
     */
    public boolean isSupportedMessage() {
        // Only the inherited type is checked: null or "" fails, and any other string passes, known
        // or not.
        return !TextUtils.isEmpty(type);
    }

    @Override
    public ChatMessage clone() throws CloneNotSupportedException {
        // super.clone copies fields by reference, so the mention and article lists each get a new
        // ArrayList. The elements inside those lists are still shared with the original.
        ChatMessage m = (ChatMessage) super.clone();
        if (mBeAtJidsList != null) m.mBeAtJidsList = new ArrayList<>(mBeAtJidsList);
        if (articlesInfo != null) m.articlesInfo = new ArrayList<>(articlesInfo);
        // The attachment is replaced with what Attachment.loads builds from the original's
        // dumps(true) form, instead of keeping the shared reference.
        if (attachment != null) m.attachment = Attachment.loads(attachment.dumps(true));
        return m;
    }

    @Override
    public String toString() {
        // Lists only the identifying and state fields, never the content.
        return "ChatMessage{id=" + id + ",uid=" + uniqueId + ",with=" + with + ",type=" + type + ",chat=" + chatType
                + ",dir=" + dir + ",status=" + status + ",seq=" + mSeqNO + "}";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * The attachment travels as its JSON form.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the Parcel layout: createFromParcel reads the same fields in the
        // same order. Adding, removing or reordering a field must be done in both places.
        dest.writeString(id);
        dest.writeString(uniqueId);
        dest.writeString(with);
        dest.writeString(from);
        dest.writeString(type);
        dest.writeString(chatType);
        dest.writeString(dir);
        dest.writeString(status);
        dest.writeString(readStatus);
        dest.writeString(security);
        dest.writeString(destroy);
        dest.writeString(timestamp);
        dest.writeString(time);
        dest.writeString(content);
        dest.writeString(mAttention);
        // The two longs, mSeqNO here and encryptVer below, must be read back with readLong at the
        // same positions.
        dest.writeLong(mSeqNO);
        dest.writeString(refUid);
        dest.writeString(refSrc);
        dest.writeString(refContent);
        dest.writeString(unStableChatOwner);
        dest.writeLong(encryptVer);
        // The attachment goes last and may be null; a null string tells the reader to leave the
        // attachment unset.
        dest.writeString(attachment == null ? null : attachment.dumps(true));
    }

    /**
     * Rebuilds a message by setting the inherited fields directly rather than through setters.
     */
    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            // Fields that writeToParcel leaves out, such as aKeyType, imageFile, replyInfo and
            // pPrivacy, come back at their defaults, and needCheckWhetherMsgExist comes back true.
            // callInfo and the red packet body start null but can be parsed again from the content
            // on request.
            ChatMessage m = new ChatMessage();
            m.id = in.readString();
            m.uniqueId = in.readString();
            m.with = in.readString();
            m.from = in.readString();
            m.type = in.readString();
            m.chatType = in.readString();
            m.dir = in.readString();
            m.status = in.readString();
            m.readStatus = in.readString();
            m.security = in.readString();
            m.destroy = in.readString();
            m.timestamp = in.readString();
            m.time = in.readString();
            m.content = in.readString();
            m.mAttention = in.readString();
            m.mSeqNO = in.readLong();
            m.refUid = in.readString();
            m.refSrc = in.readString();
            m.refContent = in.readString();
            m.unStableChatOwner = in.readString();
            m.encryptVer = in.readLong();
            String att = in.readString();
            // Attachment.loads runs only when a string is present, so a message sent without an
            // attachment keeps a null one.
            if (att != null) m.attachment = Attachment.loads(att);
            return m;
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
