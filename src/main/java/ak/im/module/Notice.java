/*
 * Holds one notice's fields and carries them between components as a Parcelable. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order, because a Parcel
 * stores values by position and not by name. CREATOR is how Android rebuilds a Notice from a
 * Parcel, and it calls the protected constructor to do it. Apart from parcelling, the class is
 * plain getters and setters.
 */
package ak.im.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notice of the notice list (table im_notice): a friend or group request and its state. type is
 * the kind (e.g. "add_friend_notify"), with the JID it is about, status its state (e.g.
 * "wait_accept"), dispStatus "display"/"hide", readStatus "read"/unread, time the date text and
 * timestamp the time in ms; addtional holds extra data of the kind ("addtional" as the column is
 * named).
 */
public class Notice implements Parcelable {
    private String id;
    private String type;
    private String title;
    private String content;
    private String status;
    private String with;
    private String src;
    private String addtional;
    private String time;
    private long timestamp;
    private String dispStatus;
    private String readStatus;
    private String avatarUrl;

    /**
     * Leaves every string null and timestamp 0 until the setters fill them.
     */
    public Notice() {
    }

    /**
     * Rebuilds a notice by reading in exactly the order writeToParcel writes. A field added to one
     * side must be added at the same place on the other, or every later field comes back shifted.
     */
    protected Notice(Parcel in) {
        id = in.readString();
        type = in.readString();
        title = in.readString();
        content = in.readString();
        status = in.readString();
        with = in.readString();
        src = in.readString();
        addtional = in.readString();
        time = in.readString();
        // This is the only long field, so it is read with readLong at the same position where
        // writeLong put it; reading anything else here would misalign every field after it.
        timestamp = in.readLong();
        dispStatus = in.readString();
        readStatus = in.readString();
        avatarUrl = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getAddtional() {
        return addtional;
    }

    public void setAddtional(String addtional) {
        this.addtional = addtional;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDispStatus() {
        return dispStatus;
    }

    public void setDispStatus(String dispStatus) {
        this.dispStatus = dispStatus;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Writes all thirteen fields in the order the Parcel constructor reads them; writeString
     * carries null strings through, so unset fields come back null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(status);
        dest.writeString(with);
        dest.writeString(src);
        dest.writeString(addtional);
        dest.writeString(time);
        dest.writeLong(timestamp);
        dest.writeString(dispStatus);
        dest.writeString(readStatus);
        dest.writeString(avatarUrl);
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to unparcel a Notice, for example from an Intent
     * extra, and uses newArray to size typed arrays of notices.
     */
    public static final Creator<Notice> CREATOR = new Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel in) {
            return new Notice(in);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };

    /**
     * Lists every field in declaration order; string concatenation prints unset fields as "null".
     */
    @Override
    public String toString() {
        return "Notice{" + "id=" + id + ", type=" + type + ", title=" + title + ", content=" + content + ", status=" + status + ", with=" + with + ", src=" + src + ", addtional=" + addtional + ", time=" + time + ", timestamp=" + timestamp + ", dispStatus=" + dispStatus + ", readStatus=" + readStatus + ", avatarUrl=" + avatarUrl + "}";
    }
}
