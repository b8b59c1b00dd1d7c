package ak.im.event;

import ak.im.module.User;

/**
 * Result of a friend request: add_rslt is the server's answer, status its code, user the person added.
 */
public class AddUserResultEvent {
    public String add_rslt;
    public int status;
    public User user;

    public AddUserResultEvent(String add_rslt, int status, User user) {
        this.add_rslt = add_rslt;
        this.status = status;
        this.user = user;
    }
}
