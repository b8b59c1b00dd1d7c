package app.presenter.view;

/**
 * A tabbed screen whose privacy-protected tab opens once the privacy switch is on.
 */
public interface PrivacySwitchView {
    void showHintDialog();

    void dimissHintDialog();

    void showToastMessage(String error);

    /**
     * Moves to the tab that the switch guarded.
     */
    void switchView();
}
