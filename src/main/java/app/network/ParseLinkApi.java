/*
 * Retrofit service that sends a URL as the content_url query parameter and emits the server's
 * parsed link info.
 */
package app.network;

import ak.im.module.PureLinkInfo;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ParseLinkApi {

    @GET("app/parse_content_url")
    Observable<PureLinkInfo> getParseResult(@Query("content_url") String contentUrl);

}
