/*
 * Receives Firebase Cloud Messaging pushes and uses them to wake the app's core service for
 * incoming VoIP calls. onMessageReceived logs the data and notification payloads, then tries to
 * parse the "asim_message_body" data entry as a fastjson object. If the core service is already
 * running, it only posts an "onNotificationMessageArrived" event on the event bus and returns.
 * Otherwise it flags the application as started by a VoIP push, starts the core service and passes
 * any parsed message to VoIpManager. onNewToken hands each refreshed token to
 * sendRegistrationTokenToServer.
 */
package ak.push

import ak.application.AKApplication
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ak.im.event.SubjectHolder
import org.pjsip.pjsua2.app.VoIpManager
import ak.im.res.BroadcastHelper

class MyFirebaseMessagingService : FirebaseMessagingService(){
    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")

        sendRegistrationTokenToServer(token)
    }
    override fun onMessageReceived(remoteMessage:RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage?.from}")

        // Check if message contains a data payload.
        if (remoteMessage!!.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            handleDataPayload()

        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }
        // message stays null when parsing throws, and the VoIP hand-off below is then skipped.
        var message:JSONObject? = null
        try {

            val messageForVoip = remoteMessage.data["asim_message_body"]

            message = JSON.parseObject(messageForVoip)

        }catch (e: Exception){
            Log.e(TAG, "parse json failed," + e.message)
            e.printStackTrace()
        }
        // When the core service is already up, only the event is posted and the method returns, so
        // nothing after this if runs in that case.
        if (AKApplication.isCoreServiceRunning()){
            EventBusUtils.sendEvent(SubjectHolder("onNotificationMessageArrived"))
            return
        }else{
            Log.i(TAG,"startAKCoreServiceForVoip")
            // The flag is set before the start call, so it already reads true while the service is
            // being started.
            AKApplication.startedByVoipPush = true
            AkeyChatUtils.startAKCoreServiceForVoip(BroadcastHelper.get())
            // Starting the service does not depend on the parse; only the VoIP hand-off needs a
            // non-null message.
            if (message != null) {
                VoIpManager.getInstance().handleVoIPPushMessage(message)
            }

        }
        try {

            if (message != null && !TextUtils.isEmpty("")){
                val voip = "voip_invite" == ""
                val t = if (voip)"0" else "1"
                val id =  if (voip) message["voipSessionId"] as String? else {
                    if ("Audio" == message["type"] as String?)
                        message["callId"] as String? else return
                }
                val caller = message["caller"] as String?
                val timestamp = message["timestamp"] as String?

                val h = HashMap<String,String>()
                h["t"] = t
                h["id"] = id!!
                h["username"] = caller!!
                h["timestamp"] = timestamp!!
                AKCCheckPoint.aliyunLog(h,AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_PUSH.value)
            }
        }catch (e:Exception){
            e.printStackTrace()
            Log.e(TAG,"aliyun failed ,reason is "+e.message)
        }

    }
    private fun handleDataPayload() {
    }

    private fun sendRegistrationTokenToServer(str: String) {
        Log.d(TAG, "sendRegistrationTokenToServer($str)")
    }


}
