/*
 * Builds and drives the app-update dialog: startCheckVersion optionally shows a progress dialog
 * and asks UpdateManager to check, and init then inflates the dialog from UpdateManager's current
 * update data, honouring a version stored under "skip_version". The update button's text doubles
 * as state: handleDownloadButtonEvent calls ensureUpdate when it reads the hint_2 text and
 * otherwise starts a download whose progress and offset callbacks feed updateProgress and
 * setDownloadedOffset. Results come back through showResult, which hops to the main thread before
 * switching between the pre-download, downloading and error layouts. The view fields stay null
 * until init inflates the layout, so the ?. calls on them do nothing before that.
 */
package ak.im.ui.view

import ak.im.event.ToastEvent
import ak.im.event.VersionSkippedEvent
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.UpdateManager
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils.getString
import ak.view.AKeyDialog
import ak.view.AKeyPGDialog
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import ak.im.utils.gone
import ak.im.utils.visible
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.net.ApiObserver
import ak.im.listener.DownloadProgressListener
import java.util.concurrent.TimeUnit

class UpdateDialog constructor(private val baseActivity: IBaseActivity) {

    private var beforeDownloadLayout: LinearLayout? = null
    private var downloadingLayout: LinearLayout? = null
    private var progressBar: android.widget.ProgressBar? = null
    private var updateButton: android.widget.Button? = null
    private var cancelButton: TextView? = null
    private var errorMsgView: TextView? = null
    /**
     * Offset reported through startApkDownloadTask's offset callback; updateProgress adds it to
     * both the current and total lengths, and showBeforeDownload resets it to 0.
     */
    private var downloadedOffset: Long = 0

    private val context: Context = baseActivity.context

    val mIBaseActivity: IBaseActivity
        get() = baseActivity

    /**
     * Created on first use, so init, the cancel button and dismissAll all work on one dialog
     * instance for this object's lifetime.
     */
    private val aKeyDialog: AKeyDialog by lazy {
        AKeyDialog(context)
    }

    /**
     * Shown by startCheckVersion and dismissed in init's onComplete just before the update dialog
     * appears.
     */
    private val progressDialog: AKeyPGDialog by lazy {
        AKeyPGDialog(context)
    }
    lateinit var rootView: View
    /**
     * Stays -1 until a download is started from handleDownloadButtonEvent.
     */
    private var downloadStartTime: Long = -1

    /**
     * Re-posts the result onto the main thread through a one-item Observable so the views are only
     * changed there, whichever thread the caller is on.
     */
    @SuppressLint("CheckResult")
    internal fun showResult(msg: String, type: Int) {
        Log.d("UpdateDialog", "complete operation, msg:" + msg + ", type: " + type)
        Observable.just(1).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // 3 恢复到下载前的界面，其余均按错误处理
                    if (type == 3) {
                        showBeforeDownload()
                    } else {
                        showError(msg, type)
                    }
                }
    }

    /**
     * Shows the pre-download layout with the hint_4 button text and a message picked by type: 0, 1
     * and 2 select the server, client and broken-package texts, 4 dismisses the dialog, and any
     * other value keeps the previous message text; cancel is made visible for every type, unlike
     * in showBeforeDownload.
     */
    private fun showError(msg: String, type: Int) {
        Log.d("UpdateDialog", "show Error UI, error: $msg")
        beforeDownloadLayout?.visibility = View.VISIBLE
        downloadingLayout?.visibility = View.GONE
        errorMsgView?.visibility = View.VISIBLE
        updateButton?.text = getString(context, R.string.version_update_btn_hint_4)
        updateButton.visible()
        when (type) {
            0 -> {
                errorMsgView?.text = getString(context, R.string.version_update_server_error)
            }
            1 -> {
                errorMsgView?.text = getString(context, R.string.version_update_client_error)
            }
            2 -> {
                errorMsgView?.text = getString(context, R.string.apk_is_broken)
            }
            4 -> {
                dismissAll()
            }
        }
        cancelButton?.visibility = View.VISIBLE
    }


    /**
     * Resets the progress bar and downloadedOffset and sets the hint_2 text, which makes the next
     * button press take the ensureUpdate branch of handleDownloadButtonEvent; cancel stays hidden
     * while the update data has upgrade equal to 2.
     */
    private fun showBeforeDownload() {
        beforeDownloadLayout?.visibility = View.VISIBLE
        downloadingLayout?.visibility = View.GONE
        errorMsgView?.visibility = View.GONE
        updateButton?.text = getString(context, R.string.version_update_btn_hint_2)
        progressBar?.progress = 0
        downloadedOffset = 0
        val updateBean = UpdateManager.getInstance().updateBeanLiveData.value
        if (updateBean != null && 2 == updateBean.upgrade) {
            cancelButton?.visibility = View.GONE
        } else {
            cancelButton?.visibility = View.VISIBLE
        }
    }

    internal fun setDownloadedOffset(offset: Long) {
        downloadedOffset = offset
    }

    /**
     * Branches on the button's current text: hint_2 calls ensureUpdate, and any other text
     * (hint_1, or hint_4 after an error) marks UpdateManager as downloading, switches to the
     * downloading layout and starts the download task.
     */
    private fun handleDownloadButtonEvent() {
        updateButton?.let {
            if (it.text == getString(context, R.string.version_update_btn_hint_2)) {
                UpdateManager.getInstance().ensureUpdate(baseActivity, false) { msg, type ->
                    showResult(msg, type)
                }
            } else {
                // The flag is set before the layout switch so init, if run again, restores the
                // downloading layout from it.
                UpdateManager.getInstance().isDownloading = true
                updateDownloadingUi(UpdateManager.getInstance().isDownloading)
                downloadStartTime = DateUtils.getRightTime()
                // Progress is forwarded to updateProgress and true is returned on every call; the
                // result and file-name callbacks are empty, while the last two lambdas route
                // offset and result reports to setDownloadedOffset and showResult.
                UpdateManager.getInstance().startApkDownloadTask(baseActivity, object : DownloadProgressListener {
                    override fun onRecvResult(result: Boolean, fileName: String?, path: String?) {

                    }

                    override fun receiveFileName(fileName: String?) {

                    }


                    override fun onRecvProgress(curLen: Long, totalLen: Long, fileName: String?): Boolean {
                        updateProgress(curLen, totalLen)
                        return true
                    }
                }, { offset -> setDownloadedOffset(offset) }, { msg, type -> showResult(msg, type) })
            }
        }
    }

    /**
     * Adds downloadedOffset to both lengths so the bar covers the whole file rather than this
     * transfer alone: with offset 40, curLen 10 and totalLen 60 it shows 50 * 100 / 100 = 50.
     * Multiplying before dividing keeps the integer percentage from collapsing to 0.
     */
    @SuppressLint("CheckResult")
    private fun updateProgress(curLen: Long, totalLen: Long) {
        Observable.just(0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val i = curLen + downloadedOffset
                    val t = totalLen + downloadedOffset
                    progressBar?.progress = (i * 100 / t).toInt()
                }
    }

    /**
     * The downloading layout is shown only when the flag is true; otherwise the pre-download
     * layout returns.
     */
    private fun updateDownloadingUi(isDownload: Boolean) {
        Log.d("UpdateDialog", "isDownload: $isDownload")
        if (!isDownload) {
            beforeDownloadLayout?.visibility = View.VISIBLE
            downloadingLayout?.visibility = View.GONE
        } else {
            if (isDownload) {
                beforeDownloadLayout?.visibility = View.GONE
                downloadingLayout?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sends only a toast when there is no update data or its upgrade is 0, and returns quietly
     * when the target version equals the stored skip_version, cancel is allowed and isForceUpgrade
     * is false; otherwise it fills and shows the dialog.
     */
    @JvmOverloads
    fun init(isShowCancel: Boolean = true, isForceUpgrade: Boolean = false) {
        val updateBean = UpdateManager.getInstance().updateBeanLiveData.value
        if (updateBean == null || updateBean.upgrade == 0) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(context, R.string.is_latest_version)))
            return
        }
        val skipVersion = AccountManager2.getInstance().mmkv.getString("skip_version", "")
        if (skipVersion.isNotEmpty() && skipVersion == updateBean.targetVersion && isShowCancel) { //如果用户选择了跳过该版本
            // 强制检查时仍然提示
            if (!isForceUpgrade) {
                Log.d("UpdateDialog", "skip the version:$skipVersion")
                return
            }

        }
        // Every view field is reassigned from this fresh layout, so views from an earlier init
        // call are no longer updated.
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_check_update, null)
        beforeDownloadLayout = rootView.findViewById(R.id.ll_before_download)
        downloadingLayout = rootView.findViewById(R.id.ll_downloading)
        progressBar = rootView.findViewById(R.id.pb_update)
        errorMsgView = rootView.findViewById(R.id.tv_error_msg)
        (rootView.findViewById<View>(R.id.tv_update_title) as TextView).text = updateBean.releaseTitle
        (rootView.findViewById<View>(R.id.tv_update_description) as TextView).text = updateBean.releaseNotes
        (rootView.findViewById<View>(R.id.tv_update_version) as TextView).text = String.format(
                getString(context, R.string.version_update_version_hint),
                UpdateManager.getInstance().getBigVersion(updateBean.targetVersion))
        (rootView.findViewById<View>(R.id.tv_update_pkg_size_txt) as TextView).text = String.format(
                getString(context, R.string.version_update_package_size_hint), updateBean.packageSize)

        (rootView.findViewById<View>(R.id.tv_update_time) as TextView).text = String.format(
                getString(context, R.string.version_update_time_hint), DateUtils.getFormatedTime((updateBean.updateTime + "000").toLong(), "yyyy-MM-dd HH:mm"))
        cancelButton = rootView.findViewById(R.id.tv_update_cancel)

        // When upgrade is not 2, cancel records the target version as skipped and posts
        // VersionSkippedEvent, so the next non-forced init with cancel shown returns early; the
        // dialog is dismissed in both cases.
        cancelButton?.setOnClickListener {
            if (2 != updateBean.upgrade) {
                AccountManager2.getInstance().mmkv.putString("skip_version", updateBean.targetVersion)
                EventBusUtils.sendEvent(VersionSkippedEvent())

            }
            aKeyDialog.dismiss()
        }
        if (isShowCancel) {
            cancelButton.visible()
        } else {
            cancelButton.gone()
        }
        // An upgrade value of 2 hides cancel even when isShowCancel asked for it.
        if (2 == updateBean.upgrade) {
            cancelButton?.visibility = View.GONE
        }

        errorMsgView?.visibility = View.GONE
        updateButton = rootView.findViewById(R.id.btn_update)
        updateButton.visible()
        // throttleFirst passes the first click and drops further clicks for one second, so a quick
        // double tap triggers handleDownloadButtonEvent once.
        RxView.clicks(rootView.findViewById(R.id.btn_update)).throttleFirst(1, TimeUnit.SECONDS).subscribe(object : ApiObserver<Any>() {
            override fun onNext(o: Any) {

                handleDownloadButtonEvent()
            }
        })


        beforeDownloadLayout?.visibility = View.VISIBLE
        downloadingLayout?.visibility = View.GONE

        // The check runs on the io scheduler and picks the button text, hint_2 when the target
        // version is already downloaded and hint_1 otherwise; the dialog is shown only in
        // onComplete, after the progress dialog is dismissed.
        UpdateManager.getInstance().isTargetVersionDownloaded(updateBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiObserver<Any>() {
                    override fun onNext(o: Any) {
                        val b = o as Boolean
                        if (b)
                            updateButton?.text = getString(context,
                                    R.string.version_update_btn_hint_2)
                        else
                            updateButton?.text = getString(context,
                                    R.string.version_update_btn_hint_1)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        progressDialog.dismiss()
                        aKeyDialog.setView(rootView).setCanceledOnTouchOutside(false).show()
                    }
                })
        // Runs right away, before the async check finishes, so a download already running from
        // earlier shows the downloading layout.
        updateDownloadingUi(UpdateManager.getInstance().isDownloading)
    }

    fun dismissAll() {
        aKeyDialog.dismiss()
    }

    fun isShowing(): Boolean {
        return aKeyDialog.isShowing
    }


    /**
     * progressDialog is passed to checkUpdate even when it was not shown, and init's onComplete
     * later dismisses that same instance.
     */
    @JvmOverloads
    fun startCheckVersion(showDialog: Boolean, serverId: String = "") {
        if (showDialog) {
            progressDialog.setCancelable(true)
            progressDialog.setHintText(getString(context, R.string.checking_new_app_ver))
            progressDialog.show()
        }
        UpdateManager.getInstance().checkUpdate(showDialog, progressDialog, serverId)
    }
}
