package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * The server's read-only session setting: whether the function is open, and whether it is
 * forced on every session (else each session chooses).
 */
public class ReadOnlyInfo {
    @SerializedName("func_open")
    private boolean func_open;

    @SerializedName("force_use")
    private boolean forceUse;

    public ReadOnlyInfo() {
    }

    public ReadOnlyInfo(boolean funcOpen, boolean forceUse) {
        this.func_open = funcOpen;
        this.forceUse = forceUse;
    }

    public boolean isFunc_open() {
        return func_open;
    }

    public boolean isForceUse() {
        return forceUse;
    }

    @Override
    public String toString() {
        return "ReadOnlyInfo{func_open=" + func_open + ", forceUse=" + forceUse + "}";
    }
}
