/*
 * Shows a title-less page with the string passed as the "text" extra, such as the server network
 * info BeepSettingActivity sends; the back label closes it.
 */
package ak.im

import ak.im.ui.activity.SlideBaseActivity
import ak.im.ui.view.CustomTextView
import android.os.Bundle
import android.view.Window

class DebugActivity : SlideBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cert_debug)
        findViewById<CustomTextView>(R.id.debug_text).text = intent.getStringExtra("text")
        findViewById<CustomTextView>(R.id.debug_back).setOnClickListener { finish() }
    }
}
