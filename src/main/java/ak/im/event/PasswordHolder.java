/*
 * Wraps one password string, public and set at construction.
 */
package ak.im.event;

public class PasswordHolder {
    public String password;
    public PasswordHolder(String str){
        password = str;
    }
}
