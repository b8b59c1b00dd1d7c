package ak.im.module;

/**
 * A security key of the account: the phone's software key ("akey.sw", ASKey) or a Bluetooth
 * key ("akey.bt", ABKey).
 */
public class AKey {
    protected String type;
    protected String name;
    protected String path;
    protected String serialNumber;
    protected boolean working;
    protected int rssi;

    public AKey(String type, String name, String path) {
        this.type = type;
        this.name = name;
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Where the key is reached: a device address for a Bluetooth key.
     */
    public String getPath() {
        return path;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Whether this is the key the secure mode works with now.
     */
    public boolean isWorking() {
        return working;
    }

    public void setWorking(boolean working) {
        this.working = working;
    }

    /**
     * Signal strength of a Bluetooth key when it was last seen, in dBm.
     */
    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "AKey{" + type + "," + name + "," + path + "}";
    }
}
