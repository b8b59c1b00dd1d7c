/*
 * Declares what a red-packet screen must provide: AutoDispose binding on the main thread, a theme
 * refresh, pay and progress dialogs, closing the page, and the conversation's with, name and
 * session type.
 */
package app.redpacket

import ak.im.ui.activity.IBaseActivity
import ak.im.ui.view.AutoDisposeView
import androidx.annotation.MainThread
import com.uber.autodispose.AutoDisposeConverter

interface RedPacketView:AutoDisposeView{
    @MainThread
    override fun <X> bindAutoDispose(): AutoDisposeConverter<X>
    fun refreshRedPackagesTheme(theme:RedPackageThemeData)
    fun showPayDialog(p: PayDialogParams)
    fun handleDialog(show:Boolean)
    fun closePage()
    fun getIBaseActivity(): IBaseActivity
    fun getWith():String
    fun getName():String
    fun getSessionType():String
}
