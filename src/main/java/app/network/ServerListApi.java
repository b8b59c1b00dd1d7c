package app.network;

import ak.im.module.ServerListBean;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The servers that the server of discovery id id lets its users switch to.
 */
public interface ServerListApi {

    @GET("app/get_server_list")
    Observable<ServerListBean> getServerList(@Query("id") String id);
}
