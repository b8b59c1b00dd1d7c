package ak.im.module;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only visible ASCII characters (letters, digits and punctuation) into a password field;
 * spaces, Chinese characters and emoji typed or pasted are dropped.
 */
public class PasswordInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean allowed = c > ' ' && c <= '~';
            if (!allowed && kept == null) {
                kept = new StringBuilder(source.subSequence(start, i));
            } else if (allowed && kept != null) {
                kept.append(c);
            }
        }
        // null keeps the input as it is
        return kept;
    }
}
