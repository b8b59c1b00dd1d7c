/*
 * Wraps text; the no-arg constructor leaves it null for later assignment.
 */
package ak.im.event;

public class TextValue {
    public String text;

    public TextValue(){

    }
    public TextValue(String str){
        text = str;
    }
}
