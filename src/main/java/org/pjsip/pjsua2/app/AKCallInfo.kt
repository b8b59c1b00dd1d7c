/*
 * Holds a call's status, length, type, caller and callee as a Gson-serialised object whose JSON
 * keys come from the KEY_ constants. Companion constants list the values used for type and status.
 */
package org.pjsip.pjsua2.app

import ak.im.uitls.GsonUtil
import com.google.gson.annotations.SerializedName

class AKCallInfo {
    /**
     * STATUS and TYPE have source retention and no members, so they only mark the fields and check
     * nothing.
     */
    @Companion.STATUS
    @SerializedName(KEY_STATUS)
    var callStatus: String? = ""
    @SerializedName(KEY_LENGTH)
    var length: Long = 0
    @Companion.TYPE
    @SerializedName(KEY_CALL_TYPE)
    var callType: String? = ""
    @SerializedName(KEY_CALLER)
    var caller: String? = ""
    @SerializedName(KEY_CALLEE)
    var callee: String? = ""

    companion object {
        const val AUDIO_MCU = "audio_mcu"
        const val AUDIO_P2P = "audio_p2p"
        const val VIDEO_P2P = "video_p2p"
        const val MCU_AUDIO_CREATE = "mcu_audio_create"
        const val CALLING = "calling"
        const val ACCEPTED = "accepted"
        const val TIMEOUT = "timeout"
        const val CANCEL = "cancel"
        const val REJECT = "reject"
        const val KEY_CALLER = "caller"
        const val KEY_CALLEE = "callee"
        const val KEY_CALL_TYPE = "call_type"
        const val KEY_STATUS = "status"
        const val KEY_LENGTH = "length"
        /**
         * Serialises with the shared instance from GsonUtil.akGson, so output follows that
         * instance's settings.
         */
        @JvmStatic
        fun convertCallInfoToJson(info: AKCallInfo): String {
            return GsonUtil.akGson().toJson(info)
        }

        @Retention(AnnotationRetention.SOURCE)
        annotation class TYPE
        @Retention(AnnotationRetention.SOURCE)
        annotation class STATUS
    }
}
