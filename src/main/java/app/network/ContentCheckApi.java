package app.network;

import ak.im.module.CheckImgResult;
import ak.im.utils.HttpURLTools;

import java.util.List;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The content check service at the address of an image token: sign and ts are the token's
 * signature and time.
 */
public interface ContentCheckApi {

    @Multipart
    @POST("check_image")
    Observable<CheckImgResult> checkImage(@Query("sign") String sign, @Query("ts") String ts,
                                          @Part List<MultipartBody.Part> parts);

    @POST("check_nickname")
    Observable<CheckImgResult> checkNickName(@Header(HttpURLTools.HEADER_TOKEN) String token, @Query("sign") String sign,
                                             @Query("ts") String ts, @Body RequestBody body);
}
