/*
 * Shows one device taken from the intent extra "deviceBean" and lets the user either cancel it or
 * force it offline. init fills the views and wires two buttons. Each button first opens a
 * confirmation dialog, and only confirming calls AccountManager2. The request runs on the io
 * scheduler and its response handlers run on the main thread. Both flows read the deviceBean
 * field, which is set once in onCreate. A returnCode of zero counts as success, while any other
 * code or a stream error shows a failure toast.
 */
package ak.im

import ak.im.module.DeviceBean
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.activity.SlideBaseActivity
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import com.asim.protobuf.Akeychat
import io.reactivex.schedulers.Schedulers
import app.im.task.ExitMixinTask
import ak.im.utils.gone
import ak.im.utils.visible

class DeviceDetailActivity : SlideBaseActivity(){
    //初始化的时候填这个参数
    var deviceBean : DeviceBean? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Android accepts window feature requests only before content is added, so this runs
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_detail)
        deviceBean = intent.getParcelableExtra("deviceBean")
        init()
    }

    fun init(){
        val hasDeviceBean = deviceBean != null
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener(this::onBackClick)
        findViewById<CustomTextView>(R.id.device_name).text = deviceBean?.deviceName
        val master = if(hasDeviceBean) deviceBean!!.isMaster else false
        if(master){
            findViewById<RelativeLayout>(R.id.master).visible()
        }else{
            findViewById<RelativeLayout>(R.id.master).gone()
        }

        val online = if(hasDeviceBean) deviceBean!!.isOnline else false
        if(online){
            findViewById<CustomTextView>(R.id.online).visible()
        }else{
            findViewById<CustomTextView>(R.id.online).gone()
        }
        findViewById<CustomTextView>(R.id.device_time).text = deviceBean?.deviceTime
        findViewById<CustomTextView>(R.id.device_ip).text = deviceBean?.deviceIp
        findViewById<CustomTextView>(R.id.device_version).text = deviceBean?.appVersion
        val cancelBtn = findViewById<Button>(R.id.cancel_btn)
        // The label here and the confirmation text shown later both follow master. One button
        // therefore serves both cancelling the master device and revoking another device's
        // authorization.
        cancelBtn.text = if(master) ResourceUtils.getString(cancelBtn.context, R.string.cancel_master_device) else ResourceUtils.getString(cancelBtn.context, R.string.cancel_authorization_device)
        cancelBtn.setOnClickListener { v->onMasterCancelClick(master,cancelBtn,v) }
        val loginOutBtn = findViewById<LanButton>(R.id.login_out)
        // Force logout is offered only for an online device that is not the master. For example,
        // master=false and online=true gives VISIBLE, while master=true or online=false gives
        // GONE.
        loginOutBtn.visibility = if(master||(!online)) View.GONE else View.VISIBLE
        loginOutBtn.setOnClickListener { v->onForceOutClick(loginOutBtn,v) }
    }

    private fun onForceOutClick(loginOutBtn: LanButton, v: View) {
        // Nothing is sent until the user confirms in the dialog, and confirming goes to
        // onForceOutConfirm.
        iBaseActivity.showAlertDialog(ResourceUtils.getString(loginOutBtn.context,R.string.device_detail_force_out)){onForceOutConfirm(it)}
    }

    private fun onForceOutConfirm(v: View) {
        // The logout button is visible only when online is true, and online can be true only with
        // a non-null deviceBean. The !! relies on that.
        loginOut(deviceBean!!.deviceId)
    }

    private fun onMasterCancelClick(master: Boolean, cancelBtn: Button, v: View) {
        iBaseActivity.showAlertDialog(
            ResourceUtils.getString(cancelBtn.context, if (master) R.string.cancel_master_device_hint else R.string.cancel_authorization_device_hint)
        ){onCancelConfirm(master,it)}
    }

    private fun onCancelConfirm(master:Boolean,v:View){
        iBaseActivity.dismissAlertDialog()
        // Without a bean there is no device id to send, so the screen closes instead.
        deviceBean ?: run{
            Log.e("DeviceDetailActivity","deviceBean is null,finish it")
            finish()
            return
        }
        // Only exceptions thrown while building the request are caught here. Failures from the
        // network stream arrive in onCancelAuthError.
        try {
            val jid = deviceBean!!.deviceId
            cancelMaster(jid, master)
        }catch (e:Throwable){
            e.printStackTrace()
            Log.e("DeviceDetailActivity",e.message)
        }
    }

    private fun onBackClick(v:View){
       finish()
    }

    @SuppressLint("CheckResult")
    fun cancelMaster(id:String,master:Boolean){
        // The request runs on the io scheduler and both callbacks run on the main thread, so the
        // callbacks can touch dialogs and call finish.
        AccountManager2.getInstance().cancelDevice(id).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribe({ p0 -> onCancelAuthResponse(master, p0) },
            { error -> onCancelAuthError(error) })
    }

    @SuppressLint("CheckResult")
    fun loginOut(id:String){
        // observeOn comes before subscribeOn here. In RxJava, subscribeOn still moves the request
        // to io regardless of its position, and the callbacks still land on the main thread.
        AccountManager2.getInstance().offLineDevice(id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                this::onOfflineTrustResponse,
                this::onOfflineError
            )
    }

    private fun onCancelAuthError(error: Throwable) {
       error.printStackTrace()
       iBaseActivity.showToast(ResourceUtils.getString(context, R.string.failed))
    }

    private fun onCancelAuthResponse(master: Boolean, p0: Akeychat.CancelAuthDeviceResponse) {
        // On success, a non-master device just closes the screen. For the master, a progress
        // dialog is shown and ExitMixinTask is started with this activity and the value 1.
        if(p0.result.returnCode == 0){
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.success))
            if(master){
                iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.exiting_mixin))
                ExitMixinTask(
                    this@DeviceDetailActivity,
                    1
                ).start()
            }else{
                finish()
            }
        }else{
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.failed))
        }
    }

    private fun onOfflineError(error: Throwable) {
        error.printStackTrace()
        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.failed))
    }

    private fun onOfflineTrustResponse(p0: Akeychat.OfflienTrustDeviceResponse) {
        if(p0.result.returnCode == 0){
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.success))
            // Success closes the screen, while a failure keeps it open so the user can try again.
            finish()
        }else{
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.failed))
        }
    }
}
