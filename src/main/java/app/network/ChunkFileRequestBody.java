/*
 * Streams one slice of a file, length bytes starting at offset, as an OkHttp request body, so a
 * large file can be sent over several requests. writeTo opens the file, seeks to offset and copies
 * in blocks of at most 2048 bytes. After each block the optional RetrofitCallback gets the whole
 * file size and the position reached, offset plus bytes sent.
 */
package app.network;

import ak.im.utils.Log;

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
 * 分段文件请求数据
 */

public class ChunkFileRequestBody extends RequestBody {
    private final File file;
    /**
     * offset and length mark the slice; contentLength reports length, so the copy loop must stop
     * exactly after that many bytes.
     */
    private final long offset;
    private final long length;
    private boolean resumable = true;
    private final String mediaType;
    private final RetrofitCallback listener;

    public ChunkFileRequestBody(final File file,long offset,long length,boolean resumable, String mediaType,RetrofitCallback listener) {
        this.length = length;
        this.offset = offset;
        this.file = file;
        this.resumable = resumable;
        this.mediaType = mediaType;
        this.listener = listener;

    }
    @Override
    public long contentLength() {
        return length;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }
    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        BufferedSource source = null;
        try {
            RandomAccessFile f = null;
            try {
                f = new RandomAccessFile(file,"r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            }
            // The stream wraps the RandomAccessFile's descriptor, so both share one file position
            // and the seek below sets where the stream starts reading.
            source = Okio.buffer(Okio.source(new FileInputStream(f.getFD())));
            f.seek(offset);
            long total = 0;
            long fileTotal = file.length();

            Log.i("ChunkFileRequestBody","check current offset:"+offset);
            try {
                // Each read is capped by the bytes still owed; for example length 5000 gives reads
                // of 2048, 2048 and 904, after which total equals length and the loop ends.
                long read = Math.min(2048,length-total);
                while (total<(length) && (read= source.read(sink.buffer(),read)) != -1) {
                    total += read;
                    sink.flush();
                    read = Math.min(2048,length-total);
                    if(listener!= null) {
                        listener.onLoading(fileTotal, offset + total);
                    }
                }
                f.close();
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the file is closed here and the error is rethrown as an IOException,
                // with other exception types wrapped; the source is closed by the finally block.
                Util.closeQuietly(f);
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                throw new IOException(e);
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
