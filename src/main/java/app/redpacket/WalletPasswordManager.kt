package app.redpacket

import ak.im.net.WealedgerApiFactory
import ak.im.sdk.manager.AccountManager2
import io.reactivex.schedulers.Schedulers

/**
 * Whether the account has set its wallet (payment) password: the server's wallet says so (its fortune data),
 * and the phone keeps a "set" once known. The screen that sets the password records it through savePWdSet.
 */
class WalletPasswordManager private constructor() {
    companion object {
        private const val KEY = "wallet_pwd_set"

        @JvmStatic
        fun newInstance() = WalletPasswordManager()
    }

    /** 1 when a wallet password is set, 0 when not (asked of the server while the phone knows of none). */
    fun isSetPWd(): Int {
        if (AccountManager2.getInstance().getSimpleData(KEY) != "1" && WealedgerApiFactory.getWealedgerAPI().obtainFortuneData()
                        .subscribeOn(Schedulers.io()).map { it.data?.pwdSet == 1 }.onErrorReturnItem(false).blockingFirst()) savePWdSet()
        return if (AccountManager2.getInstance().getSimpleData(KEY) == "1") 1 else 0
    }

    fun savePWdSet() {
        AccountManager2.getInstance().updateSimpleData(KEY, "1")
    }
}
