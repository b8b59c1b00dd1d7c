/*
 * Wraps one User reference in a public field set at construction.
 */
package ak.im.event;

import ak.im.module.User;

public class UserWrapper {
    public User user;
    public UserWrapper(User uu){
        user = uu;
    }
}
