/*
 * Retrofit declaration of a multipart POST of a single file part to a caller-given relative URL,
 * returning an UploadFileResult.
 */
package app.network;

import ak.im.module.UploadFileResult;
import retrofit2.http.Part;
import retrofit2.http.Multipart;
import retrofit2.http.Path;
import retrofit2.http.POST;
import okhttp3.MultipartBody;
import io.reactivex.Observable;

public interface UploadFilesService {
    @POST("{url}")
    @Multipart
    Observable<UploadFileResult> uploadFiles(
            @Path("url") String url,
            @Part MultipartBody.Part file);
}
