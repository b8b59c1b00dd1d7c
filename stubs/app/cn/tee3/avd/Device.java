/*
 * Stand-in for the 3tee video SDK's Device (cn.tee3.avd, no public artifact): a published media
 * source of a room (a camera or a shared screen), known by its id.
 */
package cn.tee3.avd;

public class Device {
    public enum DeviceStatus {
        none,
        ready,
        published,
        muted
    }

    private final String id;

    public Device(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + id + ")";
    }
}
