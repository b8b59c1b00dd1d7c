/*
 * Stand-in for the 3tee video SDK's Room (cn.tee3.avd, no public artifact): a conference room,
 * one object per room id. This build carries no media engine and reaches no conference server:
 * the room keeps its listener and options, a join is answered at once with result 0, and no room
 * event of other members ever arrives. Written from the callers in this project.
 */
package cn.tee3.avd;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class Room {
    public enum ConnectionStatus {
        connecting,
        connected,
        connectFailed,
        disconnected
    }

    public enum Option {
        /** Pixel format of mixed video frames handed to the app, e.g. "NV21". */
        ro_video_mixerdata_callback_format
    }

    public interface JoinResultListener {
        /** 0 on success. */
        void onJoinResult(int result);
    }

    public interface Listener {
        void onJoinResult(int result);

        void onLeaveIndication(int reason, String userId);

        void onPublicData(byte[] data, int len, String fromId);

        void onPrivateData(byte[] data, int len, String fromId);

        void onAppDataNotify(String key, String value);

        void onRoomStatusNotify(RoomInfo.RoomStatus status);

        void onConnectionStatus(ConnectionStatus status);
    }

    private static final Map<String, Room> rooms = new HashMap<>();

    private final String roomId;
    private final Map<Option, String> options = new EnumMap<>(Option.class);
    private Listener listener;
    private String joinedUserId;

    private Room(String roomId) {
        this.roomId = roomId;
    }

    /** The room object of roomId (the same object on every call), or null for no id. */
    public static synchronized Room obtain(String roomId) {
        if (roomId == null || roomId.isEmpty()) return null;
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room(roomId);
            rooms.put(roomId, room);
        }
        return room;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOption(Option option, String value) {
        options.put(option, value);
    }

    /** Enters the room as userId (shown as userName); the result is 0 on success. */
    public void join(String userId, String userName, JoinResultListener listener) {
        joinedUserId = userId;
        if (listener != null) listener.onJoinResult(0);
    }

    public void leave(int reason) {
        joinedUserId = null;
    }
}
