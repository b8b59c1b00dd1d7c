/*
 * Wraps a User; the no-arg constructor leaves user null for later assignment.
 */
package ak.im.event;

import ak.im.module.User;

public class UserHolder {
    public User user;

    public UserHolder(User u) {
        user = u;
    }

    public UserHolder() {
    }
}
