/*
 * Shows the details of one complaint tied to a notification message and lets the user cancel it
 * with a verification code. initData finds the message named by the intent extra and fetches the
 * complaint key if AccountManager2 has none cached. It then queries the complaint over XMPP on a
 * background thread, decrypts each entry and swaps the rows into the adapter on the UI thread.
 * cancelComplaint builds a dialog that requests a code, recording the request time and request id
 * in a map in AccountManager2 keyed by the complaint id, and then submits the code; success
 * reloads the data. The shared fields iq, phone and req carry values between these steps, and the
 * disposable holds the running button countdown.
 */
package ak.im.ui.activity

import ak.im.module.ChatMessage
import ak.im.module.ComplaintBean
import ak.im.module.ComplaintCodeTime
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.adapter.ComplaintListAdapter
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.smack.CancelComplaintSubmitIQ
import ak.smack.CancelComplaintReqIdIQ
import ak.smack.ComplainKeyIQ
import ak.smack.QueryNewComplaintIQ
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ak.im.utils.Base64Util
import com.alibaba.fastjson.JSON
import com.asim.protobuf.Akeychat
import ak.im.event.ToastEvent
import ak.im.utils.gone
import ak.im.utils.visible
import org.jetbrains.anko.doAsync
import ak.im.utils.AesEcbCipher
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable

class ComplaintDetailsActivity : SlideBaseActivity(){
    /**
     * Subscription of the running countdown; startCountdown replaces it, while resetVerifyCode and
     * onDestroy dispose it.
     */
    private var disposable: Disposable? = null
    /**
     * Seconds left on the code button; the countdown's map step decrements it on an io thread and
     * emits the new value.
     */
    private var countdown: Int = 10
    /**
     * Error label inside the cancel dialog, rebound each time the dialog is built; it shows the
     * server description when a submitted code is not accepted.
     */
    var codeErrorHint: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before content is added, so this call
        // precedes super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_detail)
        findViewById<CustomTextView>(R.id.back).setOnClickListener {
            finish()
        }
        // initData refreshes the list by refilling dataList and calling notifyDataSetChanged on
        // this adapter.
        complaintListAdapter =  ComplaintListAdapter(this,dataList)
        findViewById<RecyclerView>(R.id.content_list).run {
            adapter =this@ComplaintDetailsActivity.complaintListAdapter
            layoutManager=LinearLayoutManager(this@ComplaintDetailsActivity)
        }
        findViewById<CustomTextView>(R.id.cancel).setOnClickListener {
            cancelComplaint()
        }
        initData()
    }

    companion object {
        val TAG="ComplaintDetailsActivity"
    }

    var complaintListAdapter: ComplaintListAdapter?=null
    /**
     * Caches the resolved message so that reloads after a cancel skip the database lookup.
     */
    var currentMsg: ChatMessage?=null
    val dataList=ArrayList<ComplaintBean>()
    /**
     * Complaint id taken from the notification; it keys the code-time map and is the fallback id
     * when submitting a code.
     */
    var iq=""
    /**
     * Number shown in the cancel dialog; it starts as the user's own phone, and initData replaces
     * it with first_phone when that is present.
     */
    var phone=""
    /**
     * Request id returned by the code request; submit sends it, or iq when it is empty.
     */
    var req: String=""

    @SuppressLint("CheckResult")
    fun cancelComplaint(){
        val dialog=AKeyDialog(this)
        val customView=layoutInflater.inflate(R.layout.complaint_submit_layout,null)
        val btn=customView.findViewById<TextView>(R.id.btn)
        val edtCode=customView.findViewById<EditText>(R.id.code)
        val tempCountryBean = AccountManager2.getInstance().getCountryBeanByPhone(phone)
        val plusPhone = AkeyChatUtils.newShowPhone(phone,tempCountryBean)
        customView.findViewById<TextView>(R.id.phone).text = ResourceUtils.getString(context,R.string.ca_phone)+plusPhone
        btn.setOnClickListener {
            it as TextView
            // The countdown starts before the server replies, so the button stays disabled even if
            // the request then fails.
            startCountdown(it)
            // The request time is stored with an empty request id before sending; reopening the
            // dialog within 59 seconds resumes the countdown from this time.
            AccountManager2.getInstance().complaintCodeTimeHashMap[iq]=ComplaintCodeTime(System.currentTimeMillis(),"",iq)
            XMPPConnectionManager.getInstance().sendIQWithRx(CancelComplaintReqIdIQ(iq))
                .map{
                    (it as CancelComplaintReqIdIQ).mResponse
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.i(TAG,"result is $it")
                    // Only return code 0 is acted on; any other code is just logged above.
                    when (it.result.returnCode) {
                        0 -> {
                            // The reqid is written both to the map entry, so a reopened dialog can
                            // reuse it, and to req for the next submit.
                            if(it.hasReqid()){
                                AccountManager2.getInstance().complaintCodeTimeHashMap[iq]?.let{
                                   t->t.req= it.reqid
                                }
                                req=it.reqid
                            }
                        }
                    }
                },{
                    Log.i(TAG,"CancelComplaintIQ failed," +it.message)
                    it.printStackTrace()
                    // On a transport error only a generic toast is shown; the countdown keeps
                    // running.
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context,R.string.add_new_user_failure)))
                })
        }
        // A code requested less than a minute ago keeps its request id and the remaining countdown
        if(AccountManager2.getInstance().complaintCodeTimeHashMap.containsKey(iq)){
            val t =  AccountManager2.getInstance().complaintCodeTimeHashMap[iq]!!
            val ct=(System.currentTimeMillis()-t.time)
            // Example: a code requested 20,500 ms ago gives ct/1000 = 20, so the button resumes at
            // 60 - 20 = 40 seconds. Entries older than 59 seconds are dropped so that the next
            // dialog starts fresh.
            if(ct<=(59*1000)){
                req=t.req
                val c = 60-((ct)/1000).toInt()
                startCountdown(btn,c)
            }else{
                AccountManager2.getInstance().complaintCodeTimeHashMap.remove(iq)
            }
        }
        // Dismissing stops the countdown and re-enables the button, but the map entry stays, so a
        // reopened dialog still restores the remaining time.
        dialog.setOnDismissListener {
            resetVerifyCode(btn)
        }
        customView.findViewById<Button>(R.id.submit).setOnClickListener {
            val code=edtCode.text
            // An empty code is ignored without any message.
            if(code.isNullOrEmpty()){
                return@setOnClickListener
            }
            // When no request id has been received, the complaint id is sent in its place.
            XMPPConnectionManager.getInstance().sendIQWithRx(CancelComplaintSubmitIQ(req.ifEmpty { iq },code.toString()))
                .map{
                    (it as CancelComplaintSubmitIQ).mResponse
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    when(it.result.returnCode){
                        // Codes 0 and 20113 are both handled alike: hide the hint, close the
                        // dialog and reload the complaint.
                        20113,0 ->{
                            codeErrorHint?.gone()
                            dialog.dismiss()
                            initData()
                        }
                        // For 20112 the dialog closes and an alert appears; the reload happens
                        // only when the user acknowledges it.
                        20112 ->{
                            dialog.dismiss()
                            iBaseActivity.showAlertDialog(ResourceUtils.getString(context,R.string.comlaint_list_13),ResourceUtils.getString(context,R.string.know),View.OnClickListener {
                               iBaseActivity.dismissAlertDialog()
                                initData()
                            },true)
                        }
                        else ->{
                            // Any other code keeps the dialog open so the user can retry, with the
                            // server's description shown under the field.
                            codeErrorHint?.run {
                               visible()
                               text=it.result.description
                           }
                        }
                    }
                },{
                   // A failed IQ closes the dialog and shows a generic toast.
                   dialog.dismiss()
                    Log.e(TAG,"CancelComplaintSubmitIQ failed error is "+it.message)
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context,R.string.add_new_user_failure)))
                })
        }
        customView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        // Bound here because each call inflates a fresh dialog view.
        codeErrorHint=  customView.findViewById(R.id.error_hint)
        codeErrorHint?.gone()
        dialog.setContentView(customView)
        dialog.setViewWidth(270)
        dialog.show()
    }

    fun initData() {
        // Without this extra there is no message to resolve, so the activity closes.
        val msgId=intent.getStringExtra("message.prop.id")
        if(msgId.isNullOrEmpty()){
            finish()
            return
        }
        phone=UserManager.getInstance().getUserMe().phone
        // The IQs below are sent blocking on a background thread; any throwable, including a
        // failed non-null assertion, reaches the outer catch, which toasts and finishes.
        doAsync {
            try {
                // The first load reads the message store; later reloads reuse currentMsg.
                var m= if(currentMsg==null) MessageManager.getInstance().getOneMessageByUniqueId(msgId)!! else currentMsg!!
                iq = m.notificationBean.id
                if (iq.isEmpty()) {
                    finish()
                    return@doAsync
                }
                currentMsg=m
                if(!m.notificationBean.first_phone.isNullOrEmpty()){
                    phone=m.notificationBean.first_phone!!
                }
                // The complaint key is fetched once and cached in AccountManager2; if fetching
                // fails, the screen closes.
                var key=AccountManager2.getInstance().complaintKey
                if(key.isEmpty()){
                    val resp = (XMPPConnectionManager.getInstance().sendIQDirectly(ComplainKeyIQ(iq)) as ComplainKeyIQ).mResponse
                    if(resp.result.returnCode == 0){
                        AccountManager2.getInstance().complaintKey = resp.key
                    }else{
                        Log.e(TAG,"QueryComplaintKeyIQ failed ,"+resp)
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context,R.string.add_new_user_failure)))
                        finish()
                        return@doAsync
                    }
                }
                key=AccountManager2.getInstance().complaintKey
                val response = (XMPPConnectionManager.getInstance().sendIQDirectly(QueryNewComplaintIQ(iq)) as QueryNewComplaintIQ).mResponse
                Log.i(TAG,"response is $response")
                if(response.result.returnCode==0){
                    // The complaint counts as closed when its status name equals handled or
                    // canceled.
                    val unableCancel= Akeychat.ComplainStatus.handled.name==response.status.name||Akeychat.ComplainStatus.canceled.name==response.status.name
                    val newList=ArrayList<ComplaintBean>()
                    var result=""
                    // The first handled-content entry becomes the result text on every row, with a
                    // resource string used when the server sent none.
                    if(response.handledContentCount>0){
                        result = response.handledContentList[0]
                    }else{
                        result=ResourceUtils.getString(context,R.string.comlaint_list_12)
                    }
                    // For closed complaints a summary row with index 0 is placed before the
                    // submitted entries.
                    if(unableCancel){
                        newList.add(ComplaintBean(0,m.notificationBean.receiver,"","","", arrayListOf(),"",
                            result,response.status.name,"user"==m.notificationBean.target_type ))
                    }
                    Log.i(TAG,"response is "+response.infoCount)
                    // Entries are numbered from 1 in response order.
                    var index = 0
                    response.infoList.forEach {
                        var type=""
                        index++
                        val uris= arrayListOf<String>()
                        it.imageFileList.forEach {
                            val baseURL = AccountManager2.getInstance().let { instance -> instance.getBaseURL(instance.server) }
                            // Each image URL is the server base URL, then the download prefix,
                            // then the file name.
                            uris.add(baseURL.substring(0,baseURL.length)+response.downloadPrefix+it)
                        }

                        // Contents are Base64 encoded and AES-ECB encrypted with the complaint key; fall back to the raw text
                        val content = try {
                            Log.i(TAG,it.content)
                            String(
                                AesEcbCipher.ecbModeDecryption(
                                    Base64Util.decode(it.content, 0),
                                    Base64Util.decode(key, 0)
                                ), Charsets.UTF_8
                            )
                        }catch (e:Throwable){
                            e.printStackTrace()
                            Log.e(TAG,"ecbModeDecryption failed ,e is "+e.message)
                            it.content
                        }
                        Log.i(TAG,"content is $content")
                        Log.i(TAG,"jid is ${m.notificationBean.receiver}")
                        Log.i(TAG,"uri is ${JSON.toJSONString(uris)}")
                        // Maps the complaint type to display text.
                        type=AKTools.getStrForComplaint(it.complainType,context)
                        newList.add(ComplaintBean(index,m.notificationBean.receiver,type,DateUtils.getDate(it.submittime,"yyyy-MM-dd HH:mm:ss"),content,uris,"",
                            result,response.status.name,"user"==m.notificationBean.target_type ))
                    }
                    // The row swap and the visibility of the cancel button happen on the UI
                    // thread; the button is hidden for closed complaints.
                    runOnUiThread {
                        dataList.clear()
                        dataList.addAll(newList)
                        if(unableCancel){
                            findViewById<CustomTextView>(R.id.cancel).gone()
                        }else{
                            findViewById<CustomTextView>(R.id.cancel).visible()
                        }
                        complaintListAdapter?.notifyDataSetChanged()
                    }
                }else{
                    // A non-zero return code shows the server description as a toast and closes
                    // the screen.
                    Log.e(TAG,"error is ${response.result.description},code is ${response.result.returnCode}")
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(response.result.description))
                    finish()
                }
            }catch (e:Throwable){
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context,R.string.add_new_user_failure)))
                finish()
                e.printStackTrace()
            }
        }

    }

    override fun onDestroy() {
        // Disposing first keeps the countdown from updating views after destroy.
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * Stops the countdown, restores the button label and re-enables the button, so a new code can
     * be requested.
     */
    private fun resetVerifyCode(textView: TextView) {
        disposable?.dispose()
        textView.text = ResourceUtils.getString(textView.context,R.string.get_verify_code)
        textView.isEnabled = true
    }

    /**
     * The default of 60 is the full wait after a request, and a smaller c resumes a partly elapsed
     * wait. Each interval tick passes through a map step that sleeps and decrements countdown.
     * Example: c = 3 shows 3, then 2 and 1, and the emission of 0 resets the button.
     */
    private fun startCountdown(textView:TextView,c:Int = 60) {
        countdown = c
        textView.isEnabled = false
        textView.text = ResourceUtils.getString(context,R.string.get_sms_again,countdown)
        disposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map {
                Thread.sleep(1000)
                --countdown
            }
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                // Any non-zero value updates the label, and zero restores the button.
                if (it == null||it != 0) {
                    textView.text = ResourceUtils.getString(context,R.string.get_sms_again,it)
                } else {
                    textView.text = ResourceUtils.getString(textView.context,R.string.get_verify_code)
                    textView.isEnabled = true
                    resetVerifyCode(textView)
                }
            }
    }
}
