/*
 * Lists the account's authorised devices and refreshes them on every onResume. An RxJava request
 * runs on the io scheduler and delivers its result on the main thread. The result drops untrusted
 * devices and puts the master device first, then newer login times. Rows live in a
 * companion-object list that the adapter also reads, so the list is refilled in place and the
 * adapter is then notified. Tapping a row opens DeviceDetailActivity with that DeviceBean.
 */
package ak.im

import app.adapter.DeviceListAdapter

import ak.im.module.DeviceBean
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.activity.SlideBaseActivity
import ak.im.utils.Log
import ak.im.utils.ResourceUtils

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window

import androidx.recyclerview.widget.LinearLayoutManager

import com.asim.protobuf.Akeychat

import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_new_manage_online_device.*

class NewManageOnlineDeviceActivity : SlideBaseActivity() {

    companion object {
        /**
         * Shared by every instance of this activity, and passed to the adapter as the same object.
         * Updates must mutate it in place, never replace it.
         */
        private val deviceList: ArrayList<DeviceBean> = ArrayList()

        fun getArrayList() = deviceList
    }

    var deviceListAdapter: DeviceListAdapter? = null
    private var deviceListDisposable: Disposable? = null
    @SuppressLint("CheckResult")
    fun getDeviceList() {
        // Cancels any request still running from a previous onResume, so two responses cannot both
        // refill the shared list.
        deviceListDisposable?.dispose()
        deviceListDisposable = AccountManager2.getInstance()
                .deviceList
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ res ->
                    getIBaseActivity().dismissPGDialog()
                    // A return code of 0 means success. Any other code logs the description and
                    // closes the screen.
                    if (0 == res.result.returnCode) {
                        deviceList.clear()
                        val authDeviceList = res.authDeviceListList
                        for (info in authDeviceList) {
                            // Untrusted devices are skipped; the remaining device types all become
                            // rows.
                            if (info.authDeviceType.name != Akeychat.AuthDeviceType.UnTrustDevice.name) {
                                val dBean = DeviceBean(
                                        info.devicename,
                                        info.currentlogintime,
                                        info.ip, info.authDeviceType == Akeychat.AuthDeviceType.MainTrustDevice,
                                        info.appversion, info.isOnline, info.deviceid)
                                deviceList.add(dBean)
                            }
                        }
                        // Master first, then descending time. For example, master A(time 5), B(9),
                        // C(3) sorts to A, B, C.
                        deviceList.sortWith(Comparator { o1, o2 ->
                            if (o1.isMaster != o2.isMaster) (if (o1.isMaster) -1 else 1) else o2.time.compareTo(o1.time)
                        })
                        deviceListAdapter?.notifyDataSetChanged()
                    } else {
                        Log.i("NewManageOnlineDeviceActivity", "get device list is failed,reason is " + res.result.description)
                        // The error callback below only logs, so a network error leaves the screen
                        // open with the old rows.
                        finish()
                    }
                }, { e ->
                    getIBaseActivity().dismissPGDialog()
                    e.printStackTrace()
                    Log.e("NewManageOnlineDeviceActivity", "get device list error,reason is ${e.message}")
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_new_manage_online_device)
        deviceListAdapter = DeviceListAdapter(this, deviceList)
        list.layoutManager = LinearLayoutManager(this)
        this.list.adapter = deviceListAdapter
        tv_title_back.setOnClickListener { finish() }
        deviceListAdapter?.setOnItemClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Relies on the clicked view's tag holding its Int position in the shared list. A
                // null view or null tag fails the cast and throws.
                val deviceBean: DeviceBean = getArrayList()[v?.tag as Int]
                val intent: Intent = Intent(this@NewManageOnlineDeviceActivity, DeviceDetailActivity::class.java)
                intent.putExtra("deviceBean", deviceBean)
                this@NewManageOnlineDeviceActivity.startActivity(intent)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Both the success and the error callbacks dismiss this dialog.
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.please_wait))
        getDeviceList()
    }

    override fun onDestroy() {
        // The request is disposed before super.onDestroy, so no late result touches a destroyed
        // activity.
        deviceListDisposable?.dispose()
        deviceListDisposable = null
        super.onDestroy()
    }
}
