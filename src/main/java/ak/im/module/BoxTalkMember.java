/*
 * Carries one box member's six text fields so they can be passed between Android components as a
 * Parcelable. writeToParcel writes the fields, and CREATOR rebuilds a member through the protected
 * constructor, which reads them back. Callers can only read the values through getters, since the
 * class has no setters, and toString prints every field.
 */
package ak.im.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user of this box (server) as the box master's member list gives it: user name, nickname, id
 * (akeyid), creation time (ms, as text), how the account came to be (register_type: "app",
 * "oss", "sync", other) and avatar thumbnail.
 */
public class BoxTalkMember implements Parcelable {
    private String username;
    private String nickname;
    private String akeyid;
    private String creationdate;
    private String register_type;
    private String photo_thumb_url;

    /**
     * Leaves all six fields null; within this class they are set only by the Parcel constructor.
     */
    public BoxTalkMember() {
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them, so a change to the
     * order in one method must be made in the other.
     */
    protected BoxTalkMember(Parcel in) {
        username = in.readString();
        nickname = in.readString();
        akeyid = in.readString();
        creationdate = in.readString();
        register_type = in.readString();
        photo_thumb_url = in.readString();
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAkeyid() {
        return akeyid;
    }

    public String getCreationdate() {
        return creationdate;
    }

    public String getRegister_type() {
        return register_type;
    }

    public String getPhoto_thumb_url() {
        return photo_thumb_url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeString(akeyid);
        dest.writeString(creationdate);
        dest.writeString(register_type);
        dest.writeString(photo_thumb_url);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<BoxTalkMember> CREATOR = new Creator<BoxTalkMember>() {
        @Override
        public BoxTalkMember createFromParcel(Parcel in) {
            return new BoxTalkMember(in);
        }

        @Override
        public BoxTalkMember[] newArray(int size) {
            return new BoxTalkMember[size];
        }
    };

    @Override
    public String toString() {
        return "BoxTalkMember{" + "username=" + username + ", nickname=" + nickname + ", akeyid=" + akeyid + ", creationdate=" + creationdate + ", register_type=" + register_type + ", photo_thumb_url=" + photo_thumb_url + "}";
    }
}
