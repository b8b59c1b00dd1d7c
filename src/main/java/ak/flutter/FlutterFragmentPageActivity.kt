/*
 * An activity that builds its IBaseActivityImpl helper, makes the status bar transparent and
 * stores the bundle passed under FLUTTER_BUNDLE_EXTRA in intentBundle.
 */
package ak.flutter

import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.IBaseActivityImpl
import ak.im.ui.activity.OldActivity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

class FlutterFragmentPageActivity:OldActivity() {
    private lateinit var iBaseActivity:IBaseActivityImpl
    override fun getIBaseActivity(): IBaseActivity = iBaseActivity
    private var intentBundle:Bundle?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        // iBaseActivity is assigned before super.onCreate, so getIBaseActivity already has a value
        // if the superclass calls it during its own onCreate; reading the lateinit field earlier
        // would throw.
        iBaseActivity = IBaseActivityImpl(this)
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        init()
    }
    private fun init(){
        intent.getStringExtra(FLUTTER_FRAGMENT_EXTRA)
        // intentBundle stays null when the intent has no bundle under this key.
        intentBundle = intent.getBundleExtra(FLUTTER_BUNDLE_EXTRA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }
    companion object{
       public  val FLUTTER_FRAGMENT_EXTRA ="flutter_fragment_extra"
       public val FLUTTER_BUNDLE_EXTRA= "flutter_bundle_extra"

    }

}
