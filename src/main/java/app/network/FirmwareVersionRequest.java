package app.network;

/**
 * The request of a firmware version check: the module of the device (e.g. "mcu") and the version
 * it runs now. The answer tells whether a newer firmware can be downloaded.
 */
public class FirmwareVersionRequest {
    private String module;
    private String current_version;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getCurrent_version() {
        return current_version;
    }

    public void setCurrent_version(String current_version) {
        this.current_version = current_version;
    }
}
