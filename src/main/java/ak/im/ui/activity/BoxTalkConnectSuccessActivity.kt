/*
 * A connection-success screen. Its go button opens the master check and finishes this screen so
 * back skips it, and its back button simply closes it.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.ui.view.CustomTextView

import android.content.Intent
import android.os.Bundle
import android.view.Window

class BoxTalkConnectSuccessActivity  : SlideBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_connect_success)
        findViewById<CustomTextView>(R.id.back).setOnClickListener { finish() }
        findViewById<CustomTextView>(R.id.go).setOnClickListener {
            startActivity(Intent(this,BoxTalkCheckMasterActivity::class.java))
            finish()
        }
    }
}
