/*
 * Shows a full-screen preview of the image attached to a ChatMessage passed in the intent, and
 * tapping the image closes it. The window is marked secure for unstable or security-mode chats
 * outside debug builds. The image is shown from a valid local path when there is one; otherwise
 * the original is loaded, unless downloads are limited.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.ChatMessage
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager2
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import ak.im.event.BoxListRefreshEvent
import ak.im.event.ToastEvent
import kotlinx.android.synthetic.main.activity_image_preview.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ak.im.R

class RefImagePreviewActivity:SlideBaseActivity(){
    var hadShow = false
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // FLAG_SECURE keeps the window out of screenshots and screen recording. It is added before
        // any content is set, and it is skipped when AKCAppConfiguration.isSecure returns true for
        // the account's server id.
        if((intent.getBooleanExtra("unstable_chat",false) || AKeyManager.isSecurity()) && !AKApplication.isAppDebug()){
            if(!AKCAppConfiguration.isSecure(AccountManager2.getInstance().serverId)){
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)
        EventBusUtils.register(this)
        // Without a message there is nothing to show, so the activity closes and onCreate returns
        // before the click listener is set.
        val message = intent.getParcelableExtra<ChatMessage>("message.im.key.count")
        if (null == message) {
            Log.i(TAG, "chatMessage is null")
            finish()
            return
        }
        with(photo_view) {
            initData(message, "")
        }
        try {
            val attachment = message.attachment
            val imagePath = attachment?.srcUri
            // A readable local file is used first. Otherwise, when downloads are limited, only a
            // toast is posted, once and guarded by hadShow, and nothing loads. In any other case
            // the original image is fetched.
            if (!TextUtils.isEmpty(imagePath) && FileUtil.checkPathValid(imagePath)) {
                Log.i(TAG,"start load image from: $imagePath")
                photo_view.displayImageByPath(imagePath)
            } else if (AccountManager2.getInstance().needLimitDownload()) {
                if (!hadShow) {
                    hadShow = true
                     EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.limit_download_hint));
                }
            } else {
                photo_view.loadOriginImage(message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        photo_view.setOnClickListener { onImageClick(it) }
    }

    private fun onImageClick(v: View) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    override fun onResume() {
        super.onResume()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BoxListRefreshEvent) {
    }

    companion object {
        private val LOG_TAG = "RefImagePreviewActivity"
        val TAG: String get() = LOG_TAG
    }
}
