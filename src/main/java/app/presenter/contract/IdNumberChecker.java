package app.presenter.contract;

/**
 * Checks the ID number typed on a form.
 */
public interface IdNumberChecker {
    /**
     * 0 for a valid ID number, 1 for a wrong length, 2 for a wrong pattern.
     */
    short checkIDNO();
}
