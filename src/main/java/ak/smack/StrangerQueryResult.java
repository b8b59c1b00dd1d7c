package ak.smack;

import ak.im.module.User;

import java.util.List;

/**
 * The users that a stranger lookup found.
 */
public class StrangerQueryResult {
    private final List<User> mQueryedUsers;
    /** The server's answer to the lookup (its result code), when it answered. */
    private com.asim.protobuf.Akeychat.StrangersResponse strangersResponse;

    public StrangerQueryResult(List<User> queryedUsers) {
        mQueryedUsers = queryedUsers;
    }

    public StrangerQueryResult(List<User> queryedUsers, com.asim.protobuf.Akeychat.StrangersResponse response) {
        mQueryedUsers = queryedUsers;
        strangersResponse = response;
    }

    public com.asim.protobuf.Akeychat.StrangersResponse getStrangersResponse() {
        return strangersResponse;
    }

    public List<User> getmQueryedUsers() {
        return mQueryedUsers;
    }
}
