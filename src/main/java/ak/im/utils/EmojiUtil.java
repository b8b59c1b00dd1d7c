package ak.im.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

/**
 * Emoji in a text are drawn by the system's emoji font; this sizes them to the emoji size of the
 * view (which may differ from its text size).
 */
public class EmojiUtil {

    public static boolean isEmoji(int codePoint) {
        int type = Character.getType(codePoint);
        return type == Character.OTHER_SYMBOL || type == Character.SURROGATE
                || (codePoint >= 0x1F000 && codePoint <= 0x1FAFF) || (codePoint >= 0x2600 && codePoint <= 0x27BF);
    }

    public static void addEmojis(Context context, Spannable text, int emojiSize, int alignment, int textSize,
                                 boolean useSystemDefault) {
        if (text == null || useSystemDefault || emojiSize == textSize) return;
        int i = 0;
        while (i < text.length()) {
            int cp = Character.codePointAt(text, i);
            int n = Character.charCount(cp);
            if (isEmoji(cp)) {
                for (AbsoluteSizeSpan old : text.getSpans(i, i + n, AbsoluteSizeSpan.class)) text.removeSpan(old);
                text.setSpan(new AbsoluteSizeSpan(emojiSize), i, i + n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += n;
        }
    }
}
