/*
 * Holds an int type in a package-private field, so code outside ak.im.event uses getType and
 * setType.
 */
package ak.im.event;

public class IntTypeHolder {
    int type;

    public IntTypeHolder(int itype) {
        type = itype;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
