/*
 * Wraps another RequestBody. Length and content type come from the delegate, but writeTo reads the
 * bytes straight from the given file in blocks of up to 2048. After each block the optional
 * RetrofitCallback is told how many of the file's bytes have been sent.
 */
package app.network;

import ak.im.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okhttp3.MediaType;

public class FileRequestBody<T>  extends RequestBody {
    long length;
    File file;

    private RequestBody delegate;
    MediaType mediaType;
    private RetrofitCallback<T> listener;

    public FileRequestBody(RequestBody body,RetrofitCallback<T> callback,long length,MediaType mediaType,File file){
        this.length = length;
        this.file = file;
        this.delegate = body;
        this.mediaType = mediaType;
        this.listener = callback;
    }

    @Override
    public long contentLength() throws IOException {
        // The declared length comes from the delegate, so the delegate must describe the same
        // bytes as file, or the length will not match what writeTo sends.
        Log.i("FileRequestBody"," check leng:"+file.length()+","+delegate.contentLength());
        return delegate.contentLength();
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(new FileInputStream(file)));
            long total = 0;
            long fileTotal = file.length();
            try {
                long read = 0;
                // Copies until end of file, not up to a byte count; a 5000-byte file reports
                // progress of 2048, 4096 and 5000 against a total of 5000.
                while ((read = source.read(sink.buffer(),2048)) != -1) {
                    total += read;
                    sink.flush();
                    if(listener != null){
                        listener.onLoading(fileTotal, total);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
