package ak.im.event

import android.content.Intent

/**
 * An intent that the activity clazz should handle once it can.
 */
class PendingIntentEvent(val clazz: Class<*>, val intent: Intent)
