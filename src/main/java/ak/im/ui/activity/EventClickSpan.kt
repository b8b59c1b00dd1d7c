/*
 * Clickable text span that posts a TypeHolder event with a fixed key through EventBusUtils when
 * clicked, and draws its text in the given color without underline.
 */
package ak.im.ui.activity

import ak.im.utils.EventBusUtils
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import ak.im.event.TypeHolder

class EventClickSpan(private val color: Int) : ClickableSpan() {
    override fun onClick(widget: View) {
        EventBusUtils.sendEvent(TypeHolder("62c151646774c20e"))
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = color
        ds.isUnderlineText = false
    }
}
