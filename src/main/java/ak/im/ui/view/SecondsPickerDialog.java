/*
 * Dialog that shows a seconds wheel with confirm and cancel buttons. Its content is inflated in
 * the constructor, so getWheelView and both listener setters can be used right after construction.
 * The buttons only run the listeners the caller gives them, and the caller reads the chosen value
 * from the wheel. Nothing in this class dismisses the dialog.
 */
package ak.im.ui.view;

import ak.im.ui.wheelview.WheelView;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import ak.im.R;

public class SecondsPickerDialog extends Dialog{
	
	private Button confirmButton,cancelButton;
	private WheelView wheelView;

	public SecondsPickerDialog(Context context, int theme) {
		super(context, theme);
		CustomDialog();
	}
	/**
	 * Runs from the constructor. Calling it again inflates a new view and replaces the content,
	 * the button references and the wheel, dropping any listeners already set.
	 */
	public void CustomDialog() {
		LayoutInflater mLayoutInflater = LayoutInflater.from(getContext());
		View mView = mLayoutInflater.inflate(R.layout.secondsview, null);
		this.cancelButton =  mView.findViewById(R.id.cancel_t);
		this.confirmButton =  mView.findViewById(R.id.confirm_t);
		setWheelView((WheelView) mView.findViewById(R.id.seconds));
		super.setContentView(mView);
	}
	public WheelView getWheelView() {
		return wheelView;
	}
	public void setOnNegativeListener(View.OnClickListener negtivelistener){
		this.cancelButton.setOnClickListener(negtivelistener);
	}
	public void setOnPositiveListener(View.OnClickListener positivelistener){
		this.confirmButton.setOnClickListener(positivelistener);
	}
	public void setWheelView(WheelView wheelView) {
		this.wheelView = wheelView;
	}

}
