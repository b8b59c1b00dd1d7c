package org.pjsip.pjsua2.app;

/**
 * A member of a call: its user name and nick, whether it started the call, whether it is in the
 * room, and whether its audio and video reach the others. receivedTime is when it was invited
 * (ms), from which the member list tells how long it has been called.
 */
public class CallParty {
    public String name;
    public String nick;
    public long receivedTime = System.currentTimeMillis();
    private boolean caller;
    private boolean inRoom;
    private boolean outAudio = true;
    private boolean outVideo = true;

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public boolean isCaller() {
        return caller;
    }

    public void setCaller(boolean caller) {
        this.caller = caller;
    }

    public boolean isInRoom() {
        return inRoom;
    }

    public void setInRoom(boolean inRoom) {
        this.inRoom = inRoom;
    }

    public boolean isOutAudio() {
        return outAudio;
    }

    public void setOutAudio(boolean outAudio) {
        this.outAudio = outAudio;
    }

    public boolean isOutVideo() {
        return outVideo;
    }

    public void setOutVideo(boolean outVideo) {
        this.outVideo = outVideo;
    }
}
