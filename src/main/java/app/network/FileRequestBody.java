package app.network;

import ak.im.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Length and type come from delegate, but the bytes written come from file. The two must describe
 * the same content. The length and mediaType fields are only stored.
 */
public class FileRequestBody<T>  extends ve.m_2 {
    long length;
    File file;

    private ve.m_2 delegate;
    ve.k_2 mediaType;
    private RetrofitCallback<T> listener;

    public FileRequestBody(ve.m_2 body,RetrofitCallback<T> callback,long length,ve.k_2 mediaType,File file){
        this.length = length;
        this.file = file;
        this.delegate = body;
        this.mediaType = mediaType;
        this.listener = callback;
    }

    @Override
    public long contentLength() throws IOException {
        // file.length() appears only in the log. The length reported is the delegate's.
        Log.i("FileRequestBody"," check leng:"+file.length()+","+delegate.contentLength());
        return delegate.contentLength();
    }

    @Override
    public ve.k_2 contentType() {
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
                // The whole file is copied in reads of up to 2048 bytes, flushing after each one.
                // Progress is reported as bytes written out of file.length().
                while ((read = source.read(sink.buffer(),2048)) != -1) {
                    total += read;
                    sink.flush();
                    if(listener != null){
                        listener.onLoading(fileTotal, total);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            we.c_2.closeQuietly(source);
        }
    }
}
