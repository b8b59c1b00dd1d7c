/*
 * Shows the app's language choices, lets the user pick one, and applies it. Row 0 is the device's
 * system language; the other rows come from the AkeyChatUtils code-to-tag map. A row click moves
 * the check mark, updates chosedPosition and currentChoose, and reveals the save button. Save
 * stores the tag, switches the locale and reloads server strings on a background thread. Back on
 * the UI thread it rebuilds the other activities, waits a second, posts LanguageChangedEvent and
 * finishes.
 */
package ak.im.ui.activity

import app.adapter.LanItemAdapter
import ak.application.AKApplication
import ak.im.module.LanItemClick
import ak.im.module.LanItemData
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.RecyclerViewItemDecoration
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.LocaleHelper
import ak.im.utils.ResourceUtils
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.os.ConfigurationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import ak.im.event.LanguageChangedEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.net.ApiObserver
import ak.im.R
import ak.im.utils.ViewUtils
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync

class ChangeLanguageActivity : SlideBaseActivity(),
        LanItemClick {

    companion object

    /**
     * Row order equals adapter position, so chosedPosition indexes straight into this list.
     */
    val lanDatas = ArrayList<LanItemData>()
    var lanListAdapter: LanItemAdapter? = null
    /**
     * Adapter position of the checked row, while currentChoose holds that row's language code;
     * both default to the system row.
     */
    var chosedPosition = 0
    var currentChoose = 0


    /**
     * Besides returning the check state, this records index as chosedPosition on a match; with no
     * match chosedPosition stays 0.
     */
    private fun chooseIfCurrent(value:Int,index:Int):Boolean{
        if(currentChoose == value){
            chosedPosition = index
            return true
        }
        return false
    }

    private fun initData() {
        var index = 0
        // System row uses code 0 and the device's first system locale tag, not the app's current
        // locale.
        lanDatas.add(LanItemData(0, ResourceUtils.getString(this, R.string.multilingual_sys), "", chooseIfCurrent(0,index),
                ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]!!.toLanguageTag()))
        val hashMap = AkeyChatUtils.getIntegerStringHashMap()!!
        for (key in hashMap.keys) {
            Log.i("ChangeLanguageActivity","index:"+index+",key is"+key)
            val u = hashMap[key]!!
            // Incremented before the add so index equals the position this row takes, e.g. the
            // first map entry lands at 1.
            index += 1
            lanDatas.add(LanItemData(key, AKTools.getLanCurrentName(this, key, u),
                    AKTools.getChoseLanName(this, key), chooseIfCurrent(key,index), u
            ))
        }
        lanListAdapter = LanItemAdapter(this, lanDatas)
        findViewById<RecyclerView>(R.id.lan_list).adapter = lanListAdapter
        findViewById<RecyclerView>(R.id.lan_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.lan_list).addItemDecoration(RecyclerViewItemDecoration(this,
                R.color.white_ee, this.dip(1)))

        // Save hands the slow work to a worker thread under a progress dialog and touches views
        // only inside runOnUiThread.
        findViewById<CustomTextView>(R.id.lan_save).setOnClickListener {
            iBaseActivity.showPGDialog(ResourceUtils.getString(this, R.string.waiting))
            doAsync {
                // The chosen tag is read from the row, while the code saved as chooseLan comes
                // from currentChoose.
                val tag = lanDatas[chosedPosition].getTag()
                Log.i("ChangeLanguageActivity","tag:$tag,chose:$chosedPosition")
                AccountManager2.getInstance().saveLanTag(tag)
                AccountManager2.getInstance().chooseLan = currentChoose
                val localeHelper = LocaleHelper.getInstance(context)
                localeHelper.setCurrentLanguage(tag)
                //切换语言，更改文件夹的名称
                FileUtil.changeLan()
                // Server strings are reloaded for the new locale before any screen is rebuilt, so
                // recreated activities see them.
                AKApplication.serverStrings.init(localeHelper.currentLocale)
                runOnUiThread {
                    DateUtils.clearLocal()
                    //重建除该页面外的其他界面
                    AKApplication.getActivityList().filter {
                        it.get() !is ChangeLanguageActivity
                    }.forEach {
                        it.get()!!.recreate()
                    }
                    // The event is posted and this screen finished only after the one-second timer
                    // fires on the main thread.
                    Observable.timer(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : ApiObserver<Long>() {
                                override fun onNext(t: Long) {
                                    iBaseActivity.dismissPGDialog()
                                    EventBusUtils.sendEvent(LanguageChangedEvent())
                                    this@ChangeLanguageActivity.finish()
                                }
                            })
                }
            }
        }
        // Hidden until onItemClick picks a row other than the checked one.
        ViewUtils.gone(findViewById<CustomTextView>(R.id.lan_save))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_lan)
        findViewById<LinearLayout>(R.id.root_layout).setBackgroundResource(R.color.white)
        doNotRefreshTitle = true
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        // Must be read before initData, since chooseIfCurrent compares each row against it.
        currentChoose = AccountManager2.getInstance().chooseLan
        initData()
        Log.i("ChangeLanguageActivity","vi:"+Locale("vi").toLanguageTag())
    }

    override fun getContext(): Context = this

    /**
     * Example: with row 0 checked, tapping row 2 unchecks row 0, checks row 2, redraws both, and
     * sets chosedPosition to 2 and currentChoose to row 2's code; tapping the checked row or an
     * out-of-range position changes nothing.
     */
    override fun onItemClick(position: Int) {
        Log.i("ChangeLanguageActivity","position:$position,chosedPosition:$chosedPosition,lan size:${lanDatas.size}")
        if (position == chosedPosition)
            return
        if (position >= lanDatas.size)
            return
        val chosedData = lanDatas[position]
        lanDatas[position].setStatus(true)
        if (chosedPosition < lanDatas.size) {
            lanDatas[chosedPosition].setStatus(false)
            lanListAdapter?.notifyItemChanged(chosedPosition)
        }
        lanListAdapter?.notifyItemChanged(position)
        chosedPosition = position
        currentChoose = chosedData.getCode()
        ViewUtils.visible(findViewById<CustomTextView>(R.id.lan_save))
        // Focus is requested in a post so it runs after the button has become visible and been
        // laid out.
        findViewById<CustomTextView>(R.id.lan_save).post {
            findViewById<CustomTextView>(R.id.lan_save).requestFocus()
        }
    }
}
