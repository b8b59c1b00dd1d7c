package ak.im.module

import ak.im.event.ToastEvent
import ak.im.utils.EventBusUtils
import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps a text field at most max characters long, and shows hint when input is cut.
 */
class AKTextLengthInputFilter(private val max: Int, private val hint: String) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val keep = max - (dest.length - (dend - dstart))
        if (keep >= end - start) return null
        EventBusUtils.sendEvent(ToastEvent.newToastEvent(hint))
        return if (keep <= 0) "" else source.subSequence(start, start + keep)
    }
}
