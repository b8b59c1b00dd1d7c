package ak.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import ak.im.R;

/**
 * The app's alert dialog: a tip, or a title with a message, or a custom view, an optional
 * checkbox line (the "journal") and up to two buttons. Every setter returns the dialog so calls
 * can be chained; parts that are never set stay hidden.
 * A button's listener decides itself whether the dialog closes; a button without a listener
 * closes it.
 */
public class AKeyDialog {
    /** Width of the dialog window in dp unless setViewWidth says otherwise. */
    private static final int DEFAULT_WIDTH_DP = 280;

    private final Context context;
    private final AppCompatDialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final TextView tipView;
    private final FrameLayout contentLayout;
    private final CheckBox journalBox;
    private final View buttonLayout;
    private final TextView positiveButton;
    private final TextView negativeButton;
    private int viewWidth = DEFAULT_WIDTH_DP;

    public AKeyDialog(Context context) {
        this.context = context;
        dialog = new AppCompatDialog(context, R.style.AKeyDialogStyle);
        View root = LayoutInflater.from(dialog.getContext()).inflate(R.layout.akey_dialog, null);
        titleView = root.findViewById(R.id.akey_dialog_title);
        messageView = root.findViewById(R.id.akey_dialog_message);
        tipView = root.findViewById(R.id.akey_dialog_tip);
        contentLayout = root.findViewById(R.id.akey_dialog_content);
        journalBox = root.findViewById(R.id.akey_dialog_journal);
        buttonLayout = root.findViewById(R.id.akey_dialog_buttons);
        positiveButton = root.findViewById(R.id.akey_dialog_positive);
        negativeButton = root.findViewById(R.id.akey_dialog_negative);
        dialog.setContentView(root);
    }

    public AKeyDialog setTitle(CharSequence title) {
        return showText(titleView, title);
    }

    public AKeyDialog setMessage(CharSequence message) {
        return showText(messageView, message);
    }

    /** A single centred text, used when the dialog has no title. */
    public AKeyDialog setTip(CharSequence tip) {
        return showText(tipView, tip);
    }

    public AKeyDialog setTip(int resId) {
        return setTip(context.getString(resId));
    }

    private AKeyDialog showText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(View.VISIBLE);
        return this;
    }

    /** Puts a custom view in the body of the dialog, in place of one set before. */
    public AKeyDialog setView(View view) {
        contentLayout.removeAllViews();
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
            contentLayout.addView(view);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.GONE);
        }
        return this;
    }

    public AKeyDialog setContentView(View view) {
        return setView(view);
    }

    /** Shows the checkbox line with this text; it starts checked unless setCheck says otherwise. */
    public AKeyDialog setJournal(CharSequence text) {
        journalBox.setText(text);
        journalBox.setVisibility(View.VISIBLE);
        return this;
    }

    public AKeyDialog setCheck(boolean checked) {
        journalBox.setChecked(checked);
        return this;
    }

    public boolean getChecked() {
        return journalBox.isChecked();
    }

    public AKeyDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        return setButton(positiveButton, text, listener);
    }

    public AKeyDialog setPositiveButton(int resId, View.OnClickListener listener) {
        return setPositiveButton(context.getString(resId), listener);
    }

    /** colorRes is a colour resource for the text; -1 keeps the default colour. */
    public AKeyDialog setPositiveButton(CharSequence text, int colorRes, View.OnClickListener listener) {
        setPositiveButton(text, listener);
        if (colorRes != -1) setPositiveTextColor(colorRes);
        return this;
    }

    public AKeyDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        return setButton(negativeButton, text, listener);
    }

    public AKeyDialog setNegativeButton(int resId, View.OnClickListener listener) {
        return setNegativeButton(context.getString(resId), listener);
    }

    /** colorRes is a colour resource for the text; -1 keeps the default colour. */
    public AKeyDialog setNegativeButton(CharSequence text, View.OnClickListener listener, int colorRes) {
        setNegativeButton(text, listener);
        if (colorRes != -1) setNegativeTextColor(colorRes);
        return this;
    }

    private AKeyDialog setButton(TextView button, CharSequence text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
            else dismiss();
        });
        return this;
    }

    public AKeyDialog setPositiveTextColor(int colorRes) {
        positiveButton.setTextColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    public AKeyDialog setNegativeTextColor(int colorRes) {
        negativeButton.setTextColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    /** Sizes in sp. */
    public AKeyDialog setPositiveTextSize(float sp) {
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return this;
    }

    public AKeyDialog setNegativeTextSize(float sp) {
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return this;
    }

    /** Applies to both the tip and the message. */
    public AKeyDialog setMessageTextSize(float sp) {
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return this;
    }

    /** Width of the dialog in dp. */
    public AKeyDialog setViewWidth(int widthDp) {
        viewWidth = widthDp;
        applyWidth();
        return this;
    }

    private void applyWidth() {
        Window window = dialog.getWindow();
        if (window == null) return;
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, viewWidth,
                context.getResources().getDisplayMetrics());
        window.setLayout(px, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public AKeyDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public AKeyDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /** The back key no longer closes the dialog: only its own buttons do. */
    public AKeyDialog setBack() {
        dialog.setCancelable(false);
        return this;
    }

    public AKeyDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    public AKeyDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
        return this;
    }

    /** Nothing is shown for an activity that is finishing, which has no window left for it. */
    public void show() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        dialog.show();
        applyWidth();
    }

    /** Dismissing a dialog whose window is already gone is ignored. */
    public void dismiss() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        dialog.cancel();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public Window getWindow() {
        return dialog.getWindow();
    }
}
