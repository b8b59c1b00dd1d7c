/*
 * Lets the user enter a discovery service address, prefilled from AccountManager2.boxRoot, and
 * checks it before saving it. On confirm, a progress dialog opens and
 * EnterpriseManager.discoverBox is called off the main thread. Each outcome returns to the main
 * thread through uiThread before changing any views. A response that carries a return_ob makes the
 * address the new boxRoot, clears the cached discovery nodes and closes the screen. Any other
 * outcome shows a network-configuration error and leaves the entered text in place for correction.
 */
package ak.im

import ak.im.module.AKCDiscoverNode
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.EnterpriseManager
import ak.im.ui.activity.SlideBaseActivity
import ak.im.ui.view.ContentEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.os.Bundle
import android.view.View
import android.view.Window
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import io.reactivex.schedulers.Schedulers
import ak.im.utils.invisible
import ak.im.utils.visible

class DiscoverActivity : SlideBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover)
        val ip = "" + AccountManager2.getInstance().boxRoot
        findViewById<ContentEditText>(R.id.discover_ip).setText(ip)
        findViewById<LanButton>(R.id.sure).setOnClickListener { v-> onSureClick(v) }
    }

    private fun onSureClick(v:View){
        // An empty field returns without any feedback. Otherwise the address is the trimmed text,
        // read again from the view.
        val addr = if(findViewById<ContentEditText>(R.id.discover_ip).text.isNullOrEmpty())return else{
            findViewById<ContentEditText>(R.id.discover_ip).text.toString().trim()
        }
        // Hiding the previous error and any open progress dialog resets the screen before a new
        // attempt.
        findViewById<CustomTextView>(R.id.error_info).invisible()
        iBaseActivity.dismissPGDialog()
        try{
            iBaseActivity.showPGDialog(null, ResourceUtils.getString(context,R.string.please_wait))
            // doAsync moves the call off the main thread, and both subscribe callbacks run on the
            // io scheduler. That is why every view change below is wrapped in uiThread.
            doAsync {
                EnterpriseManager.getInstance().discoverBox(addr,"").subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ p ->
                        if(p==null||p.return_ob==null){
                            // A null response, or one without return_ob, counts as an invalid
                            // address, just like receiving no response at all.
                            Log.w("DiscoverActivity","invalid discovery service config $addr, response: $p")
                            uiThread {
                                iBaseActivity.dismissPGDialog()
                                findViewById<CustomTextView>(R.id.error_info).text = ResourceUtils.getString(
                                    context, R.string.please_check_your_network_configure
                                )
                                findViewById<CustomTextView>(R.id.error_info).visible()
                            }
                        }else{
                            uiThread {
                                iBaseActivity.dismissPGDialog()
                                Log.i("DiscoverActivity","valid discovery service config $addr")
                                // The address is stored only after a valid reply, so a failed
                                // check leaves the previous boxRoot in place.
                                AccountManager2.getInstance().boxRoot = addr
                                //清理一下缓存的nodes
                                AKCDiscoverNode.clearNodesCache()
                                //重新保存一下测试用的disoverynode的ip
                                try{
                                    // If saving this IP fails, the error is only printed and the
                                    // screen still closes.
                                    AKCDiscoverNode.saveTestDiscoveryNodeIpForBnet(addr)
                                }catch (e:Throwable){
                                    e.printStackTrace()
                                }
                                finish()
                            }
                        }
                    }, { e ->
                        Log.w("DiscoverActivity","invalid discovery service config $addr, no response")
                        // The error callback logs the address but not the exception, and it shows
                        // the same message as an invalid reply.
                        uiThread {
                            iBaseActivity.dismissPGDialog()
                            findViewById<CustomTextView>(R.id.error_info).text = ResourceUtils.getString(
                                context, R.string.please_check_your_network_configure
                            )
                            findViewById<CustomTextView>(R.id.error_info).visible()
                        }
                    })
            }
        }catch (e:IllegalArgumentException){
            // This catch only sees exceptions thrown synchronously while showing the dialog or
            // starting doAsync. Errors inside the background stream go to the error callback
            // above.
            iBaseActivity.dismissPGDialog()
            findViewById<CustomTextView>(R.id.error_info).text = ResourceUtils.getString(
                context, R.string.please_check_your_network_configure
            )
            findViewById<CustomTextView>(R.id.error_info).visible()
        }
    }
}
