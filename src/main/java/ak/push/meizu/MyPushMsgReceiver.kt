/*
 * Receives callbacks from the Meizu push SDK and forwards the ones it handles to the AKPushManager
 * singleton. A registration status with code "200" reports its push id as a successful
 * registration, and any other code is stored as an error message carrying the Meizu code and
 * reason. Arrived and clicked notifications both go to the same handleMeiZuPushEvent call with the
 * context, once a null message has been dropped. The notification builder gets the app logo as its
 * status bar icon, and the other callbacks have empty bodies.
 */
package ak.push.meizu

import ak.im.utils.Log
import ak.push.AKPushManager
import android.content.Context
import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus
import ak.im.R

class MyPushMsgReceiver : MzPushMessageReceiver() {

    companion object {
        private const val TAG = "MyPushMsgReceiver"
    }

    override fun onRegister(context: Context, s: String) {
        //调用PushManager.register(context)方法后，会在此回调注册结果，第三方推送平台会为应用程序分配RegisterId，即刷新token
    }

    override fun onRegisterStatus(context: Context, registerStatus: RegisterStatus) {
        /**
         * 调用PushManager.register(context)方法后，会在此回调注册态
         */
        if (registerStatus!!.code=="200"){
            AKPushManager.PushManagerHolder.getInstance().registerSuccess(registerStatus.pushId)
        }else{
            // A code of 500 with message "timeout" gives the text "meizu-code:500,reason:timeout".
            AKPushManager.PushManagerHolder.getInstance().setErrorMsg("meizu-code:${registerStatus.code},reason:${registerStatus.message}")
        }
        // Logged on both branches, including the push id, which may be empty when registration
        // failed.
        Log.i(TAG,"check register code:${registerStatus.code},push id:${registerStatus.pushId}")
    }

    override fun onPushStatus(context: Context, pushSwitchStatus: PushSwitchStatus) {
        //检查通知栏和透传消息开关状态回调
    }

    override fun onUnRegisterStatus(context: Context, unRegisterStatus: UnRegisterStatus) {
        //调用PushManager.unRegister(context)方法后，会在此回调反注册态
    }

    override fun onUnRegister(context: Context, b: Boolean) {
    }

    override fun onUpdateNotificationBuilder(builder: PushNotificationBuilder?) {
        // The !! throws if the SDK passes a null builder.
        builder!!.setStatusBarIcon(R.drawable.ic_logo_48x48)

    }


    override fun onNotificationArrived(context: Context, message: MzPushMessage?) {
        // A null message returns before anything reaches AKPushManager.
        if (message == null) {
            return
        }
        AKPushManager.PushManagerHolder.getInstance().handleMeiZuPushEvent(context,message)

    }

    override fun onNotificationClicked(context: Context, message: MzPushMessage?) {
        // The log runs before the null check, so a null message is still logged, as "null".
        Log.i(TAG,"check meizu push data:${message}")
        if (message == null) {
            return
        }
        // Clicks reuse the same handler as arrivals, so the manager gets no flag telling the two
        // apart.
        AKPushManager.PushManagerHolder.getInstance().handleMeiZuPushEvent(context,message)

    }

    override fun onSubTagsStatus(context: Context, subTagsStatus: SubTagsStatus) {


    }

    override fun onSubAliasStatus(context: Context, subAliasStatus: SubAliasStatus) {
    }



}
