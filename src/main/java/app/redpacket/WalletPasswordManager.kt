package app.redpacket

import ak.im.sdk.manager.AccountManager2

/**
 * Whether the account has set its wallet (payment) password, kept with the account's settings.
 * The screen that sets the password records it through savePWdSet.
 */
class WalletPasswordManager private constructor() {
    companion object {
        private const val KEY = "wallet_pwd_set"

        @JvmStatic
        fun newInstance() = WalletPasswordManager()
    }

    /** 1 when a wallet password is set, 0 when not. */
    fun isSetPWd(): Int = if (AccountManager2.getInstance().getSimpleData(KEY) == "1") 1 else 0

    fun savePWdSet() {
        AccountManager2.getInstance().updateSimpleData(KEY, "1")
    }
}
