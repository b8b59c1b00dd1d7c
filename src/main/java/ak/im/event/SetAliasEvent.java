package ak.im.event;

/**
 * Asks to set my alias in a group. The group's simple name is read as simpleName, groupName or
 * groupSimpleName.
 */
public class SetAliasEvent {
    public final String simpleName;
    public final String groupName;
    public final String alias;

    public SetAliasEvent(String simpleName, String alias) {
        this.simpleName = simpleName;
        this.groupName = simpleName;
        this.alias = alias;
    }

    public String getGroupSimpleName() {
        return simpleName;
    }
}
