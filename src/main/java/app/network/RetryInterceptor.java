/*
 * Repeats a request until it gets a successful response, making up to maxRetries extra attempts; a
 * value of zero means a single plain call.
 */
package app.network;

import ak.im.utils.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {
    private String logTag = "RetryInterceptor";
    private final int maxRetries;

    public RetryInterceptor(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;
        Request request = chain.request();
        /*
         * 已经重试的次数，第一次访问的话，是0
         * 重新请求要大于0
         */
        int retryCount = 0;
        if (maxRetries != 0) {//如果需要重试

            //接收消息之前进行操作, 如果接收完成（response 不为null）就不管了，否则需要放弃这次消息的接收，重新发起请求
            while (response == null || !response.isSuccessful()) {
                // With maxRetries 2, attempts run at counts 0, 1 and 2, so there are at most three
                // calls. If the last response is still unsuccessful, it is returned as is.
                if (retryCount > maxRetries) {//达到最大重试次数
                    break;
                }
                if (retryCount > 0) {
                    Log.i(logTag, "devtest retry time:" + retryCount);
                }
                try {//接收消息
                    // The previous unsuccessful response is closed before the next proceed.
                    if (response != null) {
                        response.close();
                        response = null;
                    }
                    response = chain.proceed(request);

                } catch (IOException e) {
                    // IOExceptions are swallowed except on the final attempt, where the exception
                    // reaches the caller.
                    if (maxRetries == retryCount) {
                        throw e;
                    }
                }
                ++retryCount;
            }
            return response;
        }
        return chain.proceed(request);
    }
}
