/*
 * Holds one untyped Object payload; the no-arg constructor leaves it null until setSend stores
 * one, and callers must cast what getSend returns.
 */
package ak.im.event;

public class PayloadHolder {
    private Object payload;

    public PayloadHolder(){

    }
    public Object getSend() {
        return payload;
    }

    public void setSend(Object payload) {
        this.payload = payload;
    }
    public PayloadHolder(Object obj){
        payload = obj;
    }
}
