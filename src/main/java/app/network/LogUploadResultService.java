/*
 * Retrofit declaration of a GET to app/log/collect_result whose query string is built entirely
 * from the caller's map, returning a NotifyLogUploadResultBean.
 */
package app.network;

import ak.im.module.NotifyLogUploadResultBean;

import java.util.Map;
import retrofit2.http.QueryMap;
import retrofit2.http.GET;
import io.reactivex.Observable;

public interface LogUploadResultService {
    @GET("app/log/collect_result")
    Observable<NotifyLogUploadResultBean> notifyResult(@QueryMap Map<String,String> pParams);
}
