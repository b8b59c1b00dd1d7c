/*
 * Holds one device's record (name, IP, app version, id, time, master and online flags) and carries
 * it between Android components as a Parcelable. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. Two getters derive values instead of returning
 * fields: getDeviceName falls back to part of the device id, and getDeviceTime formats the stored
 * milliseconds with a pattern from string resources.
 */
package ak.im.module;

import ak.im.res.BroadcastHelper;
import ak.im.R;
import ak.im.utils.DateUtils;
import ak.im.utils.ResourceUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

public class DeviceBean implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is name, time, IP, master, version, online, id; the Parcel constructor reads
        // in the same order, so a field added here must be added there at the same position.
        dest.writeString(this.deviceName);
        dest.writeLong(this.deviceTime);
        dest.writeString(this.deviceIp);
        // Booleans travel as one byte: 1 for true, 0 for false.
        dest.writeByte(this.isMaster ? (byte) 1 : (byte) 0);
        dest.writeString(this.appVersion);
        dest.writeByte(this.isOnline ? (byte) 1 : (byte) 0);
        dest.writeString(this.deviceId);
    }

    protected DeviceBean(Parcel in) {
        this.deviceName = in.readString();
        this.deviceTime = in.readLong();
        this.deviceIp = in.readString();
        // Any nonzero byte reads back as true.
        this.isMaster = in.readByte() != 0;
        this.appVersion = in.readString();
        this.isOnline = in.readByte() != 0;
        this.deviceId = in.readString();
    }

    public static final Parcelable.Creator<DeviceBean> CREATOR = new Parcelable.Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel source) {
            return new DeviceBean(source);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };

    String deviceName, deviceIp, appVersion, deviceId;
    long deviceTime;
    boolean isMaster, isOnline;

    public DeviceBean(String deviceName, long deviceTime, String deviceIp, boolean isMaster, String appVersion, boolean isOnline, String deviceId) {
        super();
        this.deviceName = deviceName;
        this.deviceTime = deviceTime;
        this.deviceIp = deviceIp;
        this.isMaster = isMaster;
        this.appVersion = appVersion;
        this.isOnline = isOnline;
        this.deviceId = deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDeviceName() {
        // With no name set, the id's text before the first dot stands in; for example deviceId
        // "pad.x1" returns "pad". An id without a dot returns the empty or null name as stored.
        if (TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceId) && deviceId.contains(".")) {
            String[] da = deviceId.split("\\.");
            return da[0];
        }
        return deviceName;
    }

    public String getDeviceTime() {
        String rt = "";
        try {
            // deviceTime is read as epoch milliseconds. The pattern comes from the date_format
            // resource, and any exception leaves the result as the empty string.
            rt = DateUtils.date2Str(new Date(deviceTime), ResourceUtils.getString(BroadcastHelper.getResource(), R.string.date_format));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rt;
    }

    /**
     * 注意：这个时间单位是毫秒
     */
    public long getTime() {
        // Raw stored value; getDeviceTime gives the formatted text.
        return deviceTime;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceTime(long deviceTime) {
        this.deviceTime = deviceTime;
    }

    public void setMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }
}
