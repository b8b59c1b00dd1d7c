/*
 * Shows the details of one complaint whose id comes from the launching intent. initData reads the
 * intent extras, then queryData sends a QueryNewComplaintIQ on a background thread and hands the
 * response to showComplaintDetails on the UI thread. That method sets the cancel state, the
 * replies, the text fields, the content decrypted with the account's complaint key, and up to nine
 * images through dealImg and fixImg. The id and phone fields carry state from the query to the
 * cancel flow, so cancelling only has a phone once a query has succeeded.
 */
package ak.im.ui.activity

import kotlin.text.Charsets
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.AKLinkTextView
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKTools
import ak.im.utils.DateUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.smack.QueryNewComplaintIQ
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.asim.protobuf.Akeychat
import ak.im.utils.AesEcbCipher
import io.reactivex.disposables.Disposable
import ak.im.utils.Base64Util
import ak.im.utils.Md5Util
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.im.res.DrawableRes2
import ak.im.R
import ak.im.utils.gone
import ak.im.utils.visible

class NewComplaintDetailsActivity : SlideBaseActivity(){

    companion object {
        val TAG = "NewComplaintDetailsActivity"
    }

    /**
     * Read from the "id" extra; it is both the query key and the single entry in the cancel
     * request, and an empty value hides the whole screen.
     */
    var id: String = ""
    /**
     * Stays empty until showComplaintDetails copies info.phone into it, and cancelComplaint sends
     * whatever value it holds at that moment.
     */
    var phone: String = ""
    /**
     * Comes from the intent rather than the server response and is shown in name_view as it is.
     */
    var name: String = ""

    fun dismissReply(){
        findViewById<CustomTextView>(R.id.reply_title).gone()
        findViewById<LinearLayout>(R.id.reply_content).gone()
        findViewById<View>(R.id.line).gone()
    }

    /**
     * Kept so onDestroy can dispose the cancel request and stop its callback from touching views
     * after the activity is gone.
     */
    private var cancelDisposable:Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate and setContentView, because Android throws if a window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_complaint_detail)
        this.findViewById<CustomTextView>(R.id.back).setOnClickListener { finishActivity(this, it) }
        initData()
    }

    override fun onDestroy() {
        cancelDisposable?.dispose()
        super.onDestroy()
    }

    private fun showBigImage(url: String, activity: NewComplaintDetailsActivity, view: View){
        Log.debug(TAG, "click url is $url")
        activity.findViewById<ImageView>(R.id.big_image_view).visible()
        // The tag holds the clicked path; a tap on the big image only hides it (see initData).
        activity.findViewById<ImageView>(R.id.big_image_view).tag = url
        GlideImageManager.getInstance().displayImage(url, activity.findViewById(R.id.big_image_view))
    }

    private fun cancelComplaint(activity: NewComplaintDetailsActivity, view: View){
        // Return codes 0 and 20113 both switch to the cancelled stamp. Code 20112 shows an alert
        // whose button reloads the details, and any other code leaves the screen unchanged.
        cancelDisposable = AKTools.cancelComplaint(phone, mutableListOf(id), activity, true){
            if(it.result.returnCode == 0 || it.result.returnCode == 20113) {
                activity.findViewById<ImageView>(R.id.cancel_img).visible()
                activity.findViewById<LinearLayout>(R.id.cancel_btn).gone()
            }else if(it.result.returnCode == 20112){
                activity.getIBaseActivity().showAlertDialog(ResourceUtils.getString(activity.context, R.string.comlaint_list_13),
                        ResourceUtils.getString(activity.context, R.string.know), {
                        retryCancel(activity, it)
                }, true)
            }
        }
    }

    /**
     * Does not resend the cancel request: it dismisses the alert and re-queries the current id so
     * the shown status comes from the server again.
     */
    private fun retryCancel(activity: NewComplaintDetailsActivity, view: View){
        activity.getIBaseActivity().dismissAlertDialog()
        activity.queryData(activity.id)
    }

    private fun hideView(view: View){
        view.gone()
    }

    private fun finishActivity(activity: NewComplaintDetailsActivity, view: View){
        activity.finish()
    }

    /**
     * Fills nine fixed slots in order, where slot i is shown only while imageFileList has more
     * than i entries. For example, three files make img1..img3 visible and hide img4..img9, and
     * any entries past nine are ignored.
     */
    fun dealImg(info: Akeychat.ComplainInfo, downloadPrefix:String) {
        val views = arrayOf<ImageView>(findViewById<ImageView>(R.id.img1),
                findViewById<ImageView>(R.id.img2),
                findViewById<ImageView>(R.id.img3),
                findViewById<ImageView>(R.id.img4),
                findViewById(R.id.img5),
                findViewById(R.id.img6),
                findViewById(R.id.img7),
                findViewById(R.id.img8),
                findViewById(R.id.img9))

        val accountManager = AccountManager2.getInstance()
        var baseURL = accountManager.getBaseURL(accountManager.getServer())
        baseURL = baseURL.substring(0, baseURL.length)
        // Each image URL is the server's base URL, then downloadPrefix, then the file name from
        // the list.
        val urlPrefix = baseURL + downloadPrefix

        for (i in 0..8){
            val v = views[i]
            if(info.imageFileList.size > i) {
                Log.debug(TAG, "index is $i,img is ${info.imageFileList[i]}")
                v.visible()
                val url = urlPrefix + info.imageFileList[i]
                val fixedUrl = fixImg(url, v)
                Log.debug(TAG, "url is $fixedUrl")
                // fixedUrl is the local cache path that fixImg returns, not the remote URL.
                v.setOnClickListener { showBigImage(fixedUrl, this, it) }
            }else{
                v.gone()
            }
        }
    }

    /**
     * The cache name is the username, "_", the MD5 of the URL and ".jpg", placed under the global
     * cache path. A file that is missing or at most 10 bytes counts as absent, so the remote URL
     * is loaded. The path is returned either way.
     */
    fun fixImg(url: String, view: ImageView): String{
        val targetFileName = AccountManager2.getInstance().username + "_" + Md5Util.MD5Encode(url) + ".jpg"
        val targetFilePath = FileUtil.getGlobalCachePath() + targetFileName
        val targetFile = File(targetFilePath)
        // The tag records which image this view expects, so the async callback can skip a view
        // that has since been given another file.
        view.tag = targetFilePath

        if(!targetFile.exists() || targetFile.length() <= 10){
            doAsync(task = fixImgTask(url, targetFilePath, view))
        }else{
            GlideImageManager.getInstance().displayImageForComplaint(targetFilePath, view)
        }
        return targetFilePath
    }

    /**
     * Builds the block that doAsync runs; it only posts the remote-URL load back to the UI thread.
     */
    private fun fixImgTask(url: String, targetFilePath: String, view: ImageView): AnkoAsyncContext<NewComplaintDetailsActivity>.() -> Unit = {
        uiThread {
            // the view may have been given another image in the meantime
            if (view.tag == targetFilePath) {
                GlideImageManager.getInstance().displayImageForComplaint(url, view)
            }
        }
    }

    fun initData(){
        // Outside Chinese the cancelled stamp uses the English drawable.
        if (!FileUtil.currentLanguageIsChinese(this@NewComplaintDetailsActivity)) {
            findViewById<ImageView>(R.id.cancel_img).setImageResource(DrawableRes2.english_recalled)
        }
        id = intent.getStringExtra("id") ?: ""
        name = intent.getStringExtra("name") ?: ""
        // With no id the root layout is hidden and no query is sent; otherwise the recalled card
        // is hidden.
        if (id.isEmpty()) {
            findViewById<FrameLayout>(R.id.root_layout).gone()
            return
        } else {
            findViewById<CardView>(R.id.recalled_layout).gone()
        }
        findViewById<LinearLayout>(R.id.cancel_btn).setOnClickListener { //举报撤销
            cancelComplaint(this, it)
        }
        findViewById<ImageView>(R.id.big_image_view).setOnClickListener { hideView(it) }
        queryData(id)
    }

    fun queryData(key: String) {
        // The key and the IQ are read off the UI thread. A null mResponse throws from !!, and
        // that, like any other exception, is only printed, so the screen stays unfilled.
        doAsync {
            try {
                val complaintKey = AccountManager2.getInstance().complaintKey
                val keyResponse = (XMPPConnectionManager.getInstance()
                        .sendIQDirectly(QueryNewComplaintIQ(key)) as QueryNewComplaintIQ).mResponse!!
                runOnUiThread {
                    showComplaintDetails(keyResponse, this@NewComplaintDetailsActivity, complaintKey)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A non-zero returnCode is only logged. Otherwise the first info entry is used, so the
     * response must carry at least one.
     */
    private fun showComplaintDetails(keyResponse: Akeychat.ComplainDetailsResponse, activity: NewComplaintDetailsActivity, complaintKey: String?) {
        if (keyResponse.result.returnCode == 0) {
            val info = keyResponse.getInfo(0)
            // Exactly one of the stamp and the cancel button is visible after this branch.
            if(keyResponse.status == Akeychat.ComplainStatus.canceled){
                activity.findViewById<ImageView>(R.id.cancel_img).visible()
                activity.findViewById<LinearLayout>(R.id.cancel_btn).gone()
            }else{
                activity.findViewById<LinearLayout>(R.id.cancel_btn).visible()
                activity.findViewById<ImageView>(R.id.cancel_img).gone()
            }

            if (keyResponse.newHandledContentList.size == 0) {
                activity.dismissReply()
            } else {
                val handledContentList = keyResponse.newHandledContentList
                activity.showReply(handledContentList)
            }
            activity.phone = info.phone
            activity.findViewById<CustomTextView>(R.id.name_view).text = activity.name
            activity.findViewById<CustomTextView>(R.id.type_view).text = AKTools.getStrForComplaint(info.complainType, activity.context)
            activity.findViewById<CustomTextView>(R.id.time_view).text = DateUtils.getDate(info.submittime, "yyyy/MM/dd HH:mm:ss")

            // Content and key are each Base64-decoded, the content is AES-ECB decrypted and read
            // as UTF-8. Any Throwable, including a null key, falls back to showing the raw
            // content.
            activity.findViewById<AKLinkTextView>(R.id.reason_view).text = (try {
                Log.i(TAG, info.content)
                String(AesEcbCipher.ecbModeDecryption(Base64Util.decode(info.content, Base64.DEFAULT),
                        Base64Util.decode(complaintKey, Base64.DEFAULT)), Charsets.UTF_8)
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.e(TAG, "ecbModeDecryption failed ,e is " + e.message)
                info.content
            })

            val downloadPrefix = keyResponse.downloadPrefix
            activity.dealImg(info, downloadPrefix)
        } else {
            Log.e(TAG, "QueryNewComplaintIQ failed ," + keyResponse)
        }
    }

    /**
     * Clearing first keeps repeated queries from stacking replies. Each reply is preceded by an
     * 8dp spacer, so two replies give four children: spacer, reply, spacer, reply.
     */
    fun showReply(list: List<Akeychat.ComplainHandledContent>) {
        findViewById<LinearLayout>(R.id.reply_content).removeAllViews()
        for (content in list) {
            val rl = layoutInflater.inflate(R.layout.complaint_reply_view, null)
            val line = View(this)
            line.layoutParams = LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), dip(8))
            rl.findViewById<TextView>(R.id.content).text = content.handledContent
            rl.findViewById<TextView>(R.id.time).text = DateUtils.getDate(content.handledTime, "yyyy/MM/dd HH:mm:ss")
            findViewById<LinearLayout>(R.id.reply_content).addView(line)
            findViewById<LinearLayout>(R.id.reply_content).addView(rl)
        }
    }
}
