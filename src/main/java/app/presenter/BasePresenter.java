package app.presenter;

/**
 * Common base of the screen presenters.
 */
public abstract class BasePresenter {
}
