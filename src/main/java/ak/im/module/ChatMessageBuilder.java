/*
 * Gathers the parts of one outgoing chat message into plain fields before the message is made from
 * them. Each field has a getter and a setter; every setter only assigns its argument and returns
 * the same builder, so calls chain, e.g. new
 * ChatMessageBuilder().setWith(a).setChatType(b).setContent(c). No setter checks or derives
 * anything, so a field holds exactly what was last set. An unset field keeps Java's default: null
 * for objects, 0 for numbers, false for flags. By their comments, groups of fields serve different
 * message kinds (media files, cards, shared web pages, file flags), and nothing here ties them to
 * the content type.
 */
package ak.im.module;

/**
 * What a message to send is made of, gathered before the message itself is generated (see the
 * MessageManager.generateOne...Message methods). The setters return the builder.
 */
public class ChatMessageBuilder {
    private String with;
    private String chatType;
    private String messageContentType;
    private String uniqueId;
    private String batchSign;
    private String destroy;
    private String destroyType;
    /**
     * Stays 0 until setTimestamp is called; the builder never fills in the current time by itself.
     */
    private long timestamp;
    private String content;
    private String filePath;
    private String thumbPath;
    /**
     * Stays 0 when never set; any int, negative too, is stored as given.
     */
    private int audioLength;
    private boolean emoticon;
    /**
     * Like audioLength, this is 0 until set and never range-checked, so a layer count of 0 or
     * below reaches whoever reads it unchanged.
     */
    private int noShotLength;
    /**
     * Holds the very ChatMessage object passed to setTransform, not a copy, so later changes to
     * that message show through getTransform.
     */
    private ChatMessage transform;
    private String cardType;
    private String cardName;
    private String cardNickname;
    private String cardAvatarUrl;
    private String cardAKeyID;
    private String appId;
    private String appName;
    private String appIcon;
    private String webUrl;
    private String webTitle;
    private String webDes;
    private String webThumbUrl;
    /**
     * imageFile and directory are independent flags; nothing here stops both being true or either
     * being set for a non-file message.
     */
    private boolean imageFile;
    private boolean directory;

    public String getWith() {
        return with;
    }

    public ChatMessageBuilder setWith(String with) {
        this.with = with;
        // Each setter changes this same instance, so a builder reused for a second message still
        // carries every field set for the first unless it is overwritten.
        return this;
    }

    public String getChatType() {
        return chatType;
    }

    public ChatMessageBuilder setChatType(String chatType) {
        this.chatType = chatType;
        return this;
    }

    /**
     * The message's type: "text", "image", "audio", "video", "file", "card", "webpage"...
     */
    public String getMessageContentType() {
        return messageContentType;
    }

    public ChatMessageBuilder setMessageContentType(String messageContentType) {
        // Any string, null included, is stored; it is not checked against the types listed above,
        // so a misspelt type is kept as is.
        this.messageContentType = messageContentType;
        return this;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public ChatMessageBuilder setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
        return this;
    }

    public String getBatchSign() {
        return batchSign;
    }

    public ChatMessageBuilder setBatchSign(String batchSign) {
        this.batchSign = batchSign;
        return this;
    }

    /**
     * "never_burn", "burn_after_read" or "antiShot".
     */
    public String getDestroy() {
        return destroy;
    }

    public ChatMessageBuilder setDestroy(String destroy) {
        // Stored without checking that it is one of the three values listed above; null and
        // unknown strings are kept.
        this.destroy = destroy;
        return this;
    }

    /**
     * The burn mode an anti-screenshot image is sent with.
     */
    public String getDestroyType() {
        return destroyType;
    }

    public ChatMessageBuilder setDestroyType(String destroyType) {
        // Independent of setDestroy: the builder doesn't require destroy to be "antiShot" before a
        // destroyType is set.
        this.destroyType = destroyType;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ChatMessageBuilder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getContent() {
        return content;
    }

    public ChatMessageBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * The local file of an image, audio, video or file message.
     */
    public String getFilePath() {
        return filePath;
    }

    public ChatMessageBuilder setFilePath(String filePath) {
        // The path is stored as text only; the file is not opened or checked for existence here.
        this.filePath = filePath;
        return this;
    }

    /**
     * The picture shown for a video message.
     */
    public String getThumbPath() {
        return thumbPath;
    }

    public ChatMessageBuilder setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
        return this;
    }

    /**
     * Length of a voice message in seconds.
     */
    public int getAudioLength() {
        return audioLength;
    }

    public ChatMessageBuilder setAudioLength(int audioLength) {
        this.audioLength = audioLength;
        return this;
    }

    /**
     * An image sent as it is (original), not compressed.
     */
    public boolean isEmoticon() {
        return emoticon;
    }

    public ChatMessageBuilder setEmoticon(boolean emoticon) {
        this.emoticon = emoticon;
        return this;
    }

    /**
     * How many layers an anti-screenshot image is cut into.
     */
    public int getNoShotLength() {
        return noShotLength;
    }

    public ChatMessageBuilder setNoShotLength(int noShotLength) {
        this.noShotLength = noShotLength;
        return this;
    }

    /**
     * The first message of a batch, whose stored file the other messages of the batch reuse.
     */
    public ChatMessage getTransform() {
        return transform;
    }

    public ChatMessageBuilder setTransform(ChatMessage transform) {
        this.transform = transform;
        return this;
    }

    /**
     * "single", "group", "channel" or "bot" for a card.
     */
    public String getCardType() {
        return cardType;
    }

    public ChatMessageBuilder setCardType(String cardType) {
        // Card fields (type, name, nickname, avatar URL, key id) are set one by one; the builder
        // requires none of them and clears none when another changes.
        this.cardType = cardType;
        return this;
    }

    public String getCardName() {
        return cardName;
    }

    public ChatMessageBuilder setCardName(String cardName) {
        this.cardName = cardName;
        return this;
    }

    public String getCardNickname() {
        return cardNickname;
    }

    public ChatMessageBuilder setCardNickname(String cardNickname) {
        this.cardNickname = cardNickname;
        return this;
    }

    public String getCardAvatarUrl() {
        return cardAvatarUrl;
    }

    public ChatMessageBuilder setCardAvatarUrl(String cardAvatarUrl) {
        this.cardAvatarUrl = cardAvatarUrl;
        return this;
    }

    public String getCardAKeyID() {
        return cardAKeyID;
    }

    public ChatMessageBuilder setCardAKeyID(String cardAKeyID) {
        this.cardAKeyID = cardAKeyID;
        return this;
    }

    /**
     * The app a shared web page comes from.
     */
    public String getAppId() {
        return appId;
    }

    public ChatMessageBuilder setAppId(String appId) {
        // Web page and app fields likewise stay independent; setting a web URL doesn't fill in the
        // title, description or thumbnail.
        this.appId = appId;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public ChatMessageBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public ChatMessageBuilder setAppIcon(String appIcon) {
        this.appIcon = appIcon;
        return this;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public ChatMessageBuilder setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    public String getWebTitle() {
        return webTitle;
    }

    public ChatMessageBuilder setWebTitle(String webTitle) {
        this.webTitle = webTitle;
        return this;
    }

    public String getWebDes() {
        return webDes;
    }

    public ChatMessageBuilder setWebDes(String webDes) {
        this.webDes = webDes;
        return this;
    }

    public String getWebThumbUrl() {
        return webThumbUrl;
    }

    public ChatMessageBuilder setWebThumbUrl(String webThumbUrl) {
        this.webThumbUrl = webThumbUrl;
        return this;
    }

    /**
     * A file message whose file is a picture.
     */
    public boolean isImageFile() {
        return imageFile;
    }

    public ChatMessageBuilder setImageFile(boolean imageFile) {
        this.imageFile = imageFile;
        return this;
    }

    /**
     * A file message that carries a whole folder.
     */
    public boolean isDirectory() {
        return directory;
    }

    public ChatMessageBuilder setDirectory(boolean directory) {
        this.directory = directory;
        return this;
    }
}
