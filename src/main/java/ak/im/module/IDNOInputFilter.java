package ak.im.module;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only the characters of an identity card number into its field: digits, and X (the
 * check character, typed in either case and kept upper case).
 */
public class IDNOInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c >= '0' && c <= '9' || c == 'X') {
                kept.append(c);
            } else if (c == 'x') {
                kept.append('X');
                changed = true;
            } else {
                changed = true;
            }
        }
        // null keeps the input as it is
        return changed ? kept : null;
    }
}
