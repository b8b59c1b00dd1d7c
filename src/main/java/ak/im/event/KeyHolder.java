/*
 * Wraps one key string, public and set at construction.
 */
package ak.im.event;

public class KeyHolder {
    public String key;
    public KeyHolder(String k){
        key = k;
    }
}
