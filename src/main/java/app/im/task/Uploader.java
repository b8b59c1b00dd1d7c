/*
 * Builds a Retrofit upload service for the account's base URL and token, then adds up the sizes of
 * all files so progress can be reported. Each file is then posted as a multipart "file" part,
 * waiting for the answer before the next. Progress is the sum of the bytes of finished files over
 * that total. The first failure ends the run; files before it have already been reported.
 */
package app.im.task;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import ak.im.listener.UploadCallback;
import ak.im.module.UploadFileResult;
import ak.im.sdk.manager.AccountManager2;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import app.network.RetrofitRequestBodies;
import app.network.UploadFilesService;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Uploads files to the app server one after the other. Each file is reported to the callback with
 * the key "numorder_N" (N counting from 1 in the order given) and the URL the server stored it under.
 */
public class Uploader {
    private static final String TAG = "Uploader";
    private final Context context;
    private final Uri[] uris;
    private final UploadCallback callback;

    public Uploader(Context context, Uri[] uris, UploadCallback callback) {
        this.context = context;
        this.uris = uris;
        this.callback = callback;
    }

    /** Runs the uploads on the calling thread. */
    public void exec() {
        String baseUrl = AccountManager2.getInstance().getBaseURL();
        UploadFilesService service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(HttpURLTools.getOkHttpClientBuilder(baseUrl, AccountManager2.getInstance().getAccessToken(), false).build())
                .build()
                .create(UploadFilesService.class);
        long total = 0;
        // The total is counted before any upload. A Uri that does not resolve gives a File of "",
        // whose length is 0. For example, files of 3 and 5 bytes give a total of 8, with progress
        // calls of (3, 8) and then (8, 8).
        for (Uri uri : uris) total += fileOf(uri).length();
        long uploaded = 0;
        for (int i = 0; i < uris.length; i++) {
            File f = fileOf(uris[i]);
            try {
                RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), f);
                MultipartBody.Part part = MultipartBody.Part.createFormData("file", f.getName(), body);
                // blockingFirst blocks the calling thread on network I/O, so exec has to run off
                // the main thread.
                UploadFileResult result = service.uploadFiles("app/upload", part).blockingFirst();
                uploaded += f.length();
                callback.onProcess(uploaded, total);
                // Progress is reported before success. The key counts from 1, so the first file is
                // "numorder_1".
                callback.onSuccess("numorder_" + (i + 1), result.getUrl());
            } catch (Exception e) {
                Log.w(TAG, "upload " + f + " failed," + e.getMessage());
                // onFailure is called once, and the remaining files are not uploaded.
                callback.onFailure(e);
                return;
            }
        }
    }

    private File fileOf(Uri uri) {
        // For file Uris the path is read directly; other Uris are resolved through
        // FileUtil.getPath. A null path becomes "".
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : FileUtil.getPath(context, uri);
        return new File(path == null ? "" : path);
    }
}
