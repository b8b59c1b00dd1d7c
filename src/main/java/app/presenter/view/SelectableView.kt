package app.presenter.view

import ak.im.ui.adapter.BaseSelectableAdapterAbs

/**
 * A screen that lets the user pick one or several items of a list.
 */
interface SelectableView {
    /**
     * Shows items in the given selection mode; selectedResults are the positions picked already.
     */
    fun initRadioRV(mode: BaseSelectableAdapterAbs.SelectMode, items: MutableList<String>, selectedResults: MutableList<Int>)
}
