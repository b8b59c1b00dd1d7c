package ak.im.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/* Kotlin forms of the ViewUtils visibility helpers: `view.gone()` and `gone(view)`. */

fun View?.visible() = ViewUtils.visible(this)

fun View?.invisible() = ViewUtils.invisible(this)

fun View?.gone() = ViewUtils.gone(this)

@JvmName("visibleView")
fun visible(view: View?) = ViewUtils.visible(view)

@JvmName("invisibleView")
fun invisible(view: View?) = ViewUtils.invisible(view)

@JvmName("goneView")
fun gone(view: View?) = ViewUtils.gone(view)

/** Inflates a layout with this group's layout params, without adding it to the group. */
fun ViewGroup.inflateLayout(layoutId: Int): View = LayoutInflater.from(context).inflate(layoutId, this, false)
