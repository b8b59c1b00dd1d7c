/*
 * Builds OkHttp request bodies for Retrofit uploads. A whole file is wrapped in FileRequestBody,
 * which is given the callback and the file length. Post parameters become plain text. A chunked
 * upload becomes one ChunkFileRequestBody part per chunk, followed by a JSON manifest part. With a
 * null file the multipart helpers return null, while generateFileRequestBody throws.
 */
package app.network;

import ak.im.uitls.GsonUtil;
import ak.im.utils.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 设置请求网络的body参数
 */

public class RetrofitRequestBodies {
    private static String logTag = "RetrofitUtil";

    /**
     * 将文件转成multipart
     */
    public static MultipartBody.Part filesToMultipartBodies(File files, RetrofitCallback callback) {
        // Callers must handle a null return here; no part is built.
        if (files == null) {//这里不判空判断你死啊.
            Log.w(logTag, "files is empty");
            return null;
        }
        MediaType mediaType = MediaType.parse("multipart/form-data");
        RequestBody requestBody = generateFileRequestBody(files, callback, mediaType);
        return MultipartBody.Part.createFormData("file", files.getName(), requestBody);
    }

    /**
     * 生成文件请求body
     */
    public static RequestBody generateFileRequestBody(File files, RetrofitCallback callback, MediaType mediaType) {
        if (files == null) {//这里不判空判断你死啊.
            throw new RuntimeException("check your code-OF");
        }
        RequestBody requestBody = RequestBody.create(mediaType, files);
        // The plain file body is wrapped together with the callback, the length and the file
        // itself, so the wrapper can report against the full size.
        return new FileRequestBody<>(requestBody, callback, files.length(), mediaType, files);
    }

    public static RequestBody generateImageFileRequestBody(File files, RetrofitCallback callback) {
        MediaType mediaType = MediaType.parse("image/*");
        return generateFileRequestBody(files, callback, mediaType);
    }

    /**
     * 设置post请求中的参数
     */
    public static RequestBody generatePostParamsRequestBody(String params) {
        if (params == null) {//这里不判空判断你死啊.
            throw new RuntimeException("check your code-OF");
        }
        MediaType mediaType = MediaType.parse("text/plain");
        return RequestBody
                .create(mediaType, params);
    }


    public static GsonConverterFactory getAKGsonConvertFactory() {
        return GsonConverterFactory.create(GsonUtil.akGson());
    }

    /**
     * Splits a file into the chunks described by the upload token and returns the chunk parts
     * followed by the manifest part; all parts share the form name file.
     */
    public static List<MultipartBody.Part> splitFileToMultipartBodies(Akeychat.GetSeaweedfsUploadTokenResponse upload_token, File files, RetrofitCallback callback, boolean outSideUrl) {
        if (files == null) {
            Log.w(logTag, "files is empty");
            return null;
        }
        List<MultipartBody.Part> parts = new ArrayList<>();
        // The chunk count comes from the token's fid list, not from the file length, so the loop
        // trusts the token to match the file size.
        long chunksCount = upload_token.getChunkfidListCount();
        long chunkSize = upload_token.getChunksize();
        JSONArray jsonArray = new JSONArray((int) chunksCount);
        long totalSize = files.length();
        // lastSize is the remainder, and an exact multiple gives a full last chunk. Example: a
        // 25-byte file, chunk size 10 and 3 fids give offsets 0, 10 and 20 with sizes 10, 10 and
        // 5. A chunk size of zero throws ArithmeticException here.
        long lastSize = totalSize % chunkSize;
        if (lastSize == 0) {
            lastSize = chunkSize;
        }
        long offset = 0;
        boolean isLast = false;
        long chunkLen = chunkSize;
        for (int i = 0; i < chunksCount; i++) {
            offset = i * chunkSize;

            if (i == (chunksCount - 1)) {
                chunkLen = lastSize;
                isLast = true;
            }
            // Only the final chunk gets isLast true and the shorter length.
            ChunkFileRequestBody rp = new ChunkFileRequestBody(files, offset, chunkLen, isLast, "application/octet-stream", callback);
            parts.add(MultipartBody.Part.createFormData("file", files.getName(), rp));
            JSONObject o = new JSONObject();
            o.put("fid", upload_token.getChunkfidList(i));
            o.put("offset", offset);
            o.put("size", chunkLen);
            jsonArray.add(o);

        }
        // The manifest lists each chunk's fid, offset and size, plus the file name and the total
        // size.
        JSONObject chunkJson = new JSONObject();
        chunkJson.put("chunks", jsonArray);
        // mime is octet-stream for outside URLs and application/json otherwise.
        chunkJson.put("mime", outSideUrl ? "application/octet-stream" : "application/json");
        chunkJson.put("name", files.getName());
        chunkJson.put("size", totalSize);

        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json"), chunkJson.toJSONString());
        parts.add(MultipartBody.Part.createFormData("file", files.getName(), requestBody));
        return parts;

    }

}
