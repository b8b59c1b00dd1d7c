package ak.im.ui.activity

import ak.im.R
import ak.im.module.IMMessage
import ak.im.utils.Log
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import app.config.FlavorConfig
import com.asim.protobuf.Akeychat

/**
 * Shows a web page in the app. The extra "purpose" tells which: "ak-url", "bot-menu" and "work-space"
 * load the address in "ak-url-k"; the user agreement, privacy policy and feature introduction of the
 * flavor have their own purposes; an article ("a-m-k") and a shared page ("ak-s-w-k") come from chat
 * messages. With "web_forbidden_copy" the page text can't be selected for copying.
 */
class WebViewActivity : SlideBaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val title = findViewById<TextView>(R.id.tv_title_back)
        title.setOnClickListener { finish() }
        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, t: String?) {
                if (!t.isNullOrEmpty()) title.text = t
            }
        }
        if (intent.getBooleanExtra("web_forbidden_copy", false)) {
            webView.setOnLongClickListener { true }
            webView.isLongClickable = false
        }
        val url = urlOfPurpose(intent.getStringExtra("purpose"))
        if (url.isNullOrEmpty()) {
            Log.w(TAG, "nothing to show for purpose ${intent.getStringExtra("purpose")}")
            finish()
            return
        }
        webView.loadUrl(url)
    }

    private fun urlOfPurpose(purpose: String?): String? = when (purpose) {
        "ak-url", "bot-menu", "work-space" -> intent.getStringExtra("ak-url-k")
        "62c151646774c20e" -> FlavorConfig.defaultUserAgreement
        "234fr56gce5gc5t5" -> FlavorConfig.defaultPrivacy
        "0a9605c6e4f5d5b4" -> FlavorConfig.defaultProductIntroduction
        "5ededa3c69349f30" -> intent.getParcelableExtra<IMMessage.ArticleMsgInfo>("a-m-k")?.articleUrl?.let { ak.im.utils.AkeyChatUtils.getArticleUrl(it) }
        "ak-share-web" -> (intent.getSerializableExtra("ak-s-w-k") as? Akeychat.AKWebShare)?.url
        else -> null
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.web_view)
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        private const val TAG = "WebViewActivity"
    }
}
