/*
 * Owns the state pop-up of a voice recording and answers the presenter's RecordAudioView calls.
 * The pop-up is inflated once and added to the activity's content frame on first display, then
 * only shown or hidden. refreshView chooses the hint and the cancel area's selected look from a
 * state number. setTime stores the seconds left, so state 4's countdown hint stays current.
 */
package ak.im.ui.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ak.im.R;
import ak.im.ui.activity.IBaseActivity;

/**
 * The voice-recording views of a chat screen: the record button and the input bar are looked up
 * in the activity; the state pop-up (cancel area, loudness, time and hint) is this class's own. It
 * shows over the middle of the screen's own window, where the finger's position and the cancel
 * area's (getLocationInWindow) are measured alike.
 */
public class RecordAudioViewImpl implements RecordAudioView {
    private final IBaseActivity iBaseActivity;
    private final View popView;
    private final View cancelArea;
    private final ProgressBar levelBar;
    private final TextView timeText;
    private final TextView hintText;
    /**
     * Last state passed to refreshView; setTime reads it to know whether the countdown hint must
     * be redrawn.
     */
    private int state = 1;
    /**
     * Seconds left, as given by setTime; only state 4's hint shows it.
     */
    private int residual = 0;

    public RecordAudioViewImpl(IBaseActivity iBaseActivity) {
        this.iBaseActivity = iBaseActivity;
        // Inflated without a parent; its layout params come from addView in displayRecordPopView.
        popView = LayoutInflater.from(iBaseActivity.getContext()).inflate(R.layout.record_audio_pop, null);
        cancelArea = popView.findViewById(R.id.record_cancel_area);
        levelBar = popView.findViewById(R.id.record_level);
        timeText = popView.findViewById(R.id.record_time);
        hintText = popView.findViewById(R.id.record_hint);
    }

    @Override
    public IBaseActivity iBaseActivity() {
        return iBaseActivity;
    }

    @Override
    public ImageView recordImage() {
        // Looked up in the activity on each call rather than cached.
        return iBaseActivity.getActivity().findViewById(R.id.voice_record_img);
    }

    @Override
    public FaceRelativeLayout faceLayout() {
        return iBaseActivity.getActivity().findViewById(R.id.chat_input_layout);
    }

    @Override
    public View getRecordView() {
        return cancelArea;
    }

    @Override
    public void displayRecordPopView() {
        Activity activity = iBaseActivity.getActivity();
        // Nothing is shown on an activity that is finishing.
        if (activity.isFinishing()) return;
        // Added only once; later calls find it attached and only reset and show it.
        if (popView.getParent() == null) {
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(popView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // Each display starts from zero loudness, zero seconds and the slide-to-cancel hint.
        levelBar.setProgress(0);
        timeText.setText("0\"");
        refreshView(1);
        popView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRecordPopView() {
        // GONE keeps the pop-up attached, so the next display reuses it.
        popView.setVisibility(View.GONE);
    }

    @Override
    public void refreshView(int state) {
        this.state = state;
        switch (state) {
            case 2:
                hintText.setText(R.string.record_hint_release_cancel);
                // The selected state gives the cancel area its highlighted look while releasing
                // would cancel.
                cancelArea.setSelected(true);
                break;
            case 3:
                hintText.setText(R.string.record_hint_too_short);
                cancelArea.setSelected(false);
                break;
            case 4:
                // For example, a residual of 7 fills the remaining-time hint with 7.
                hintText.setText(iBaseActivity.getContext().getString(R.string.record_hint_remaining, residual));
                cancelArea.setSelected(false);
                break;
            // State 1 and any unlisted number show the slide-to-cancel hint.
            default:
                hintText.setText(R.string.record_hint_slide_cancel);
                cancelArea.setSelected(false);
                break;
        }
    }

    @Override
    public void levelChanged(int level) {
        levelBar.setProgress(level);
    }

    @Override
    public void setTime(int residual, int timeLen) {
        this.residual = residual;
        timeText.setText(timeLen + "\"");
        // Only the countdown state's hint contains the residual, so only that state is redrawn.
        // For example, setTime(7, 53) shows 53" and, in state 4, a hint built with 7.
        if (state == 4) refreshView(4);
    }
}
