/*
 * Clickable text span that posts a TypeHolder event with its own fixed key through EventBusUtils
 * when clicked, drawn in the given color without underline.
 */
package ak.im.ui.activity

import ak.im.utils.EventBusUtils
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import ak.im.event.TypeHolder

class SecondEventClickSpan(private val color: Int) : ClickableSpan() {
    override fun onClick(widget: View) {
        EventBusUtils.sendEvent(TypeHolder("234fr56gce5gc5t5"))
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = color
        ds.isUnderlineText = false
    }
}
