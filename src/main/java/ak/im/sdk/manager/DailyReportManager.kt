package ak.im.sdk.manager

import ak.im.net.AkApiFactory
import ak.im.utils.Log
import android.os.Build
import io.reactivex.schedulers.Schedulers

/**
 * The daily use report: once a day the app tells its server which version runs on which device
 * for which account. The time of the last report is kept.
 */
class DailyReportManager private constructor() {

    /** When the last report was sent (ms). */
    var reportTime: Long
        get() = AccountManager2.getInstance().mmkv.getLong(KEY_REPORT_TIME, 0L)
        set(value) = AccountManager2.getInstance().mmkv.putLong(KEY_REPORT_TIME, value)

    fun postStatistics() {
        val am = AccountManager2.getInstance()
        val baseUrl = am.getBaseURL()
        if (baseUrl.isEmpty()) return
        val data = HashMap<String, Any>()
        data["username"] = am.username ?: ""
        data["server_id"] = am.serverId ?: ""
        data["version"] = am.version
        data["platform"] = "android"
        data["os_version"] = Build.VERSION.RELEASE ?: ""
        data["model"] = Build.MODEL ?: ""
        AkApiFactory(baseUrl, true, false).getAKAPI().postStatistics(data)
            .subscribeOn(Schedulers.io())
            .subscribe({ Log.i(TAG, "statistics posted") }, { e -> Log.w(TAG, "statistics not posted," + e.message) })
    }

    companion object {
        private const val TAG = "DailyReportManager"
        private const val KEY_REPORT_TIME = "daily_report_time"
        private val instance = DailyReportManager()

        @JvmStatic
        fun getInstance(): DailyReportManager = instance
    }
}
