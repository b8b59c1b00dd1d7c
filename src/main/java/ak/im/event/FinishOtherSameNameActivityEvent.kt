/*
 * Data class holding an Activity reference, so events compare equal when their activities are
 * equal.
 */
package ak.im.event

import android.app.Activity

data class FinishOtherSameNameActivityEvent(val activity: Activity)
