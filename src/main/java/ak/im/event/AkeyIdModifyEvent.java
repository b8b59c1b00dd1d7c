package ak.im.event;

/**
 * Outcome of changing a group's akey id. The outcome is read as result or status, the group as
 * groupSimpleName or groupName.
 */
public class AkeyIdModifyEvent {
    public final String result;
    public final String status;
    public final String akeyId;
    public final String groupSimpleName;
    public final String groupName;

    public AkeyIdModifyEvent(String result, String akeyId, String groupSimpleName) {
        this.result = result;
        this.status = result;
        this.akeyId = akeyId;
        this.groupSimpleName = groupSimpleName;
        this.groupName = groupSimpleName;
    }
}
