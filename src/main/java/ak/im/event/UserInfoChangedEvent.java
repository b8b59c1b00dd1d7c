package ak.im.event;

import ak.im.module.User;

/**
 * The info of user changed; me tells whether user is the account's own.
 */
public class UserInfoChangedEvent {
    public final boolean me;
    public final User user;

    public UserInfoChangedEvent(boolean me, User user) {
        this.me = me;
        this.user = user;
    }
}
