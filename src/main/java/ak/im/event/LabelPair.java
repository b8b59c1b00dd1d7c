/*
 * Pairs a label string with a value string, both public.
 */
package ak.im.event;

public class LabelPair {
    public String label;
    public String value;
    public LabelPair(String l, String v){
        label = l;
        value = v;
    }
}
