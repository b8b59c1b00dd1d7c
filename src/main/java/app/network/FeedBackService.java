/*
 * Retrofit declaration of a POST to oss/server/upload_client_log that carries every feedback
 * field, including the log URL, as query parameters with no body, returning a RestfulResult.
 */
package app.network;

import ak.im.module.RestfulResult;
import retrofit2.http.POST;
import retrofit2.http.Query;
import io.reactivex.Observable;

public interface FeedBackService {
    @POST("oss/server/upload_client_log")
    Observable<RestfulResult> sendFeedBack(@Query("enterprise_id") String enterpriseId, @Query("username") String username, @Query("device_type") String deveice_type, @Query("product_type") String product_type, @Query("module") String module, @Query("resource") String resource, @Query("description") String description, @Query("log_url") String log_url);
}
