/*
 * Shows the user's stored emoticons in a grid, lets them add one through an image picker, and lets
 * them select several for deletion. The emoticons list backs the adapter. initData rebuilds it
 * from EmoticonManager, ordered by EmoticonComparator, with an empty Emoticon at index 0 as the
 * add tile unless more than 100 entries result. toggleEditMode flips status, removes or reinserts
 * that tile, and clears selectedIds. In edit mode, item clicks fill selectedIds, which
 * deleteSelected sends to the manager on a background thread. An EmoticonRefreshEvent reloads the
 * list, so the EventBus registration in onCreate is paired with unregistering in onDestroy.
 */
package ak.im.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.GridView
import android.widget.RelativeLayout
import app.adapter.EmoticonAdapter
import ak.im.module.Emoticon
import ak.im.sdk.manager.EmoticonManager
import ak.im.ui.view.CustomTextView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.event.EmoticonRefreshEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.im.R

class EmoticonManagerActivity : SlideBaseActivity() {

    /**
     * Only request code 17 with RESULT_OK is handled: the "add_emoticon" extra is added off the
     * main thread behind a progress dialog, and then the count label is updated or a failure toast
     * is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Log.d("EmoticonManagerActivity", "resultCode: $resultCode,requestCode: $requestCode")
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                17 -> {
                    if (data != null) {
                        val p = data.getStringExtra("add_emoticon")
                        iBaseActivity.showPGDialog("")
                        doAsync {
                            // A null result from addEmoticon counts as failure; on success only
                            // the count label changes here, not the emoticons list.
                            val ut = EmoticonManager.getInstance().addEmoticon(p)
                            uiThread {
                                iBaseActivity.dismissPGDialog()
                                if (ut == null) {
                                    iBaseActivity.showToast(ResourceUtils.getString(context, R.string.add_fail))
                                } else {
                                    changeNum()
                                }
                            }
                        }
                    }
                }
                else -> {
                    Log.w("EmoticonManagerActivity", "we get cant deal code : $requestCode")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature has to be requested before content is set, so this call precedes
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emoticon_manager)
        EventBusUtils.register(this)
        // initData must run before initView, because initView hands the filled emoticons list to
        // the adapter.
        initData()
        initView()
    }

    /**
     * True while in edit mode; it decides whether index 0 is the add tile and whether clicks
     * toggle selection.
     */
    var status = false

    private fun onManagerClick(v: View) {
        toggleEditMode()
    }

    private fun onDeleteClick(v: View) {
        showDeleteConfirm()
    }

    private fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // outside edit mode the first cell is the "add" tile
        if (position == 0 && !status) {
            // The add tile opens the image picker only while fewer than 100 emoticons are stored.
            if (EmoticonManager.getInstance().currentEmoticon.values.size >= 100)
                return
            AkeyChatUtils.startSelectImageActivity(iBaseActivity, "add_emoticon")
        } else {
            if (!status) {
                return
            }
            val holder = view?.tag as EmoticonAdapter.EmoticonViewHolder
            // The checkbox state and selectedIds are flipped together so that the delete label's
            // count matches the checked cells.
            holder.check.isChecked = !holder.check.isChecked
            Log.d("EmoticonManagerActivity", "check is " + holder.check.isChecked)
            if (holder.check.isChecked) {
                // In edit mode the add tile has been removed, so position indexes emoticons
                // directly.
                selectedIds.add(emoticons[position].id!!)
            } else {
                selectedIds.remove(emoticons[position].id)
            }
            // With nothing checked the plain delete label is shown; with three checked, the
            // numbered label is formatted with 3.
            if (selectedIds.size == 0) {
                findViewById<CustomTextView>(R.id.delete).text = ResourceUtils.getString(context, R.string.emoticon_add_delete)
            } else {
                findViewById<CustomTextView>(R.id.delete).text = ResourceUtils.getString(context, R.string.emoticon_add_delete_num, selectedIds.size)
            }
        }
    }


    var adapter: EmoticonAdapter? = null
    /**
     * With an empty selection nothing happens; otherwise OK in the dialog runs deleteSelected and
     * cancel only dismisses it.
     */
    private fun showDeleteConfirm() {
        if (selectedIds.size == 0) {
            Log.d("EmoticonManagerActivity", "choose size is 0")
            return
        }
        iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.emoticon_add_sure_delete), ResourceUtils.getString(context, R.string.ok),
                ResourceUtils.getString(context, R.string.cancel), View.OnClickListener { v ->
            deleteSelected(v)
        }, View.OnClickListener { v ->
            cancelDelete(v)
        }
        ).show()
    }

    private fun deleteSelected(v: View) {

        iBaseActivity.showPGDialog("")
        doAsync {
            val t = EmoticonManager.getInstance().deleteEmoticonIQ(selectedIds)
            uiThread {
                iBaseActivity.dismissAlertDialog()
                iBaseActivity.dismissPGDialog()
                // Only a result of 0 counts as success; null or any other value keeps edit mode
                // and the current selection. On success, leaving edit mode clears selectedIds and
                // reinserts the add tile.
                if (t == null || t != 0) {
                    iBaseActivity.showToast(ResourceUtils.getString(context, R.string.delete_failed))
                } else {
                    iBaseActivity.showToast(ResourceUtils.getString(context, R.string.delete_success))
                    toggleEditMode()
                }
            }
        }

    }

    private fun cancelDelete(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun onBackClick(v: View) {
        finish()
    }

    /**
     * Holds the ids of checked cells; every call to toggleEditMode empties it.
     */
    private val selectedIds = ArrayList<String>()
    /**
     * The same instance is given to the adapter in initView, so it is only changed in place, never
     * reassigned.
     */
    private val emoticons = ArrayList<Emoticon>()
    /**
     * Example with 30 stored emoticons: the list holds 31 entries, entering edit mode removes the
     * tile to leave 30, and leaving adds it back because 30 is below 100.
     */
    fun toggleEditMode() {
        val tv = findViewById<CustomTextView>(R.id.delete)
        tv.text = ResourceUtils.getString(context, R.string.emoticon_add_delete)
        status = !status
        if (status) {
            // The add tile is present only while the list holds at most 100 entries; it is removed
            // so that index 0 is a real emoticon during edit mode.
            if (emoticons.size <= 100) {
                emoticons.removeAt(0)
            }
            findViewById<CustomTextView>(R.id.delete).visible()
            findViewById<CustomTextView>(R.id.manager).text = ResourceUtils.getString(context, R.string.emoticon_add_complete)
            findViewById<RelativeLayout>(R.id.view).gone()
        } else {
            findViewById<RelativeLayout>(R.id.view).visible()
            if (emoticons.size < 100) {
                emoticons.add(0, Emoticon())
            }
            findViewById<CustomTextView>(R.id.delete).gone()
            findViewById<CustomTextView>(R.id.manager).text = ResourceUtils.getString(context, R.string.emoticon_add_edit)
        }
        // The adapter is told of the switch only after the list has been reshaped, so it redraws
        // against the new contents.
        adapter?.changeStatus()
        selectedIds.clear()
    }

    fun changeNum() {
        // Counts the manager's stored emoticons rather than the list size, so the add tile is
        // never included.
        findViewById<CustomTextView>(R.id.num).text = ResourceUtils.getString(context, R.string.emoticon_add_num, EmoticonManager.getInstance().currentEmoticon.values.size)
    }

    /**
     * With 99 stored, the list gets 100 entries and keeps the tile; with 100 stored, it gets 101,
     * and the tile is dropped to leave 100 real items.
     */
    fun initData() {
        emoticons.clear()
        emoticons.add(Emoticon())
        emoticons.addAll(EmoticonManager.getInstance().currentEmoticon.values.sortedWith(EmoticonComparator()))
        if (emoticons.size > 100) {
            emoticons.removeAt(0)
        }
    }

    fun initView() {
        changeNum()
        findViewById<CustomTextView>(R.id.back).setOnClickListener { onBackClick(it) }
        findViewById<CustomTextView>(R.id.manager).setOnClickListener { onManagerClick(it) }
        findViewById<CustomTextView>(R.id.delete).setOnClickListener { onDeleteClick(it) }
        adapter = EmoticonAdapter(emoticons, this, status)
        findViewById<GridView>(R.id.list).adapter = adapter
        findViewById<GridView>(R.id.list).setOnItemClickListener { parent, view, position, id -> onItemClick(parent, view, position, id) }
    }


    /**
     * Delivered on the main thread; the 200 ms sleep runs on a background thread, and the list is
     * then rebuilt, the adapter notified and the count refreshed back on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: EmoticonRefreshEvent) {
        Log.d("EmoticonManagerActivity", "refresh list")

        doAsync {
            Thread.sleep(200)
            uiThread {
                initData()
                adapter?.notifyDataSetChanged()
                changeNum()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    companion object

}

/**
 * Used by initData to order emoticons by their first field.
 */
class EmoticonComparator : Comparator<Emoticon> {

    override fun compare(o1: Emoticon, o2: Emoticon): Int {
        var temp = 0
        // Non-negative keys compare with the larger one first (5 vs 3 gives -1); a negative key
        // sorts after any non-negative one, and two negative keys compare equal.
        if (o1.first >= 0 && o2.first >= 0) {
            temp = o2.first.compareTo(o1.first)
        } else if (o1.first >= 0) {
            temp = -1
        } else if (o2.first >= 0) {
            temp = 1
        }
        // Two negative keys return 0, and sortedWith is stable, so those entries keep the order in
        // which the manager's values were iterated.
        return temp
    }
}
