/*
 * Holds the server's count of the account's other-device sessions and their list; a null list is
 * replaced by an empty one, so getmOnlineSessions never returns null.
 */
package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/** The account's sessions on other devices, as the server lists them. */
public class OnlineSessionInfo {
    /**
     * Kept as the server gave it, not checked against the list's size.
     */
    private final int mTotalCount;
    private final List<OnlineSession> mOnlineSessions;

    public OnlineSessionInfo(int totalCount, List<OnlineSession> sessions) {
        this.mTotalCount = totalCount;
        this.mOnlineSessions = sessions == null ? new ArrayList<>() : sessions;
    }

    public int getmTotalCount() {
        return mTotalCount;
    }

    public List<OnlineSession> getmOnlineSessions() {
        return mOnlineSessions;
    }
}
