package ak.im.event;

import ak.im.module.User;

public class UserRank {
    public User user;
    public int rank;

    /**
     * rank is stored as given; no range is enforced.
     */
    public UserRank(User u, int i){
        user = u;
        rank = i;
    }
}
