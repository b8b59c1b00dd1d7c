package ak.im.ui.activity

import ak.im.ui.view.SwipeBackLayout

/** An activity that the user can close by swiping it away from its left edge. */
interface SwipeBackCallback {
    val swipeBackLayout: SwipeBackLayout

    fun setSwipeBackEnable(enableGesture: Boolean)

    /** Slides the activity out and finishes it. */
    fun scrollToFinishActivity()
}
