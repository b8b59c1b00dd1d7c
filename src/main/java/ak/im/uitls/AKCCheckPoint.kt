/*
 * Keeps timed steps by name in two maps: running holds steps with inner actions, begun by
 * initCheckAction, and singles holds plain steps. Ending a step removes it from its map and
 * returns the finished CheckPoint, or null when no such step was begun. The aliyunLog methods and
 * reportException only write to the app log.
 */
package ak.im.uitls

import ak.application.AKApplication
import ak.im.utils.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Timed steps of the app and the metrics they report. The metrics go to the app log under their
 * topic (no metrics service is linked into this build).
 */
object AKCCheckPoint {
    private const val TAG = "AKCCheckPoint"
    private val running = ConcurrentHashMap<String, CheckPoint>()
    private val singles = ConcurrentHashMap<String, CheckPoint>()
    /** Launch steps are timed from the start of the app; each is reported once. */
    private val launchDone = ConcurrentHashMap.newKeySet<String>()

    /**
     * Each constant carries a topic text in value.
     */
    enum class AKCSLSLogTopic(val value: String) {
        AKCSLSLogTopic_LOGIN("login"),
        AKCSLSLogTopic_LOGIN_TYPE("login_type"),
        AKCSLSLogTopic_IDPARSENODE("id_parse_node"),
        AKCSLSLogTopic_MANUALIDPARSEDURATION("manual_id_parse_duration"),
        AKCSLSLogTopic_METRIC("metric"),
        AKCSLSLogTopic_FRIENDSHIP("friendship"),
        AKCSLSLogTopic_VOIP_EVENT("voip_event"),
        AKCSLSLogTopic_VOIP_PUSH("voip_push"),
        AKCSLSLogTopic_Text_RECOGNITION("text_recognition"),
        AKCSLSLogTopic_IMG_RECOGNITION("img_recognition"),
        AKCSLSLogTopic_FEEDBACK("feedback"),
        AKCSLSLogTopic_FEEDBACK_AVG("feedback_avg"),
        AKCSLSLogTopic_ASM("asm"),
        AKCSLSLogTopic_APP_ACTION("app_action"),
        AKCSLSLogTopic_TRANSLATE("translate"),
        AKCSLSLogTopic_SYSTEMALERT("system_alert"),
        AKCSLSLogTopic_NOTIFY_SETTING("notify_setting"),
        AKCSLSLogTopic_CLOUD_E("cloud_e"),
        AKCSLSLogTopic_APPERROR("app_error")
    }

    enum class AKCReportException(val value: Int) {
        AKCReportExceptionAlwayscrash(1)
    }

    @JvmStatic
    fun initCheckAction(name: String) {
        // Beginning a step again under the same name replaces it, losing its earlier start time
        // and actions.
        running[name] = CheckPoint(name)
    }

    @JvmStatic
    fun isChecking(name: String): CheckPoint? = running[name]

    @JvmStatic
    fun endCheckAction(name: String): CheckPoint? = running.remove(name)?.finish()

    @JvmStatic
    fun actionPointStart(name: String, action: String) {
        // Actions of a step that was not begun, or has already ended, are ignored.
        running[name]?.actionStart(action)
    }

    @JvmStatic
    fun actionPointEnd(name: String, action: String) {
        running[name]?.actionEnd(action)
    }

    @JvmStatic
    fun initCheckActionSinglePoint(name: String) {
        singles[name] = CheckPoint(name)
    }

    /** Ends a step begun with initCheckActionSinglePoint; null when it was not begun. */
    @JvmStatic
    fun endCheckActionSinglePoint(name: String): CheckPoint? {
        singles.remove(name)?.let { return it.finish() }
        // A step that was never begun but whose name starts with CHECKPOINT_LAUNCH is timed from
        // AKApplication.startTimeMillis. launchDone.add is true only the first time, so a later
        // end of the same name returns null.
        if (name.startsWith("CHECKPOINT_LAUNCH") && launchDone.add(name)) {
            return CheckPoint(name, AKApplication.startTimeMillis).finish()
        }
        return null
    }

    @JvmStatic
    fun aliyunLog(values: Map<String, *>, topic: String) {
        // Written at info level as "[topic] values", using the map's toString.
        Log.i(TAG, "[$topic] $values")
    }

    @JvmStatic
    fun aliyunLog(message: () -> String, topic: String) {
        Log.i(TAG, "[$topic] ${message()}")
    }

    @JvmStatic
    fun aliyunLog2(values: Map<String, *>, topic: String) = aliyunLog(values, topic)

    /** Metrics of the cloud file downloads. */
    @JvmStatic
    fun aliyunLogCloud(values: Map<String, *>, topic: String) = aliyunLog(values, topic)

    @JvmStatic
    fun reportException(type: Int, description: String) {
        // The type is the bare number, such as 1 for AKCReportExceptionAlwayscrash.
        Log.e(TAG, "exception $type: $description")
    }
}
