/*
 * A dialog built on the dialog_edittext layout that exposes its one text field, so callers can
 * read what was typed and cap its length and visible lines.
 */
package ak.im.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import ak.im.R;

public class EditTextDialog extends CommonDialog{
    private EditText editText;

    public EditTextDialog(Context context){
        super(context, R.layout.dialog_edittext);
        initViews();
    }

    private void initViews() {
        editText = (EditText) findViewById(R.id.dialog_edit);
    }

    public String getEditeInput(){
        return editText.getText().toString();
    }

    public String getInputText(){
        return editText.getText().toString();
    }

    public void setMaxInputLength(int size){
        // setFilters replaces any filters already on the field, so this length cap becomes the
        // only one.
        InputFilter[] filters = {new InputFilter.LengthFilter(size)};
        editText.setFilters(filters);
    }

    public void setMaxInputLines(int lines){
        editText.setMaxLines(lines);
    }
}
