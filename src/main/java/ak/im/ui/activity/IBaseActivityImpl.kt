/*
 * Carries out the shared screen behavior of one Activity on its behalf: dialogs and toasts,
 * keyboard hiding, title bar and status bar colors for secure or plain mode, bluetooth headset
 * audio over SCO, soft keyboard open/close detection, phone call listening, and binding to an IPC
 * service by package name. State is kept per screen: one alertDialog slot that each show call
 * replaces, one reused pgDialog and one menuDialog. create() registers the security receiver that
 * destroy() removes. initDecorView() attaches the keyboard layout listener that destroy()
 * detaches. initBluetooth() pairs with destroyBlue(), and bindIPCService() must run before
 * unbindIPCService().
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.User
import ak.im.modules.akey.ASCKey
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.NoticeManager
import app.im.task.SecModeCloseTask
import ak.im.ui.activity.settings.PasscodeActivity
import ak.im.ui.activity.settings.SecuritySettingActivity
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.ScreenUtils
import ak.im.utils.ValueConvertUtils
import ak.view.AKeyDialog
import ak.view.AKeyPGDialog
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.asim.protobuf.Akeychat
import com.github.ivbaranov.rxbluetooth.RxBluetooth
import com.google.android.material.snackbar.Snackbar
import com.tbruyelle.rxpermissions2.RxPermissions
import app.config.FlavorConfig
import ak.im.event.BluetoothConnectedEvent
import io.reactivex.disposables.CompositeDisposable
import ak.im.listener.SecModeCallback
import ak.im.listener.SecurityChangedListener
import ak.im.listener.SoftKeyboardListener
import ak.im.modules.akey.KeyManagerHolder
import ak.im.res.ActionConstants
import ak.im.R
import ak.im.service.IpcService
import ak.im.listener.KvCallback
import ak.im.utils.RxTransformers
import ak.im.utils.ToastUtils
import ak.im.utils.ViewUtils
import java.io.File
import io.reactivex.Observable

/**
 * The wrapped Activity is the Context for the dialogs, resource lookups and system services used
 * here, and it hosts the receivers this class registers, so one impl serves one screen.
 */
class IBaseActivityImpl (private var mActivity:Activity):IBaseActivity{
    /**
     * Set by destroy() and never cleared here, so isDestroyed() stays true from then on.
     */
    private var destroyed=false
    /**
     * Set by stop() and cleared by start(); read back through isStoped().
     */
    private var stopped=false
    /**
     * The single tracked alert. Every showAlertDialog and showTIPAlertDialog variant,
     * showHintDialog and generateAlertDialot replace it, so dismissAlertDialog reaches only the
     * most recent one.
     */
    private var alertDialog: AKeyDialog? = null
    /**
     * Set by registerSecurityChangedListener. It is called at the end of each
     * refreshTitleAndStatusBar1 and on each aukey status broadcast.
     */
    private var securityChangedListener: SecurityChangedListener? = null
    //软键盘相关
    private var keyboardOpen=false
    private var softKeyboardListener:SoftKeyboardListener?=null
    /**
     * When false, setStatusBarColor returns early, so setStatusBarInPlainMode and
     * setStatusBarInSecurityMode also leave the bar alone.
     */
    override fun allowRefreshSystemStatusBar(allow: Boolean) {
        allowRefresh =allow
    }

    /**
     * Created lazily by getRxPermissions and reused for each later permission request from this
     * screen.
     */
    private var rxPermissions: RxPermissions? = null
    /**
     * Stored by initPopup for getPopupView, getPopupWindow and dismissPopup; this class never
     * shows the popup itself.
     */
    private var popupView: View? = null
    private var popupWindow: PopupWindow? = null

    private var pgDialog: AKeyPGDialog? = null
    /**
     * Set only by initDecorView. showSnackBar casts it and setStatusBarInSecurityMode checks it,
     * and destroy() uses it to remove the layout listener.
     */
    private var decorView: View? = null
    private var mainHandler: Handler? = null

    private var menuDialog: AKeyDialog? = null
    private var fullWindowDialog: AlertDialog? = null
    /**
     * Non-null between onServiceConnected and onServiceDisconnected of ipcConnection;
     * getIPCService returns it as is.
     */
    private var ipcService: IpcService? = null
    private var kvCallback: KvCallback? = null
    /**
     * Assigned in bindIPCService and read when the service connects and in unbindIPCService, so
     * reading it before the first bind throws.
     */
    private lateinit var ipcCallbackKey:String
    /**
     * The callback and key are stored before binding because onServiceConnected reads both. Map
     * entries go into ipcParams, which nothing here clears, so keys from earlier binds are
     * announced again on later connections. The intent uses action ak.service.ipc limited to
     * packageName, and BIND_AUTO_CREATE starts the service when needed.
     */
    override fun bindIPCService(packageName: String?, callback: KvCallback?, map: HashMap<String, String>?, callbackKey: String) {
        kvCallback = callback
        ipcCallbackKey = callbackKey
        if(map!=null) ipcParams.putAll(map)
        val intent = Intent("ak.service.ipc")
        intent.setPackage(packageName)
        getContext().bindService(intent,ipcConnection, Context.BIND_AUTO_CREATE)
    }
    private var phoneStateListener: PhoneStateListener? = null
    /**
     * The listener is kept so cancelListenPhoneCall can unregister the same object; only call
     * state changes are requested.
     */
    override fun listenPhoneCall(listener: PhoneStateListener?) {
        phoneStateListener =listener
        val tm = getContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * Does nothing if listenPhoneCall never ran. Otherwise it registers the stored listener again
     * with LISTEN_NONE, which stops all of its callbacks.
     */
    override fun cancelListenPhoneCall() {
        phoneStateListener?.run {
            val tm = getContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.listen(this, PhoneStateListener.LISTEN_NONE)
        }
    }
    private var logTag:String = "IBaseActivityImpl"
    /**
     * Returns true when the file is unusable (null or zero bytes), after logging a warning and
     * showing a toast. It returns false when the file can be used, so callers stop on true.
     */
    override fun checkMediaFile(mediaFile: File?): Boolean {
        if (mediaFile == null || mediaFile.length() == 0L) {
            Log.w(logTag,"media file error!")
            showToast(ResourceUtils.getString(getContext(), R.string.media_file_error))
            return true
        }
        return false
    }
    private var allowRefresh: Boolean=true

    /**
     * Hides the keyboard only when some view has focus, because hiding needs that view's window
     * token.
     */
    override fun closeInput() {
        val currentFocus =mActivity.currentFocus
        if (currentFocus != null) {
            closeInput(currentFocus)
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen; forceCloseInput
     * passes flag 0 to hide it anyway.
     */
    override fun closeInput(view:View?){
        val imm = mActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Must run before destroy(). destroy() unregisters this same receiver without checking, and
     * unregistering a receiver that was never registered throws.
     */
    override fun create() {
        val filter=IntentFilter()
        filter.addAction(ActionConstants.aukeyStatusUpdateAction)
        AkeyChatUtils.registerNewReceiver(getActivity(),mSecurityModeReceiver,filter)
    }

    override fun getActivity(): Activity {
        return mActivity
    }

    override fun dismissAlertDialog() {
        alertDialog?.dismiss()
    }
    override fun dismissFullWindowDialog(){
        fullWindowDialog?.dismiss()
    }

    /**
     * Each call builds a new AlertDialog and overwrites fullWindowDialog without dismissing the
     * old one. show() runs before setContentView because AlertDialog installs its own content when
     * first shown, which would replace a view set earlier. The window is then made transparent and
     * padding-free, placed by gravity, and stretched to full width with wrapped height. view must
     * be non-null.
     */
    override fun showFullWindowDialog(view: View?,gravity: Int) {
        fullWindowDialog = android.app.AlertDialog.Builder(getContext()).create()
        fullWindowDialog?.run {
            window?.attributes?.windowAnimations =  R.style.AnimBottom
            show()
            view?.fitsSystemWindows = true
            setContentView(view!!)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setGravity(gravity)
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun getUserAKeyImage(u: User):Int{
        return AkeyChatUtils.getUserAKeyImage(u)
    }
    override fun dismissMenuDialog() {
        menuDialog?.dismiss()
    }
    /**
     * Dismisses only a dialog that is on screen. The instance is kept, so later showPGDialog calls
     * reuse it.
     */
    override fun dismissPGDialog() {
        pgDialog?.run {
            if (isShowing) {
                pgDialog?.dismiss()
            }
        }
    }
    override fun dismissPopup() {
        popupWindow?.dismiss()
    }
    /**
     * Created only below Android S by initBluetooth; from S on it stays null, and the discovery
     * cancel in destroyBlue is skipped.
     */
    private var bluetooth: RxBluetooth? = null
    private var bluetoothDisposable: CompositeDisposable? = null
    /**
     * Set by registerBlueListener. destroyBlue unregisters bluetoothListener only when this is
     * true.
     */
    private var blueListenerRegistered:Boolean = false
    /**
     * The SCO state receiver from the latest ACL connect; kept so the next connect or destroyBlue
     * can unregister it.
     */
    private var scoReceiver: BroadcastReceiver? = null
    /**
     * One receiver for ACL connect, ACL disconnect and wired headset plug events, registered by
     * registerBlueListener. initBluetooth fetches audioManager before registering it, which the !!
     * uses below depend on.
     */
    private val bluetoothListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "xyz receive blue state is" + intent?.action)
            when(intent?.action){
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    Log.d(TAG, "xyz bluetooth connect ")
                    connectStatus = true
                    // Every ACL connect registers a new SCO-state receiver in place of the previous
                    // one. SCO CONNECTED switches
                    // to MODE_IN_COMMUNICATION. Any state other than CONNECTED or DISCONNECTED,
                    // including the -1 default for a missing extra, stops SCO and turns it off.
                    scoReceiver?.let { this@IBaseActivityImpl.getActivity().unregisterReceiver(it) }
                    val receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent) {

                            when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
                                AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                                    Log.i(TAG, "BluetoothDevice SCO_AUDIO_STATE_CONNECTED")

                                    audioManager!!.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                }
                                AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> Log.i(TAG, "BluetoothDevice  SCO_AUDIO_STATE_DISCONNECTED")
                                else -> {
                                    Log.i(TAG, "BluetoothDevice SCO_AUDIO_STATE_DISCONNECTED " + intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1))
                                    audioManager!!.stopBluetoothSco()
                                    audioManager!!.setBluetoothScoOn(false)
                                }
                            }
                        }
                    }
                    // Stored before registering, so destroyBlue can find and unregister it.
                    scoReceiver = receiver
                    AkeyChatUtils.registerNewReceiver(this@IBaseActivityImpl.getActivity(), receiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))

                    // SCO is started only after the new receiver is registered, so the state
                    // updates that follow reach it.
                    audioManager!!.startBluetoothSco()
                    EventBusUtils.sendEvent(BluetoothConnectedEvent())
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    Log.d(TAG, "bluetooth disconnect ")
                    // Clears the flag that configureBluetoothSco checks, so later calls start SCO
                    // only if the headset profile itself still reports a connection.
                    connectStatus = false
                    reconnectTime = 3
                }
                Intent.ACTION_HEADSET_PLUG->{
                    Log.d(TAG, "wirehead state changed")
                    // In the standard ACTION_HEADSET_PLUG broadcast, state 1 means plugged in. A
                    // missing extra reads as 0 and leaves the speaker setting unchanged.
                    if(intent?.getIntExtra("state", 0) == 1){
                        audioManager?.isSpeakerphoneOn = false
                    }
                }
            }
        }
    }
    /**
     * Returns audio to normal mode with SCO off. It then cancels discovery if bluetooth was
     * created, disposes the subscriptions and removes the receivers. bluetoothListener is
     * unregistered only if registerBlueListener ran, because unregistering an unknown receiver
     * throws. scoReceiver is set to null, so a second call skips it.
     */
    override fun destroyBlue() {
        if (audioManager != null) {
            audioManager!!.setBluetoothScoOn(false)
            audioManager!!.stopBluetoothSco()
            audioManager!!.mode = AudioManager.MODE_NORMAL
        }
        bluetooth?.cancelDiscovery()
        bluetoothDisposable?.dispose()
        if(blueListenerRegistered)
            getActivity().unregisterReceiver(bluetoothListener)
        scoReceiver?.let { getActivity().unregisterReceiver(it) }
        scoReceiver = null
    }

    /**
     * destroyed is set first, so isDestroyed() is already true during teardown. Keyboard closing
     * and the EMUI field reset are wrapped in a try, so a failure there cannot stop the dialog
     * dismissals and receiver removal that follow. The receiver registered by create() is removed
     * here.
     */
    override fun destroy() {
        destroyed =true
        decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        try {
            closeInput()
            fixEMUIEditTextMemoryLeak()
        }catch (e:Exception){
            e.printStackTrace()
        }
        dismissAlertDialog()
        dismissPGDialog()
        dismissMenuDialog()
        dismissFullWindowDialog()
        getActivity().unregisterReceiver(mSecurityModeReceiver)
        unregisterSoftKeyboardListener()
        KeyManagerHolder.getInstance().onDestroy()
    }

    override fun defaultClickEventResponseTime(): Long {
        return 500L
    }

    /**
     * Runs only on EMUI. It clears the InputMethodManager's private mLastSrvView field through
     * reflection so that field no longer points at a view of this screen. Any failure, such as the
     * field not existing, is ignored.
     */
    override fun fixEMUIEditTextMemoryLeak() {
        if(!AKApplication.isEMUI()) return
        val imm = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        try {
            val declaredField = imm.javaClass.getDeclaredField("mLastSrvView")
            declaredField.isAccessible = true
            declaredField.set(imm, null)
        } catch (e: Exception) {
        }
    }

    /**
     * Passes flag 0 instead of HIDE_NOT_ALWAYS, so a keyboard shown with SHOW_FORCED is hidden
     * too.
     */
    override fun forceCloseInput() {
        val imm =mActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocus = mActivity.currentFocus
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.windowToken,0)
        }
    }

    /**
     * Builds the dialog without showing it but stores it as alertDialog. The caller configures and
     * shows it, and dismissAlertDialog and the next show call still reach it.
     */
    override fun generateAlertDialot(): AKeyDialog {
        val dia=AKeyDialog(getContext())
        alertDialog=dia
        return dia
    }
    override fun getColor(resId:Int):Int{
        return ContextCompat.getColor(getContext(), resId)
    }
    override fun getContext(): Context {
        return mActivity
    }
    /**
     * Fetches the AudioManager lazily. Returns true when audio goes to a wired headset or a
     * bluetooth SCO link, and false otherwise.
     */
    override fun getCurrentAudioMode():Boolean{
        if(audioManager ==null)
            audioManager = getActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager!!.isWiredHeadsetOn || audioManager!!.isBluetoothScoOn
    }
    override fun getIPCService(): IpcService? {
        return ipcService
    }

    /**
     * Recomputed from ScreenUtils on every read, not cached.
     */
    val mStatusBarHeight: Int
        get() = ScreenUtils.getStatusBarHeight(mActivity)

    /**
     * Created lazily on the main looper, so posted work runs on the UI thread whichever thread
     * calls this.
     */
    override fun getMainHandler(): Handler {
        if(mainHandler == null) mainHandler = Handler(Looper.getMainLooper())
        return mainHandler!!
    }

    override fun getPopupView(): View? {
        return popupView
    }

    override fun getPopupWindow(): PopupWindow? {
        return popupWindow
    }

    override fun getRxPermissions(): RxPermissions {
        if(rxPermissions == null) rxPermissions =
            RxPermissions(mActivity)
        return rxPermissions!!
    }

    override fun getScreenHeight(): Int {
        return  ScreenUtils.screenHeight()
    }

    override fun getScreenWidth(): Int {
        return ScreenUtils.screenWidth()
    }

    override fun getStatusBarHeight(): Int {
        return mStatusBarHeight
    }

    override fun getString(resId: Int): String {
        return ResourceUtils.getString(getContext(),resId)
    }

    /**
     * Returns the number after the last dot of a version string, after dropping a trailing "dev".
     * Example: "3.1.207dev" becomes "3.1.207", then "207", giving 207. With no dot, lastIndexOf
     * gives -1 and the whole string is parsed. Any remainder that is not an integer, including an
     * empty one, yields 0.
     */
    override fun getVerTime(ret: String): Long {
        var thRet = ret
        if (thRet.endsWith("dev")) {
            thRet = thRet.substring(0, thRet.length - 3)
            Log.i(logTag, "substring dev appVer :$thRet")
        }
        val substring = thRet.substring(thRet.lastIndexOf(".") + 1, thRet.length)
        return try {
            Integer.parseInt(substring).toLong()
        } catch (e: Throwable) {
            Log.i(logTag, "NumberFormatException ")
            0
        }

    }

    override fun getWindow(): Window {
       return mActivity.window
    }

    /**
     * On Android M and later, opens the overlay permission screen for this app's package. Below M
     * nothing happens, which matches ownFloatWindowPermission reporting true there. If the screen
     * cannot be opened, the exception is only printed.
     */
    override fun gotoFloatingWindowSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getContext().packageName))
                getActivity().startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()

            }

        }
    }
    /**
     * Hides tv_right with ViewUtils.gone; does nothing if the layout has no such view.
     */
    override fun hideRightText() {
        val rightTv = getActivity().findViewById<TextView>(R.id.tv_right)
        rightTv?.run {
            ViewUtils.gone(this)
        }
    }

    /**
     * Fetches the AudioManager first because the receivers and configureBluetoothSco use it with
     * !!. If RxBluetooth exists and reports bluetooth unavailable, the method returns before
     * registering listeners, leaving blueListenerRegistered false. Otherwise it listens for later
     * connections, and if a headset is already connected it routes audio to it at once.
     */
    override fun initBluetooth() {
        if (audioManager == null)
            audioManager = getActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A new container on each call; destroyBlue disposes only the latest one.
        bluetoothDisposable = CompositeDisposable()

        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S && bluetooth == null) {
            bluetooth = RxBluetooth(getActivity())
        }
        if(bluetooth != null && !bluetooth!!.isBluetoothAvailable) {
            Log.d(TAG, "Bluetooth is not supported!")
            return
        }

        registerBlueListener()

        if (!isBluetoothHeadsetConnected()) {
            Log.d(TAG, "Unable Bluetooth")
        } else {
            Log.d(TAG, "Enable Bluetooth")
            configureBluetoothSco()
        }
    }

    /**
     * Asks the default adapter for the HEADSET profile state. Any state other than
     * STATE_CONNECTED, including connecting, counts as not connected.
     */
    private fun isBluetoothHeadsetConnected(): Boolean {
        return BluetoothProfile.STATE_CONNECTED == BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET)
    }

    /**
     * The flag is set before registering so destroyBlue knows to unregister. The same receiver is
     * registered three times, each with a single-action filter.
     */
    private fun registerBlueListener(){
        Log.d(TAG,"register blue listener")
        blueListenerRegistered = true
        val filter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
        val filter1 = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        val filter2 = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        AkeyChatUtils.registerNewReceiver(getActivity(),bluetoothListener,filter)
        AkeyChatUtils.registerNewReceiver(getActivity(),bluetoothListener,filter1)
        AkeyChatUtils.registerNewReceiver(getActivity(),bluetoothListener,filter2)
    }

    // Routes call audio to the bluetooth headset through SCO.
    private fun configureBluetoothSco() {
        audioMode = AudioManager.MODE_IN_COMMUNICATION
        if (audioManager == null)
            audioManager = getActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val isBluetoothSco: Boolean = audioManager!!.isBluetoothScoOn()
        val hasBluetooth = isBluetoothHeadsetConnected()
        Log.i(TAG, "isBluetoothSco 2:$isBluetoothSco,has bluetooth $hasBluetooth,audioManager!!.mode is ${audioManager!!.mode}")
        // The mode is switched to in-communication before SCO is touched, and it stays switched
        // even when no headset is found below.
        audioManager!!.mode = audioMode
        // Stops an SCO link that is already on, so the start below begins from a stopped link.
        if (audioManager!!.isBluetoothScoOn()) {
            audioManager!!.stopBluetoothSco()
        }
        // Either the profile query or the connectStatus flag set by bluetoothListener is enough to
        // start SCO; with neither, audio stays off bluetooth.
        if (isBluetoothHeadsetConnected() || connectStatus) {
            Log.i(TAG, "need start BluetoothSco")
            audioManager!!.startBluetoothSco()
            audioManager!!.setBluetoothScoOn(true)
        }
        // The speakerphone is turned off whether or not SCO was started.
        audioManager!!.isSpeakerphoneOn = false
    }

    /**
     * Runs once; later calls find decorView set and add no second listener. destroy() removes the
     * listener added here.
     */
    override fun initDecorView() {
        if(decorView == null){
            decorView = getWindow().decorView
            decorView!!.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    override fun initPopup(pw: View, popupWindow: PopupWindow) {
        this.popupView = pw
        this.popupWindow =popupWindow
    }

    override fun isAllowSendNotification(): Boolean {
        return NoticeManager.getInstance().isAllowSendNotification()
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun isDestroyOldVersion(): Boolean {
        return false
    }

    override fun isStoped(): Boolean {
        return stopped
    }

    /**
     * Toggles secure mode. When it is on, SecModeCloseTask turns it off, and the result is toasted
     * only when the account supports plain mode. When it is off, an unbound AKey leads to a
     * binding prompt. On the wxt flavor with a bound ASCKey, the safety card check alone decides,
     * and the working-AKey check is skipped. Otherwise a missing working AKey gives a please-wait
     * toast, and only a present one reaches openSecMode.
     */
    override fun openOrCloseSecMode(listener: SecModeCallback) {
        //关闭密聊模式
        if (AKeyManager.isSecurity()) {
            var isPlain = AccountManager2.getInstance().isSupportPlainMode()
            SecModeCloseTask(getContext(), { success ->
                if (isPlain) {
                    if (success!!)
                        showToast(R.string.sec_mode_stop)
                    else
                        showToast(R.string.sec_mode_stop_failed)
                }

            }, isPlain).exec()
        } else {
            if(!AKeyManager.getInstance().isBindAKey()){
                val bindNotificationNow=ResourceUtils.getString(getContext(), R.string.akey_binding_notify_2)
                showBindingAlertDialog(bindNotificationNow)
                return
            }

            if(FlavorConfig.isFlavor("wxt")){
                if(ASCKey.isBindingASCKey()) {
                    // Secure mode opens only when the check reports the same card. The error
                    // branch shows the throwable's message as a toast.
                    ASCKey
                        .newInstance()
                        .checkSafetyCard()
                        .compose(RxTransformers.applyObservableAsync())
                        .subscribe({ isTheSame: Boolean ->
                            if (isTheSame) openSecMode(listener)
                            else showToast(ResourceUtils.getString(getContext(),R.string.asck_safetycard_different))
                        }, { th: Throwable ->
                            showToast(th.message)
                        })
                    return
                }
            }

            if (AKeyManager.getInstance().getWorkingAKey() == null){
                showToast(R.string.initializing_pls_wait)
            }else{//打开密聊模式
                openSecMode(listener)
            }
        }
    }

    /**
     * With the passcode switch on, opening is handed to queryUserASKeyDataState, and the method
     * returns without calling listener. Otherwise setSecMode decides: on failure nothing is
     * reported, and on success a toast is shown and listener.onResult(3) is called.
     */
    override fun openSecMode(listener: SecModeCallback) {
        if(AKeyManager.getInstance().isPasscodeSwitchOn()){
            KeyManagerHolder.getInstance().queryUserASKeyDataState(
                this,Akeychat.SecurityOperate.OpenSafeMode,
                40,null)
            return
        }else{
            val succeed=AKeyManager.getInstance().setSecMode(getContext(), "running_switch_on")
            if (!succeed) return
            showToast(ResourceUtils.getString(getContext(), R.string.sec_mode_running) )
            listener.onResult(3)
        }
    }

    /**
     * Overlay permission is a runtime grant only from Android M; earlier versions report true.
     */
    override fun ownFloatWindowPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(getActivity())

        } else {
            return true
        }
    }

    /**
     * Read by mSecurityModeReceiver on each broadcast, so a listener registered later is still
     * reached.
     */
    protected fun currentSecurityListener(): SecurityChangedListener? {
        return securityChangedListener
    }

    /**
     * Reskins the title bar for the current mode. Each view is looked up by id and may be missing,
     * so each use is null-safe or type-checked. The fake status-bar strip gets the status bar
     * height, and ll_title gets that height plus title_body_height: for example 72 px plus 144 px
     * gives 216 px. The layout params are changed in place.
     */
    override fun refreshTitleAndStatusBar1(){
        val titleView :View? = getActivity().findViewById(R.id.main_head)
        val backText = getActivity().findViewById<View>(R.id.tv_title_back)
        if(backText is TextView ){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  backText.setTextColor(getContext().resources.getColor(R.color.sec_title_txt_color,null))
            else backText.setTextColor(getContext().resources.getColor(R.color.sec_title_txt_color))
        }
        val fakeTitleBar : ImageView? = getActivity().findViewById(R.id.iv_fake_bar)
        val llTitle: LinearLayout? = getActivity().findViewById(R.id.ll_title)
        val statusBarHeight= ScreenUtils.getStatusBarHeight(mActivity)
        val layoutParams1 = fakeTitleBar?.layoutParams
        layoutParams1?.height=statusBarHeight
        val layoutParams = llTitle?.layoutParams
        layoutParams?.height =statusBarHeight+ getContext().resources.getDimensionPixelSize(R.dimen.title_body_height)

        val moreView : View? = getActivity().findViewById(R.id.iv_other_op )
        val shareView : View? = getActivity().findViewById(R.id.iv_title_share)
        val searchView : View? = getActivity().findViewById(R.id.iv_title_search)
        val closeBtn: View? = getActivity().findViewById(R.id.iv_title_close)
        val rightTxt = getActivity().findViewById<TextView>(R.id.tv_right)
        val tvBack = getActivity().findViewById<TextView>(R.id.tv_title_back)
        // The secure branch uses sec_ resources and colors the status bar last; the plain branch
        // colors it first. In both branches the back arrow is replaced only when there is no close
        // button.
        if(useSecModeUI()) {
            titleView?.setBackgroundColor(getActivity().resources.getColor(R.color.sec_title_unpress))
            backText?.setBackgroundResource(R.drawable.sec_title_selector)
            rightTxt?.setBackgroundResource(R.drawable.sec_title_selector)
            AkeyChatUtils.setTextColor(rightTxt,R.color.sec_title_txt_color )
            moreView?.setBackgroundResource(R.drawable.sec_title_selector)
            fakeTitleBar?.setBackgroundResource(R.color.sec_title_unpress)
            if (backText is TextView) {
                if (closeBtn == null) {
                    setLeftTextDrawableLeft(tvBack, R.drawable.left_sv )
                }
                backText.setTextColor(ContextCompat.getColor(getContext(),R.color.sec_title_txt_color))
            }
            //下边是图片
            if (shareView is ImageView)
                shareView.setImageResource(R.drawable.ic_share)

            if (moreView is ImageView)
                moreView.setImageResource(R.drawable.ic_other_op)

            if (searchView is ImageView)
                searchView.setImageResource(R.drawable.ic_search)
            if (closeBtn is ImageView)
                closeBtn.setImageResource(R.drawable.ic_web_close)
            setStatusBarInSecurityMode()
        } else {
            setStatusBarInPlainMode()
            titleView?.setBackgroundColor(getActivity().resources.getColor(R.color.unsec_title_unpress))
            fakeTitleBar?.setBackgroundResource(R.color.unsec_title_unpress)
            backText?.setBackgroundResource(R.drawable.unsec_title_selector)
            moreView?.setBackgroundResource(R.drawable.unsec_title_selector)
            rightTxt?.setBackgroundResource(R.drawable.unsec_title_selector)
            AkeyChatUtils.setTextColor(rightTxt,R.color.unsec_title_txt_color )
            if (backText is TextView) {
                if (closeBtn == null) {
                    setLeftTextDrawableLeft(tvBack, R.drawable.ic_back_white)
                }
                backText.setTextColor(ContextCompat.getColor(getContext(),R.color.unsec_title_txt_color))
            }
            if(shareView is ImageView)
                shareView.setImageResource(R.drawable.ic_share_unse)

            if (moreView is ImageView)
                moreView.setImageResource(R.drawable.ic_other_op_unse)

            if (searchView is ImageView)
                searchView.setImageResource(R.drawable.ic_search_unse)
            if (closeBtn is ImageView)
                closeBtn.setImageResource(R.drawable.ic_web_close_unse)

        }
        // Runs after the new colors are applied, so the listener sees the refreshed title bar.
        securityChangedListener?.callback()
    }
    override fun registerSecurityChangedListener(listener: SecurityChangedListener) {
        this.securityChangedListener =listener
    }

    override fun registerSoftKeyboardListener(listener: SoftKeyboardListener) {
        this.softKeyboardListener =listener
    }

    override fun requestFullScreen() {
       getWindow().setFlags(
               WindowManager.LayoutParams.FLAG_FULLSCREEN,
               WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * The light flag is added only when light is true and the device runs Android M or later,
     * where the flag exists. Content is laid out under the status bar, which is made transparent.
     */
    override fun requestFullScreenAndLayoutStable(light:Boolean){
        val decorView = getWindow().decorView
        val uiOptions = if(light&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)  View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        else View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        decorView.systemUiVisibility = uiOptions
        getWindow().setStatusBarColor(Color.TRANSPARENT)
    }

    override fun requestFullScreenFlag() {
        mActivity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Replaces the whole systemUiVisibility value with the light flag alone, which clears any
     * flags set earlier. This happens only in secure-mode UI.
     */
    override fun requestLightStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = getWindow().decorView
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&useSecModeUI())
                decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * The vararg is spread into RxPermissions.request, which emits true only when every requested
     * permission is granted.
     */
    override fun requestPermission(vararg permission: String): Observable<Boolean> {
        return getRxPermissions().request(*permission)
    }

    /**
     * Replaces all system UI flags with LAYOUT_STABLE, then makes the status bar transparent.
     */
    override fun requestStatusStable() {
            val decorView = getWindow().decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        getWindow().setStatusBarColor(Color.TRANSPARENT)
    }

    override fun setBackText(resId:Int) {
        setBackText(getString(resId))
    }
    override fun setBackText(s:String?) {
        val leftTxt: TextView? = getActivity().findViewById(R.id.tv_title_back)
        leftTxt?.text = s
    }
    /**
     * Bounds are set by hand because setCompoundDrawablesRelative draws the drawable with its
     * current bounds; this forces the icon to 25 by 23 dp. The drawable goes on the start side and
     * clears the other three.
     */
    override fun setLeftTextDrawableLeft(view:TextView?,resId:Int){
        val drawable = ContextCompat.getDrawable(getContext(), resId)
        val width = ValueConvertUtils.dipToPX(getContext(), 25.0f)
        val height = ValueConvertUtils.dipToPX(getContext(), 23.0f)
        drawable?.setBounds(0, 0, width, height)
        view?.setCompoundDrawablesRelative(drawable, null, null, null)
    }

    override fun setRightText(resId:Int) {
        setRightText(getString(resId))
    }
    override fun setRightText(str:String?) {
        setRightText(str,null)
    }
    /**
     * A null listener removes any earlier click listener. Does nothing if the layout has no
     * tv_right.
     */
    override fun setRightText(str:String?, layListener:View.OnClickListener?) {
        val rightTV = getActivity().findViewById<TextView>(R.id.tv_right)
        rightTV?.run {
            text = str
            setOnClickListener(layListener)
        }
    }

    /**
     * A status bar color only shows when the window draws system bar backgrounds and the bar is
     * not translucent, so both flags are set before the color.
     */
    override fun setStatusBarColor(colorRes: Int) {
        if (!allowRefresh){
            return
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        getWindow().setStatusBarColor(ContextCompat.getColor(getContext(),colorRes));
    }

    override fun setStatusBarInPlainMode() {
        setStatusBarColor(R.color.unsec_title_unpress)
    }

    /**
     * The light icon flag is applied only after initDecorView has stored decorView, and it
     * replaces all other system UI flags.
     */
    override fun setStatusBarInSecurityMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && decorView != null) {
            (decorView)?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        }
        setStatusBarColor(R.color.sec_title_unpress)
    }

    override fun setStatusBarToTransparentByWindow(){
        getActivity().window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * The cancel button here only dismisses the dialog.
     */
    override fun showAlertDialog(content: String,ok:View.OnClickListener) {
        showAlertDialog(content, ok, View.OnClickListener { dismissAlertDialog() })
    }

    /**
     * Every showAlertDialog variant follows the same steps: dismiss the tracked dialog, build a
     * new AKeyDialog, store it in alertDialog before showing it, and return it so the caller can
     * adjust it further. This variant puts content in the tip area and adds cancel and ensure
     * buttons.
     */
    override fun showAlertDialog(content: String, ok:View.OnClickListener, cancel:View.OnClickListener):AKeyDialog {
        if(alertDialog!=null) dismissAlertDialog()
        val dialog= AKeyDialog(getContext())
        alertDialog=dialog
        dialog.setTip(content)
        dialog.setCanceledOnTouchOutside(true);
        dialog.setNegativeButton(ResourceUtils.getString(getContext(),R.string.cancel), cancel)
        dialog.setPositiveButton(ResourceUtils.getString(getContext(),R.string.ensure), ok)
        dialog.show();
        return dialog
    }

    /**
     * Uses a title and message layout; its cancel button only dismisses.
     */
    override fun showAlertDialog(title: String, content: String, ok:View.OnClickListener):AKeyDialog {
        if(alertDialog!=null) dismissAlertDialog()
        val dialog= AKeyDialog(getContext())
        alertDialog=dialog
        dialog.setMessage(content)
        dialog.setTitle(title)
        dialog.setCanceledOnTouchOutside(true);
        dialog.setNegativeButton(ResourceUtils.getString(getContext(),R.string.cancel)
        ) { dismissAlertDialog() }
        dialog.setPositiveButton(ResourceUtils.getString(getContext(),R.string.ensure), ok)
        dialog.show();
        return dialog
    }

    /**
     * Only a positive button with the given label is added.
     */
    override fun showAlertDialog(content: String, okName:String, ok:View.OnClickListener, isOnlyOneBtn:Boolean):AKeyDialog {
        if(alertDialog!=null) dismissAlertDialog()
        val dialog= AKeyDialog(getContext())
        alertDialog=dialog
        dialog.setTip(content)
        dialog.setCanceledOnTouchOutside(true);
        dialog.setPositiveButton(okName, ok)
        dialog.show();
        return dialog
    }

    override fun showAlertDialog(title: String,content: String, okName:String,ok:View.OnClickListener, isOnlyOneBtn:Boolean):AKeyDialog {
        if(alertDialog!=null) dismissAlertDialog()
        val dialog= AKeyDialog(getContext())
        alertDialog=dialog
        dialog.setTitle(title)
        dialog.setMessage(content)
        dialog.setCanceledOnTouchOutside(true);
        dialog.setPositiveButton(okName, ok)
        dialog.show();
        return dialog
    }
    /**
     * The dismiss listener is attached before show, so it runs however the dialog closes,
     * including a touch outside.
     */
    override fun showAlertDialog(content: String, okName:String,ok:View.OnClickListener, isOnlyOneBtn:Boolean,listener:DialogInterface.OnDismissListener):AKeyDialog {
        if(alertDialog!=null) dismissAlertDialog()
        val dialog= AKeyDialog(getContext())
        alertDialog=dialog
        dialog.setOnDismissListener(listener)
        dialog.setTip(content)
        dialog.setCanceledOnTouchOutside(true);
        dialog.setPositiveButton(okName, ok)
        dialog.show();
        return dialog
    }

    override fun showAlertDialog(content: String,okName:String,cancelName:String, ok:View.OnClickListener, cancel:View.OnClickListener):AKeyDialog {
        if(alertDialog!=null) dismissAlertDialog()
        val dialog= AKeyDialog(getContext())
        alertDialog=dialog
        dialog.setTip(content)
        dialog.setCanceledOnTouchOutside(true);
        dialog.setNegativeButton(cancelName, cancel);
        dialog.setPositiveButton(okName, ok)
        dialog.show();
        return dialog
    }
    /**
     * canCancel decides whether a touch outside the dialog closes it.
     */
    override fun showAlertDialog(content:String,okName:String,cancelName:String,ok:View.OnClickListener,cancel:View.OnClickListener,canCancel:Boolean):AKeyDialog {
        if(alertDialog!=null) dismissAlertDialog()
        val dialog= AKeyDialog(getContext())
        alertDialog=dialog
        dialog.setTip(content)
        dialog.setCanceledOnTouchOutside(canCancel);
        dialog.setNegativeButton(cancelName, cancel);
        dialog.setPositiveButton(okName, ok)
        dialog.show();
        return dialog
    }
    /**
     * An empty title switches to the tip layout with no title. The color arguments go to the
     * dialog's button setters.
     */
    override fun showAlertDialog(title: String,content: String,okName:String,cancelName:String,okColor:Int,cancelColor:Int,ok:View.OnClickListener,cancel:View.OnClickListener):AKeyDialog {
        if(alertDialog!=null) dismissAlertDialog()
        val dialog= AKeyDialog(getContext())
        alertDialog=dialog
        if (title.isEmpty()){
            dialog.setTip(content)
        }else{
            dialog.setTitle(title)
            dialog.setMessage(content)
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.setNegativeButton(cancelName, cancel,cancelColor);
        dialog.setPositiveButton(okName, okColor, ok)
        dialog.show();
        return dialog
    }
    /**
     * Confirming dismisses the dialog and opens SecuritySettingActivity. openOrCloseSecMode uses
     * this when no AKey is bound.
     */
    override fun showBindingAlertDialog(content:String){
        showAlertDialog(content,View.OnClickListener{
            dismissAlertDialog()
            val intent = Intent()
            intent.setClass(getContext(), SecuritySettingActivity::class.java)
            getActivity().startActivity(intent)
        },View.OnClickListener{//cancel
            dismissAlertDialog()
        })
    }
    /**
     * The Kotlin lambdas become View.OnClickListener through SAM conversion. Confirming opens the
     * overlay settings screen.
     */
    override fun showFloatWindowLimitHint(){
        val str=ResourceUtils.getString(getContext(), R.string.permission_deny_float_window)
                showAlertDialog(str, { //set float window permission
                    dismissAlertDialog()
                    gotoFloatingWindowSettings()
                }, { dismissAlertDialog() })
    }

    override fun showFullWindowDialog(view: View?) {
        showFullWindowDialog(view,Gravity.BOTTOM)
    }

    /**
     * Builds the dialog on mActivity directly, with a single ensure button that dismisses it.
     */
    override fun showHintDialog(content: String) {
        alertDialog?.dismiss()
        alertDialog = AKeyDialog(mActivity)
        alertDialog?.setTip(content)
        alertDialog?.setPositiveButton(ResourceUtils.getString(getContext(),R.string.ensure), View.OnClickListener {
            alertDialog?.dismiss()
        })
        alertDialog?.show()
    }

    /**
     * Inflating with a null parent drops the layout_ attributes of the layout's root element.
     */
    override fun showMenuDialog(layoutId: Int): View {
        val  view =  LayoutInflater.from(getContext()).inflate(layoutId, null)
        return showMenuDialog(view)
    }

    /**
     * Returns the same view, so the caller can find its children and attach click handlers. Each
     * call creates a new menuDialog without dismissing the previous one.
     */
    override fun showMenuDialog(layoutView: View): View {
        menuDialog = AKeyDialog(getContext())
        menuDialog?.setView(layoutView)?.setViewWidth(236)?.setCanceledOnTouchOutside(true)?.show()
        return layoutView
    }

    /**
     * A null or empty hint falls back to the default notification-denied text. Confirming opens
     * the app's settings page.
     */
    override fun showNotificationLimitHint(hint:String) {
        var message=hint
        if(TextUtils.isEmpty(message)) message=ResourceUtils.getString(getContext(),R.string.permission_deny_notification)
        val gotoSet = ResourceUtils.getString(getContext(),R.string.go_setting)
        val cancel = ResourceUtils.getString(getContext(),R.string.cancel)
        showAlertDialog(message, gotoSet, cancel, View.OnClickListener {
            dismissAlertDialog()
            AkeyChatUtils.gotoApplicationSetting()
        }, View.OnClickListener { dismissAlertDialog()})
    }

    override fun showPGDialog(resId:Int) {
        val gpStr=ResourceUtils.getString(getContext(), resId)
        showPGDialog(gpStr)
    }

    /**
     * The flag is used only when this call creates the dialog; an existing pgDialog is reused as
     * it is. The dialog is not cancelable.
     */
    override fun showPGDialog(resId:Int, flag:Boolean) {
        if (pgDialog == null) pgDialog = AKeyPGDialog(mActivity, flag)
        pgDialog?.setHintText(ResourceUtils.getString(getContext(), resId))
        pgDialog?.setCancelable(false)
        pgDialog?.show()
    }

    /**
     * Delegates down the chain with no title, not cancelable and a plain show.
     */
    override fun showPGDialog(message:String) {
        showPGDialog(null, message)
    }

    override fun showPGDialog(title:String?, message:String) {
        showPGDialog(title, message, false)
    }

    override fun showPGDialog(title:String?, message:String, cancelable:Boolean) {
        showPGDialog(title, message, cancelable, false)
    }

    /**
     * The dialog is created once and reused. A non-empty title is applied even when message is
     * empty, but an empty message returns before anything is shown. With isRegular,
     * regularShow(10000L) is used in place of show().
     */
    override fun showPGDialog(title:String?, message:String?, cancelable:Boolean, isRegular:Boolean) {
        if (pgDialog == null) pgDialog = AKeyPGDialog(mActivity)
        if (!TextUtils.isEmpty(title)) pgDialog?.setTitle(title)
        if (TextUtils.isEmpty(message)) return
        pgDialog?.setHintText(message)
        pgDialog?.setCancelable(cancelable)
        if (isRegular) pgDialog?.regularShow(10000L)
        else pgDialog?.show()
    }

    /**
     * modType is both the mod_type extra and the request code, so the host's onActivityResult
     * receives it as requestCode.
     */
    override fun showPasscodeInputView(modType:Int) {
        val intent =Intent(getActivity(), PasscodeActivity::class.java)
        intent.putExtra("mod_type",modType)
        getActivity().startActivityForResult(intent,modType)
    }
    override fun showSnackBar(hint: String) {
        showSnackBar(hint, null, null);
    }
    /**
     * Hosts that are not AppCompatActivity get a toast instead. Otherwise a CoordinatorLayout is
     * added to decorView to give the Snackbar its own parent, which requires initDecorView to have
     * run. The container's params are FrameLayout params because the decor view is a FrameLayout.
     * An action is added only when both the name and the listener are given.
     */
    override fun showSnackBar(hint: String, actionName:String?, listener: View.OnClickListener?) {
        if (getActivity() !is AppCompatActivity) {
            Log.w(logTag,"illegal app do not show snack bar show toast")
            showToast(hint)
            return
        }
        val container = CoordinatorLayout(getContext())
        (decorView as ViewGroup).addView(container)
        val snackbar = Snackbar.make(container, hint, Snackbar.LENGTH_LONG)

        val snackBar_text = com.google.android.material.R.id.snackbar_text
        snackbar.view.setBackgroundColor(getContext().resources.getColor(R.color.sec_title_unpress))
        (snackbar.view.findViewById<View>(snackBar_text) as TextView).setTextColor(getContext().resources.getColor(R.color.white))
        val layoutParams = container.layoutParams as FrameLayout.LayoutParams
        layoutParams.bottomMargin = ValueConvertUtils.dip2px( 60f)

        if (!TextUtils.isEmpty(actionName) && listener != null) {
            snackbar.setAction(actionName, listener)
            snackbar.setActionTextColor(Color.RED)
        }
        snackbar.show()
        // A Handler() created here binds to the calling thread's looper, so this must be called on
        // a thread that has one.
        if (mainHandler==null) mainHandler=Handler()
        // The container is taken off decorView 2000 ms later.
        mainHandler!!.postDelayed({
            (decorView as ViewGroup).removeView(container)
        }, 2000L)
    }

    /**
     * Uses the ensure text as the positive label.
     */
    override fun showTIPAlertDialog(content: String,ok:View.OnClickListener) {
        showTIPAlertDialog(content, ResourceUtils.getString(getContext(),R.string.ensure), ok)
    }
    /**
     * Passes -1 for the positive button color.
     */
    override fun showTIPAlertDialog(content: String,okName:String?,ok:View.OnClickListener) {
        showTIPAlertDialog(content, okName, -1, ok);
    }
    /**
     * Passes -1 for the cancel button color.
     */
    override fun showTIPAlertDialog(content: String,okName:String?,cuiClick:Int, ok:View.OnClickListener) {
        showTIPAlertDialog(content, okName,cuiClick,-1, ok);
    }

    /**
     * An empty okName falls back to the ensure text. A cancel button that only dismisses is always
     * added with cancelColor, and cuiClick is passed as the positive button's color.
     */
    override fun showTIPAlertDialog(content: String?,okName:String?,cuiClick:Int,cancelColor:Int, ok:View.OnClickListener?) {
        if(alertDialog!=null) dismissAlertDialog()
        val dialog= AKeyDialog(getContext())
        alertDialog=dialog

        val positiveStr = if (TextUtils.isEmpty(okName)) ResourceUtils.getString(getContext(),R.string.ensure) else okName!!
        dialog.setTip(content).setCanceledOnTouchOutside(true)
                .setNegativeButton(ResourceUtils.getString(getContext(),R.string.cancel), View.OnClickListener {
                    dismissAlertDialog()
                }, cancelColor)
                .setPositiveButton(positiveStr,cuiClick,ok).show()
    }
    /**
     * Passes the negative color resource to the positive button and the positive color resource to
     * the cancel button.
     */
    override fun showTIPAlertDialogReverseColor(
        content:String?,
        okName:String?,
        ok:View.OnClickListener?) {
        showTIPAlertDialog(content,
            okName,
                R.color.btn_negative_dialog_ios,
                R.color.btn_positive_dialog_ios,ok)
    }

    override fun showToast(resId:Int) {
        showToast(ResourceUtils.getString(mActivity,resId))
    }

    /**
     * Null or empty text shows nothing. The toast uses the application context, not the Activity.
     */
    override fun showToast(st:String?) {
        if(!TextUtils.isEmpty(st))
            ToastUtils.showToast(AKApplication.appContext,st)
    }

    override fun start() {
        stopped =false
    }

    override fun stop() {
        stopped =true
    }

    override fun translucentNavigatorBar() {
        mActivity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    }
    /**
     * setFlags with the same value and mask turns on only the translucent status flag and leaves
     * other window flags alone.
     */
    override fun translucentStatusBar(){
        mActivity.window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
    /**
     * ipcCallbackKey is read only while connected. ipcConnection is the same object passed to
     * bindService, and unbinding a connection that was never bound throws, so this must follow
     * bindIPCService.
     */
    override fun unbindIPCService() {
        ipcService?.unregisterCallBack(ipcCallbackKey)
        getContext().unbindService(ipcConnection)
    }

    /**
     * keyboardOpen keeps its last value, so a listener registered later is reported only the next
     * change from that value.
     */
    override fun unregisterSoftKeyboardListener() {
        softKeyboardListener =null
    }

    /**
     * Example: density 3.0 and fontScale 1.2 give scaledDensity 3.6, so 14 sp text becomes 50.4
     * px. The display metrics and the configuration are changed in place.
     */
    override fun useAKTextScale(fontScale:Float){
        val resources = getActivity().getResources()
        val displayMetrics = getActivity().getTheme().getResources().getDisplayMetrics()
        displayMetrics.scaledDensity = displayMetrics.density* fontScale
        resources.configuration.fontScale= fontScale;
    }

    /**
     * Secure UI is used in secure mode, and also whenever no account has logged in.
     */
    override fun useSecModeUI(): Boolean {
        return AKeyManager.isSecurity() || !AKApplication.isAppHadLogin()
    }

    /**
     * Written by bluetoothListener on ACL connect and disconnect; read by configureBluetoothSco.
     */
    var connectStatus = false
    val TAG = "IBaseActivityImpl"
    /**
     * Filled by getCurrentAudioMode, initBluetooth or configureBluetoothSco; the bluetooth
     * receivers use it with !!.
     */
    var audioManager: AudioManager? = null
    /**
     * Set back to 3 on each ACL disconnect.
     */
    var reconnectTime = 3
    /**
     * configureBluetoothSco assigns the same value again before using it.
     */
    private var audioMode = AudioManager.MODE_IN_COMMUNICATION
    /**
     * Registered by create() for aukeyStatusUpdateAction. It forwards each broadcast to the
     * registered security listener, if there is one.
     */
    private val mSecurityModeReceiver=object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if(currentSecurityListener() !=null){
                currentSecurityListener()!!.callback()
            }
        }
    }
    // The soft keyboard counts as open when it covers more than a quarter of the root view.
    private val globalLayoutListener=ViewTreeObserver.OnGlobalLayoutListener {
        val r = Rect()
        getWindow().decorView.getWindowVisibleDisplayFrame(r);

        val screenHeight = getWindow().decorView.rootView.height;
        val statusBarHeight = ScreenUtils.getStatusBarHeight(mActivity)
        // Example: a 2400 px root view, a 1300 px visible frame and an 80 px status bar give 1020.
        // That is more than 600 (2400 shr 2), so the keyboard counts as open. With a 2200 px frame
        // the result is 120, and it counts as closed.
        val keypadHeight = screenHeight - r.height()-statusBarHeight;
        if (keypadHeight > screenHeight shr 2) {
            // With no listener registered, keyboardOpen is not updated, so a listener added later
            // learns the current state on the next layout pass.
            softKeyboardListener?.run {
                if(!keyboardOpen){
                    keyboardOpen = true
                    this.softKeyboardOpen()
                }
            }
        } else {
            softKeyboardListener?.run {
                if(keyboardOpen) {
                    keyboardOpen = false
                    this.softKeyboardClose()
                }
            }
        }
    }

    /**
     * Filled by bindIPCService; each key is sent to kvCallback as ipc_bind on every connection.
     */
    private var ipcParams = HashMap<String,String>()
    /**
     * One instance serves both bindService and unbindService, since unbinding needs the same
     * ServiceConnection object.
     */
    private var ipcConnection = IpcConnection()

    /** Hands what the bound IPC service sends back to the kvCallback of bindIPCService, on the main thread. */
    inner class IpcCallbackImpl : IpcService.IpcServiceCallback.Stub() {
        override fun onKV(key: String, value: String) {
            // Each call posts through a new main-looper Handler. kvCallback is read when the post
            // runs, so a callback replaced in between receives the value.
            Handler(Looper.getMainLooper()).post { kvCallback?.handleKV(key, value) }
        }
    }

    /**
     * Connects ipcService and the registered callback to the binding made by bindIPCService.
     */
    inner class IpcConnection : ServiceConnection {
        val cb= IpcCallbackImpl()
        /**
         * Registers cb under ipcCallbackKey, then calls handleKV("ipc_bind", key) for each
         * ipcParams entry; only the keys are passed, not the values.
         */
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            ipcService = IpcService.IpcServiceStub.asInterface(service)
            ipcService?.registerCallBack(ipcCallbackKey,cb)
            ipcParams.forEach {
                kvCallback?.handleKV("ipc_bind", it.key)
            }
            Log.i("PDFPreviewActivity","ipc service connected")
        }

        /**
         * Reports ("ipc_disconnect", "success") and clears ipcService, so getIPCService returns
         * null until the service connects again.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            kvCallback?.handleKV("ipc_disconnect","success")
            ipcService = null
            Log.w("PDFPreviewActivity","ipc service disconnected")
        }
    }
}
