/*
 * Points at either a user or a group, each together with its id string.
 */
package ak.im.event;

import ak.im.module.Group;
import ak.im.module.User;

public class ContactTarget {
    public String id;
    public User user;
    public String groupId;
    public Group group;

    /**
     * Fills only the user side; groupId and group stay null.
     */
    public ContactTarget(String cid, User u){
        id = cid;
        user = u;
    }

    /**
     * Fills only the group side; id and user stay null.
     */
    public ContactTarget(String gid, Group g){
        groupId = gid;
        group = g;
    }
}
