/*
 * Retrofit declaration of a GET that looks up third-party app information by app_id, emitting a
 * ThirdAppInfo.
 */
package app.network;

import ak.im.module.ThirdAppInfo;
import retrofit2.http.GET;
import retrofit2.http.Query;
import io.reactivex.Observable;

public interface ThirdAppInfoService {
    @GET("app/query_appinfo")
    Observable<ThirdAppInfo> queryInfo(@Query("app_id")String appIdHashed);
}
