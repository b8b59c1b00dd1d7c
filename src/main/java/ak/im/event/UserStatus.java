/*
 * Pairs a User with an online flag; the constructor does not set blocked, so it starts false.
 */
package ak.im.event;

import ak.im.module.User;

public class UserStatus {
    public boolean online;
    public boolean blocked;
    public User user;
    public UserStatus(boolean o, User u){
        online = o;
        user = u;
    }
}
