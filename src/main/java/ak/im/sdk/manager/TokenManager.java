package ak.im.sdk.manager;

import com.asim.protobuf.Akeychat;

import java.util.HashMap;
import java.util.Map;

import ak.im.utils.Log;

/**
 * The upload tokens of the cloud storage, asked from the server for each file to upload: the chunk
 * file ids of seaweedfs, or the token of the qiniu cloud. Each names the chat it is for (its type
 * and server) and the attachment type.
 */
public class TokenManager {
    private static final String TAG = "TokenManager";
    private static final TokenManager singleton = new TokenManager();

    public static TokenManager getSingleton() {
        return singleton;
    }

    /** The seaweedfs chunk ids for a file; null when the server gave none. */
    public Akeychat.GetSeaweedfsUploadTokenResponse getSeaweedUploadTokenFromServer(String ver, long serverId,
                                                                                     Akeychat.ChatType chatType, int attType) {
        Map<String, String> p = new HashMap<>();
        p.put("ver", ver);
        p.put("server_id", String.valueOf(serverId));
        if (chatType != null) p.put("chat_type", chatType.name());
        p.put("att_type", String.valueOf(attType));
        try {
            Akeychat.GetSeaweedfsUploadTokenResponse r = ManagerIQ.request("seaweedfs_token", p,
                    Akeychat.GetSeaweedfsUploadTokenResponse.parser());
            if (r != null && r.getResult().getReturnCode() == 0) return r;
            Log.w(TAG, "seaweedfs token refused," + (r == null ? null : r.getResult().getDescription()));
        } catch (Exception e) {
            Log.w(TAG, "seaweedfs token failed," + e.getMessage());
        }
        return null;
    }

    /** The qiniu upload token of user for a file of the chat; null when the server gave none. */
    public String getUploadToken(String userName, Akeychat.ChatType chatType, long serverId, int attType) {
        Map<String, String> p = new HashMap<>();
        p.put("username", userName);
        if (chatType != null) p.put("chat_type", chatType.name());
        p.put("server_id", String.valueOf(serverId));
        p.put("att_type", String.valueOf(attType));
        try {
            Akeychat.UploadTokenResponse r = ManagerIQ.request("upload_token", p, Akeychat.UploadTokenResponse.parser());
            if (r != null && r.getResult().getReturnCode() == 0) return r.getToken();
            Log.w(TAG, "upload token refused," + (r == null ? null : r.getResult().getDescription()));
        } catch (Exception e) {
            Log.w(TAG, "upload token failed," + e.getMessage());
        }
        return null;
    }
}
