/*
 * Wraps three strings, the remote JID, the call state and the chat id, in an object whose fields
 * cannot change after construction and which can be written to a Parcel, so it can travel in an
 * Intent or Bundle to the screens. writeToParcel and the Parcel constructor handle the strings in
 * one fixed order, and CREATOR rebuilds instances through that constructor.
 */
package ak.im.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of an unstable (security) chat call with one contact, as broadcast to the screens:
 * the remote JID, the call state ("callstate_recvinvite", "callstate_destroy", ...) and the
 * unstable chat's id.
 */
public class UnStableCallInfo implements Parcelable {
    private final String JID;
    private final String state;
    private final String unStableChatID;

    public UnStableCallInfo(String jid, String state, String unStableChatID) {
        this.JID = jid;
        this.state = state;
        this.unStableChatID = unStableChatID;
    }

    /**
     * Reads back in the order writeToParcel writes; parcels hold no field names, so swapping two
     * reads would put the state into the JID field.
     */
    protected UnStableCallInfo(Parcel in) {
        JID = in.readString();
        state = in.readString();
        unStableChatID = in.readString();
    }

    public String getJID() {
        return JID;
    }

    public String getState() {
        return state;
    }

    public String getUnStableChatID() {
        return unStableChatID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JID);
        dest.writeString(state);
        dest.writeString(unStableChatID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UnStableCallInfo> CREATOR = new Creator<UnStableCallInfo>() {
        @Override
        public UnStableCallInfo createFromParcel(Parcel in) {
            return new UnStableCallInfo(in);
        }

        @Override
        public UnStableCallInfo[] newArray(int size) {
            return new UnStableCallInfo[size];
        }
    };

    @Override
    public String toString() {
        return "UnStableCallInfo{JID=" + JID + ", state=" + state + ", unStableChatID=" + unStableChatID + "}";
    }
}
