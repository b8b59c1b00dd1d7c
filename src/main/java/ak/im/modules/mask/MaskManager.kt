package ak.im.modules.mask

import ak.flutter.FlutterFragmentPageActivity
import android.app.Activity

/**
 * The app's mask: the calculator the app shows in its place, drawn by Flutter pages.
 */
class MaskManager private constructor() {

    /** True for an activity of the mask itself, which the app's own screen rules leave alone. */
    fun inAppActivities(activity: Activity?): Boolean = activity is FlutterFragmentPageActivity

    companion object {
        private val instance = MaskManager()

        fun getInstance(): MaskManager = instance
    }
}
