package ak.push

import ak.application.AKApplication
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.IntentManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.res.BroadcastHelper
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import android.content.Context
import android.content.Intent
import com.alibaba.fastjson.JSON
import com.meizu.cloud.pushsdk.PushManager
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import org.pjsip.pjsua2.app.VoIpManager

/**
 * The vendor push of this install (FCM, Meizu, ...): registers with it, keeps the push token, and
 * hands a push that arrives to the code that handles it (a call to VoIpManager, a chat to
 * IntentManager, which opens it once the main screen is up).
 */
class AKPushManager private constructor() {

    /** The vendor push this install uses, e.g. "fcm" or "meizu". */
    val pushType: String
        get() = AKApplication.getPushType() ?: ""

    @Volatile
    private var pushToken: String? = null
    @Volatile
    private var errorMsg: String? = null

    /** Starts the registration with the vendor push; its result comes back as registerSuccess. */
    fun initPush() {
        val context = BroadcastHelper.get() ?: return
        pushToken = AccountManager2.getInstance().mmkv.getString(KEY_TOKEN + pushType, "").ifEmpty { null }
        when (pushType) {
            "meizu" -> PushManager.register(context, MEIZU_APP_ID, MEIZU_APP_KEY)
            else -> Log.i(TAG, "push $pushType registers from its own screen")
        }
    }

    fun registerSuccess(token: String) {
        registerSuccess(token, pushType)
    }

    fun registerSuccess(token: String, type: String) {
        Log.i(TAG, "push registered,$type")
        pushToken = token
        errorMsg = null
        AccountManager2.getInstance().mmkv.putString(KEY_TOKEN + type, token)
    }

    fun setErrorMsg(msg: String) {
        Log.w(TAG, "push register failed,$msg")
        errorMsg = msg
    }

    /** Registers with the vendor when no token is kept yet (again on a re-login). */
    @JvmOverloads
    fun maybeRegisterPushToServer(isRelogin: Boolean = false) {
        if (pushToken.isNullOrEmpty() || isRelogin) initPush()
    }

    fun unregisterPush() {
        val context = BroadcastHelper.get() ?: return
        if (pushType == "meizu") PushManager.unRegister(context, MEIZU_APP_ID, MEIZU_APP_KEY)
        AccountManager2.getInstance().mmkv.remove(KEY_TOKEN + pushType)
        pushToken = null
    }

    /** While the session is gone and a vendor push is registered, the vendor shows the notices. */
    fun onlineStatusAway(): Boolean =
        !pushToken.isNullOrEmpty() && !XMPPConnectionManager.getInstance().isEffective()

    /** The app's extras of a push that opened the launcher. */
    fun getXMessage(intent: Intent): Map<String, String?> {
        val map = HashMap<String, String?>()
        intent.extras?.keySet()?.forEach { key -> map[key] = intent.extras?.get(key)?.toString() }
        return map
    }

    /** A push that opened the launcher: type "voip" carries a call, anything else a chat. */
    fun handleOppoPushEvent(context: Context, type: String?, body: String?) {
        if (body.isNullOrEmpty()) return
        handlePayload(context, type, body)
    }

    fun handleMeiZuPushEvent(context: Context, message: MzPushMessage) {
        val payload = message.selfDefineContentString ?: return
        try {
            val o = JSON.parseObject(payload)
            handlePayload(context, o.getString("asim_message_type"), o.getString("asim_message_body") ?: payload)
        } catch (e: Exception) {
            Log.w(TAG, "meizu payload unreadable," + e.message)
        }
    }

    private fun handlePayload(context: Context, type: String?, body: String) {
        if (type != null && type.startsWith("voip")) {
            if (!AKApplication.isCoreServiceRunning()) {
                AKApplication.startedByVoipPush = true
                AkeyChatUtils.startAKCoreServiceForVoip(context)
            }
            VoIpManager.getInstance().handleVoIPPushMessage(JSON.parseObject(body))
        } else {
            IntentManager.getSingleton().handleHuaWeiPushEvent(context, body)
        }
    }

    object PushManagerHolder {
        private val holder = AKPushManager()

        @JvmStatic
        fun getInstance(): AKPushManager = holder
    }

    companion object {
        private const val TAG = "AKPushManager"
        private const val KEY_TOKEN = "push_token_"
        private const val MEIZU_APP_ID = "ak.im"
        private const val MEIZU_APP_KEY = "ak.im"

        @JvmStatic
        fun getInstance(): AKPushManager = PushManagerHolder.getInstance()
    }
}
