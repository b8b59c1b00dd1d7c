package ak.im.modules.akey

import ak.im.res.BroadcastHelper
import ak.im.R
import ak.im.sdk.manager.UserManager
import ak.im.utils.ResourceUtils
import io.reactivex.Observable

/**
 * The safety card (a security card in the phone's card slot) as a key of the account. A bound card
 * is stored as the user's binding id "akey.sc_" + card id.
 */
class ASCKey private constructor() {

    companion object {
        const val BINDING_PREFIX = "akey.sc_"

        @JvmStatic
        fun newInstance(): ASCKey = ASCKey()

        /** Whether the key bound to the account is a safety card. */
        @JvmStatic
        fun isBindingASCKey(): Boolean {
            val id = UserManager.getInstance().getUserMe()?.bindingID
            return id != null && id.startsWith(BINDING_PREFIX)
        }
    }

    /**
     * The id of the card in the phone, or null when none can be read. This build has no reader for
     * the card, so none is ever read.
     */
    private fun readCardId(): String? = null

    /** The id of the card in the phone; fails with a hint to insert the card when there is none. */
    fun getSafetyCardDelay(): Observable<String> = Observable.fromCallable {
        readCardId() ?: throw IllegalStateException(
                ResourceUtils.getString(BroadcastHelper.getResource(), R.string.asck_insert_safetycard))
    }

    /** Whether the card in the phone is the one bound to the account. */
    fun checkSafetyCard(): Observable<Boolean> = getSafetyCardDelay().map { id ->
        BINDING_PREFIX + id == UserManager.getInstance().getUserMe()?.bindingID
    }
}
