/*
 * Polls once a second for a box server and, when a discovery result shows it online on the box
 * network, records it and opens the connection-success screen. initView starts a Timer whose task
 * calls findBox on each tick, and findBox subscribes to discoverBox on the io scheduler and passes
 * each result to onBoxDiscovered. The timer and the CompositeDisposable are shared, and both are
 * stopped on success or in onDestroy, which ends the polling.
 */
package ak.im.ui.activity

import ak.im.module.BoxBean
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.EnterpriseManager
import ak.im.ui.view.CustomTextView
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import ak.im.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask

/**
 * 需要后台查找盒子的连通性
 */
class BoxTalkToFindNetActivity : SlideBaseActivity() {
    /**
     * Acts only on results with return_code 0. discoveryId is stored for every such result, even
     * an offline one, but polling stops and navigation happens only for "boxnet" with the server
     * online. This runs on an io thread, because the subscription observes on Schedulers.io().
     */
    private fun onBoxDiscovered(bean: BoxBean?) {
        if ((bean != null) && (bean.return_code == 0)) {
            val id = bean.return_ob.server_id
            AccountManager2.getInstance().discoveryId = id
            if ("boxnet" == bean.return_ob.network_type) {
                if (bean.return_ob.server_net_info.isOnline) {
                    // Cancelling and disposing before leaving stops later ticks from starting new
                    // discoveries.
                    timer.cancel()
                    disposables.dispose()
                    EnterpriseManager.getInstance().currentBoxBean = bean
                    startActivity(Intent(this, BoxTalkConnectSuccessActivity::class.java))
                    finish()
                }
            }
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    val timer = Timer()
    private val disposables = CompositeDisposable()
    fun findBox() {
        // Errors are dropped, so a failed discovery is simply retried on the next tick.
        disposables.add(EnterpriseManager.getInstance().discoverBox(AccountManager2.getInstance().boxRoot, AKCDiscoverManager.getInstance().lastServerSearchKey)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({ bean -> onBoxDiscovered(bean) }, { _ -> }))

    }


    fun initView() {
        findViewById<CustomTextView>(R.id.back).setOnClickListener { view -> onBackClicked(view) }
        // Delay 0 and period 1000 ms: the first search starts at once, then one starts every
        // second on the Timer's thread. A tick may start while an earlier discovery is still
        // pending.
        timer.schedule(object : TimerTask() {
            override fun run() {
                this@BoxTalkToFindNetActivity.findBox()
            }
        }, 0, 1000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_find_net)
        initView()
    }

    override fun onDestroy() {
        timer.cancel()
        disposables.dispose()
        super.onDestroy()
    }

}
