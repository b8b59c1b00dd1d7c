package app.presenter.view;

/**
 * A form with an ID number field.
 */
public interface IdNumberView {
    String getIDNO();

    void showToastView(String message);
}
