/*
 * Sends an entire file as one request body. It copies from the start in blocks of up to 2048 bytes
 * and reports the file size and bytes sent to the optional RetrofitCallback after each block.
 */
package app.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okhttp3.MediaType;

/**
 * 把整个文件作为一个消息体传给服务器
 */

public class WholeFileRequestBody extends RequestBody {
    private final File file;
    private final long length;
    private final RetrofitCallback listener;

    public WholeFileRequestBody(File file, RetrofitCallback listener){
        this.file = file;
        // The length is fixed when the body is built. If the file changes size before writeTo
        // runs, contentLength no longer matches the copy, which stops at the size measured inside
        // writeTo or at end of file.
        this.length = file.length();
        this.listener = listener;
    }
    @Override
    public long contentLength() {
        return length;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("");
    }
    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        BufferedSource source = null;
        try {
            RandomAccessFile f = null;
            try {
                f = new RandomAccessFile(file,"r");
            } catch (FileNotFoundException e) {
                throw e;
            }
            source = Okio.buffer(Okio.source(new FileInputStream(f.getFD())));
            long total = 0;
            f.seek(0);
            long fileTotal = file.length();
            long remaining = fileTotal - total;
            try {
                long read = Math.min(2048,remaining);
                // The loop stops at end of file or once the size measured here is reached; an
                // empty file skips the loop and writes nothing.
                while (total<(fileTotal) && (read= source.read(sink.buffer(),read)) != -1) {
                    total += read;
                    sink.flush();
                    read = Math.min(2048,fileTotal-total);
                    if(listener!= null) {
                        listener.onLoading(fileTotal, total);
                    }
                }
                f.close();
            } catch (Exception e) {
                throw e;
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
