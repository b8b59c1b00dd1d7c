package app.presenter.contract;

/**
 * A presenter that its screen releases when it is destroyed.
 */
public interface Presenter {
    void destroy();
}
