/*
 * Retrofit declaration of a PUT to a caller-given path with arbitrary query parameters and a raw
 * RequestBody. It returns the whole Response, so the status code and headers can be read.
 */
package app.network;

import java.util.Map;

import retrofit2.Response;
import okhttp3.RequestBody;
import retrofit2.http.QueryMap;
import retrofit2.http.Path;
import retrofit2.http.PUT;
import retrofit2.http.Body;
import io.reactivex.Observable;

/**
 * 文件上传接口
 */
public interface PutFileService {

    @PUT("/{path}")
    Observable<Response<String>> putBodyFile(@Path("path") String path, @QueryMap Map<String, String> params, @Body RequestBody file);
}
