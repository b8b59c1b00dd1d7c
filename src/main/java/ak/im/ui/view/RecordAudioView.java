package ak.im.ui.view;

import android.view.View;
import android.widget.ImageView;

import ak.im.ui.activity.IBaseActivity;

/**
 * What the voice-recording presenter needs of a chat screen: the record button, the input bar
 * around it, and the pop-up that shows the state of a recording.
 */
public interface RecordAudioView {
    IBaseActivity iBaseActivity();

    /** The button held down to record. */
    ImageView recordImage();

    FaceRelativeLayout faceLayout();

    /** The part of the pop-up where releasing the finger cancels the recording. */
    View getRecordView();

    void displayRecordPopView();

    void hideRecordPopView();

    /** state: 1 recording, 2 release to cancel, 3 too short, 4 recording near the time limit. */
    void refreshView(int state);

    /** The loudness, from 0 to 6. */
    void levelChanged(int level);

    /** residual: seconds left before the limit; timeLen: seconds recorded. */
    void setTime(int residual, int timeLen);
}
