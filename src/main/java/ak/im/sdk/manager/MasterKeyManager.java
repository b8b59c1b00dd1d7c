package ak.im.sdk.manager;

/**
 * The master key of the account's sandbox (its encrypted files), held in memory while the app
 * runs; it is dropped when the sandbox is cleared.
 */
public class MasterKeyManager {
    private static final MasterKeyManager instance = new MasterKeyManager();
    private volatile byte[] masterkey;

    public static MasterKeyManager getInstance() {
        return instance;
    }

    public void setMasterkey(byte[] masterkey) {
        this.masterkey = masterkey;
    }
}
