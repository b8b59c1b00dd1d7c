/*
 * Pairs a username with a password, both stored exactly as passed in.
 */
package ak.im.event;

public class AccountCredentials {
    public String username;
    public String password;

    public AccountCredentials(String name, String pwd) {
        username = name;
        password = pwd;
    }
}
