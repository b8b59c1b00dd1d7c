package ak.im.ui.activity

import ak.im.R
import ak.im.event.BoxListRefreshEvent
import ak.im.module.ServerInfo
import ak.im.module.ServerInfoReturn
import ak.im.sdk.manager.AccountManager2
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.os.Bundle
import android.view.View
import android.view.Window
import app.adapter.OtherBoxAdapter
import app.network.ApiService
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_deal_add_box.*

/**
 * One link with another box, passed as JSON in the "server_info" extra. By its status the user
 * asks a box to connect (REQUEST; an empty server id is typed in), accepts or declines a box's
 * request (PENDING), sets who may add whom as friends or removes the link (DONE), or sees that a
 * request waits (APPLYING) or was declined (REFUSE). Each change tells the box list to reload.
 */
class DealAddBoxActivity : SlideBaseActivity() {

    companion object {
        val TAG: String = "DealAddBoxActivity"
    }

    private lateinit var info: ServerInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deal_add_box)
        info = Gson().fromJson(intent.getStringExtra("server_info"), ServerInfo::class.java)
        back.setOnClickListener { finish() }
        box_id.text = info.server_id
        intro.text = info.description
        if (info.server_id.isEmpty()) box_id_input.visible() else box_id.visible()
        when (info.status) {
            OtherBoxAdapter.REQUEST -> {
                intro_input.visible()
                send_btn.visible()
                send_btn.setOnClickListener { sendRequest() }
            }
            OtherBoxAdapter.PENDING -> {
                status_hint.text = ResourceUtils.getString(context, R.string.box_content_6, info.server_id)
                agree_btn.visible()
                refuse_btn.visible()
                agree_btn.setOnClickListener { agreeOrRefuse(true) }
                refuse_btn.setOnClickListener { agreeOrRefuse(false) }
            }
            OtherBoxAdapter.DONE -> {
                status_hint.text = ResourceUtils.getString(context, R.string.box_content_8, info.server_id)
                allow_self.isChecked = info.allow_self_add_friend
                allow_other.isChecked = info.allow_other_add_friend
                allow_self.visible()
                allow_other.visible()
                allow_self.setOnClickListener { changeBtn() }
                allow_other.setOnClickListener { changeBtn() }
                delete_btn.visible()
                delete_btn.setOnClickListener { deleteBox() }
            }
            OtherBoxAdapter.APPLYING -> status_hint.text = ResourceUtils.getString(context, R.string.box_content_28)
            OtherBoxAdapter.REFUSE -> status_hint.text = ResourceUtils.getString(context, R.string.passitive_refuse)
        }
    }

    private fun api() = AkeyChatUtils.boxtalkBaseApi().create(ApiService::class.java)

    private fun sendRequest() {
        val serverId = if (info.server_id.isEmpty()) box_id_input.text.toString().trim() else info.server_id
        if (serverId.isEmpty()) return
        send("requestOtherBox", api().requestOtherBox(AccountManager2.getInstance().accessToken, serverId,
                intro_input.text.toString().trim()), R.string.box_content_5)
    }

    private fun agreeOrRefuse(agree: Boolean) {
        send("agreeOrRefuse", api().agreeOrRefuse(AccountManager2.getInstance().accessToken, info.server_id, agree), 0)
    }

    /** Sends both switches; on a failure they go back to what the link had. */
    private fun changeBtn() {
        send("changeBtn", api().changeOtherBox(AccountManager2.getInstance().accessToken, info.server_id,
                allow_self.isChecked, allow_other.isChecked), 0, false, {
            info.allow_self_add_friend = allow_self.isChecked
            info.allow_other_add_friend = allow_other.isChecked
        }) {
            allow_self.isChecked = info.allow_self_add_friend
            allow_other.isChecked = info.allow_other_add_friend
        }
    }

    private fun deleteBox() {
        iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.box_content_47),
                ResourceUtils.getString(context, R.string.box_content_48), ResourceUtils.getString(context, R.string.relieve),
                ResourceUtils.getString(context, R.string.cancel), R.color.cancel_read, R.color.blue_3c, View.OnClickListener {
            iBaseActivity.dismissAlertDialog()
            send("deleteBox", api().deleteOtherBox(AccountManager2.getInstance().accessToken, info.server_id), R.string.delete_success, true, {
                AccountManager2.getInstance().friendServers.remove(info.server_id)
            })
        }, View.OnClickListener { iBaseActivity.dismissAlertDialog() })
    }

    /**
     * Runs one request with the progress dialog. On success onOk runs, the box list reloads and,
     * when finish is true, the screen closes (toasting okText when it is not 0); otherwise the
     * server's description or the network error is toasted and onFail runs.
     */
    private fun send(name: String, request: Observable<ServerInfoReturn>, okText: Int, finish: Boolean = true,
                    onOk: () -> Unit = {}, onFail: () -> Unit = {}) {
        iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({ sir ->
                    iBaseActivity.dismissPGDialog()
                    if (sir.returnCode == 0) {
                        onOk()
                        EventBusUtils.sendEvent(BoxListRefreshEvent())
                        if (!finish) return@subscribe
                        if (okText != 0) iBaseActivity.showToast(ResourceUtils.getString(context, okText))
                        finish()
                    } else {
                        Log.i(TAG, "$name failed,reason is " + sir.description + ",code is " + sir.returnCode)
                        iBaseActivity.showToast(sir.description)
                        onFail()
                    }
                }, { t ->
                    iBaseActivity.dismissPGDialog()
                    Log.i(TAG, "$name failed,reason is " + t.message)
                    iBaseActivity.showToast(ResourceUtils.getString(context, R.string.net_err_op_failed))
                    onFail()
                })
    }
}
