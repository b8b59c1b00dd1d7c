package ak.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import ak.im.R;

/**
 * The app's waiting dialog: a spinning progress bar with an optional title and a hint text below.
 */
public class AKeyPGDialog extends AppCompatDialog {
    private final TextView titleView;
    private final TextView hintView;
    private final boolean showHint;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoDismiss = this::dismiss;

    public AKeyPGDialog(Context context) {
        this(context, true);
    }

    /**
     * @param showHint false leaves out the hint line, even when a hint is set, so only the
     *                 progress bar (and a title, if one is set) shows.
     */
    public AKeyPGDialog(Context context, boolean showHint) {
        super(context, R.style.AKeyDialogStyle);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.akey_progress_dialog_layout, null);
        titleView = root.findViewById(R.id.progress_dialog_title_txt);
        hintView = root.findViewById(R.id.progress_diloag_hint_txt);
        this.showHint = showHint;
        setContentView(root);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setHintText(CharSequence hint) {
        hintView.setText(hint);
        if (showHint) hintView.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        setHintText(message);
    }

    /** Shows the dialog and closes it by itself after the given time, in milliseconds. */
    public void regularShow(long timeoutMillis) {
        show();
        handler.removeCallbacks(autoDismiss);
        handler.postDelayed(autoDismiss, timeoutMillis);
    }

    /** Dismissing a dialog whose window is already gone is ignored. */
    @Override
    public void dismiss() {
        handler.removeCallbacks(autoDismiss);
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
