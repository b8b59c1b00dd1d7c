package ak.im.module;

import android.net.Uri;

import java.io.File;

/**
 * An attachment being uploaded or downloaded on the approval/vote screens. status: 1 waiting
 * upload, 2 uploading, 3 uploaded, 4 upload failed, 5 not downloaded, 6 downloading,
 * 7 downloaded, 8 download failed, 9 waiting download; progress is a percentage of fileSize.
 * fileKey/thumbKey are the server's keys of the file and its thumbnail, url the real download
 * address and urlMd5 its digest (the cache folder's name).
 */
public class TransmissionBean {
    public String id;
    public String name;
    public String url;
    public String urlMd5;
    public String localPath;
    public String thumbnailPath;
    public String fileKey;
    public String thumbKey;
    public long fileSize;
    public int progress;
    public int status;

    /** The local file as a Uri: localPath is a file path, or a content Uri's text. */
    public Uri getLocalUri() {
        if (localPath == null) {
            return null;
        }
        if (localPath.startsWith("/")) {
            return Uri.fromFile(new File(localPath));
        }
        return Uri.parse(localPath);
    }
}
