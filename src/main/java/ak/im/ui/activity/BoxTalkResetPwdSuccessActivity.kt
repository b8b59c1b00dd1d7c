/*
 * Shows the password-reset success screen, where the back and go buttons share one click handler.
 * With a logged-in session it shows a waiting dialog and starts an ExitMixinTask; otherwise it
 * closes the screen and posts a ClearPasswordEvent.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.event.ClearPasswordEvent
import ak.im.R
import ak.im.ui.view.CustomTextView
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import android.os.Bundle
import android.view.View
import android.view.Window
import app.im.task.ExitMixinTask

class BoxTalkResetPwdSuccessActivity : SlideBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_reset_pwd_success)
        // Both buttons share this handler, so leaving by back follows the same path as continuing.
        val clickListener = object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (AKApplication.isAppHadLogin()) {
                    iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))
                    ExitMixinTask(this@BoxTalkResetPwdSuccessActivity, 6,
                            false, true).start()
                } else {
                    finish()
                    EventBusUtils.sendEvent(ClearPasswordEvent())
                }
            }
        }
        findViewById<CustomTextView>(R.id.back).setOnClickListener(clickListener)
        findViewById<CustomTextView>(R.id.go).setOnClickListener(clickListener)
    }
}
