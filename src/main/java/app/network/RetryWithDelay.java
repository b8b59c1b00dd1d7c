package app.network;

import ak.im.utils.Log;

import java.util.concurrent.TimeUnit;

/**
 * Applied to the stream of errors: each error either yields a timer of mRetryDelayMs ms or is
 * passed on as the error.
 */
public class RetryWithDelay implements kc.o_2<dc.z<? extends Throwable>, dc.z<?>> {
    private int mMaxRetries = 3;
    private int mRetryDelayMs = 3000;
    private int mRetryCount = 0;
    public RetryWithDelay() {

    }

    public RetryWithDelay(int maxRetries, int retryDelayMs) {
        mMaxRetries = maxRetries;
        mRetryDelayMs = retryDelayMs;
    }
    @Override
    public dc.z<?> apply(dc.z<? extends Throwable> observable) throws Exception {
        return observable.flatMap(new kc.o_2<Throwable, dc.e0_2<?>>() {
            @Override
            public dc.e0_2<?> apply(Throwable throwable) throws Exception {
                // The count is kept per instance and counts every error it sees. With the
                // defaults, errors 1–3 get a 3000 ms timer and error 4 is passed on.
                if (++mRetryCount <= mMaxRetries) {
                    Log.w("RetryWithDelay","get error, it will try after " + mRetryDelayMs + " millisecond, retry count " + mRetryCount);
                    return dc.z.timer(mRetryDelayMs, TimeUnit.MILLISECONDS);
                }else {
                    return dc.z.error(throwable);
                }
            }
        });
    }
}
