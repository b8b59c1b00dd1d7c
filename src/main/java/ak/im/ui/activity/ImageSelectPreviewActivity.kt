/*
 * Shows a full-screen preview of images picked on an earlier screen and returns the ones to send.
 * initData reads image paths, optional content URIs and video lists from the launching intent and
 * turns each path into a PhotoModel in the shared photos list. A ViewPager and a horizontal
 * thumbnail strip both read that same list, and `current` tracks the visible page, so the check
 * box, title and send button follow the pager. On send, checked photos are processed on an IO
 * thread into cache copies (compressed, or original files) and returned as the activity result.
 * Back posts the list in a PhotoListHolder event instead.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.PhotoModel
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.ui.view.LanCheckBox
import ak.im.ui.view.PhotoPreview
import ak.im.ui.view.RoundImageView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.AutoSizeUtils2
import ak.im.utils.FileUtil
import ak.im.utils.ImageCompressUtil
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.ScreenUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import ak.im.event.PhotoListHolder
import ak.im.utils.gone
import ak.im.utils.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.greenrobot.eventbus.EventBus
import ak.im.res.ActionConstants
import ak.im.R
import top.zibin.luban.Luban

class ImageSelectPreviewActivity : SlideBaseActivity(), View.OnClickListener, ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener {

    private var viewPager: ViewPager? = null
    private var mainHeadLayout: RelativeLayout? = null
    /**
     * Index of the page shown in the pager. It starts at 0, is set in onPageSelected, and is the
     * photo that updatePageInfo and the selectedIV branch of onCheckedChanged act on.
     */
    var current: Int = 0
    /**
     * Whether the title and bottom bars are currently hidden. It is flipped by each tap on a
     * preview image.
     */
    private var titleHidden = false
    private var layoutManager: LinearLayoutManager? = null
    private var selectedAdapter: SelectedPhotoAdapter? = null
    /**
     * The bar state is captured in onCreate before any tap hides the bars, and passed back when
     * the bars are shown again.
     */
    private var systemUiVisibility: Int = 0
    private var navigationBarColor: Int = 0
    private var statusBarColor: Int = 0

    /**
     * Counts photos with isChecked set. It gives the same number as
     * selectedAdapter.getSelectedCount, because both read the same list.
     */
    private fun countChecked(): Int {
        var ck = 0
        for (m in photos) {
            if (m.isChecked) {
                ck++
            }
        }
        return ck
    }

    @SuppressLint("SetTextI18n")
    private fun initData() {
        // A missing extra yields an empty list.
        val stringList = intent.getStringArrayListExtra("photodata") ?: listOf()
        uris = intent.getParcelableArrayListExtra("photodata_uri") ?: ArrayList()
        // Video thumbnails are read only when a video list is present. The send pipeline later
        // uses them to skip thumbnail paths.
        if (intent.getStringArrayListExtra("videodata") != null) {
            videos.addAll(intent.getStringArrayListExtra("videodata") ?: listOf())
            videoThumbs.addAll(
                intent.getStringArrayListExtra("videothumbdata") ?: listOf()
            )
        }
        val isOriginal = intent.getBooleanExtra("is_original", false)
        // File.length is in bytes and integer division gives whole kilobytes, so a 2,500-byte file
        // is stored as 2. A missing file reports length 0.
        for (s in stringList) {
            val p = PhotoModel(s, true)
            val f = File(s)
            p.imageName = f.name
            p.imageSize = f.length() / 1024 //原始大小
            p.mFile = f
            photos.add(p)
        }
        mPurpose = intent.getStringExtra("purpose")
        findViewById<LanCheckBox>(R.id.originalBtn).isChecked = isOriginal
        // Photos start out checked, so the first page's box is ticked. The title shows page 1
        // because `current` is still 0 here.
        findViewById<CheckBox>(R.id.selectedIV)!!.isChecked = true
        findViewById<CustomTextView>(R.id.tv_title_back)!!.text =
            "1/" + photos.size
        // The adapter gets the same list instance, so any isChecked change is seen by the pager
        // code, the strip and the send pipeline.
        selectedAdapter = SelectedPhotoAdapter(photos)
        // Each thumbnail's tag holds its PhotoModel, set in onBindViewHolder. indexOf maps the tag
        // back to a position, and moving the pager then triggers onPageSelected.
        selectedAdapter!!.itemClickListener = View.OnClickListener { v ->
            val pos = photos.indexOf(v.tag as PhotoModel)
            selectedAdapter?.notifySelectedPositionChanged(pos)
            viewPager?.currentItem = pos
        }
        layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.selectedRV).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.selectedRV).adapter = selectedAdapter
        val originalSize = ResourceUtils.getString(
            context,
            R.string.original_image_size
        )
        // This reads photos[0], so initData needs at least one path; an empty list throws here.
        val size = String.format(originalSize, photos[0].imageSize)
        findViewById<LanCheckBox>(R.id.originalBtn)?.text = size
        // The adapter is attached only after photos is filled, so getCount sees the full list on
        // first layout.
        viewPager?.adapter = pagerAdapter
        viewPager?.currentItem = current
        updateSendButton()
        // For the complaint purpose the original-size toggle is hidden, and updateSendButton shows
        // a plain confirm label.
        if (ActionConstants.complainPurposeKey == mPurpose)
            findViewById<LanCheckBox>(R.id.originalBtn).gone()
    }

    /**
     * For "add_emoticon" and the complaint purpose the button only changes its label and stays
     * enabled. Otherwise it is disabled when nothing is checked, and shows checked/total, for
     * example "2/5" when two of five photos are checked.
     */
    private fun updateSendButton() {
        if ("add_emoticon" == mPurpose || ActionConstants.complainPurposeKey == mPurpose) {
            findViewById<LanButton>(R.id.sendBtn).text =
                ResourceUtils.getString(context, R.string.ensure)
        } else {
            findViewById<LanButton>(R.id.sendBtn).isEnabled = selectedAdapter!!.getSelectedCount() > 0
            findViewById<LanButton>(R.id.sendBtn).text = ResourceUtils.getString(
                context,
                R.string.send_x, "${selectedAdapter!!.getSelectedCount()}/${photos.size}"
            )
        }
    }

    /**
     * Refreshes the title, check box and size label for `current`; with current 2 of 5 the cursor
     * string gets 3 and 5.
     */
    private fun updatePageInfo() {
        findViewById<CustomTextView>(R.id.tv_title_back)!!.text =
            ResourceUtils.getString(context, R.string.image_select_cursor, current + 1, photos.size)
        // Changing the box fires the strip's checked listener, which writes the value to the
        // adapter's highlighted item. onPageSelected moves that highlight before calling here, so
        // the write lands on the new page's photo.
        findViewById<CheckBox>(R.id.selectedIV)!!.isChecked = photos[current].isChecked
        val s =
            String.format(ResourceUtils.getString(context, R.string.original_image_size), photos[current].imageSize)
        findViewById<LanCheckBox>(R.id.originalBtn)!!.text = s
    }

    /**
     * Builds one view per page from photos. Each page view is its own key object, so
     * isViewFromObject compares identity and destroyItem removes it directly.
     */
    private val pagerAdapter: PagerAdapter = object : PagerAdapter() {

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            return photos.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        // Picks a viewer per file. GIFs go to a PhotoView loaded through Glide. Images narrower
        // than the screen ratio go to PhotoPreview. Everything else goes to
        // SubsamplingScaleImageView. For example, if the screen ratio were 0.5, a 1000×3000 image
        // gives 0.33 and is shown as PhotoPreview.
        override fun instantiateItem(container: ViewGroup, position: Int): View {
            val photo = photos[position]
            //加载不了gif图片,所以对gif图片单独处理
            val imgPath = photo.mFile.absolutePath
            var iv: View? = null
            // The GIF view gets no click listener, so tapping a GIF does not toggle the bars.
            if (ImageUtil.isGifImage(imgPath)) {
                val image = PhotoView(container.context)
                iv = image
                container.addView(image)
                GlideImageManager.getInstance().displayImage(
                    photo.mFile.absolutePath,
                    R.color.image_loading, image
                )
            } else {
                try {
                    val opts = BitmapFactory.Options()
                    // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight in
                    // opts and returns no pixels.
                    opts.inJustDecodeBounds = true
                    val bitmap = BitmapFactory.decodeFile(imgPath, opts)
                    if (bitmap == null) {
                        Log.e("xg", "通过options获取到的bitmap为空 ===")
                    }
                    val h = opts.outHeight
                    val w = opts.outWidth
                    val ratio = ScreenUtils.getRatioPixel(AKApplication.getTopActivity())
                    // A width of 0 skips the ratio test. A height of 0 gives an infinite ratio,
                    // which also falls through to the scale view.
                    if (w != 0 && w.toDouble() / h < ratio) {
                        val preview = PhotoPreview(container.context)
                        container.addView(preview)
                        preview.displayImageByPath(imgPath)
                        preview.setOnClickListener(onImageClickListener)
                        return preview
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Log.e("ImageSelectPreviewActivity", "get img width failed,error is " + e.message)
                }
                val image = SubsamplingScaleImageView(container.context)
                container.addView(image)
                Log.i("ImageSelectPreviewActivity", "instantiate item,file:$imgPath")
                image.setImage(ImageSource.uri(imgPath))
                image.setOnClickListener(onImageClickListener)
                ImageUtil.configScaledImageView(image)
                iv = image
            }
            return iv!!
        }

    }

    /**
     * Each tap alternates between hiding the title and bottom bars and showing them again with the
     * saved window state.
     */
    private val onImageClickListener = View.OnClickListener { view ->
        if (!titleHidden) {
            AkeyChatUtils.hideTitleAfterImageClick(
                mainHeadLayout!!,
                findViewById<LinearLayout>(R.id.bottomLayout),
                this@ImageSelectPreviewActivity
            )
            titleHidden = true
        } else {
            AkeyChatUtils.displayTitleAfterImageClick(
                mainHeadLayout!!,
                findViewById<LinearLayout>(R.id.bottomLayout),
                this@ImageSelectPreviewActivity,
                systemUiVisibility,
                navigationBarColor,
                statusBarColor
            )
            titleHidden = false
        }
    }

    /**
     * Sets send behaviour: "add_emoticon" returns without images, and the complaint key hides the
     * original toggle. Any other value sends normally.
     */
    var mPurpose: String? = ""
    var videos = arrayListOf<String>()
    var videoThumbs = arrayListOf<String>()

    /**
     * The selectedIV branch copies the box state onto the current photo. The originalBtn branch
     * applies the toggle to every photo through setSource.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

        if (buttonView.id == R.id.selectedIV) {
            photos[current].isChecked = findViewById<CheckBox>(R.id.selectedIV)!!.isChecked
            findViewById<LanButton>(R.id.sendBtn)?.isEnabled = countChecked() > 0
            updateSendButton()
        }
        if (buttonView.id == R.id.originalBtn) {
            for (photoModel in photos) {
                photoModel.setSource(findViewById<LanCheckBox>(R.id.originalBtn)!!.isChecked)
            }
        }

    }

    var uris = arrayListOf<Uri>()

    /**
     * The send flow shows a progress dialog and runs the image work off the main thread. The
     * result is delivered only on success.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.sendBtn -> {
                // This returns at once with only the purpose extra and no image list.
                if ("add_emoticon" == mPurpose) {
                    val intent = Intent()
                    intent.putExtra("add_emoticon", mPurpose)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    return
                }
                AutoSizeUtils2.cancelAutoSize(this)
                iBaseActivity.showPGDialog(R.string.please_wait)
                // The map body runs on an IO thread (subscribeOn) and the result is delivered on
                // the main thread.
                Observable.just(photos).map { photos->
                        val imgList = arrayListOf<String>()
                        val srcIndex = arrayListOf<Int>()
                        for ((pi, p) in photos.withIndex()) {
                            // Video thumbnail paths and unchecked photos are skipped.
                            if (!videoThumbs.contains(p.originalPath) && p.isChecked) {
                                // Without the original option, a GIF is copied unchanged under a
                                // "gif_" name, and other images are compressed by Luban and copied
                                // under a "small_" name, both into the global cache.
                                if (!findViewById<LanCheckBox>(R.id.originalBtn).isChecked) {
                                    val gif = ImageUtil.isGifImage(p.originalPath)
                                    try {
                                        if (gif) {
                                            val newPath =
                                                FileUtil.getGlobalCachePath() + "gif_" + p.mFile.name
                                            FileUtil.copyFile(p.mFile, newPath)
                                            imgList.add(newPath)
                                        } else {
                                            val newSmallPath =
                                                FileUtil.getGlobalCachePath() + "small_" + p.mFile.name
                                            FileUtil.copyFile(Luban.with(this).get(p.mFile.absolutePath), newSmallPath)
                                            imgList.add(newSmallPath)
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        // Rethrowing sends the error to the subscribe error
                                        // handler, which closes the dialog and keeps the activity
                                        // open.
                                        throw e
                                    }
                                } else {
                                    // The original path is kept, and srcIndex records the photo's
                                    // position so its content URI can be found later. srcIndex is
                                    // filled only in this branch, and is read only in the
                                    // original-mode branch below.
                                    imgList.add(p.originalPath)
                                    srcIndex.add(pi)
                                    AkeyChatUtils.generateAKImageThumb(p.originalPath)
                                }
                            }
                        }
                        // The second pass runs whenever the original option is off, and also with
                        // it on when the device is above Android Q.
                        if (!findViewById<LanCheckBox>(R.id.originalBtn).isChecked || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            val finalImgList = arrayListOf<String>()
                            imgList.forEachIndexed { index, img ->
                                val fp = FileUtil.getGlobalCachePath() + File(img).name
                                Log.i(
                                    "ImageSelectPreviewActivity",
                                    "file path is" + fp + ",is " + FileUtil.isFileExist(fp)
                                )
                                // A cache file with the same name is reused as is, with no further
                                // compression or copy.
                                if (FileUtil.isFileExist(fp)) {
                                    finalImgList.add(fp)
                                } else {
                                    if (!findViewById<LanCheckBox>(R.id.originalBtn).isChecked) {
                                        // Writes the result of ImageCompressUtil to fp and lists
                                        // fp whether or not the file appears. The log records that
                                        // check.
                                        ImageCompressUtil.compress(img, 1.0, 1.0, fp)
                                        Log.i(
                                            "ImageSelectPreviewActivity",
                                            "file is " + FileUtil.isFileExist(fp)
                                        )
                                        finalImgList.add(fp)
                                    } else {
                                        // Content URIs are matched by the photo's position in the
                                        // picked list. With no URI at that index, the original path is kept.
                                        if (uris.isEmpty() || uris.size <= srcIndex[index])
                                            finalImgList.add(img)
                                        else {
                                            // The content stream is copied into the cache, so the
                                            // result holds a cache file path, not a URI.
                                            FileUtil.copyFile(
                                                contentResolver.openInputStream(
                                                    uris[srcIndex[index]]
                                                ), fp
                                            )
                                            Log.i(
                                                "ImageSelectPreviewActivity",
                                                "file is " + FileUtil.isFileExist(fp)
                                            )
                                            finalImgList.add(fp)
                                        }
                                    }
                                }
                            }
                            // imgList is replaced in place so the single return below covers both
                            // passes.
                            imgList.clear()
                            imgList.addAll(finalImgList)
                        }
                    imgList
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose()).subscribe({
                    // The images go under "imageUrl". Video and thumbnail lists are added only
                    // when videos were passed in.
                    iBaseActivity.dismissPGDialog()
                    val intent = Intent()
                    intent.putStringArrayListExtra("imageUrl", it)
                    if (videos.isNotEmpty()) {
                        intent.putStringArrayListExtra("videoUrl", videos)
                        intent.putStringArrayListExtra("videoThumbUrl", videoThumbs)
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()

                },{
                    // On failure no result is set and the activity stays open.
                    iBaseActivity.dismissPGDialog()
                    Log.i("ImageSelectPreviewActivity", "send image failed,reason is " + it.message)
                    it.printStackTrace()
                })
            }
            R.id.tv_title_back -> {
                // Posts the photos with their current checked states, then finishes without
                // setting a result.
                EventBus.getDefault().post(PhotoListHolder(photos))
                finish()
            }
        }

    }


    /**
     * The window feature and full-screen request come before super.onCreate and setContentView,
     * since Android accepts requestWindowFeature only before content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        doNotRefreshTitle = true
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_image_selected_preview)

        // The placeholder bar takes the status bar height, so the header sits below the status bar
        // in the full-screen layout.
        val lp = findViewById<View>(R.id.fakeBar).layoutParams
        lp.height = ScreenUtils.getStatusBarHeight(this)

        mainHeadLayout = findViewById<View>(R.id.main_head) as RelativeLayout
        viewPager = findViewById<View>(R.id.viewpager_image_seleted) as ViewPager
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener(this)
        findViewById<LanButton>(R.id.sendBtn)?.setOnClickListener(this)
        viewPager!!.addOnPageChangeListener(this)
        findViewById<CheckBox>(R.id.selectedIV)?.setOnCheckedChangeListener(this)
        findViewById<LanCheckBox>(R.id.originalBtn)?.setOnCheckedChangeListener(this)
        // Updates the highlighted thumbnail's checked state, shows the strip only while at least
        // one photo is checked, and refreshes the send label.
        findViewById<CheckBox>(R.id.selectedIV).setOnCheckedChangeListener { buttonView, isChecked ->
            if (selectedAdapter != null) {
                selectedAdapter!!.notifyCurrentItemSelectedStatusIsChanged(isChecked)
                if (selectedAdapter!!.getSelectedCount() > 0) {
                    findViewById<RecyclerView>(R.id.selectedRV).visible()
                } else {
                    findViewById<RecyclerView>(R.id.selectedRV).gone()
                }
                updateSendButton()
            }
        }
        // Saved before any tap hides the bars, so displayTitleAfterImageClick can restore them.
        systemUiVisibility = window.decorView.systemUiVisibility
        navigationBarColor = window.navigationBarColor
        statusBarColor = window.statusBarColor
        // initData runs last because it needs viewPager, the listeners and the saved bar state.
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the progress dialog if the activity ends while a send is still running.
        iBaseActivity.dismissPGDialog()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back behaves like the title back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventBus.getDefault().post(PhotoListHolder(photos))
        }
        // After posting, the default key handling runs, so Back still closes the activity.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The single list shared by the pager adapter, the thumbnail adapter and the send pipeline.
     * The adapters read it only inside their methods, so declaring it after them is fine.
     */
    private val photos = ArrayList<PhotoModel>()


    override fun onPageScrollStateChanged(arg0: Int) {}

    override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

    /**
     * The order matters: the highlight moves before updatePageInfo sets the check box, so the
     * check box listener writes to the new item.
     */
    override fun onPageSelected(position: Int) {
        current = position
        updateSendButton()
        selectedAdapter?.notifySelectedPositionChanged(position)
        updatePageInfo()
        val layoutManager = layoutManager
        layoutManager?.run {
            val fp = layoutManager.findFirstCompletelyVisibleItemPosition()
            val lp = layoutManager.findLastCompletelyVisibleItemPosition()
            Log.i("ImageSelectPreviewActivity", "check fp:" + fp + ",lp:" + lp + ",cp:" + position)
            // The strip scrolls only when the new position is at or beyond the edge of the fully
            // visible range. When no item is fully visible, lp is -1 and any position scrolls.
            if (position <= fp) {
                layoutManager.scrollToPosition(position)
            } else if (position >= lp) {
                layoutManager.scrollToPosition(position)
            }
        }


    }

    /**
     * Holds the thumbnail image and the text view of one strip item.
     */
    class PhotoViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val img = item.findViewById<RoundImageView>(R.id.iv)
        val tv = item.findViewById<TextView>(R.id.tv)

    }

    /**
     * selectedPosition marks the thumbnail with a border (the pager page), while each photo's
     * isChecked sets its opacity; the two are tracked separately.
     */
    class SelectedPhotoAdapter(private val photoList: ArrayList<PhotoModel>) :
        RecyclerView.Adapter<PhotoViewHolder>() {
        private var selectedPosition: Int = 0

        override fun getItemCount(): Int {
            return photoList.size
        }

        fun getSelectedCount(): Int {
            var count = 0
            photoList.forEach {
                if (it.isChecked) {
                    count++
                }
            }
            return count
        }

        /**
         * This acts on the highlighted position, so it depends on notifySelectedPositionChanged
         * being kept in step with the pager.
         */
        fun notifyCurrentItemSelectedStatusIsChanged(b: Boolean) {
            photoList[selectedPosition].isChecked = b
            notifyItemRangeChanged(selectedPosition, 1)
        }

        /**
         * Walks the list in order, unchecking and refreshing each checked item other than info. If
         * it reaches info already checked, it returns at once and leaves later items as they are.
         * Otherwise info is checked and refreshed at the end.
         */
        fun notifyItemChanged(info: PhotoModel) {
            run {
                photoList.forEachIndexed { index, photoModel ->
                    if ((photoModel.isChecked)) {
                        if (photoModel != info) {
                            photoModel.isChecked = false
                            this.notifyItemRangeChanged(index, 1)
                        } else {
                            return
                        }
                    }
                }
            }
            info.isChecked = true
            notifyItemRangeChanged(photoList.indexOf(info), 1)
        }

        /**
         * Both the old and the new row are refreshed, so the border moves. Passing the current
         * position does nothing.
         */
        fun notifySelectedPositionChanged(position: Int) {
            if (position != selectedPosition) {
                val last = selectedPosition
                selectedPosition = position
                this.notifyItemRangeChanged(last, 1)
                this.notifyItemRangeChanged(selectedPosition, 1)
            }
        }

        var itemClickListener: View.OnClickListener? = null

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            // The click listener and tag are set on every bind, so recycled views always point to
            // their current PhotoModel.
            holder.itemView.setOnClickListener(itemClickListener)
            val photoModel = photoList[position]
            val selected = selectedPosition == position
            //判断当前图片是否被选中,如果被选中,那么在图片外附加边框
            holder.img.mBorderExist = selected
            //判断当前图片是否有选中,如果被选中,改变其透明度
            if (photoModel.isChecked) {
                // A checked photo is drawn fully opaque and an unchecked one at 0.3 alpha.
                holder.img.setContentAlpha(1.0f)
            } else {
                holder.img.setContentAlpha(0.3f)
            }
            holder.itemView.tag = photoModel
            GlideImageManager.getInstance().displayImageWithSign(
                photoModel.mFile.absolutePath,
                R.color.image_loading, holder.img
            )

        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_selected_img_item, parent, false)
            return PhotoViewHolder(itemView)
        }
    }

    companion object
}
