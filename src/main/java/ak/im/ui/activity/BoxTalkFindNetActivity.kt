package ak.im.ui.activity

import ak.im.res.LayoutRes
import android.os.Bundle
import android.view.Window

class BoxTalkFindNetActivity : SlideBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // This must run before any content is set, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_box_talk_activited)
    }

}
