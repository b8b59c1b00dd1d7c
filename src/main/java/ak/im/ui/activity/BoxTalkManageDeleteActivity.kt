/*
 * Removes a box member in two requests: first checkBoxMaster verifies the text typed into
 * codeInput, and only then is a "delete" request sent with the member's username. onCreate reads
 * the "member" extra, shows its nickname, and enables the delete button only while codeInput is
 * non-empty. The progress dialog is opened once in onDeleteClick and dismissed by whichever
 * handler ends the chain. On success, the screen opens BoxTalkDeleteSuccessActivity, broadcasts
 * BoxInfoEvent and finishes.
 */
package ak.im.ui.activity

import ak.im.module.BoxInfoBean
import ak.im.module.BoxMemberListBean
import ak.im.module.BoxTalkMember
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import ak.im.event.BoxInfoEvent
import ak.im.R
import app.network.ApiService
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.ImageView

class BoxTalkManageDeleteActivity:BoxTalkManagerBaseActivity() {
    /**
     * Only the codeInput text is sent; member is not part of the request and is carried through to
     * the result handler.
     */
    @SuppressLint("CheckResult")
    fun checkMaster(member: BoxTalkMember){
        AkeyChatUtils.boxtalkBaseApi().create(ApiService::class.java)
                .checkBoxMaster(findViewById<ClearEditText>(R.id.codeInput).text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({this.handleCheckMasterResult(this, member, it)}, {this.onCheckMasterError(this, it)})
    }
            /**
             * Sends only the username; the progress dialog opened by onDeleteClick is still
             * showing and is closed in handleDeleteResult or onDeleteMemberError.
             */
            @SuppressLint("CheckResult")
            fun deleteMember(member: BoxTalkMember){
        val map = HashMap<String,Any>()
        map["username"] = member.username
        AkeyChatUtils.boxtalkBaseApi().create(ApiService::class.java)
                .boxMemberManager(AccountManager2.getInstance().accessToken,"delete",map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({this.handleDeleteResult(this, member, it)}, {this.onDeleteMemberError(this, it)})
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage_delet)
        findViewById<ImageView>(R.id.mIVBack).setOnClickListener {
            onBackClick(this,it)
        }
        AKTools.addClickListenerForPasswordSwitch(findViewById<ClearEditText>(R.id.codeInput), findViewById<ImageView>(R.id.displayHideSwitch))
        // Null if the extra is absent; the nickname line tolerates that, but onDeleteClick applies
        // !!, which throws on null.
        val member = intent.getParcelableExtra<BoxTalkMember>("member")
        findViewById<CustomTextView>(R.id.name).text = ResourceUtils.getString(context,R.string.boxtalk_manage_15,member?.nickname)
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                findViewById<CustomTextView>(R.id.delete).isEnabled =
                        findViewById<ClearEditText>(R.id.codeInput).text.isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<CustomTextView>(R.id.delete).setOnClickListener {
            onDeleteClick(this, member,it)
        }
    }

    /**
     * On code 0 the progress dialog stays open for deleteMember; any other code dismisses it and
     * shows the server's description.
     */
    private fun handleCheckMasterResult(activity: BoxTalkManageDeleteActivity, member: BoxTalkMember, bean: BoxInfoBean) {
        if(bean.return_code==0){
            activity.deleteMember(member)
        }else{
            activity.iBaseActivity.dismissPGDialog()
            activity.iBaseActivity.showAlertDialog(bean.description, { view -> dismissAlertDialog4(activity,view) })
        }
    }

    private fun dismissAlertDialog4(activity: BoxTalkManageDeleteActivity,view: View) {
        activity.iBaseActivity.dismissAlertDialog()
    }

    /**
     * Runs on a request error, not on a rejected check, which handleCheckMasterResult handles; it
     * dismisses the progress dialog and shows a dialog with a fixed message.
     */
    private fun onCheckMasterError(activity: BoxTalkManageDeleteActivity, it: Throwable) {
        activity.iBaseActivity.dismissPGDialog()
        activity.iBaseActivity.showAlertDialog(
                ResourceUtils.getString(activity.context, R.string.add_new_user_failure),
                { view -> dismissAlertDialog2(activity,view) })
        it.printStackTrace()
    }

    private fun dismissAlertDialog2(activity: BoxTalkManageDeleteActivity,view: View) {
        activity.iBaseActivity.dismissAlertDialog()
    }

    /**
     * Both branches finish the screen. Only success starts the success screen with the nickname
     * under "name" and broadcasts BoxInfoEvent; a failure shows the server description as a toast.
     */
    private fun handleDeleteResult(activity: BoxTalkManageDeleteActivity, member: BoxTalkMember, bean: BoxMemberListBean) {
        activity.iBaseActivity.dismissPGDialog()
        if(bean.return_code==0){
            val i = Intent(activity, BoxTalkDeleteSuccessActivity::class.java)
            i.putExtra("name",member.nickname)
            activity.startActivity(i)
            EventBusUtils.sendEvent(BoxInfoEvent())
            activity.finish()
        }else{
            activity.iBaseActivity.showToast(bean.description)
            activity.finish()
        }
    }

    /**
     * Covers request errors in the delete step: it dismisses the progress dialog and shows a fixed
     * toast, but unlike the result handler it keeps the screen open.
     */
    private fun onDeleteMemberError(activity: BoxTalkManageDeleteActivity, it: Throwable) {
        activity.iBaseActivity.dismissPGDialog()
        activity.iBaseActivity.showToast("删除失败")
        it.printStackTrace()
    }


    private fun onBackClick(activity: BoxTalkManageDeleteActivity, view: View) {
        activity.finish()
    }

    /**
     * The progress dialog is shown here, before the first request, and is cleared by the last
     * handler in the chain.
     */
    private fun onDeleteClick(activity: BoxTalkManageDeleteActivity, member: BoxTalkMember?, view: View) {
        activity.iBaseActivity.showPGDialog("")
        activity.checkMaster(member!!)
    }

}
