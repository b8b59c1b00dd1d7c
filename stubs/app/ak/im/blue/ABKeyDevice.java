/*
 * Stand-in for the Bluetooth key (ABKey) device: the key in reach of the phone that a Bluetooth scan finds.
 * There is no radio here: the one key in reach is kept in memory, fresh from its box (its name "ABKEY"),
 * and its button is pressed as soon as the app asks for a press, as by a user who holds it. Written from
 * the callers (AKeyManager's scan, ABKey, the key-press screen).
 */
package ak.im.blue;

import java.util.Collections;
import java.util.List;

public final class ABKeyDevice {
    private static final List<ABKeyDevice> IN_REACH =
            Collections.singletonList(new ABKeyDevice("C0:FF:EE:00:00:01", "AB0000000001"));

    /** Its Bluetooth address. */
    public final String mac;
    public final String serialNumber;
    private String name = "ABKEY";

    private ABKeyDevice(String mac, String serialNumber) {
        this.mac = mac;
        this.serialNumber = serialNumber;
    }

    /** The keys a scan finds now. */
    public static List<ABKeyDevice> scan() {
        return IN_REACH;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public int getBatteryLevel() {
        return 90;
    }

    /** The size of its storage card. */
    public String getCapacity() {
        return "8 GB";
    }

    public String getFirmwareRevision() {
        return "1.0.0";
    }

    /** Waits for the press of the key's button; true once it is pressed. */
    public boolean pressKey() {
        return true;
    }
}
