/*
 * Wraps one Group reference, public and assigned at construction.
 */
package ak.im.event;

import ak.im.module.Group;

public class GroupUpdateEvent {
    public Group group;
    public GroupUpdateEvent(Group g){
        group = g;
    }
}
