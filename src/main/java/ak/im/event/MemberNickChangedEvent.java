package ak.im.event;

/**
 * The member memberName changed its nickname in a group, named by groupSimpleName (also read as
 * groupName).
 */
public class MemberNickChangedEvent {
    public final String groupSimpleName;
    public final String groupName;
    public final String memberName;

    public MemberNickChangedEvent(String groupSimpleName, String memberName) {
        this.groupSimpleName = groupSimpleName;
        this.groupName = groupSimpleName;
        this.memberName = memberName;
    }
}
