package ak.im.module;

/**
 * What a Bluetooth key tells about itself: its ids and revisions, capacity and battery levels.
 */
public class BleDeviceInfo {
    private String systemId;
    private String serialNumber;
    private String hardwareRevision;
    private String firmwareRevision;
    private String softwareRevision;
    private String capacity;
    private float batteryLevelSum;
    private int batteryLevelCount;

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    /**
     * Adds one battery reading, in percent.
     */
    public void addBatteryLevel(float level) {
        batteryLevelSum += level;
        batteryLevelCount++;
    }

    /**
     * The mean of the readings so far, in percent; 0 before the first.
     */
    public float getBatteryLevel() {
        return batteryLevelCount == 0 ? 0 : batteryLevelSum / batteryLevelCount;
    }

    public int getBatteryLevelCount() {
        return batteryLevelCount;
    }

    public void clearBatteryLevel() {
        batteryLevelSum = 0;
        batteryLevelCount = 0;
    }
}
