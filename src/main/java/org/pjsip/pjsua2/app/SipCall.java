package org.pjsip.pjsua2.app;

import android.content.Context;
import android.media.AudioManager;

import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoWindow;

import java.util.ArrayList;
import java.util.List;

import ak.im.res.BroadcastHelper;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;

/**
 * A SIP call of this phone: one to one, or this phone's leg of a conference held on the MCU
 * (isConference). akeyCallId is the call's id in the app's messages (also its SIP Call-ID);
 * callees are the members of a conference. Besides the SIP state it keeps this side's switches:
 * mute, loudspeaker, video output, and whether the call's timer runs.
 */
public class SipCall extends Call {
    private static final String TAG = "SipCall";
    /**
     * Seconds an invite waits for an answer.
     */
    public static final int INVITE_TIMEOUT = 60;

    public boolean isConference;
    public String akeyCallId;
    /** The group of a conference started from a group, or null. */
    public String simpleGroupName;
    public String subject;
    public boolean isVideo;
    public ArrayList<CallParty> callees = new ArrayList<>();
    /** The window of the remote video, once the media of a video call is up. */
    public VideoWindow vidWin;

    private String callUsername;
    private String calleeUsername;
    private boolean outputVideo;
    private boolean localMute;
    private boolean loudspeaker;
    private boolean startTimer;
    private boolean callValid = true;
    private boolean acked;
    private boolean callee;
    /** Set when the call was given up because nobody answered. */
    boolean timedOut;

    public SipCall(SipAccount acc, String callId) {
        super(acc, callId);
        akeyCallId = callId;
    }

    /** The user name of the caller. */
    public String getCallUsername() {
        return callUsername;
    }

    public void setCallUsername(String callUsername) {
        this.callUsername = callUsername;
    }

    public String getCaller() {
        return callUsername;
    }

    public String getCalleeUsername() {
        return calleeUsername;
    }

    public void setCalleeUsername(String calleeUsername) {
        this.calleeUsername = calleeUsername;
    }

    /** Whether this phone was called (or invited to the conference). */
    public boolean isCallee() {
        return callee;
    }

    void setCallee(boolean callee) {
        this.callee = callee;
    }

    /** Whether this phone accepted the call. */
    public boolean isAcked() {
        return acked;
    }

    void setAcked(boolean acked) {
        this.acked = acked;
    }

    public boolean isConnected() {
        return hasMedia();
    }

    public boolean isOutputVideo() {
        return outputVideo;
    }

    void setOutputVideo(boolean outputVideo) {
        this.outputVideo = outputVideo;
    }

    public boolean isLocalMute() {
        return localMute;
    }

    void setLocalMute(boolean localMute) {
        this.localMute = localMute;
        AudioManager am = audioManager();
        if (am != null) am.setMicrophoneMute(localMute);
    }

    public boolean isLoudspeaker() {
        return loudspeaker;
    }

    /** Routes the call's sound to the loudspeaker (true) or the earpiece. */
    public void setLoudspeaker(boolean on) {
        loudspeaker = on;
        AudioManager am = audioManager();
        if (am != null) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(on);
        }
    }

    public void setLoudspeakerMode(boolean on) {
        setLoudspeaker(on);
    }

    public boolean isStartTimer() {
        return startTimer;
    }

    public void setStartTimer(boolean startTimer) {
        this.startTimer = startTimer;
    }

    public boolean isCallValid() {
        return callValid;
    }

    public void setCallValid(boolean callValid) {
        this.callValid = callValid;
    }

    public CallParty getCallParty(String name) {
        for (CallParty party : callees) {
            if (party.name != null && party.name.equals(name)) return party;
        }
        return null;
    }

    /** The members that are (inRoom true) or are not in the room. */
    public ArrayList<CallParty> getCallPartyInConference(boolean inRoom) {
        ArrayList<CallParty> r = new ArrayList<>();
        for (CallParty party : callees) {
            if (party.isInRoom() == inRoom) r.add(party);
        }
        return r;
    }

    /** The members named are in the room. */
    public void refreshConferenceStatus(List<String> inRoomNames) {
        refreshConferenceStatus(inRoomNames, Boolean.FALSE);
    }

    /** The members named are in the room; with othersLeft true, the others are not. */
    public void refreshConferenceStatus(List<String> inRoomNames, Boolean othersLeft) {
        for (CallParty party : callees) {
            if (inRoomNames.contains(party.name)) party.setInRoom(true);
            else if (Boolean.TRUE.equals(othersLeft)) party.setInRoom(false);
        }
    }

    /** Stops sending and showing video and gives the audio route back. */
    public void stopMedia() {
        vidWin = null;
        outputVideo = false;
        AudioManager am = audioManager();
        if (am != null) {
            am.setSpeakerphoneOn(false);
            am.setMicrophoneMute(false);
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        CallInfo info = getInfo();
        Log.i(TAG, "call " + akeyCallId + " state " + info.getStateText() + ", last code " + info.getLastStatusCode());
        VoIpManager.getInstance().handleCallState(this, info);
        AKSipCallEvent event = new AKSipCallEvent(4, akeyCallId, "call-state");
        event.callInfo = info;
        EventBusUtils.sendEvent(event);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        if (isVideo || hasVideo()) {
            vidWin = new VideoWindow();
            outputVideo = true;
        }
        setLoudspeaker(loudspeaker || outputVideo);
    }

    private static AudioManager audioManager() {
        Context context = BroadcastHelper.get();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
