package app.network;

import ak.im.utils.HttpURLTools;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the account's access token with each request. Interceptors of the same token are equal, so
 * a client builder's one can be found and removed where a request passes the token itself.
 */
public class AccessTokenInterceptor implements Interceptor {
    private final String token;

    private AccessTokenInterceptor(String token) {
        this.token = token;
    }

    public static AccessTokenInterceptor getAccessTokenInterceptor(String token) {
        return new AccessTokenInterceptor(token);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header(HttpURLTools.HEADER_TOKEN, token).build());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccessTokenInterceptor && token.equals(((AccessTokenInterceptor) o).token);
    }

    @Override
    public int hashCode() {
        return token.hashCode();
    }
}
