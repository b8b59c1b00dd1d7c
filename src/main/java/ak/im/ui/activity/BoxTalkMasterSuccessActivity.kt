/*
 * Shows a success screen with two buttons. Back just closes it. Check closes every open
 * AKeyLauncherActivity in the application's activity list, then starts a new one with the
 * restorePurposeAlt purpose and closes this screen.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.ui.view.CustomTextView
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import ak.im.res.ActionConstants
import ak.im.R

class BoxTalkMasterSuccessActivity:SlideBaseActivity(){
    private fun onBackClick(view: View){
        finish()
    }

    private fun onCheckClick(view: View){
        try{
            // Each entry is read through get(). Any throwable while walking the list is only
            // printed, so the relaunch below still runs.
            for (n in AKApplication.getActivityList()){
                if(n.get() is AKeyLauncherActivity){
                    n.get()!!.finish()
                }
            }
        }catch (t:Throwable){
            t.printStackTrace()
        }
        val intent: Intent = Intent(this,AKeyLauncherActivity::class.java)
        intent.putExtra("purpose", ActionConstants.restorePurposeAlt)
        startActivity(intent)
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature has to be requested before super.onCreate and setContentView add
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_check_master_success)
        findViewById<CustomTextView>(R.id.back)
                .setOnClickListener { v: View -> onBackClick(v) }
        findViewById<CustomTextView>(R.id.check)
                .setOnClickListener { v: View -> onCheckClick(v) }
    }
}
