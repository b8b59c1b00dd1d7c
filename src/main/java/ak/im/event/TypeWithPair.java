/*
 * Pairs a type string with a with string, both readable through getters; the fields are
 * package-private and have no setters.
 */
package ak.im.event;

public class TypeWithPair {
    String type;
    String with;

    public TypeWithPair(String type, String with) {
        this.type = type;
        this.with = with;
    }

    public String getType() {
        return type;
    }

    public String getWith() {
        return with;
    }
}
