package ak.im.sdk.manager

import ak.db.DatabaseHelper
import ak.im.utils.Log

/**
 * Account settings shared by several screens: the privacy switches (keyed as the server names them,
 * e.g. "showReceiptsLabel", "sendRecvReadReceipts", "pushsoundswitch", "public_switch") and the
 * security phone. They are kept in the account database once it is open.
 */
class ManagerRegistry private constructor() {
    private var dbHelper: DatabaseHelper? = null

    fun initDbhelper(helper: DatabaseHelper) {
        dbHelper = helper
    }

    fun setPrivacySwitch(on: Boolean, key: String) {
        AccountManager2.getInstance().putSetting(key, on.toString())
        Log.i("ManagerRegistry", "privacy $key=$on")
    }

    fun setSecurityPhone(phone: String?) {
        val me = UserManager.getInstance().userMe
        me.securityPhone = phone
        UserManager.getInstance().userMe = me
    }

    companion object {
        private val instance = ManagerRegistry()

        @JvmStatic
        fun getInstance(): ManagerRegistry = instance
    }
}
