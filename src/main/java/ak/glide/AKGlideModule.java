package ak.glide;

import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * Glide requests of the app's own file servers. With several storage servers behind one address
 * (seaweedfs), the server holding a file is named in a request header.
 */
public final class AKGlideModule {
    /** Header that names the storage server a file lives on. */
    public static final String SERVER_ID_HEADER = "x-ak-server-id";

    private AKGlideModule() {
    }

    /** The url as a Glide model; a non-empty srvId is sent in SERVER_ID_HEADER. */
    public static GlideUrl getUrlWithServerIdHeader(String url, String srvId) {
        if (TextUtils.isEmpty(srvId)) return new GlideUrl(url);
        return new GlideUrl(url, new LazyHeaders.Builder().addHeader(SERVER_ID_HEADER, srvId).build());
    }
}
