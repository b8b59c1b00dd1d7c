/*
 * Holds a from string; the no-arg constructor leaves it null until setFrom is called.
 */
package ak.im.event;

public class SenderHolder {
    private String from;

    public SenderHolder(){

    }
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public SenderHolder(String f){
        from = f;
    }
}
