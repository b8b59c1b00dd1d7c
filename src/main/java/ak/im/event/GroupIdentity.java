/*
 * Holds two group name strings, a name and a simple name, both private behind getters and setters.
 */
package ak.im.event;

public class GroupIdentity {
    private String name;
    private String groupSimpleName;

    /**
     * Argument order is name, then simple name; since both are Strings, swapping them at a call
     * site compiles without any error.
     */
    public GroupIdentity(String name, String groupSimpleName){
        this.name = name;
        this.groupSimpleName = groupSimpleName;
    }

    public String getmGroupSimpleName() {
        return groupSimpleName;
    }

    public String getmName() {
        return name;
    }

    public void setmGroupSimpleName(String groupSimpleName) {
        this.groupSimpleName = groupSimpleName;
    }

    public void setmName(String name) {
        this.name = name;
    }
}
