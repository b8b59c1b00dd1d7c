package ak.im.module

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets into a text field only the characters that allowed matches, one character at a time.
 */
class AKTextInputFilter(private val allowed: Regex) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = StringBuilder()
        for (i in start until end) {
            val c = source[i].toString()
            if (allowed.matches(c)) kept.append(c)
        }
        // null keeps the input as it is
        return if (kept.length == end - start) null else kept
    }

    companion object {
        @JvmStatic
        fun numberFilter(): InputFilter = AKTextInputFilter(Regex("[0-9]"))

        @JvmStatic
        fun numberAlphaBetFilter(): InputFilter = AKTextInputFilter(Regex("[0-9A-Za-z]"))

        /**
         * Digits and X (the check digit of a Chinese ID card number).
         */
        @JvmStatic
        fun idNumberFilter(): InputFilter = AKTextInputFilter(Regex("[0-9Xx]"))

        /**
         * Chinese characters only.
         */
        @JvmStatic
        fun chineseWordFilter(): InputFilter = AKTextInputFilter(Regex("[\\u4e00-\\u9fa5]"))
    }
}
