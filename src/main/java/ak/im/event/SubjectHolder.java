/*
 * Wraps one subject string, public and set at construction.
 */
package ak.im.event;

public class SubjectHolder {
    public String subject;
    public SubjectHolder(String str){
        subject = str;
    }
}
