package ak.im.ui.activity

import ak.im.listener.ResultCallback
import ak.im.listener.SecurityChangedListener
import ak.im.listener.SoftKeyboardListener
import ak.im.listener.KvCallback
import ak.im.module.User
import ak.im.service.IpcService
import ak.view.AKeyDialog
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.telephony.PhoneStateListener
import android.view.View
import android.view.Window
import android.widget.PopupWindow
import android.widget.TextView
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import java.io.File

/**
 * What an activity hands its dialogs, status bar, permissions, soft keyboard and security mode to
 * (IBaseActivityImpl).
 */
interface IBaseActivity {
    fun allowRefreshSystemStatusBar(allow: Boolean)
    fun bindIPCService(packageName: String?, callback: KvCallback?, map: HashMap<String, String>?, callbackKey: String)
    fun listenPhoneCall(listener: PhoneStateListener?)
    fun cancelListenPhoneCall()
    fun checkMediaFile(mediaFile: File?): Boolean
    fun closeInput()
    fun closeInput(view:View?)
    fun create()
    fun getActivity(): Activity
    fun dismissAlertDialog()
    fun dismissFullWindowDialog()
    fun showFullWindowDialog(view: View?,gravity: Int)
    fun getUserAKeyImage(u: User):Int
    fun dismissMenuDialog()
    fun dismissPGDialog()
    fun dismissPopup()
    fun destroyBlue()
    fun destroy()
    fun defaultClickEventResponseTime(): Long
    fun fixEMUIEditTextMemoryLeak()
    fun forceCloseInput()
    fun generateAlertDialot(): AKeyDialog
    fun getColor(resId:Int):Int
    fun getContext(): Context
    fun getCurrentAudioMode():Boolean
    fun getIPCService(): IpcService?
    fun getMainHandler(): Handler
    fun getPopupView(): View?
    fun getPopupWindow(): PopupWindow?
    fun getRxPermissions(): RxPermissions
    fun getScreenHeight(): Int
    fun getScreenWidth(): Int
    fun getStatusBarHeight(): Int
    fun getString(resId: Int): String
    fun getVerTime(ret: String): Long
    fun getWindow(): Window
    fun gotoFloatingWindowSettings()
    fun hideRightText()
    fun initBluetooth()
    fun initDecorView()
    fun initPopup(pw: View, popupWindow: PopupWindow)
    fun isAllowSendNotification(): Boolean
    fun isDestroyed(): Boolean
    fun isDestroyOldVersion(): Boolean
    fun isStoped(): Boolean
    fun openOrCloseSecMode(listener: ResultCallback)
    fun openSecMode(listener: ResultCallback)
    fun ownFloatWindowPermission(): Boolean
    fun refreshTitleAndStatusBar1()
    fun registerSecurityChangedListener(listener: SecurityChangedListener)
    fun registerSoftKeyboardListener(listener: SoftKeyboardListener)
    fun requestFullScreen()
    fun requestFullScreenAndLayoutStable(light:Boolean)
    fun requestFullScreenFlag()
    fun requestLightStatusBar()
    fun requestPermission(vararg permission: String): Observable<Boolean>
    fun requestStatusStable()
    fun setBackText(resId:Int)
    fun setBackText(s:String?)
    fun setLeftTextDrawableLeft(view:TextView?,resId:Int)
    fun setRightText(resId:Int)
    fun setRightText(str:String?)
    fun setRightText(str:String?, layListener:View.OnClickListener?)
    fun setStatusBarColor(colorRes: Int)
    fun setStatusBarInPlainMode()
    fun setStatusBarInSecurityMode()
    fun setStatusBarToTransparentByWindow()
    fun showAlertDialog(content: String,ok:View.OnClickListener)
    fun showAlertDialog(content: String, ok:View.OnClickListener, cancel:View.OnClickListener):AKeyDialog
    fun showAlertDialog(title: String, content: String, ok:View.OnClickListener):AKeyDialog
    fun showAlertDialog(content: String, okName:String, ok:View.OnClickListener, isOnlyOneBtn:Boolean):AKeyDialog
    fun showAlertDialog(title: String,content: String, okName:String,ok:View.OnClickListener, isOnlyOneBtn:Boolean):AKeyDialog
    fun showAlertDialog(content: String, okName:String,ok:View.OnClickListener, isOnlyOneBtn:Boolean,listener:DialogInterface.OnDismissListener):AKeyDialog
    fun showAlertDialog(content: String,okName:String,cancelName:String, ok:View.OnClickListener, cancel:View.OnClickListener):AKeyDialog
    fun showAlertDialog(content:String,okName:String,cancelName:String,ok:View.OnClickListener,cancel:View.OnClickListener,canCancel:Boolean):AKeyDialog
    fun showAlertDialog(title: String,content: String,okName:String,cancelName:String,okColor:Int,cancelColor:Int,ok:View.OnClickListener,cancel:View.OnClickListener):AKeyDialog
    fun showBindingAlertDialog(content:String)
    fun showFloatWindowLimitHint()
    fun showFullWindowDialog(view: View?)
    fun showHintDialog(content: String)
    fun showMenuDialog(layoutId: Int): View
    fun showMenuDialog(layoutView: View): View
    fun showNotificationLimitHint(hint:String)
    fun showPGDialog(resId:Int)
    fun showPGDialog(resId:Int, flag:Boolean)
    fun showPGDialog(message:String)
    fun showPGDialog(title:String?, message:String)
    fun showPGDialog(title:String?, message:String, cancelable:Boolean)
    fun showPGDialog(title:String?, message:String?, cancelable:Boolean, isRegular:Boolean)
    fun showPasscodeInputView(modType:Int)
    fun showSnackBar(hint: String)
    fun showSnackBar(hint: String, actionName:String?, listener: View.OnClickListener?)
    fun showTIPAlertDialog(content: String,ok:View.OnClickListener)
    fun showTIPAlertDialog(content: String,okName:String?,ok:View.OnClickListener)
    fun showTIPAlertDialog(content: String,okName:String?,cuiClick:Int, ok:View.OnClickListener)
    fun showTIPAlertDialog(content: String?,okName:String?,cuiClick:Int,cancelColor:Int, ok:View.OnClickListener?)
    fun showTIPAlertDialogReverseColor( content:String?, okName:String?, ok:View.OnClickListener?)
    fun showToast(resId:Int)
    fun showToast(st:String?)
    fun start()
    fun stop()
    fun translucentNavigatorBar()
    fun translucentStatusBar()
    fun unbindIPCService()
    fun unregisterSoftKeyboardListener()
    fun useAKTextScale(fontScale:Float)
    fun useSecModeUI(): Boolean
}
