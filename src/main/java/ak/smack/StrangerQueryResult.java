package ak.smack;

import ak.im.module.User;

import java.util.List;

/**
 * The users that a stranger lookup found.
 */
public class StrangerQueryResult {
    private final List<User> mQueryedUsers;

    public StrangerQueryResult(List<User> queryedUsers) {
        mQueryedUsers = queryedUsers;
    }

    public List<User> getmQueryedUsers() {
        return mQueryedUsers;
    }
}
