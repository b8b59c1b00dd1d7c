/*
 * Inflates a fixed layout in a window without a title bar; it adds no listeners or state beyond
 * what SlideBaseActivity gives.
 */
package ak.im.ui.activity

import ak.im.R
import android.os.Bundle
import android.view.Window

class BoxTalkFindNetActivity : SlideBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_activited)
    }

}
