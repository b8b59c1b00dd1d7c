package ak.im.event;

/**
 * operatorJid changed the manager role of targetJid in the group groupSimpleName.
 */
public class ManagerChangedEvent {
    public final String groupSimpleName;
    public final String operatorJid;
    public final String targetJid;

    public ManagerChangedEvent(String groupSimpleName, String operatorJid, String targetJid) {
        this.groupSimpleName = groupSimpleName;
        this.operatorJid = operatorJid;
        this.targetJid = targetJid;
    }
}
