package ak.im.utils

import ak.im.module.ChatEmoji
import ak.im.R
import android.content.Context
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan

/**
 * The faces of the chat input. The emoji pages hold Unicode emoji, drawn by the system font,
 * twenty to a page and a delete tile at the end. The app carries no face pictures of its own, so
 * its face pages (akEmotionLists) stay empty and texts keep their emoji as they are, only sized.
 */
object ExpressionUtils {
    private const val PER_PAGE = 20
    private val EMOJI = intArrayOf(
        0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60B,
        0x1F60D, 0x1F618, 0x1F61C, 0x1F61D, 0x1F60E, 0x1F60F, 0x1F612, 0x1F613, 0x1F614, 0x1F61E,
        0x1F622, 0x1F62D, 0x1F621, 0x1F620, 0x1F631, 0x1F633, 0x1F634, 0x1F637, 0x1F635, 0x1F62E,
        0x1F914, 0x1F917, 0x1F644, 0x1F642, 0x1F643, 0x1F910, 0x1F922, 0x1F927, 0x1F607, 0x1F608,
        0x1F44D, 0x1F44E, 0x1F44C, 0x1F44F, 0x1F64F, 0x1F4AA, 0x270C, 0x1F91D, 0x1F44B, 0x1F446,
        0x2764, 0x1F494, 0x1F339, 0x1F381, 0x1F389, 0x1F382, 0x2615, 0x1F37A, 0x1F4A9, 0x1F525
    )

    @JvmField
    var emojiLists: List<List<ChatEmoji>> = emptyList()

    @JvmField
    var akEmotionLists: List<List<ChatEmoji>> = emptyList()

    private fun emoji(id: Int, character: String) = ChatEmoji().apply {
        this.id = id
        this.character = character
    }

    @JvmStatic
    @Synchronized
    fun initAKEmotionData() {
        if (emojiLists.isNotEmpty()) return
        emojiLists = EMOJI.map { String(Character.toChars(it)) }.chunked(PER_PAGE).map { page ->
            page.map { emoji(0, it) } + emoji(R.drawable.emoji_delete_default, "")
        }
    }

    /** Whether the text is one of the app's own faces (none: see the class comment). */
    @JvmStatic
    fun isAkeyEmotion(text: String?): Boolean = false

    /** The text of a face to insert into the input. */
    @JvmStatic
    fun addFace(context: Context, id: Int, character: String?): SpannableString = SpannableString(character ?: "")

    /** The text with its emoji drawn at size pixels. */
    @JvmStatic
    fun getExpressionString(context: Context, content: String?, size: Int): SpannableString =
        getExpressionString(context, content, 0, size)

    /** The same, for the emoji from index start on. */
    @JvmStatic
    fun getExpressionString(context: Context, content: String?, start: Int, size: Int): SpannableString {
        val s = SpannableString(content ?: "")
        val tail = SpannableString(s.subSequence(start.coerceIn(0, s.length), s.length))
        EmojiUtil.addEmojis(context, tail, size, DynamicDrawableSpan.ALIGN_BASELINE, -1, false)
        android.text.TextUtils.copySpansFrom(tail, 0, tail.length, null, s, start.coerceIn(0, s.length))
        return s
    }
}
