/*
 * Holds a firmware file's local path, version, type and expected MD5, each in a plain field with a
 * getter and setter; values are stored unchecked, and nothing here compares the file at filePath
 * with md5.
 */
package ak.im.module;

/**
 * A firmware file for a Bluetooth key, downloaded to filePath.
 */
public class FirmwareInfo {
    private String filePath;
    private String version;
    private String type;
    private String md5;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
