/*
 * Retry policy in the shape RxJava's retryWhen expects. Each upstream error is answered with a
 * timer of mRetryDelayMs, whose emission resubscribes, until mMaxRetries is used up; after that
 * the error passes on. The defaults are three retries, three seconds apart.
 */
package app.network;

import ak.im.utils.Log;

import java.util.concurrent.TimeUnit;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.Observable;

public class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {
    private int mMaxRetries = 3;
    private int mRetryDelayMs = 3000;
    /**
     * The count belongs to the instance and is never reset, so one instance shares its retry
     * budget across every stream it handles.
     */
    private int mRetryCount = 0;
    public RetryWithDelay() {

    }

    public RetryWithDelay(int maxRetries, int retryDelayMs) {
        mMaxRetries = maxRetries;
        mRetryDelayMs = retryDelayMs;
    }
    @Override
    public Observable<?> apply(Observable<? extends Throwable> observable) throws Exception {
        return observable.flatMap(new Function<Throwable, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Throwable throwable) throws Exception {
                // Because of the pre-increment, with maxRetries 3 errors one to three wait and
                // retry, and the fourth ends the stream.
                if (++mRetryCount <= mMaxRetries) {
                    Log.w("RetryWithDelay","get error, it will try after " + mRetryDelayMs + " millisecond, retry count " + mRetryCount);
                    return Observable.timer(mRetryDelayMs, TimeUnit.MILLISECONDS);
                }else {
                    return Observable.error(throwable);
                }
            }
        });
    }
}
