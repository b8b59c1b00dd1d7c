/*
 * Shows a screen whose text is built from the "name" extra of the launching intent; both of its
 * buttons just close the activity.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.ui.view.CustomTextView
import ak.im.utils.ResourceUtils
import android.os.Bundle
import android.view.View
import android.view.Window

class BoxTalkDeleteSuccessActivity : BoxTalkManagerBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContentView, because window features can no longer be requested once
        // content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_delete_success)
        findViewById<CustomTextView>(R.id.name).text = ResourceUtils.getString(context,R.string.boxtalk_manage_18,intent.getStringExtra("name"))
        findViewById<CustomTextView>(R.id.back).setOnClickListener {
            onBackClicked(it)
        }
        findViewById<CustomTextView>(R.id.go).setOnClickListener {
            onGoClicked(it)
        }
    }



    private fun onBackClicked(it: View) {
        finish()
    }

    private fun onGoClicked(it: View) {
        finish()
    }
}
