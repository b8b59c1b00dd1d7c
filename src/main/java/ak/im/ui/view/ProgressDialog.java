package ak.im.ui.view;

import android.content.Context;

import ak.view.AKeyPGDialog;

/**
 * A waiting dialog that shows a title over its spinner, for example while a query runs; the user
 * may cancel it (see setOnCancelListener).
 */
public class ProgressDialog extends AKeyPGDialog {
    public ProgressDialog(Context context) {
        super(context);
    }
}
