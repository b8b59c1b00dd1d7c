package app.network;

import ak.im.module.ImageTokenResult;
import ak.im.utils.HttpURLTools;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * The token and address of the content check service, for checking an image (collection "image")
 * or a name before it is used.
 */
public interface ImageCheckApi {

    @GET("app/get_check_token")
    Observable<ImageTokenResult> getImageToken(@Header(HttpURLTools.HEADER_TOKEN) String token,
                                               @Query("collection") String collection, @Query("file") String file);
}
