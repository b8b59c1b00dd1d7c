package ak.im.ui.activity

import ak.im.res.IdRes2
import ak.im.res.LayoutRes
import ak.im.ui.view.CustomTextView

import android.content.Intent
import android.os.Bundle
import android.view.Window

class BoxTalkConnectSuccessActivity  : SlideBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_box_talk_connect_success)
        findViewById<CustomTextView>(IdRes2.back).setOnClickListener { finish() }
        // Finishing here means back from the master check skips this screen.
        findViewById<CustomTextView>(IdRes2.go).setOnClickListener {
            startActivity(Intent(this,BoxTalkCheckMasterActivity::class.java))
            finish()
        }
    }
}
