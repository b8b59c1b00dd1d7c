/*
 * Wraps one nickname string, public and set at construction.
 */
package ak.im.event;

public class NicknameHolder {
    public String nickname;

    public NicknameHolder(String nn){
        nickname = nn;
    }
}
