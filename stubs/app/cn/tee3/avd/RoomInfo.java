/*
 * Stand-in for the 3tee video SDK's RoomInfo (cn.tee3.avd, no public artifact): the state of a
 * video room, as reported to Room.Listener.
 */
package cn.tee3.avd;

public class RoomInfo {
    public enum RoomStatus {
        normal,
        closed
    }
}
