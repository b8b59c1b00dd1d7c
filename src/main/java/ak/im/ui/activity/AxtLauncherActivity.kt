/*
 * Launch screen that registers itself with EventBusUtils on creation. It keeps three extras from
 * its starting intent: a nested Intent, a timestamp read under that same key with "time" appended
 * (0 if absent), and the hwData string.
 */
package ak.im.ui.activity

import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import android.content.Intent
import android.os.Bundle

class AxtLauncherActivity : OldActivity() {
    var jumpIntent: Intent? = null
    var hwData: String? = null
    var timestamp: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("axa", "oncreate")
        EventBusUtils.register(this)
        jumpIntent = intent.getParcelableExtra<Intent>("anVtcF9pbnRlbnQ=")
        timestamp = intent.getLongExtra("anVtcF9pbnRlbnQ=time", 0)
        Log.i("AxtLauncherActivity", "set time is " + timestamp)
        hwData = intent.getStringExtra("hwData")

    }
}
