package app.presenter

import app.presenter.contract.ActivityPresenter
import app.presenter.view.ToastSwitchView

/**
 * The presenter of the approval manager's tabs. The screen switches its pages itself; this holds
 * the screen until it is destroyed.
 */
class TabNavigationPresenter(private var view: ToastSwitchView?) : ActivityPresenter {
    override fun destroy() {
        view = null
    }
}
