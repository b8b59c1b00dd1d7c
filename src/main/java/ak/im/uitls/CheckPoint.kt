package ak.im.uitls

import ak.application.AKApplication
import android.os.SystemClock

/**
 * One timed step of the app (login, first database load, ...): when it began and ended, and the
 * timings of the named actions inside it. Times are wall-clock milliseconds.
 */
class CheckPoint(val name: String, val start: Long = System.currentTimeMillis()) {
    var end: Long = 0
        private set
    private val actions = LinkedHashMap<String, LongArray>()

    fun actionStart(action: String) {
        actions[action] = longArrayOf(System.currentTimeMillis(), 0)
    }

    fun actionEnd(action: String) {
        actions[action]?.let { it[1] = System.currentTimeMillis() }
    }

    fun finish(): CheckPoint {
        if (end == 0L) end = System.currentTimeMillis()
        return this
    }

    /** Milliseconds from the start of this step to its end (to now while it runs). */
    fun total1(): Long = (if (end == 0L) System.currentTimeMillis() else end) - start

    /** Milliseconds from the start of the app to the end of this step. */
    fun total2(): Long = (if (end == 0L) System.currentTimeMillis() else end) - AKApplication.appInitTime

    /** The given values with the step's total time and each finished action's time added. */
    fun info(extra: Map<String, String>): Map<String, String> {
        val m = LinkedHashMap(extra)
        m["tt"] = total1().toString()
        for ((k, v) in actions) if (v[1] > 0) m[k] = (v[1] - v[0]).toString()
        return m
    }

    override fun toString(): String = "CheckPoint($name, ${total1()} ms, uptime ${SystemClock.uptimeMillis()})"
}
