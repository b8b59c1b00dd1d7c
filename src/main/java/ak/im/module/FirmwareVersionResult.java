package ak.im.module;

/**
 * Answer to a firmware version check: result_code 0 when a newer firmware is there (info tells
 * where), another code otherwise, -1 when no answer came.
 */
public class FirmwareVersionResult {
    private int result_code;
    private FirmwareDownloadInfo info;

    public int getResult_code() {
        return result_code;
    }

    public void setResult_code(int result_code) {
        this.result_code = result_code;
    }

    public FirmwareDownloadInfo getInfo() {
        return info;
    }
}
