/*
 * Shows a grid of stamp images, lets the user pick one and returns the chosen file path to the
 * caller. The stamp list arrives as a Base64 string extra holding a serialized protobuf
 * SignatureInfos. On an io thread, each entry's key is mapped to a local file path, and entries
 * whose path check fails are logged and dropped. Back on the main thread, the first remaining
 * stamp is preselected, the confirm button is enabled only if a stamp is left, and StampAdapter
 * renders the list. Tapping an item moves the single selection to it, and confirm returns
 * RESULT_OK with the selected path under "path".
 */
package ak.signature

import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.SlideBaseActivity
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.RoundImageView
import ak.im.utils.FileUtil
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ak.im.utils.Base64Util
import com.asim.protobuf.Akeychat
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.R

class StampActivity : SlideBaseActivity() {

    companion object {
        const val STAMP_KEY: String = "stamp_file_key"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stamp_layout)
        findViewById<RecyclerView>(R.id.rv).layoutManager = GridLayoutManager(this, 3)
        // Decoding and parseFrom run on the main thread before the Rx chain, so malformed data
        // throws here and the chain's error handler does not catch it.
        val infos =
            Akeychat.SignatureInfos.parseFrom(Base64Util.decode(intent.getStringExtra(
                STAMP_KEY
            )))
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener {
            finish()
        }
        val rightBtn = findViewById<CustomTextView>(R.id.tv_right)
        rightBtn.gone()
        findViewById<CustomTextView>(R.id.tv_title_back).setText(R.string.stamp)
        iBaseActivity.showPGDialog(R.string.please_wait)
        // The per-entry file checks run inside map on Schedulers.io(); only the subscriber touches
        // views, on the main thread.
        setDisposable(Flowable.just(infos).map {
            val list = ArrayList<StampInfo>()

            it.signatureInfoList.forEach {
                val stampPath = FileUtil.getStampPath(
                    this,
                    it.key
                )
                if (FileUtil.checkPathValid(stampPath)) {
                    val stampInfo = StampInfo()
                    stampInfo.path = stampPath
                    stampInfo.name = it.name
                    list.add(stampInfo)
                } else {
                    Log.w("StampActivity", "this key is empty:${it.key}")
                }
            }
            return@map list
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ stampList ->
                iBaseActivity.dismissPGDialog()
                if (stampList.size > 0) {
                    // Preselecting index 0 means a non-empty list always starts with exactly one
                    // selected item, so getSelectedPath returns a real path whenever confirm is
                    // enabled.
                    stampList[0].selected = true
                    findViewById<CustomTextView>(R.id.ensureBtn).isEnabled = true
                } else {
                    findViewById<CustomTextView>(R.id.ensureBtn).isEnabled = false
                }
                val adapter = StampAdapter(stampList)
                // Every item view carries its StampInfo as its tag, set in onBindViewHolder, and
                // the listener reads it back.
                adapter.itemClickListener = View.OnClickListener { v ->
                    val stampInfo = v.tag as StampInfo
                    adapter.notifyItemChanged(stampInfo)
                }
                findViewById<RecyclerView>(R.id.rv).adapter = adapter
                findViewById<CustomTextView>(R.id.ensureBtn).setOnClickListener {
                    val intent = Intent()
                    // The button is disabled for an empty list; otherwise the extra is the one
                    // selected path.
                    intent.putExtra("path", adapter.getSelectedPath())
                    setResult(RESULT_OK, intent)
                    finish()
                }

            }, {
                // The error path only closes the progress dialog, so no adapter is set and the
                // grid stays empty.
                iBaseActivity.dismissPGDialog()
            })
        )

    }


    /**
     * Keeps the selection as a flag on each StampInfo in the shared list, not as a stored index.
     */
    class StampAdapter(private val stampList: ArrayList<StampActivity.StampInfo>) :
        RecyclerView.Adapter<StampHolder>() {
        var itemClickListener: View.OnClickListener? = null
        /**
         * Returns the first selected path, or an empty string when no item is selected.
         */
        fun getSelectedPath(): String {

            stampList.forEach {
                if (it.selected) {
                    return it.path
                }
            }
            return ""
        }

        override fun getItemCount(): Int {
            return stampList.size
        }

        /**
         * Overloads the index-based notifyItemChanged with a StampInfo parameter. If the tapped
         * item is already selected, it returns with no redraw; any other selected item is cleared
         * and redrawn. For example, with A selected in A, B, C, tapping C clears A at index 0,
         * then selects C and refreshes index 2.
         */
        fun notifyItemChanged(info: StampInfo) {
            stampList.forEachIndexed { index, stampInfo ->
                if (stampInfo.selected) {
                    if (stampInfo != info) {
                        stampInfo.selected = false
                        notifyItemRangeChanged(index, 1)
                    } else {
                        return
                    }
                }
            }
            info.selected = true
            // indexOf finds the item by identity, because StampInfo does not override equals.
            notifyItemRangeChanged(stampList.indexOf(info), 1)
        }

        override fun onBindViewHolder(holder: StampHolder, position: Int) {
            holder.itemView.setOnClickListener(itemClickListener)
            val stampInfo = stampList[position]
            // mBorderExist follows selected, so each rebind after a range change shows the current
            // pick.
            holder.img.mBorderExist = stampInfo.selected
            holder.itemView.tag = stampInfo
            holder.tv.text = stampInfo.name
            // Image loading goes through the GlideImageManager singleton, with
            // R.color.image_loading passed for the loading state.
            GlideImageManager.getInstance().displayImage(stampInfo.path, R.color.image_loading,
                holder.img)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StampHolder {
            val layout =
                LayoutInflater.from(parent.context).inflate(R.layout.king_grid_stamp_item, parent, false)
            return StampHolder(layout)
        }


    }

    /**
     * Holds the state of one stamp row; it uses default identity equality, which the adapter's
     * selection logic relies on.
     */
    class StampInfo {
        companion object {
        }

        var path: String = ""
        var name: String = ""
        var selected = false
    }

    class StampHolder(item: View) : RecyclerView.ViewHolder(item) {
        val img: RoundImageView = item.findViewById(R.id.iv)
        val tv: TextView = item.findViewById(R.id.tv)
    }
}
