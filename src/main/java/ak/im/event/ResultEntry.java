/*
 * Holds three strings, type, value and result, as public fields that also have getters and
 * setters.
 */
package ak.im.event;

public class ResultEntry {
    public String type;
    public String value;
    public String result;

    /**
     * The fields and the accessors use the same storage, so a direct field write shows up in the
     * getter and a setter call shows up in the field.
     */
    public ResultEntry(String type, String value, String result) {
        this.type = type;
        this.value = value;
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
