package app.ui.fragment

import ak.im.ui.activity.BaseFragment

/**
 * The points mall tab of the main screen. The main screen knows the tab but adds no page for it in
 * any of its tab sets.
 */
class PointsMallFragment : BaseFragment()
