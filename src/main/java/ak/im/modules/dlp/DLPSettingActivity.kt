/*
 * Screen for a file's DLP settings. Each row opens a picker chosen by a string key, or the
 * user-limit screen. The confirm button posts the DLPInfo from DLPManger's shared config as a
 * DlpInfoHolder event and then closes the screen.
 */
package ak.im.modules.dlp

import ak.im.ui.activity.CustomSelectableActivity
import ak.im.ui.activity.SlideBaseActivity
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ak.im.event.DlpInfoHolder
import ak.im.utils.gone
import kotlinx.android.synthetic.main.activity_dlp_setting.*
import ak.im.R

class DLPSettingActivity : SlideBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dlp_setting)
        init()
    }

    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, DLPSettingActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private fun init() {
        initView()
        bindClickListeners()
    }

    private fun bindClickListeners() {
        tvSecurityLevel.setOnClickListener {
            // The string key tells CustomSelectableActivity which option set to show; the area and
            // device rows pass their own keys.
            CustomSelectableActivity.start(this, "dlp_level_set")
        }
        tvSecurityArea.setOnClickListener {
            CustomSelectableActivity.start(this, "dlp_area_set")
        }
        tvSecurityPeople.setOnClickListener {
            DLPLimitSettingActivity.start(this)
        }
        tvSecurityClient.setOnClickListener {
            CustomSelectableActivity.start(this, "dlp_device_type_set")
        }
        btnConfirmSend.setOnClickListener {

            // Reads the shared config at tap time; without a DLPInfo it only logs, and the screen
            // closes either way.
            val dlpConfigExtraInfo = DLPManger.instance.mDLPConfigExtraInfo
            val dlpInfo = dlpConfigExtraInfo?.dlpInfo
            if (dlpInfo != null) {
                EventBusUtils.sendEvent(DlpInfoHolder(dlpInfo))
            } else {
                Log.e("DLPSettingActivity", "dlp info should not be nul")
            }

            finish()
        }
    }

    private fun initView() {
        tv_title_back.setOnClickListener {
            onBackPressed()
        }

        // With zero or one server area there is nothing to choose, so the area row is hidden.
        if(DLPManger.getServerAreaList().size <=1 ){
            mLLSecurityArea.gone()
        }

        // The mode is read only here, during onCreate, so it must be set on DLPManger before start
        // is called.
        if(isShowMode()){
            btnConfirmSend.gone()
        }
    }

    fun isShowMode(): Boolean {
        return DLPManger.instance.mCurrentMode == DLPModeEnum.VIEW_MODE
    }
}
