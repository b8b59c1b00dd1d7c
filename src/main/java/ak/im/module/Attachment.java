/*
 * Holds one attachment's fields in private members and converts them to and from a fastjson
 * JSONObject. loads builds a fresh instance key by key and fills absent keys with defaults. dumps
 * writes the same keys back. Only refSeq and refCanShow, and the dumps(false) case, need special
 * handling so that a round trip keeps their meaning. Width and height are kept as text and turned
 * into numbers only by their getters. Nothing is shared between instances; each message owns its
 * own copy.
 */
package ak.im.module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The file part of a message (image, audio, video, file, folder, article or quote) and where it is
 * kept, locally and on the server. It travels inside messages as JSON (dumps, loads).
 */
public class Attachment {
    private String srcUri;
    private String thumbUri;
    private String originUri;
    private String key;
    private String originKey;
    private String filename;
    private String folderName;
    private String fileType;
    private String akcType;
    private int attType;
    /**
     * size, fileSize and thumbSize are free text; nothing in this class parses or checks them.
     */
    private String size;
    private String fileSize;
    private String thumbSize;
    /**
     * Stored as text because they travel as JSON strings; getWidth and getHeight turn them into
     * int through toInt.
     */
    private String width;
    private String height;
    private int audioLength;
    private String fileStatus;
    private int antiShot;
    private String noshotEffect;
    private int originTextLen;
    private boolean readOnly;
    private boolean sendReadOnly;
    private int verson;
    private String fileKeyBase64;
    private String refUid;
    private String refSrc;
    private String refMsgType;
    /**
     * Stays null unless loads finds the key or setDLPInfo sets it, and dumps writes it only when
     * it has at least one non-null field.
     */
    private ak.im.modules.dlp.DLPInfo dlpInfo;
    /**
     * -1 means no quoted message; loads restores it when refSeq is absent, so a plain message
     * never reads as quoting sequence 0.
     */
    private long refSeq = -1L;
    private String refBody;
    private byte[] refMsgHead;
    /**
     * Starts true so that JSON without refCanShow loads as showable.
     */
    private boolean refCanShow = true;
    private String articleTitle;
    private String articleTitleImg;
    private String articleDescription;
    private String articleContentUrl;

    /**
     * Reads the JSON that dumps wrote.
     */
    public static Attachment loads(String json) {
        // A null or empty string, or text that parses to no object, yields an attachment with only
        // the field defaults: refSeq -1, refCanShow true, everything else null, 0 or false. The
        // result is never null.
        Attachment a = new Attachment();
        JSONObject o = TextUtils.isEmpty(json) ? null : JSON.parseObject(json);
        if (o == null) return a;
        a.srcUri = o.getString("srcUri");
        a.thumbUri = o.getString("thumbUri");
        a.originUri = o.getString("originUri");
        a.key = o.getString("key");
        a.originKey = o.getString("originKey");
        a.filename = o.getString("filename");
        a.folderName = o.getString("folderName");
        a.fileType = o.getString("fileType");
        a.akcType = o.getString("akcType");
        // getIntValue and getBooleanValue give 0 and false for a missing key, so older JSON
        // without attType, audioLength, antiShot and the like still loads.
        a.attType = o.getIntValue("attType");
        a.size = o.getString("size");
        a.fileSize = o.getString("fileSize");
        a.thumbSize = o.getString("thumbSize");
        a.width = o.getString("width");
        a.height = o.getString("height");
        a.audioLength = o.getIntValue("audioLength");
        a.fileStatus = o.getString("fileStatus");
        a.antiShot = o.getIntValue("antiShot");
        a.noshotEffect = o.getString("noshotEffect");
        a.originTextLen = o.getIntValue("originTextLen");
        a.readOnly = o.getBooleanValue("readOnly");
        a.sendReadOnly = o.getBooleanValue("sendReadOnly");
        a.verson = o.getIntValue("verson");
        a.fileKeyBase64 = o.getString("fileKeyBase64");
        a.refUid = o.getString("refUid");
        a.refSrc = o.getString("refSrc");
        a.refMsgType = o.getString("refMsgType");
        // Read only when present; otherwise dlpInfo stays null, which matches dumps leaving out an
        // empty one.
        if (o.containsKey("dlpInfo")) a.dlpInfo = o.getObject("dlpInfo", ak.im.modules.dlp.DLPInfo.class);
        // {"refSeq":12} gives 12, and {} gives -1 rather than the 0 that getLongValue would
        // return.
        a.refSeq = o.containsKey("refSeq") ? o.getLongValue("refSeq") : -1L;
        a.refBody = o.getString("refBody");
        // Reads back the byte array that dumps put under refMsgHead, in the text form fastjson
        // gave it.
        a.refMsgHead = o.getBytes("refMsgHead");
        // {} gives true, {"refCanShow":false} gives false, and {"refCanShow":true} gives true.
        a.refCanShow = !o.containsKey("refCanShow") || o.getBooleanValue("refCanShow");
        a.articleTitle = o.getString("articleTitle");
        a.articleTitleImg = o.getString("articleTitleImg");
        a.articleDescription = o.getString("articleDescription");
        a.articleContentUrl = o.getString("articleContentUrl");
        return a;
    }

    /**
     * This attachment as JSON. With withLocal false the paths and state that only mean something
     * on this device (srcUri, thumbUri, fileStatus) are left out, as for a message that leaves it.
     */
    public String dumps(boolean withLocal) {
        JSONObject o = new JSONObject();
        // With withLocal false these three keys are left out, so a copy loaded from that JSON has
        // null srcUri, thumbUri and fileStatus. The receiver has to fill them in itself.
        if (withLocal) {
            o.put("srcUri", srcUri);
            o.put("thumbUri", thumbUri);
            o.put("fileStatus", fileStatus);
        }
        o.put("originUri", originUri);
        o.put("key", key);
        o.put("originKey", originKey);
        o.put("filename", filename);
        o.put("folderName", folderName);
        o.put("fileType", fileType);
        o.put("akcType", akcType);
        o.put("attType", attType);
        o.put("size", size);
        o.put("fileSize", fileSize);
        o.put("thumbSize", thumbSize);
        o.put("width", width);
        o.put("height", height);
        o.put("audioLength", audioLength);
        o.put("antiShot", antiShot);
        o.put("noshotEffect", noshotEffect);
        o.put("originTextLen", originTextLen);
        o.put("readOnly", readOnly);
        o.put("sendReadOnly", sendReadOnly);
        o.put("verson", verson);
        o.put("fileKeyBase64", fileKeyBase64);
        o.put("refUid", refUid);
        o.put("refSrc", refSrc);
        o.put("refMsgType", refMsgType);
        // fastjson leaves null fields out by default, so "{}" means every field of dlpInfo is
        // null.
        if (dlpInfo != null && !"{}".equals(JSON.toJSONString(dlpInfo))) o.put("dlpInfo", dlpInfo); // a file with no DLP limit goes without one
        // Always written, so -1 is carried explicitly; loads would give -1 for a missing key
        // anyway.
        o.put("refSeq", refSeq);
        o.put("refBody", refBody);
        o.put("refMsgHead", refMsgHead);
        o.put("refCanShow", refCanShow);
        o.put("articleTitle", articleTitle);
        o.put("articleTitleImg", articleTitleImg);
        o.put("articleDescription", articleDescription);
        o.put("articleContentUrl", articleContentUrl);
        // Keys whose value is null are left out of this text by fastjson's default, and loads
        // reads them back as null. The round trip keeps nulls.
        return o.toJSONString();
    }

    /**
     * Local path of the file.
     */
    public String getSrcUri() {
        return srcUri;
    }

    /**
     * srcUri goes into JSON only through dumps(true).
     */
    public void setSrcUri(String srcUri) {
        this.srcUri = srcUri;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(String thumbUri) {
        this.thumbUri = thumbUri;
    }

    /**
     * Local path of the unaltered original (for anti-screenshot images).
     */
    public String getOriginUri() {
        return originUri;
    }

    public void setOriginUri(String originUri) {
        this.originUri = originUri;
    }

    /**
     * Key of the file on the server.
     */
    public String getKey() {
        return key;
    }

    /**
     * Unlike srcUri, key is written in both dumps modes.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getOriginKey() {
        return originKey;
    }

    public void setOriginKey(String originKey) {
        this.originKey = originKey;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * "directory" for a folder sent as one file.
     */
    public String getAkcType() {
        return akcType;
    }

    public void setAkcType(String akcType) {
        this.akcType = akcType;
    }

    public int getAttType() {
        return attType;
    }

    public void setAttType(int attType) {
        this.attType = attType;
    }

    /**
     * Size in bytes, as text.
     */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Size as shown to people, e.g. "1.2M".
     */
    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getThumbSize() {
        return thumbSize;
    }

    public void setThumbSize(String thumbSize) {
        this.thumbSize = thumbSize;
    }

    /**
     * Image width in pixels, 0 when unknown.
     */
    public int getWidth() {
        // The setter takes text, but this returns a number: "640" gives 640, and null, "" or "abc"
        // give 0.
        return toInt(width);
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public int getHeight() {
        return toInt(height);
    }

    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * Trims before parsing, so " 480 " gives 480. Decimals such as "1.5", and values outside the
     * int range, throw NumberFormatException inside parseInt and give 0.
     */
    private static int toInt(String s) {
        try {
            return TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Length of a voice message in seconds.
     */
    public int getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    /**
     * "download" once the file is on this device.
     */
    public String getFileStatus() {
        return fileStatus;
    }

    /**
     * dumps(false) leaves this out, so another device's copy starts with null rather than
     * "download".
     */
    public void setFileStatus(String fileStatus) {
        this.fileStatus = fileStatus;
    }

    /**
     * 1 when the image is protected against screenshots.
     */
    public int getAntiShot() {
        return antiShot;
    }

    public void setAntiShot(int antiShot) {
        this.antiShot = antiShot;
    }

    public String getNoshotEffect() {
        return noshotEffect;
    }

    public void setNoshotEffect(String noshotEffect) {
        this.noshotEffect = noshotEffect;
    }

    public int getOriginTextLen() {
        return originTextLen;
    }

    public void setOriginTextLen(int originTextLen) {
        this.originTextLen = originTextLen;
    }

    /**
     * Encrypted with the second file encryption, which only this app can open.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * The sender made the file read-only for its receivers.
     */
    public boolean isSendReadOnly() {
        return sendReadOnly;
    }

    public void setSendReadOnly(boolean sendReadOnly) {
        this.sendReadOnly = sendReadOnly;
    }

    /**
     * Version of the file encryption; 1 when the key is in fileKeyBase64.
     */
    public int getVerson() {
        // The name verson is also the JSON key, so renaming the key would make loads miss values
        // stored under it.
        return verson;
    }

    public void setVerson(int verson) {
        this.verson = verson;
    }

    public String getFileKeyBase64() {
        return fileKeyBase64;
    }

    public void setFileKeyBase64(String fileKeyBase64) {
        this.fileKeyBase64 = fileKeyBase64;
    }

    public String getRefUid() {
        return refUid;
    }

    public void setRefUid(String refUid) {
        this.refUid = refUid;
    }

    public String getRefSrc() {
        return refSrc;
    }

    public void setRefSrc(String refSrc) {
        // refSrc, like refUid and refMsgType, is copied through loads and dumps unchanged; this
        // class gives it no meaning.
        this.refSrc = refSrc;
    }

    /** The data-leak-prevention limits of the file, or null when it has none. */
    public ak.im.modules.dlp.DLPInfo getDLPInfo() {
        return dlpInfo;
    }

    public void setDLPInfo(ak.im.modules.dlp.DLPInfo dlpInfo) {
        this.dlpInfo = dlpInfo;
    }

    public String getRefMsgType() {
        return refMsgType;
    }

    public void setRefMsgType(String refMsgType) {
        this.refMsgType = refMsgType;
    }

    /**
     * Sequence number of the quoted message, -1 when none.
     */
    public long getRefSeq() {
        return refSeq;
    }

    public void setRefSeq(long refSeq) {
        this.refSeq = refSeq;
    }

    /**
     * The quoted message's attachment, as JSON.
     */
    public String getRefBody() {
        return refBody;
    }

    public void setRefBody(String refBody) {
        this.refBody = refBody;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this attachment and
     * what dumps writes next.
     */
    public byte[] getRefMsgHead() {
        return refMsgHead;
    }

    public void setRefMsgHead(byte[] refMsgHead) {
        this.refMsgHead = refMsgHead;
    }

    public boolean isRefCanShow() {
        return refCanShow;
    }

    public void setRefCanShow(boolean refCanShow) {
        // Setting false is what makes dumps write refCanShow false. Leaving it true looks the same
        // after loads as a missing key.
        this.refCanShow = refCanShow;
    }

    /**
     * The article fields are carried through loads and dumps like the others; nothing here ties
     * them to a message type.
     */
    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getArticleTitleImg() {
        return articleTitleImg;
    }

    public void setArticleTitleImg(String articleTitleImg) {
        this.articleTitleImg = articleTitleImg;
    }

    public String getArticleDescription() {
        return articleDescription;
    }

    public void setArticleDescription(String articleDescription) {
        this.articleDescription = articleDescription;
    }

    public String getArticleContentUrl() {
        return articleContentUrl;
    }

    public void setArticleContentUrl(String articleContentUrl) {
        // Like every setter here it stores the value as given, with no check. An empty string is
        // kept as empty and not turned into null.
        this.articleContentUrl = articleContentUrl;
    }
}
