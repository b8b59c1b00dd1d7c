package ak.im.event;

/**
 * Asks to make the member newOwner the owner of the group groupSimpleName.
 */
public class GroupOwnerTransferEvent {
    public final String groupSimpleName;
    public final String newOwner;

    public GroupOwnerTransferEvent(String groupSimpleName, String newOwner) {
        this.groupSimpleName = groupSimpleName;
        this.newOwner = newOwner;
    }
}
