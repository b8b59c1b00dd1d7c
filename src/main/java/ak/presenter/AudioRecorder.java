package ak.presenter;

import ak.im.utils.SoundMeter;

import android.view.MotionEvent;

/**
 * Press-to-talk voice recording of a chat or broadcast screen: the screen hands it the touch
 * events of its record button and the activity's pause and resume.
 */
public interface AudioRecorder {
    boolean handleTouchEvent(MotionEvent event);

    void handleRecordDownEvent(MotionEvent event);

    void handleRecordUpEvent(MotionEvent event);

    boolean checkIsCancel(MotionEvent event);

    void prepareRecord(long touchTime);

    void startRecord();

    void stopRecord(boolean send, boolean newThread);

    void handleTooShort();

    void handleAmplitudeChanged(double amplitude);

    void handleRecordTimeChanged(int residual, int timeLen);

    void handleActivityOnPause();

    void handleActivityOnResume();

    void destroy();

    void assignStartRecordTime(long time);

    void assignEndRecordTime(long time);

    long startRecordTime();

    long endRecordTime();

    int getRecordTimeLen();

    String getAudioFileName();

    SoundMeter getSoundMeter();

    boolean isOverFlow();

    boolean isTouchDown();

    void setTouchDown(boolean down);

    boolean keyDownOff();

    void setKeyDownOff(boolean keyDownOff);

    int recordFlag();

    void setRecordFlag(int recordFlag);

    int recordTime();

    void setRecordTime(int record);
}
