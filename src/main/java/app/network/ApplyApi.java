package app.network;

import ak.im.module.RestfulResult;

import java.util.Map;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

/**
 * Applications sent to the app server as multipart forms (fields and files), e.g. "applyuser" for
 * an account application.
 */
public interface ApplyApi {

    @Multipart
    @POST("{action}")
    Observable<RestfulResult> apply(@Path("action") String action, @PartMap Map<String, RequestBody> parts);
}
