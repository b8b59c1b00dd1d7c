/*
 * Only afterTextChanged acts: it removes every whitespace character, including tabs and newlines,
 * and writes the result back into the watched field.
 */
package ak.im.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/** Keeps an account input free of blanks: spaces typed or pasted into it are taken out. */
public class AccountTextWatcher implements TextWatcher {
    private final EditText editText;

    public AccountTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String trimmed = text.replaceAll("\\s", "");
        // This check ends the loop that setText starts: setText fires afterTextChanged again, but
        // that pass finds nothing to remove and stops.
        if (!trimmed.equals(text)) {
            editText.setText(trimmed);
            // Moves the cursor to the end of the cleaned text, so "a b" becomes "ab" with the
            // cursor at 2.
            editText.setSelection(trimmed.length());
        }
    }
}
