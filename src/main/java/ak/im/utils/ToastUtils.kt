/*
 * Shows a toast through the application context; a null context or a null or empty message shows
 * nothing.
 */
package ak.im.utils

import android.content.Context
import android.widget.Toast

object ToastUtils {
    @JvmOverloads
    fun showToast(context: Context?, msg: CharSequence?, duration: Int = Toast.LENGTH_SHORT) {
        if (context == null || msg.isNullOrEmpty()) return
        Toast.makeText(context.applicationContext, msg, duration).show()
    }
}
