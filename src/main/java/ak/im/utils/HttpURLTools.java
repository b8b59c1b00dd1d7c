package ak.im.utils;

import ak.im.net.HttpLogger;
import ak.im.sdk.manager.AccountManager2;

import android.text.TextUtils;

import app.network.ProxyDownloadInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * HTTP for the app: every client sends the account's token and, where known, the id of the server
 * a request is for. The hosts of the app server, the discovery nodes, the file servers and the
 * configuration files are reached by address as well as by name; those addresses are accepted for the server's
 * certificate.
 */
public class HttpURLTools {
    private static final String TAG = "HttpURLTools";
    public static final String HEADER_TOKEN = "X-Access-Token";
    public static final String HEADER_SERVER = "X-Server-Id";
    /** What sendHttpsPost answers when the server could not be reached. */
    public static final String CONN_EXCEPTION = "conn_excp";

    private static final Set<String> knownHosts = ConcurrentHashMap.newKeySet();

    private static final HostnameVerifier VERIFIER = (host, session) ->
            knownHosts.contains(host) || HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);

    public static void initMainServerHosts(String host) {
        addHost(host);
    }

    public static void initIdNodeHosts(String host) {
        addHost(host);
    }

    /** The host of the app's configuration files (AKCAppConfiguration.configHost). */
    public static void initConfigHosts(String host) {
        addHost(host);
    }

    /** The file servers' hosts: the given one, or the current account's. */
    public static void initOssServerHosts(String host) {
        if (host == null) {
            try {
                host = AccountManager2.getInstance().getOssCenterHost();
            } catch (Exception e) {
                Log.w(TAG, "no oss host yet:" + e.getMessage());
            }
        }
        addHost(host);
    }

    private static void addHost(String host) {
        if (TextUtils.isEmpty(host)) return;
        int colon = host.indexOf(':');
        knownHosts.add(colon > 0 ? host.substring(0, colon) : host);
    }

    public static OkHttpClient.Builder getOkHttpClientBuilder(String baseUrl, String token, boolean logEnabled) {
        return builder(token, null, 30 * 1000, logEnabled);
    }

    private static OkHttpClient.Builder builder(String token, String serverId, int timeoutMillis, boolean log) {
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .hostnameVerifier(VERIFIER);
        if (!TextUtils.isEmpty(token) || !TextUtils.isEmpty(serverId)) {
            b.addInterceptor(chain -> {
                Request.Builder r = chain.request().newBuilder();
                if (!TextUtils.isEmpty(token)) r.header(HEADER_TOKEN, token);
                if (!TextUtils.isEmpty(serverId)) r.header(HEADER_SERVER, serverId);
                return chain.proceed(r.build());
            });
        }
        if (log) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLogger());
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            b.addInterceptor(logging);
        }
        return b;
    }

    public static byte[] getBytesFromHttpsUrl(String url, int timeoutMillis, String token, String serverId) {
        return getBytesFromHttpsUrl(url, timeoutMillis, token, serverId, false);
    }

    /**
     * The body of a GET, or null when it failed. Files of the cloud file system (cloudFS) are also
     * tried at the server's proxy and other download addresses.
     */
    public static byte[] getBytesFromHttpsUrl(String url, int timeoutMillis, String token, String serverId, boolean cloudFS) {
        if (TextUtils.isEmpty(url)) return null;
        OkHttpClient.Builder b = builder(token, serverId, timeoutMillis, false);
        if (cloudFS) b.addInterceptor(new ProxyDownloadInterceptor());
        try (Response r = b.build().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = r.body();
            if (!r.isSuccessful() || body == null) {
                Log.w(TAG, "get " + url + " failed:" + r.code());
                return null;
            }
            return body.bytes();
        } catch (Exception e) {
            Log.w(TAG, "get " + url + " failed:" + e.getMessage());
            return null;
        }
    }

    /** The body stream of a GET (the caller closes it), or null when it failed. */
    public static InputStream getInputStreamFromOkHttpsUrl(String url, int timeoutMillis, String token, String serverId) {
        try {
            Response r = builder(token, serverId, timeoutMillis, false).build()
                    .newCall(new Request.Builder().url(url).build()).execute();
            if (!r.isSuccessful() || r.body() == null) {
                r.close();
                return null;
            }
            return r.body().byteStream();
        } catch (IOException e) {
            Log.w(TAG, "open " + url + " failed:" + e.getMessage());
            return null;
        }
    }

    /** POSTs form parameters ("a=1&b=2"); the reply's text, or CONN_EXCEPTION when unreachable. */
    public static String sendHttpsPost(String url, String params) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), params == null ? "" : params);
        try (Response r = builder(AccountManager2.getInstance().getAccessToken(), null, 15 * 1000, false).build()
                .newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            ResponseBody b = r.body();
            return b == null ? "" : b.string();
        } catch (IOException e) {
            Log.w(TAG, "post " + url + " failed:" + e.getMessage());
            return CONN_EXCEPTION;
        }
    }

    /** Whether the app server answers at all. */
    public static boolean canOpenUrl() {
        String base = AccountManager2.getInstance().getBaseURL();
        if (TextUtils.isEmpty(base)) return false;
        try (Response r = builder(null, null, 5 * 1000, false).build()
                .newCall(new Request.Builder().url(base).head().build()).execute()) {
            return r.code() > 0;
        } catch (IOException e) {
            return false;
        }
    }
}
