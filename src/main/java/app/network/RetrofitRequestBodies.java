package app.network;

import ak.im.uitls.GsonUtil;
import ak.im.utils.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lf.a_2;

import ve.k_2;
import ve.l_2;
import ve.m_2;

/**
 * 设置请求网络的body参数
 */

public class RetrofitRequestBodies {
    private static String logTag = "RetrofitUtil";

    /**
     * 将文件转成multipart
     */
    public static l_2.b_2 filesToMultipartBodies(File files, RetrofitCallback callback) {
        // Returns null for a missing file, so callers must check the result.
        if (files == null) {//这里不判空判断你死啊.
            Log.w(logTag, "files is empty");
            return null;
        }
        k_2 mediaType = k_2.parse("multipart/form-data");
        m_2 requestBody = generateFileRequestBody(files, callback, mediaType);
        // The part is named "file" and keeps the file's own name.
        return l_2.b_2.createFormData("file", files.getName(), requestBody);
    }

    /**
     * 生成文件请求body
     */
    public static m_2 generateFileRequestBody(File files, RetrofitCallback callback, k_2 mediaType) {
        // Unlike filesToMultipartBodies, this throws when the file is missing.
        if (files == null) {//这里不判空判断你死啊.
            throw new RuntimeException("check your code-OF");
        }
        m_2 requestBody = m_2.create(mediaType, files);
        // The file length is passed as the total for progress reporting.
        return new FileRequestBody<>(requestBody, callback, files.length(), mediaType, files);
    }

    public static m_2 generateImageFileRequestBody(File files, RetrofitCallback callback) {
        k_2 mediaType = k_2.parse("image/*");
        return generateFileRequestBody(files, callback, mediaType);
    }

    /**
     * 设置post请求中的参数
     */
    public static m_2 generatePostParamsRequestBody(String params) {
        if (params == null) {//这里不判空判断你死啊.
            throw new RuntimeException("check your code-OF");
        }
        k_2 mediaType = k_2.parse("text/plain");
        return m_2
                .create(mediaType, params);
    }


    public static a_2 getAKGsonConvertFactory() {
        return a_2.create(GsonUtil.akGson());
    }

    public static List<l_2.b_2> splitFileToMultipartBodies(Akeychat.GetSeaweedfsUploadTokenResponse upload_token, File files, RetrofitCallback callback, boolean outSideUrl) {
        if (files == null) {
            Log.w(logTag, "files is empty");
            return null;
        }
        List<l_2.b_2> parts = new ArrayList<>();
        // The chunk count comes from the token's fid list, not from the file size. For a 2500-byte
        // file with chunk size 1000 and 3 fids, the offsets are 0, 1000 and 2000, with sizes 1000,
        // 1000 and 500.
        long chunksCount = upload_token.getChunkfidListCount();
        long chunkSize = upload_token.getChunksize();
        JSONArray jsonArray = new JSONArray((int) chunksCount);
        long totalSize = files.length();
        long lastSize = totalSize % chunkSize;
        // An exact multiple leaves no remainder, so the last chunk is full size. For example, 3000
        // % 1000 = 0, giving a last size of 1000. A chunk size of 0 throws ArithmeticException
        // here.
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
            ChunkFileRequestBody rp = new ChunkFileRequestBody(files, offset, chunkLen, isLast, "application/octet-stream", callback);
            parts.add(l_2.b_2.createFormData("file", files.getName(), rp));
            JSONObject o = new JSONObject();
            o.put("fid", upload_token.getChunkfidList(i));
            o.put("offset", offset);
            o.put("size", chunkLen);
            jsonArray.add(o);

        }
        // The last part is a JSON manifest that lists each chunk's fid, offset and size, plus the
        // file name and total size.
        JSONObject chunkJson = new JSONObject();
        chunkJson.put("chunks", jsonArray);
        chunkJson.put("mime", outSideUrl ? "application/octet-stream" : "application/json");
        chunkJson.put("name", files.getName());
        chunkJson.put("size", totalSize);

        m_2 requestBody = m_2
                .create(k_2.parse("application/json"), chunkJson.toJSONString());
        parts.add(l_2.b_2.createFormData("file", files.getName(), requestBody));
        return parts;

    }

}
