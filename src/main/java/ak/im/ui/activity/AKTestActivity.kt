/*
 * Test screen with two buttons that drive AKCUnitTest. The images button reads a count from the
 * imagesSize field, falling back to 30 when it is blank or empty. It stores the count in
 * AccountManager2.testImageCount and sends that many image messages on a background thread. The
 * normal button runs AKCUnitTest.test and opens DebugActivity with the result under the "text"
 * extra.
 */
package ak.im.ui.activity

import ak.im.DebugActivity
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ContentEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKCUnitTest
import android.content.Intent
import android.os.Bundle
import org.jetbrains.anko.doAsync
import ak.im.R

class AKTestActivity : OldActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getIBaseActivity().requestFullScreenAndLayoutStable(true)
        setContentView(R.layout.activity_aktest_layout)
        findViewById<CustomTextView>(R.id.imagesBtn).setOnClickListener {
            getIBaseActivity().showPGDialog("running..")
            doAsync {
                try {
                    // Input " 12 " is trimmed to 12; a non-numeric entry makes toInt throw, and
                    // the finally block still dismisses the progress dialog.
                    val size = findViewById<ContentEditText>(R.id.imagesSize).text?.let {
                        if (it.isNotBlank())
                            it.toString().trim().toInt()
                        else 30
                    } ?: 30
                    AccountManager2.getInstance().testImageCount = size
                    (1..size).forEach { _ ->
                        AKCUnitTest.sendMessage(AKCUnitTest.Companion.MsgType.IMAGE, true, true)
                    }
                } finally {
                    runOnUiThread { getIBaseActivity().dismissPGDialog() }
                }
            }
        }
        findViewById<CustomTextView>(R.id.normalBtn).setOnClickListener {
            getIBaseActivity().showPGDialog("running..")
            // Dismissing the dialog and starting DebugActivity are posted with runOnUiThread, so
            // they work whichever thread invokes the callback.
            AKCUnitTest.test {
                runOnUiThread {
                    getIBaseActivity().dismissPGDialog()
                    val intent = Intent(this@AKTestActivity, DebugActivity::class.java)
                    intent.putExtra("text", it)
                    startActivity(intent)
                }
            }
        }
    }

    companion object
}
