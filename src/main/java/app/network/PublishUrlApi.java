/*
 * Retrofit service that calls app/get_publish_url with caller-supplied query parameters. Gson maps
 * the JSON reply through the annotated names into a return code, a description and a nested
 * publish URL.
 */
package app.network;

import java.util.Map;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import com.google.gson.annotations.SerializedName;

public interface PublishUrlApi {

    @GET("app/get_publish_url")
    Observable<PublishUrlResponse> getPublishUrl(@QueryMap Map<String, String> params);

    public class PublishUrlInfo {
        @SerializedName("publishurl")
        public String publishUrl;
    }

    public class PublishUrlResponse {
        @SerializedName("return_code")
        public int returnCode;

        @SerializedName("description")
        public String description;

        @SerializedName("publishinfo")
        public PublishUrlInfo publishInfo;
    }
}
