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

    /** The account's level in the approval chain (Akeychat.Level name), as the server set it on the user me. */
    val level61Suo: String?
        get() = UserManager.getInstance().userMe?.level61Suo

    /** The account's signature stamps (Base64 of Akeychat.SignatureInfos) for the PDF signing screens, once loaded. */
    var signatureInfo: String? = null
        private set

    /** Loads the account's signature stamps from the server; emits them. */
    fun loadSignatureInfo(): io.reactivex.Observable<com.asim.protobuf.Akeychat.SignatureInfos> =
        ManagerIQ.requestRx("signature-infos", HashMap(), com.asim.protobuf.Akeychat.SignatureInfosResponse.parser()).map {
            if (it.hasResult() && it.result.returnCode != 0) throw Exception(it.result.description)
            signatureInfo = android.util.Base64.encodeToString(it.signatureInfos.toByteArray(), android.util.Base64.NO_WRAP)
            it.signatureInfos
        }

    /** Whether the account has stamps to sign with (loaded before); the screen may sign only then. */
    fun checkSignatureData(context: android.content.Context): Boolean {
        val has = !signatureInfo.isNullOrEmpty()
        Log.i("ManagerRegistry", "signature data present:$has in $context")
        return has
    }

    companion object {
        private val instance = ManagerRegistry()

        @JvmStatic
        fun getInstance(): ManagerRegistry = instance
    }
}
