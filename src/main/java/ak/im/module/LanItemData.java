package ak.im.module;

/**
 * One row of a language list: its code (a built-in number, or the hash of a server language's
 * tag), the name shown in the current language and in the language itself (local_name, "" for
 * none), whether it is the chosen one (status) and its language tag.
 */
public class LanItemData {
    private final int code;
    private final String current_name;
    private final String local_name;
    private boolean status;
    private final String tag;

    public LanItemData(int code, String current_name, String local_name, boolean status, String tag) {
        this.code = code;
        this.current_name = current_name;
        this.local_name = local_name;
        this.status = status;
        this.tag = tag;
    }

    public int getCode() {
        return code;
    }

    public String getCurrent_name() {
        return current_name;
    }

    public String getLocal_name() {
        return local_name;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getTag() {
        return tag;
    }
}
