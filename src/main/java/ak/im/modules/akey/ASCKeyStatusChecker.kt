package ak.im.modules.akey

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Reads the state of the safety card (ASCKey) and tells it to the screen through its
 * ASCKeyStateListener method: bound or not, and whether the bound card is in the phone.
 */
class ASCKeyStatusChecker private constructor(private val action: ASCKeyStateListener) {

    companion object {
        @JvmStatic
        fun newInstance(action: ASCKeyStateListener): ASCKeyStatusChecker = ASCKeyStatusChecker(action)
    }

    /** Reads the card in the phone (off the main thread) and reports the state on the main thread. */
    fun refreshCurrentStatus() {
        val bound = ASCKey.isBindingASCKey()
        ASCKey.newInstance().checkSafetyCard()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ same ->
                    when {
                        !bound -> action.unBindingOnline()
                        same -> action.bindingOnline()
                        else -> action.bindingOnLineDiff()
                    }
                }, {
                    if (bound) action.bindingOffline() else action.unBindingOffline()
                })
    }
}
