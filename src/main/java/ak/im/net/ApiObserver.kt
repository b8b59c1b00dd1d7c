package ak.im.net

import android.util.Log
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper
import java.util.concurrent.atomic.AtomicReference

/**
 * The observer of the app's Rx chains: a subclass gives onNext, the other callbacks have defaults
 * (an error is logged, completion does nothing). It keeps the upstream Disposable, so the observer
 * itself can be disposed to cancel its subscription.
 */
abstract class ApiObserver<T> : Observer<T>, Disposable {

    private val upstream = AtomicReference<Disposable>()

    override fun onSubscribe(d: Disposable) {
        DisposableHelper.setOnce(upstream, d)
    }

    override fun onError(e: Throwable) {
        Log.w("ApiObserver", "onError", e)
    }

    override fun onComplete() {
    }

    override fun dispose() {
        DisposableHelper.dispose(upstream)
    }

    override fun isDisposed(): Boolean = upstream.get() === DisposableHelper.DISPOSED
}
