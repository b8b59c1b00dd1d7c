/*
 * Lets the user pick a DLP level, server areas or device kinds and writes the pick into the DLP
 * config that the manager holds. onCreate picks the lists and the selection mode by the "purpose"
 * extra. It fills the adapter with display labels and ticks the positions whose internal name is
 * already stored. The internal names are kept in a list whose indexes match the adapter's
 * positions. save maps the ticked positions back through that list and writes them into the
 * config. The confirm button runs save and closes the screen; view mode hides that button.
 */
package ak.im.ui.activity

import ak.im.modules.dlp.DLPManger
import ak.im.modules.dlp.DLPModeEnum
import ak.im.modules.dlp.DLPRadioAdapter
import ak.im.R
import ak.im.ui.adapter.BaseSelectableAdapterAbs
import ak.im.utils.gone
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Picks a DLP setting of the files about to be sent: the level ("dlp_level_set", one), the server
 * areas ("dlp_area_set") or the device kinds ("dlp_device_type_set", several). The choice goes into
 * DLPManger's current config on confirm; in view mode the list is read-only.
 */
class CustomSelectableActivity : SlideBaseActivity() {

    companion object {
        @JvmStatic
        fun start(activity: Activity, purpose: String) {
            activity.startActivity(Intent(activity, CustomSelectableActivity::class.java).putExtra("purpose", purpose))
        }
    }

    /**
     * Stays empty until onCreate reads the extra; save matches nothing for an empty or unknown
     * purpose.
     */
    private var purpose = ""
    /**
     * Internal names, index-aligned with the labels shown, so position 1 in the adapter is
     * names[1].
     */
    private var names: List<String> = emptyList()
    private lateinit var adapter: DLPRadioAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_selectable)
        purpose = intent.getStringExtra("purpose") ?: ""
        val manager = DLPManger.instance
        val dlpInfo = manager.mDLPConfigExtraInfo?.dlpInfo
        val showMode = manager.mCurrentMode == DLPModeEnum.VIEW_MODE
        val shown: List<String>
        val chosen: List<String>
        val title: Int
        adapter = DLPRadioAdapter(this, showMode)
        when (purpose) {
            "dlp_level_set" -> {
                val levels = DLPManger.getDlpLevelList()
                names = levels.map { it.levelName }
                shown = levels.map { it.showName }
                chosen = listOfNotNull(dlpInfo?.levelName)
                title = R.string.p9_dlp_level
                adapter.selectMode = BaseSelectableAdapterAbs.SelectMode.SINGLE
            }
            "dlp_area_set" -> {
                names = DLPManger.getServerAreaList().map { it.areaName }
                shown = names
                // A missing area list ticks every area, while a missing level ticks nothing.
                chosen = dlpInfo?.areaNameList ?: names
                title = R.string.p9_dlp_area
                adapter.selectMode = BaseSelectableAdapterAbs.SelectMode.MULTIPLE
            }
            "dlp_device_type_set" -> {
                val devices = DLPManger.getDlpDevicesList()
                names = devices.map { it.deviceName }
                shown = devices.map { it.showName }
                chosen = dlpInfo?.devicesNameList ?: names
                title = R.string.p9_dlp_device
                adapter.selectMode = BaseSelectableAdapterAbs.SelectMode.MULTIPLE
            }
            else -> {
                finish()
                return
            }
        }
        // Ticks by name, not by label: names ["A","B","C"] with chosen ["C","A"] tick positions 0
        // and 2.
        adapter.selectedPositions.addAll(names.indices.filter { names[it] in chosen })
        adapter.addData(shown)
        val rv = findViewById<RecyclerView>(R.id.rv)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        val back = findViewById<TextView>(R.id.tv_title_back)
        back.setText(title)
        back.setOnClickListener { finish() }
        val confirm = findViewById<TextView>(R.id.confirm_btn)
        // Only hides the button; the listener is still attached, though it cannot be tapped.
        if (showMode) confirm.gone()
        confirm.setOnClickListener {
            save()
            finish()
        }
    }

    private fun save() {
        // Without a config there is nothing to write, and the screen still closes.
        val info = DLPManger.instance.mDLPConfigExtraInfo?.dlpInfo ?: return
        // Sorting returns names in list order whatever order the positions were held in: ticks
        // {2,0} over ["A","B","C"] give ["A","C"].
        val picked = adapter.selectedPositions.sorted().map { names[it] }
        when (purpose) {
            "dlp_level_set" -> if (picked.isNotEmpty()) info.levelName = picked[0]
            "dlp_area_set" -> info.areaNameList = picked
            "dlp_device_type_set" -> info.devicesNameList = picked
        }
    }
}
