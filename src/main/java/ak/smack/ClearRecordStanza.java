package ak.smack;

/**
 * Asks the server to clear the user's conference call records.
 */
public class ClearRecordStanza extends AKProtoIQ {
    public static final String NAMESPACE = NAMESPACE_PREFIX + "clear-record";

    public ClearRecordStanza() {
        super(NAMESPACE);
        setType(Type.set);
    }
}
