/*
 * Pairs an int option with its boolean state, both private and reachable only through the getters
 * and setters.
 */
package ak.im.event;

public class OptionFlagHolder {
    private int option;
    private boolean optionState;

    /**
     * Stored as given, with no range check on option; either value can be replaced later through
     * its setter.
     */
    public OptionFlagHolder(int option, boolean optionState){
        this.option = option;
        this.optionState = optionState;
    }

    public int getmOption() {
        return option;
    }

    public boolean ismOptionState() {
        return optionState;
    }

    public void setmOption(int option) {
        this.option = option;
    }

    public void setmOptionState(boolean optionState) {
        this.optionState = optionState;
    }
}
