package ak.im.utils

import android.content.Context
import android.media.AudioManager
import android.text.Spannable
import android.widget.EditText
import androidx.core.content.ContextCompat

/** Small helpers of the chat and call screens. */
object EmojiHandler {

    /** The language of the app's texts: "zh-CN", "zh-TW" or the language code, e.g. "en". */
    @JvmStatic
    val language: String
        get() {
            val l = LocaleHelper.getInstance(null).currentLocale
            if (l.language != "zh") return l.language
            val traditional = l.script == "Hant" || l.country == "TW" || l.country == "HK" || l.country == "MO"
            return if (traditional) "zh-TW" else "zh-CN"
        }

    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /** Asks other apps to stop their music while a call runs. */
    @JvmStatic
    fun maybeStopOtherMusic(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        @Suppress("DEPRECATION")
        am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }

    /** The bytes as binary digits, eight per byte; spaced puts a blank between bytes. */
    @JvmStatic
    fun bytesToBinaryString(bytes: ByteArray, spaced: Boolean): String =
        bytes.joinToString(if (spaced) " " else "") { String.format("%8s", Integer.toBinaryString(it.toInt() and 0xff)).replace(' ', '0') }

    /** Draws the emoji of the text at the size of the input's text. */
    @JvmStatic
    fun handleEmoji(context: Context, text: Spannable, input: EditText) {
        val size = input.textSize.toInt()
        EmojiUtil.addEmojis(context, text, size, android.text.style.DynamicDrawableSpan.ALIGN_BASELINE, size, false)
    }
}
