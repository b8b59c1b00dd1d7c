package ak.im.sdk.manager;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ak.im.module.OnlineSession;
import ak.im.module.OnlineSessionInfo;
import ak.im.utils.Log;

/** The sessions of the account on desktop devices: listed and ended through the server. */
public class DesktopSessionManager {
    private static final String TAG = "DesktopSessionManager";
    private static final DesktopSessionManager instance = new DesktopSessionManager();

    public static DesktopSessionManager getInstance() {
        return instance;
    }

    /** The sessions online now; null when the server could not be asked. Blocking. */
    public OnlineSessionInfo queryOnlineDesktopSessions() {
        try {
            Akeychat.OnlineSessionsResponse r = ManagerIQ.request("online_sessions", new HashMap<>(),
                    Akeychat.OnlineSessionsResponse.parser());
            if (r == null || r.getResult().getReturnCode() != 0) {
                Log.w(TAG, "query refused," + (r == null ? null : r.getResult().getDescription()));
                return null;
            }
            List<OnlineSession> list = new ArrayList<>();
            for (Akeychat.OnlineSessionItem s : r.getSessionsList()) {
                list.add(new OnlineSession(s.getResource(), s.getDevicename(), s.getAppversion(), s.getIp(),
                        String.valueOf(s.getLastlogintime())));
            }
            return new OnlineSessionInfo(r.getTotalCount(), list);
        } catch (Exception e) {
            Log.w(TAG, "query failed," + e.getMessage());
            return null;
        }
    }

    /**
     * Ends the session with the given id (its resource), or with a user's jid all of that user's
     * desktop sessions. Returns "success", or the server's reason. Blocking.
     */
    public String deleteDesktopSessions(String sessionId) {
        Map<String, String> p = new HashMap<>();
        p.put("sessionid", sessionId);
        try {
            Akeychat.OpBaseResult r = ManagerIQ.request("delete_online_sessions", p, Akeychat.OpBaseResult.parser());
            if (r != null && r.getReturnCode() == 0) return "success";
            return r == null ? "failed" : r.getDescription();
        } catch (Exception e) {
            Log.w(TAG, "delete failed," + e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Keeps whether the phone's pushes stay off while a desktop session is active (after the
     * server took the change); AccountManager2.isClosePushWhenDesktopActive reads it.
     */
    public void updateClosePushWhenDeskTopActive(boolean close) {
        AccountManager2.getInstance().putSetting("cfg_close_push_desktop", String.valueOf(close));
    }
}
