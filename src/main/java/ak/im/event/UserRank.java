package ak.im.event;

import ak.im.module.User;

public class UserRank {
    public User user;
    public int type;

    /**
     * type (the kind of public info to update) is stored as given; no range is enforced.
     */
    public UserRank(User u, int i){
        user = u;
        type = i;
    }
}
