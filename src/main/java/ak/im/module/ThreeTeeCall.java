package ak.im.module;

import org.pjsip.pjsua2.app.CallParty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import cn.tee3.avd.MAudio;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;

/**
 * A video call held in a conference room (tee3 AVD): one to one (P2P) or with a group's members.
 * Keeps who was called, who has joined, whose audio/video is on, which videos this phone shows,
 * and how long the call has been connected (connectedTime, seconds).
 */
public class ThreeTeeCall {
    public static final int CONNECTTING = 0;
    public static final int CONNECTED = 1;
    /**
     * Window modes: MODE_1 shows the videos full screen, MODE_2 small.
     */
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;

    private final String roomId;
    private final String caller;
    private final boolean isCaller;
    private final boolean p2p;
    private final boolean video;
    private final ArrayList<CallParty> list;
    private String simpleName;
    private String subject;
    private String calleeUsername;
    private int status = CONNECTTING;
    private int windowMode = MODE_1;
    private Room room;
    private MAudio audio;
    private MVideo mVideo;
    private final Set<String> joined = new HashSet<>();
    private final Map<String, Boolean> outputAudio = new LinkedHashMap<>();
    private final Map<String, Boolean> outputVideo = new LinkedHashMap<>();
    /**
     * Subscribed video ids, with the name of each video's owner.
     */
    private final Map<String, String> subscribed = new LinkedHashMap<>();
    private Timer ticker;

    /**
     * Seconds the call has been connected.
     */
    public volatile long connectedTime;

    /**
     * @param list the parties of the call, the caller included
     */
    public ThreeTeeCall(String roomId, String caller, boolean isCaller, boolean p2p, boolean video, List<CallParty> list) {
        this.roomId = roomId;
        this.caller = caller;
        this.isCaller = isCaller;
        this.p2p = p2p;
        this.video = video;
        this.list = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public String getRoomId() {
        return roomId;
    }

    public String getCaller() {
        return caller;
    }

    /**
     * Whether this phone started the call.
     */
    public boolean isCaller() {
        return isCaller;
    }

    public boolean isP2P() {
        return p2p;
    }

    public boolean isVideo() {
        return video;
    }

    public ArrayList<CallParty> getList() {
        return list;
    }

    /**
     * The group of a group call.
     */
    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * The callee of a P2P call.
     */
    public String getCalleeUsername() {
        return calleeUsername;
    }

    public void setCalleeUsername(String calleeUsername) {
        this.calleeUsername = calleeUsername;
    }

    public int getStatus() {
        return status;
    }

    /**
     * CONNECTED starts counting connectedTime; any other status stops it.
     */
    public synchronized void setStatus(int status) {
        this.status = status;
        if (status == CONNECTED) {
            if (ticker == null) {
                ticker = new Timer("three-tee-call-time", true);
                ticker.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        connectedTime++;
                    }
                }, 1000, 1000);
            }
        } else if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    public int getWindowMode() {
        return windowMode;
    }

    public void setWindowMode(int windowMode) {
        this.windowMode = windowMode;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public MAudio getAudio() {
        return audio;
    }

    public void setAudio(MAudio audio) {
        this.audio = audio;
    }

    public MVideo getVideo() {
        return mVideo;
    }

    public void setVideo(MVideo video) {
        this.mVideo = video;
    }

    public synchronized void setUserJoinRoom(String name, boolean in) {
        if (in) joined.add(name);
        else joined.remove(name);
        for (CallParty p : list) if (name.equals(p.name)) p.setInRoom(in);
    }

    /**
     * The parties that have joined the room.
     */
    public synchronized ArrayList<CallParty> getJoinedUser() {
        ArrayList<CallParty> r = new ArrayList<>();
        for (CallParty p : list) {
            if (joined.contains(p.name)) r.add(p);
        }
        return r;
    }

    /**
     * Whether the callee of a P2P call has joined the room.
     */
    public synchronized boolean isCalleeEnterRoom() {
        return calleeUsername != null && joined.contains(calleeUsername);
    }

    public synchronized void setUserOutputAudio(String name, boolean on) {
        outputAudio.put(name, on);
    }

    public synchronized void setUserOutputVideo(String name, boolean on) {
        outputVideo.put(name, on);
    }

    public synchronized void addSubscribedVideoId(String videoId, String ownerName) {
        subscribed.put(videoId, ownerName);
    }

    public synchronized void removeSubscribedVideoId(String videoId) {
        subscribed.remove(videoId);
    }

    public synchronized List<String> getSubscribedIdList() {
        return new ArrayList<>(subscribed.keySet());
    }

    public synchronized boolean isSubscribed(String videoId) {
        return subscribed.containsKey(videoId);
    }

    public synchronized boolean isSubscribedByName(String name) {
        return subscribed.containsValue(name);
    }

    /**
     * A user left the room: they are no longer joined, and their videos no longer shown.
     */
    public synchronized void handleUserLeaveEvent(String userId) {
        setUserJoinRoom(userId, false);
        outputAudio.remove(userId);
        outputVideo.remove(userId);
        subscribed.values().removeIf(owner -> owner.equals(userId));
    }
}
