package app.presenter.contract;

/**
 * The presenter of a tabbed screen, released when the screen is destroyed.
 */
public interface ActivityPresenter extends Presenter {
}
