/*
 * Smack exception describing a failed login by error code and description, optionally with ban
 * details (reason, lock start and end times) and an attempt count. getStr renders those ban
 * details as a localized multi-line message.
 */
package ak.smack;

import android.text.TextUtils;

import ak.im.utils.ResourceUtils;
import ak.im.utils.DateUtils;
import org.jivesoftware.smack.SmackException;
import ak.im.res.BroadcastHelper;
import ak.im.R;

public class AKLoginException extends SmackException{
    public int errorCode;
    public String des;
    public long lockstarttime;
    public long lockendtime;
    public String remark;
    /**
     * Stays -1 unless assigned after construction; no constructor sets it.
     */
    public int times = -1;

    public String codeInput = "";

    public AKLoginException(int errorCode, String des) {
        super(des);
        this.errorCode = errorCode;
        this.des = des;
    }

    public int getOrigErrorCode() {
        return origErrorCode;
    }

    public void setOrigErrorCode(int origErrorCode) {
        this.origErrorCode = origErrorCode;
    }

    /**
     * Starts at 0; no constructor sets it, so only the setter or a direct write changes it.
     */
    public int origErrorCode = 0;
    public AKLoginException(int errorCode, String des,long tmpLockStartTime,long tmpLockEndTime,String tmpRemark) {
        super(des);
        this.errorCode = errorCode;
        this.des = des;
        remark = tmpRemark;
        lockendtime = tmpLockEndTime;
        lockstarttime = tmpLockStartTime;
    }

    public AKLoginException(int errorCode, String des,String tmpRemark){
        super(des);
        this.errorCode = errorCode;
        this.des = des;
        remark = tmpRemark;
    }

    /**
     * Adds one line per present detail: the remark if non-empty, then the start and end times if
     * non-zero, each after a localized label and a full-width colon.
     */
    public static String getStr(AKLoginException loginException) {
        String remark = loginException.remark;
        long lockendtime = loginException.lockendtime;
        long lockstarttime = loginException.lockstarttime;
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(remark)) {
            sb.append(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.ban_reason)+"：");
            sb.append(remark);
            sb.append("\n");
        }

        if (lockstarttime != 0) {
            sb.append(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.ban_time)+"：");
            sb.append(DateUtils.longToString(lockstarttime));
            sb.append("\n");
        }
        if (lockendtime != 0) {
            sb.append(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.unban_time)+"：");
            sb.append(DateUtils.longToString(lockendtime));
            sb.append("\n");
        }
        // Drops the trailing newline. With only remark "spam" the result is the reason label, "："
        // and "spam"; with no details it is "".
        if (sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }
}
