package ak.im.module;

import android.util.SparseArray;

/**
 * A message row (type 5) or a "more messages" row (type 6). name is the conversation (user or
 * group name), mChatType its kind ("single", "group", "channel", "bot"), uniqueId the matched
 * message (the one opened when mMsgCount, the number of matches in the conversation, is 1),
 * mSrc its sender, mSecurity its mode ("plain" or encrypted) and mDestroy its burn mode
 * ("never_burn", "burn_after_read"). mContentArray holds the matched text keyed by field code
 * (4609 message text).
 */
public class MSearchResultModel extends SearchResultModel {
    private final SparseArray<String> mContentArray;
    private String mChatType;
    private String uniqueId;
    private int mMsgCount;
    private String mSrc;
    private String mSecurity;
    private String mDestroy;

    public MSearchResultModel(int type, String name, SparseArray<String> contentArray, int count, String displayName) {
        super(type, name, count, displayName);
        this.mContentArray = contentArray == null ? new SparseArray<>() : contentArray;
    }

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }

    public String getmChatType() {
        return mChatType;
    }

    public void setmChatType(String mChatType) {
        this.mChatType = mChatType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getmMsgCount() {
        return mMsgCount;
    }

    public void setmMsgCount(int mMsgCount) {
        this.mMsgCount = mMsgCount;
    }

    public String getmSrc() {
        return mSrc;
    }

    public void setmSrc(String mSrc) {
        this.mSrc = mSrc;
    }

    public String getmSecurity() {
        return mSecurity;
    }

    public void setmSecurity(String mSecurity) {
        this.mSecurity = mSecurity;
    }

    public String getmDestroy() {
        return mDestroy;
    }

    public void setmDestroy(String mDestroy) {
        this.mDestroy = mDestroy;
    }
}
