/*
 * Pairs an int option with a boolean state, kept private behind getter and setter methods.
 */
package ak.im.event;

public class OptionStateHolder {
    private int option;
    private boolean optionState;

    /**
     * Neither value is validated; option can be any int, and both can be overwritten later through
     * setmOption and setmOptionState.
     */
    public OptionStateHolder(int option, boolean optionState){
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
