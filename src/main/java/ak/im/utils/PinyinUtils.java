package ak.im.utils;

import android.icu.text.Transliterator;

/** Pinyin of Chinese text, through ICU's Han-Latin transliteration (no tone marks). */
public class PinyinUtils {
    private static Transliterator transliterator;

    private static synchronized String toPinyin(char c) {
        if (transliterator == null) transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        return transliterator.transliterate(String.valueOf(c)).replace(" ", "");
    }

    private static boolean isHan(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    /** Every Chinese character as its syllable, other characters as they are: "张三a" gives "zhangsana". */
    public static String getPingYin(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) sb.append(isHan(c) ? toPinyin(c) : String.valueOf(c));
        return sb.toString();
    }

    /** The first letter of each Chinese character's syllable, other characters as they are. */
    public static String getPinYinHeadChar(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isHan(c)) {
                String p = toPinyin(c);
                if (!p.isEmpty()) sb.append(p.charAt(0));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
