package ak.im.event;

import ak.im.module.Group;

public class GroupHolder2 {
    public Group group;
    /**
     * Stores the given group reference; null is accepted without a check.
     */
    public GroupHolder2(Group g){
        group = g;
    }
}
