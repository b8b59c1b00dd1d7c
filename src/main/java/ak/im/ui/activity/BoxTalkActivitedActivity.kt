/*
 * Shows the state of the box found by the last server search and sends the user to the next step.
 * An online box leads to the master check screen, and an offline box leads to the network-finding
 * screen. onCreate reads isScan once from the launching intent, and it is forwarded to whichever
 * step follows. initView runs on every onResume, so the online state, texts and target are
 * refreshed each time the user comes back.
 */
package ak.im.ui.activity

import ak.im.module.AKCDiscoverInstance
import ak.im.R
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.ui.view.CustomTextView
import ak.im.utils.ResourceUtils

import android.content.Intent
import android.os.Bundle
import android.view.Window

import ak.im.utils.ViewUtils

class BoxTalkActivitedActivity : SlideBaseActivity() {
    var isScan : Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_activited)
        isScan = intent.getBooleanExtra("isScan",false)


    }
    fun initView(){
        // The instance is looked up by AKCDiscoverManager's lastServerSearchKey, and the code
        // below assumes a match exists.
        val  instance = AKCDiscoverInstance.queryDiscoverInstanceBy(AKCDiscoverManager.getInstance().lastServerSearchKey)
        val clazz : Class<*>
        findViewById<CustomTextView>(R.id.back).setOnClickListener {
            finish()
        }
        val boxName = findViewById<CustomTextView>(R.id.box_name)
        // The title shows the instance's server_id.
        boxName.text = instance!!.server_id
        if (instance.isBoxOnline()){
            ViewUtils.gone(findViewById<CustomTextView>(R.id.box_off_line))
            findViewById<CustomTextView>(R.id.start).text =ResourceUtils.getString(context,R.string.boxtalk_activited_start)
            findViewById<CustomTextView>(R.id.current_title).text =ResourceUtils.getString(context,R.string.boxtalk_activited_title_online)
            clazz=  BoxTalkCheckMasterActivity::class.java
        }else{
            ViewUtils.visible(findViewById<CustomTextView>(R.id.box_off_line))
            findViewById<CustomTextView>(R.id.start).text =ResourceUtils.getString(context,R.string.boxtalk_connect_start)
            findViewById<CustomTextView>(R.id.current_title).text =ResourceUtils.getString(context,R.string.boxtalk_activited_title_unline)
            clazz = BoxTalkToFindNetActivity::class.java
        }

        // The listener captures the clazz chosen above, and every resume rebinds it with a fresh
        // choice.
        findViewById<CustomTextView>(R.id.start).setOnClickListener {
            val intent = Intent(this,clazz)
            intent.putExtra("isScan",isScan)
            startActivity(intent)        }
        // Choosing another box just closes this screen and returns to the previous one.
        findViewById<CustomTextView>(R.id.choose_other_box).setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        initView()
    }
}
