/*
 * Holds a single code string, public and mutable, set at construction.
 */
package ak.im.event;

public class CodeHolder {
    public String code;
    public CodeHolder(String str){
        code = str;
    }
}
