/*
 * Pairs a group name with an int event type, both private and reachable only through the getters
 * and setters.
 */
package ak.im.event;

public class GroupEvent {
    private String groupName;
    private int eventType;

    /**
     * Both values are stored as given: no range check on the type and no null check on the name.
     */
    public GroupEvent(String gn, int et){
        groupName = gn;
        eventType = et;
    }

    public int getmEventType() {
        return eventType;
    }

    public String getmGroupSimpleName() {
        return groupName;
    }

    public void setmEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setmGroupSimpleName(String groupName) {
        this.groupName = groupName;
    }
}
