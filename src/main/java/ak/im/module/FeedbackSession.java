/*
 * Carries one feedback session as the operator's list shows it, in plain fields, each with a
 * getter and a setter that stores the value unchecked. Field and accessor names keep snake_case
 * forms such as photo_original_key and is_auto_reply, so the getters read isIs_auto_reply and
 * getPhoto_original_key. toString joins every field into one line, the phone and the message text
 * included.
 */
package ak.im.module;

/**
 * A feedback (customer service) session as the operator sees it: its id, the user who wrote
 * (akeyId, nickName, phone, avatar key photo_original_key), whether the AI answers it
 * (is_auto_reply), the time (ms) and text of its last message.
 */
public class FeedbackSession {
    private String sessionId;
    private String akeyId;
    private String nickName;
    private String phone;
    private String photo_original_key;
    private boolean is_auto_reply;
    /**
     * 0 until set; content and timestamp describe the last message and are set separately, so one
     * can change without the other.
     */
    private long timestamp;
    private String content;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoto_original_key() {
        return photo_original_key;
    }

    public void setPhoto_original_key(String photo_original_key) {
        this.photo_original_key = photo_original_key;
    }

    public boolean isIs_auto_reply() {
        return is_auto_reply;
    }

    public void setIs_auto_reply(boolean is_auto_reply) {
        this.is_auto_reply = is_auto_reply;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Null fields print as "null" because string concatenation converts them; the phone number
        // and the last message text appear in full.
        return "FeedbackSession{" + "sessionId=" + sessionId + ", akeyId=" + akeyId + ", nickName=" + nickName + ", phone=" + phone + ", photo_original_key=" + photo_original_key + ", is_auto_reply=" + is_auto_reply + ", timestamp=" + timestamp + ", content=" + content + "}";
    }
}
