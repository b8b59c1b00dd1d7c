/*
 * Verifies a box master code typed by the user. checkMaster builds a base URL from the best access
 * server of the last searched instance, calls checkBoxMaster on the io scheduler and handles the
 * result on the main thread. A return_code of 0 parses enterprise info from that same server and
 * goes through queryEnterpriseSuccess. That step tears down the database and sessions, switches
 * the login config to the temporary server, resets the XMPP connection and opens the success
 * screen. Any other code shows the server's description, and network errors or thrown exceptions
 * show a network hint. The progress dialog opened at the start is dismissed on both paths.
 */
package ak.im.ui.activity

import ak.db.DatabaseHelper
import ak.im.module.AKCDiscoverInstance
import ak.im.module.BoxInfoBean
import ak.im.module.EnterpriseInfo
import ak.im.module.Server
import ak.im.R
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.ResourceUtils

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.Window

import io.reactivex.android.schedulers.AndroidSchedulers

import app.config.FlavorConfig
import app.network.ApiService

import io.reactivex.schedulers.Schedulers

import ak.im.net.ApiObserver

class BoxTalkCheckMasterActivity : SlideBaseActivity() {
    var currentServer: Server? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_check_master)
        initView()
    }
    fun initView() {
        val styledText0 = SpannableString(ResourceUtils.getString(context,R.string.boxtalk_check_master_hint))
        val span0 = ForegroundColorSpan(Color.parseColor("#333333"))
        // The #333333 span covers characters 12 to 18, and only when the hint is exactly 31
        // characters long. Any other length shows the text unstyled.
        if(styledText0.length==31)
            styledText0.setSpan(span0, 12,18, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        findViewById<CustomTextView>(R.id.box_off_line).setText(styledText0)
        findViewById<CustomTextView>(R.id.back).setOnClickListener{ finish()}
       // Hooks the password switch up to the code input field.
       AKTools.addClickListenerForPasswordSwitch(findViewById(R.id.codeInput), findViewById(R.id.passwordSwitch))

        findViewById<CustomTextView>(R.id.check).let { check->
            check.setOnClickListener { checkMaster()}
            // The check button starts disabled and is enabled after each edit that leaves the
            // input non-empty. Clearing the text disables it again.
            check.isEnabled = false
            findViewById<ClearEditText>(R.id.codeInput).let { inputtext->
                inputtext.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        val flag =  inputtext.text.isEmpty()
                        findViewById<CustomTextView>(R.id.check).isEnabled = flag==false
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                })
            }
        }

    }
    /**
     * Dismisses the progress dialog, then shows the message in an alert that closes when its
     * button is clicked.
     */
    fun queryEnterpriseFailed(errorInfo: String) {
        getIBaseActivity().dismissPGDialog()
        getIBaseActivity().showAlertDialog(errorInfo, View.OnClickListener { getIBaseActivity().dismissAlertDialog() })
    }
    /**
     * The database and all sessions are destroyed before the login config takes the new server.
     * The enterprise is then chosen and the XMPP connection reset. finish removes this screen so
     * back does not return to it.
     */
    fun queryEnterpriseSuccess(info: EnterpriseInfo) {
        getIBaseActivity().dismissPGDialog()
        DatabaseHelper.destroy()
        //退出其他的session
        SessionManager.getInstance().destroy()
        val tmpServer =
            EnterpriseManager.getInstance().tmpServer
        if (tmpServer != null) {
            AccountManager2.getInstance().getmLoginCfg().server =
                tmpServer
            // The scan flag is copied into the server only in the boxtalk flavor, and it defaults
            // to false.
            if (FlavorConfig.isFlavor("boxtalk")) {
                AccountManager2.getInstance().getmLoginCfg().server.setScan(intent.getBooleanExtra("isScan",false))
            }
        }
        // Records the pairing of the search key with the temporary server's enterpriseId.
        AccountManager2.getInstance().setTempServerInfo(AKCDiscoverManager.getInstance().lastServerSearchKey,tmpServer.enterpriseId);

        EnterpriseManager.getInstance().chooseEnterprise(info)
        XMPPConnectionManager.getInstance().resetConnection()
        startActivity(Intent(this,BoxTalkMasterSuccessActivity::class.java))
        finish()
    }

    fun checkMaster() {
        getIBaseActivity().showPGDialog(R.string.please_wait)
        try {
            val  instance = AKCDiscoverInstance.queryDiscoverInstanceBy(AKCDiscoverManager.getInstance().lastServerSearchKey)
            val bs = instance!!.bestAccessServer().server!!
            val baseUrl  =  bs.svrUrltype+bs.appSrvHost+":"+bs.appSrvPort+"/"
            val apiService = AkeyChatUtils.boxtalkBaseApi(baseUrl).create(
                ApiService::class.java
            )
            // The code is sent exactly as typed, without trimming.
            apiService.checkBoxMaster(findViewById<ClearEditText>(R.id.codeInput).text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiObserver<BoxInfoBean>() {
                    override fun onNext(boxInfo: BoxInfoBean) {
                        // On success the enterprise info comes from the access server bs, not from
                        // the response body.
                        if (boxInfo.return_code == 0) {
                            val ei =
                                EnterpriseManager.getInstance().parseEnterpriseInfo(bs)
                            queryEnterpriseSuccess(ei)
                        } else {
                            queryEnterpriseFailed(boxInfo.description)
                        }
                    }

                    // Every transport or parsing error maps to the same network hint.
                    override fun onError(e: Throwable) {
                        val es = ResourceUtils.getString(context, R.string.please_check_your_network_configure)
                        queryEnterpriseFailed(es)
                        e.printStackTrace()
                    }
                })
        } catch (throwable: Throwable) {
            val es = ResourceUtils.getString(context, R.string.please_check_your_network_configure)
            queryEnterpriseFailed(es)
            throwable.printStackTrace()
        }
    }

    companion object
}
