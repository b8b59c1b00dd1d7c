/*
 * Pairs a key string with a value string, with no null checks.
 */
package ak.im.event;

public class KeyValue {
    public String key;
    public String value;
    public KeyValue(String k, String v){
        key = k;
        value = v;
    }
}
