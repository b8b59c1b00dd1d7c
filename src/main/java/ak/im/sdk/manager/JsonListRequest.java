package ak.im.sdk.manager;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.Map;

import ak.db.DatabaseHelper;

/**
 * A manager's request whose answer is a list of app objects (Akeychat.JsonListResponse, each item the
 * JSON of one object); a refused request throws with the server's code and description.
 */
public class JsonListRequest {
    public static Akeychat.JsonListResponse request(String name, Map<String, String> params) throws Exception {
        Akeychat.JsonListResponse r = ManagerIQ.request(name, params, Akeychat.JsonListResponse.parser());
        if (r == null) throw new Exception(name + ": no answer");
        if (r.getResult().getReturnCode() != 0) throw new Exception(r.getResult().getDescription());
        return r;
    }

    public static <T> ArrayList<T> list(String name, Map<String, String> params, Class<T> type) throws Exception {
        ArrayList<T> list = new ArrayList<>();
        for (String json : request(name, params).getItemsList()) {
            T item = DatabaseHelper.GSON.fromJson(json, type);
            if (item != null) list.add(item);
        }
        return list;
    }
}
