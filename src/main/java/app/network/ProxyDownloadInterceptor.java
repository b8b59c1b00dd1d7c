/*
 * Downloads through a chain of fallbacks. It first sends the request as is, and any 200 is
 * returned at once. Otherwise it takes a key path from the original URL and retries that path in
 * order: once through the proxy prefix, then against each backup download prefix and finally the
 * current download URL. A failed prefix may also get its own proxy attempt. Proxy requests carry
 * the original host in an X-OSS-Host header. Responses that will not be returned are closed before
 * the chain is called again, and when every route fails the original request is sent once more.
 */
package app.network;

import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager2;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ProxyDownloadInterceptor implements Interceptor {
    private String logTag = "AkProxyGlideInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String path = request.url().toString();
        Log.debug(logTag, "original path is " + path);
        // needCloudPath is the key path that gets appended to the proxy or download prefixes; when
        // it is empty no fallback is tried and the original outcome is returned or rethrown.
        String needCloudPath = StringUtils.parseForDownloadKey(AccountManager2.getInstance().getKeyByUrl(path).first, path);
        Response response = null;
        IOException exception = null;
        // A 404 from the original host clears this, which skips only the first proxy attempt; the
        // backup prefixes are still tried.
        boolean needProxy = true;
        try {
            response = chain.proceed(request);
            if (response.isSuccessful() && response.code() == 200) {
                return response;
            }
            if (response.code() == 404) {
                needProxy = false;
            }

            Log.i(logTag, "original code is " + response.code());
        } catch (IOException e) {
            // exception keeps the network failure so it can be rethrown where no fallback applies;
            // response stays null in this case.
            AkeyChatUtils.logException(e);
            exception = e;
        }
        if (TextUtils.isEmpty(needCloudPath)) {
            Log.i(logTag, "not clouds url ,drop:" + path);
            if (response == null) {//newtwork issue
                throw exception;
            }
            return response;
        }
        Server server = AccountManager2.getInstance().getServer();
        if (server == null) {
            Log.i(logTag, "server is null drop:" + path);
            if (response == null) {//newtwork issue
                throw exception;
            }
            return response;
        }
        //response 不允许多次操作，必须先关闭
        Log.i(logTag, "path is " + path);
        try {
            // Backup prefixes come first and the current download URL goes last, so with backups
            // [B1, B2] the order tried is B1, B2, then current.
            List<String> backUpDownloadUrls = server.getDownloadPrefixList();
            String currentDownloadUrl = AccountManager2.getInstance().getDownloadUrl();
            List<String> downloadList = new ArrayList<>();
            if (backUpDownloadUrls != null) {
                downloadList.addAll(backUpDownloadUrls);
            }
            downloadList.add(currentDownloadUrl);

            // Proxying is skipped after a 404, when the path already starts with the proxy prefix,
            // when configuration disallows it, or for seaweedfs fid downloads.
            boolean shouldProxy = needProxy && !path.startsWith(AccountManager2.getInstance().getProxyDownload()) && AKCAppConfiguration.INSTANCE.canProxy() &&
                    !path.contains("/app/seaweedfsdownload?fid=");
            if (shouldProxy) {

                if (response != null) {
                    response.close();
                }

                String nextProxyPath = AccountManager2.getInstance().getProxyDownload() + needCloudPath;
                Uri uri = Uri.parse(path);
                String host;
                // Uri.getHost returns null when the path has no host, and an empty X-OSS-Host
                // value is sent in that case.
                if (uri.getHost() == null) {
                    host = "";
                } else {
                    host = uri.getHost();
                }
                Log.i(logTag, "first proxy,path is " + nextProxyPath + (",host is " + host));
                // The proxy URL is built from the key path only, so the original host travels in
                // the header.
                Request request1 = request.newBuilder().url(nextProxyPath).header("X-OSS-Host", host).build();

                Response proxyResponse = null;
                try {
                    proxyResponse = chain.proceed(request1);
                    if (proxyResponse.isSuccessful() && proxyResponse.code() == 200) {
                        return proxyResponse;
                    }
                    Log.i(logTag, "proxy code " + proxyResponse.code());
                } catch (Exception e) {
                    AkeyChatUtils.logException(e);
                }
                if (proxyResponse != null) {
                    proxyResponse.close();
                }
                Log.i(logTag, "proxy failed");
            }
            if (backUpDownloadUrls == null) {//如果没有备用下载地址,直接返回原链接的请求结果
                Log.i(logTag, "not clouds url ,drop:" + path);
                // An IOException thrown here is caught by the outer catch below, so control still
                // ends at the final resend of the original request.
                if (response == null) {
                    throw exception;
                }
                // The original response was closed before proxying, so it is requested again
                // rather than returned.
                if (shouldProxy) {
                    return chain.proceed(request);
                }
                return response;
            }
            // The original response is closed here because the loop below always sends new calls
            // on the chain.
            if (response != null) {
                response.close();
            }
            Log.i(logTag, "change cloud");
            Iterator<String> it = downloadList.iterator();
            while (it.hasNext()) {
                String next = it.next();
                // Each candidate is a prefix followed by the key path; for example, prefix P and
                // key path /k give P/k.
                next += needCloudPath;
                Log.i(logTag, "next path is " + next);
                Request request1 = request.newBuilder().url(next).build();
                Response nextResponse = null;
                try {
                    nextResponse = chain.proceed(request1);
                    if (nextResponse.isSuccessful() && nextResponse.code() == 200) {
                        return nextResponse;
                    } else {

                        // A 404 on this prefix moves straight to the next prefix, with no proxy
                        // attempt for it.
                        if (nextResponse.code() == 404) {
                            nextResponse.close();
                            continue;
                        }
                    }
                    Log.i(logTag, "next code " + nextResponse.code());
                } catch (Exception e) {
                    AkeyChatUtils.logException(e);
                }
                if (nextResponse != null) {
                    nextResponse.close();
                }
                Log.i(logTag, "next failed");
                // The proxy URL is the same for every prefix; only the X-OSS-Host header changes,
                // taken from this prefix's host.
                if (AKCAppConfiguration.INSTANCE.canProxy() && !next.contains("/app/seaweedfsdownload?fid=")) {
                    String nextProxyPath = AccountManager2.getInstance().getProxyDownload() + needCloudPath;
                    Log.i(logTag, "next failed,use proxy," + nextProxyPath);
                    Uri uri = Uri.parse(next);
                    String host;
                    if (uri.getHost() == null) {
                        host = "";
                    } else {
                        host = uri.getHost();
                    }
                    Log.i(logTag, "clouds proxy,path is " + next + (",host is " + host));
                    request1 = request.newBuilder().url(nextProxyPath).header("X-OSS-Host", host).build();

                    Response proxyResponse = null;
                    try {
                        proxyResponse = chain.proceed(request1);
                        if (proxyResponse.isSuccessful() && proxyResponse.code() == 200) {
                            return proxyResponse;
                        }
                    } catch (Exception e) {
                        AkeyChatUtils.logException(e);
                    }
                    if (proxyResponse != null) {
                        proxyResponse.close();
                    }
                    Log.i(logTag, "next failed,use proxy failed");
                    continue;
                }
                Log.i(logTag, "next failed,unSupport proxy");
            }
            Log.i(logTag, "change clouds finish ,all failed");
        } catch (Exception e) {

        }
        // Reached when all fallbacks fail or any exception escapes the block above; the caller
        // gets the result or IOException of this last resend.
        return chain.proceed(request);
    }
}
