/*
 * Holds an int count fixed at construction; there is no setter to change it.
 */
package ak.im.event;

public class CountHolder {
    private int count;

    public CountHolder(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
