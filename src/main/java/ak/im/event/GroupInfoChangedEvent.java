/*
 * Carries the Group given at construction in the final field group.
 */
package ak.im.event;

import ak.im.module.Group;

public class GroupInfoChangedEvent {
    public final Group group;

    public GroupInfoChangedEvent(Group group) {
        this.group = group;
    }
}
