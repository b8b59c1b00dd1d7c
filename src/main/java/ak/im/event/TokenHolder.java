/*
 * Wraps one token string, public and assigned by the constructor.
 */
package ak.im.event;

public class TokenHolder {
    public String token;

    public TokenHolder(String str){
        token = str;
    }


}
