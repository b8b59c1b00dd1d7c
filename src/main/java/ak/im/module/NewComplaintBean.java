package ak.im.module;

/**
 * One complaint of the user's complaint list: the phone it was made from, when it was submitted
 * (timestamp and the date text time), its id, its first image (url, decrypted with key), its type
 * (title), the user's explanation (content), the server's handling (reply), its status
 * (Akeychat.ComplainStatus number), whether it changed since last read (update), the user it is
 * about (username, akeyId) and whether it is chosen on the screen.
 */
public class NewComplaintBean {
    private final String phone;
    private final long timestamp;
    private final String id;
    private final String url;
    private final String title;
    private final String content;
    private final String time;
    private final String reply;
    private int status;
    /** Public for the screens that clear it directly. */
    public boolean update;
    private final String key;
    private final String username;
    private final String akeyId;
    private boolean choose;

    public NewComplaintBean(String phone, long timestamp, String id, String url, String title, String content,
                            String time, String reply, int status, boolean update, String key, String username,
                            String akeyId) {
        this.phone = phone;
        this.timestamp = timestamp;
        this.id = id;
        this.url = url;
        this.title = title;
        this.content = content;
        this.time = time;
        this.reply = reply;
        this.status = status;
        this.update = update;
        this.key = key;
        this.username = username;
        this.akeyId = akeyId;
    }

    public String getPhone() {
        return phone;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public String getReply() {
        return reply;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return username;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
