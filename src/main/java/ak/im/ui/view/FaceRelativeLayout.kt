/*
 * Implements a chat input panel that, once inflated, binds its child views, loads the emoji and
 * custom emoticon page lists, and builds them into GridView pages shown in a ViewPager with a dot
 * indicator. Grid taps insert or delete emoji in the input text at the cursor; for recent
 * emoticons, a tap copies or processes the image on a background thread and posts its path on the
 * event bus. Buttons toggle the face, add-more and voice panels. An optional bot menu is built
 * into the row that holds menuIcon. A topic Observable and TopicWatcher drive the topic list, and
 * refreshInputBar reads bit flags to choose which areas stay usable. State shared across these
 * paths includes currentPage, faceAdapters, emoticonType and menuClosed. setActivityContext must
 * run before keyboard calls have any effect, and initMenu before any bot menu call.
 */
package ak.im.ui.view

import ak.im.module.AKBot
import ak.im.module.AKTopic
import ak.im.module.ChatEmoji
import ak.im.module.Emoticon
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.EmoticonManager
import ak.im.ui.activity.EmoticonManagerActivity
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ExpressionUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.ScreenUtils
import ak.im.utils.StringUtils
import ak.im.utils.ValueConvertUtils
import kotlinx.android.extensions.LayoutContainer
import io.reactivex.Observable
import ak.im.event.ShowEmoticonManagerEvent
import ak.im.event.ToastEvent
import ak.im.event.UrlTarget
import ak.im.utils.ViewUtils
import ak.im.res.ActionConstants
import ak.im.R
import ak.im.res.DrawableRes2
import ak.im.net.TopicObserver
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSONArray
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

/**
 * The layout is its own listener: grid cells of the emoji pages report to onItemClick, and the
 * emoji, add-more and input views report to onClick.
 */
class FaceRelativeLayout : RelativeLayout, AdapterView.OnItemClickListener, View.OnClickListener, LayoutContainer {
    /**
     * A null observable is ignored. Otherwise each emitted list goes through onTopicsChanged to
     * showTopics, and the TopicObserver is kept so that destroy() can dispose of it.
     */
    fun addTopicObserver(observable: Observable<ArrayList<AKTopic>>?){
        if (observable==null){
            return
        }
        topicSubscription = TopicObserver {  onTopicsChanged(it) }
        observable.subscribe(topicSubscription!!)
    }

    /**
     * Besides hosting the pages, the pager's tag carries an emoji page list: the two load
     * functions write it and ensureEmoticonPages reads it back.
     */
    private var viewPager: ViewPager? = null
    private var menuDivider: View? =null
    /**
     * 0 while the emoji tab is shown, 1 for the Akey tab and 2 for recent emoticons;
     * refreshEmoticon rebuilds only in mode 2.
     */
    private var emoticonMode = 0
    /**
     * One GridView per page. Every build call replaces this list, and its size sets the number of
     * indicator dots.
     */
    private var pageViews: ArrayList<View>? = null
    private var pointLayout: LinearLayout? = null
    /**
     * Indices match pageViews one to one, so page n is marked by dot n.
     */
    private var pointViews: ArrayList<ImageView>? = null
    private var emojiPages: List<List<ChatEmoji>>? = null

    /**
     * 快捷信号按钮监听，只设置到按钮上
     */
    var satelliteSignalListener: OnClickListener? = null
        set(value) {
            // findViewById runs when the value is assigned, so this listener, like the three
            // below, can only be set after inflation.
            findViewById<ImageView>(R.id.mIVSignal).setOnClickListener(value)
        }

    /**
     * 快捷信息按钮监听，只设置到按钮上
     */
    var satelliteInfoListener: OnClickListener? = null
        set(value) {
            findViewById<ImageView>(R.id.mIVInfo).setOnClickListener(value)
        }

    /**
     * 快捷自动发送按钮监听，只设置到按钮上
     */
    var satelliteAutoSendListener: OnClickListener?=null
        set(value) {
            findViewById<ImageView>(R.id.mIVAutoSend).setOnClickListener(value)
        }

    /**
     * 快捷发送按钮监听，只设置到按钮上
     */
    var satelliteSendListener: OnClickListener?=null
        set(value) {
            findViewById<ImageView>(R.id.mIVSend).setOnClickListener(value)
        }

    /**
     * Assigned only in initMenu; the bot menu functions dereference it with !!, so they need a
     * non-empty menu passed to initMenu first.
     */
    private var menuIcon: ImageView?=null
    /**
     * Looked up only in initMenu, so it stays null in layouts without a bot menu.
     */
    var mAudioView: ImageView?=null

    private var topicClickListener: OnClickListener? = null
    /**
     * Shown or hidden by the text watchers; onBotMenuClick also clicks it to send menu text.
     */
    var normalSendBtn: View? = null

    private var onlyReadIcon: ImageView? = null

    private var destroyBtn: ImageView? =null
    private var sendLayout: View? =null
    private var noShotIcon: ImageView? =null
    private var imageSmlBtn:ImageView?=null
    private var photoSmlBtn:ImageView?=null
    private var videoSmlBtn:ImageView?=null
    private var smallToolBar: View? =null
    private var topicView: RecyclerView? =null

    private var sendPlusLayout: RelativeLayout?=null
    private var groupModeHint: TextView? = null
    var initialized = true
    private var topicSubscription: TopicObserver? =null
    private var voiceLayout: View? = null


    /**
     * Needed by openInput and closeInput, which return early while it is null, and by sendEmoticon
     * for its progress dialog.
     */
    var activity: Activity? = null
    private var asimPages: List<List<ChatEmoji>>? = null
    private var faceView: View? = null
    private var addMoreView: View? = null
    private var inputText: ChatTextInputET? = null
    /**
     * Kept in step with the face pages so that onItemClick and the long-click handler can read a
     * cell from faceAdapters[currentPage].
     */
    private var faceAdapters: ArrayList<EmojiAdapter>? = null
    /**
     * Set by onPageSelected and reset to 0 by bindPager.
     */
    private var currentPage: Int = 0
    private var emojiImageBtn: ImageButton? = null
    private var asimImageBtn: ImageButton? = null
    /**
     * 0 inserts the emoji's raw character; 1 inserts the result of ExpressionUtils.addFace.
     */
    private var emoticonType = 0
    var addMoreBtn: ImageView? = null
    private var emojiBtn: ImageView? = null
    /**
     * Sent with every UrlTarget event as the second value; it becomes an empty string while unset.
     */
    private var withName: String? = null
    private  var mContainerView:View?=null
    private var topicAdapter: TopicListAdapter? = null
    /**
     * Strips the input bar down: it hides the small tool bar and the emoticon tab buttons, hides
     * the add-more button, and swaps in the watcher that only toggles the send button.
     */
    fun aiBotHide() {
        ViewUtils.gone(smallToolBar)
        hideEmotionView()
        removeSendPlusWatcher()
        ViewUtils.gone(addMoreBtn)
    }

    /**
     * Lets LayoutContainer-based view lookups resolve against the FaceRelativeLayout child.
     */
    override val containerView: View?
        get() = mContainerView

    /**
     * Both shorter constructors chain to the three-argument one, ending with defStyle 0.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Clears the long-click listener on emoticon_set, then opens the emoticon manager screen.
     */
    private fun openEmoticonManager(view: View) {
        findViewById<ImageButton>(R.id.emoticon_set).setOnLongClickListener(null)
        context.startActivity(Intent(context, EmoticonManagerActivity::class.java))
    }

    /**
     * Builds the recent emoticon pages: it takes the current emoticons, sorts them newest first by
     * time, puts a placeholder for adding emoticons in front, and cuts the list into pages of ten.
     */
    private fun buildRecentEmoticonPages() {

        pageViews = ArrayList()
        faceAdapters = ArrayList()
        val totalRecentEmoticon = ArrayList<Emoticon>()
        val emoticonAddTab = Emoticon().apply {
            time = DrawableRes2.emoticon_add
        }
        totalRecentEmoticon.addAll(EmoticonManager.getInstance().currentEmoticon.values)
        if (totalRecentEmoticon.size > 1) {
            // The sort runs before the placeholder is inserted, so the placeholder stays at index
            // 0 whatever its time holds.
            totalRecentEmoticon.sortWith(compareByDescending { it.time })
        }
        // The placeholder is added only while there are fewer than 100 emoticons: 99 emoticons
        // give 100 items and 10 pages, while 100 emoticons give 100 items with no placeholder.
        if (totalRecentEmoticon.size < 100) {
            totalRecentEmoticon.add(0, emoticonAddTab) //插入假图
        }
        val dataArrays = ArrayList<ArrayList<Emoticon>>()
        val totalCount = totalRecentEmoticon.size
        if (totalCount <= 0){
            return
        }
        // Pages hold 10 items each, and end is clamped to the last index. For 23 items: ceil(23 /
        // 10) = 3 pages covering 0..9, 10..19 and 20..22.
        val pageCount = Math.ceil(totalCount/10.0).toInt()
        for (pageIndex in 1..pageCount){
            val start = (if (pageIndex != 1) (pageIndex -1 ) * 10 else 0)
            var end = start + 9
            if (end >= totalCount) end = totalCount - 1
            Log.d(TAG, "start : $start , end : $end")
            val emoticonPageList = ArrayList<Emoticon>()
            // Copies end - start + 1 items; for the last page of 23 items that is 22 - 20 + 1 = 3.
            for (i in 0..end - start){
                emoticonPageList.add(totalRecentEmoticon[start + i])
            }
            Log.d(TAG, "page $pageIndex emoticon size is ${emoticonPageList.size}")
            dataArrays.add(emoticonPageList)
        }
        // Pages use five columns. viewPager!! requires bindViews to have run, and its width is
        // read now, so it is 0 if the pager has not been laid out yet.
        for (pageIndex in 0 until dataArrays.size) {
            val gridView = GridView(context)
            val adapter = EmoticonAdapter(dataArrays[pageIndex], gridView.context)
            gridView.adapter = adapter
            gridView.numColumns = 5
            gridView.setBackgroundColor(Color.TRANSPARENT)

            gridView.columnWidth = viewPager!!.width / 5
            gridView.horizontalSpacing = 1
            gridView.verticalSpacing = 1
            gridView.stretchMode = GridView.STRETCH_COLUMN_WIDTH
            gridView.cacheColorHint = 0
            gridView.selector = ColorDrawable(Color.TRANSPARENT)
            gridView.layoutParams  = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            gridView.gravity = Gravity.CENTER
            pageViews!!.add(gridView)
            // The listener captures this page's own list and index, so a tap resolves against the
            // page's data rather than against currentPage.
            gridView.setOnItemClickListener { _, _, position, _ ->
                onRecentEmoticonClick(dataArrays, pageIndex, position) }
        }
    }

    /**
     * Cell 0 whose id is null or empty is taken as the add placeholder and opens the emoticon
     * manager through the event bus; any other cell is sent as an image.
     */
    private fun onRecentEmoticonClick(dataArrays:List<List<Emoticon>>, pageIndex:Int, position:Int ){

        val emoticon = dataArrays[pageIndex][position]
        if (position == 0 && (emoticon.id.isNullOrEmpty()))
            EventBusUtils.sendEvent(ShowEmoticonManagerEvent())
        else
            sendEmoticon(emoticon)
    }

    /**
     * dataArrays!! throws on a null list. The columns are 7 for emoji and 6 for Akey emoticons,
     * and aim selects how onItemClick inserts a cell. ensureEmoticonPages may refill emojiPages
     * from the pager tag; its result is not used here.
     */
    private fun buildFacePages(dataArrays:List<List<ChatEmoji>>?, colums:Int, aim:Boolean){
        emoticonType = if (aim) 1 else 0
        pageViews = ArrayList()
        faceAdapters = ArrayList()
        ensureEmoticonPages()
        for (pageIndex in 0 until dataArrays!!.size) {
            val gridView = GridView(context)
            // The adapter receives the pager width to size its cells, which again requires the
            // pager to be laid out.
            val adapter = EmojiAdapter(gridView.context, dataArrays[pageIndex], viewPager!!.width, aim)
            gridView.adapter = adapter
            // Registered in page order so that faceAdapters[currentPage] matches the page being
            // shown.
            faceAdapters!!.add((gridView.adapter as EmojiAdapter))
            gridView.onItemClickListener = this
            // A long press on the delete key empties the whole input; a long press on any other
            // cell only consumes the event.
            gridView.setOnItemLongClickListener { adapter1, view, position, id ->
                val chatEmoji = faceAdapters!![currentPage].getItem(position) as ChatEmoji
                if (chatEmoji.id == R.drawable.emoji_delete_default) {//清楚输入框内容
                    inputText!!.setText(null)
                }
                 true
            }
            gridView.numColumns = colums
            gridView.setBackgroundColor(Color.TRANSPARENT)

            gridView.columnWidth = viewPager!!.width / colums
            gridView.horizontalSpacing = 1
            gridView.verticalSpacing = 1
            gridView.stretchMode = GridView.STRETCH_COLUMN_WIDTH
            gridView.cacheColorHint = 0
            gridView.selector = ColorDrawable(Color.TRANSPARENT)
            gridView.layoutParams  = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            gridView.gravity = Gravity.CENTER
            pageViews!!.add(gridView)

        }
    }

    /**
     * bindViews must come first, because the later steps use viewPager, pointLayout and inputText.
     * The emoji tab is built as the default page set.
     */
    private fun initViews() {
        bindViews()
        loadEmojiPages()
        // This call rewrites the pager tag with the Akey lists, so after init the tag holds
        // asimPages, not emojiPages.
        loadAkeyEmoticons()

        buildFacePages(emojiPages, 7, false)
        buildPageIndicator()
        bindPager()

    }
    /**
     * Starts true, is set true after buildBotMenuItems and false after showInputBar.
     * onMenuIconClick flips between the two states, and refreshMenu keeps whichever one is
     * current.
     */
    private var menuClosed = true
    private var  menuArray: JSONArray? = null
    /**
     * Returns early with no menu entries. Otherwise it hides the text input and its buttons and
     * panels, closes the keyboard, switches the icon, and builds the menu items.
     */
    private fun openBotMenu(){
        if (menuArray==null||menuArray!!.size<1){
            Log.w(TAG, "illegal data")
            return
        }
        ViewUtils.gone(inputText)
        ViewUtils.gone(sendPlusLayout)
        ViewUtils.gone(emojiBtn)
        ViewUtils.gone(mAudioView)
        ViewUtils.gone(smallToolBar)
        hideFacePanel()
        ViewUtils.gone(voiceLayout)
        ViewUtils.gone(addMoreView)
        closeInput()
        menuIcon!!.setImageResource(R.drawable.ic_menu_open)
        // Runs after the pending layout pass, so the parent, icon and divider widths used in the
        // item sizing are measured values.
        menuIcon!!.post() {
            buildBotMenuItems()
        }
    }

    /**
     * Splits the width left over in the row evenly between the items. Example: parent 1080, icon
     * 120, paddings 20 + 20, divider 2 leaves 918; three items minus two 1 px gaps gives (918 - 2)
     * / 3 = 305 px each.
     */
    private fun buildBotMenuItems() {
        removeMenuItems()
        val menuList = AKBot.getBotMenuList(menuArray)
        val size = menuList.size
        val parent = menuIcon!!.parent as ViewGroup
        val w = parent.width
        val iw = menuIcon!!.width
        val totalWidth = w - iw - parent.paddingLeft - parent.paddingRight-menuDivider!!.width
        val divider = 1
        val itemWidth = (totalWidth - (size - 1) * divider )/size
        val txtSize = context.resources.getDimension(R.dimen.bot_menu_txt_size)
        val padding = context.resources.getDimensionPixelOffset(R.dimen.bot_menu_l_r_padding)
        for (i in 0 until size){
            val tv = TextView(context,null)
            val lp = LinearLayout.LayoutParams(itemWidth, menuIcon!!.height)
            lp.gravity = Gravity.CENTER
            tv.apply {
                text = menuList[i].name
                setTextColor(context.resources.getColor(R.color.black))
                setBackgroundResource(R.drawable.bot_menu_bg_selector)
                setTextSize(TypedValue.COMPLEX_UNIT_PX,txtSize)
                layoutParams = lp
                setPadding(padding,0,padding,0)
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                tag = menuList[i]
                gravity = Gravity.CENTER
                setOnClickListener(this@FaceRelativeLayout::onBotMenuClick)
            }
            // Items go to indices 3, 5, 7…, and the 1 px lines added below go to 4, 6…, so items
            // and lines alternate after the parent's first three children.
            parent.addView(tv, i*2 + 3 )

            if (i<size-1){
                val line = View(context)
                line.layoutParams = LinearLayout.LayoutParams(1,line.context.resources.getDimensionPixelSize(R.dimen.bot_menu_divider_height)).apply {
                    gravity = Gravity.CENTER
                }
                line.setBackgroundColor(line.context.resources.getColor(R.color.lightgray))
                parent.addView(line,i*2 +4)
            }
        }
        menuClosed = true

    }

    /**
     * Type 1 puts the content into the input and clicks the send button; type 0 opens the content
     * in a web page, which requires the context to be an Activity; any other type only shows a
     * toast.
     */
    private fun onBotMenuClick(view: View) {
        val menu = view.tag as AKBot.BotMenu
        if (menu.type == 1) {
            inputText!!.setText(menu.content)
            normalSendBtn?.performClick()
        } else if (menu.type==0) {
            AkeyChatUtils.startWebActivityForBotMenu(menu.content,context as Activity)
        } else {
            Log.w(TAG,"check type:${menu.type}")
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.unsupported_menu_type))
        }
    }

    /**
     * Hides the add-more and face panels and empties the topic list.
     */
    private fun resetTopics() {
        ViewUtils.gone(addMoreView)
        hideFacePanel()
        showTopics(ArrayList())
    }

    /**
     * Three topics or fewer wrap their content; more than three get the fixed topic_layout_h
     * height, so the list scrolls. Example: 4 topics use the dimension height.
     */
    private fun showTopics(topics:ArrayList<AKTopic>) {
        val layoutParams = topicView!!.layoutParams
        if (topics.size<=3) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }else
            layoutParams.height = topicView!!.resources.getDimensionPixelOffset(R.dimen.topic_layout_h)
        topicView?.layoutParams = layoutParams

        val ctx = topicView!!.context
        // The adapter, layout manager and divider are created once. The click listener is attached
        // only here, so setTopicClickListener must be called before the first showTopics to take
        // effect.
        if (topicAdapter==null){
            topicAdapter = TopicListAdapter(ctx, topics)
            topicView?.adapter = topicAdapter
            topicAdapter?.setClickListener(topicClickListener)
            topicView?.layoutManager = LinearLayoutManager(ctx)
            val builder = RecyclerViewItemDecoration.Builder.newBuilder()
            builder.setColor(R.color.white_bg_divider_color).setHeight(1).setMarginLeft(ctx.resources.getDimensionPixelSize(R.dimen.topic_item_ml)).setMarginRight(ctx.resources.getDimensionPixelSize(R.dimen.topic_item_mr))
            topicView?.addItemDecoration(
                RecyclerViewItemDecoration(
                    ctx,
                    builder.build()
                )
            )
        }else{
            topicAdapter!!.refreshTopics(topics)
        }
    }


    /**
     * Walks children from last to first so that removals do not shift the indices still to be
     * visited. It keeps the six named input-row views and removes everything else, such as earlier
     * menu items and lines.
     */
    private fun removeMenuItems(){
        val parent = menuIcon!!.parent as ViewGroup
        var index = parent.childCount - 1
        while (index >= 0 ){
            val child = parent.getChildAt(index)
            if(child!= inputText &&child!=menuDivider&&child!= emojiBtn&&child!= mAudioView && child!= sendPlusLayout && child!= menuIcon){
                parent.removeView(child)
            }
            index --
        }

    }

    private fun hideFacePanel() {
        ViewUtils.gone(faceView)
    }


    /**
     * Shows a progress dialog when the activity is an IBaseActivity. On a background thread it
     * reads the image size: if the larger side is over 150 px it processes the image into a gif_
     * cache file, otherwise it copies it to an emoticon_ cache file. Example: 200x120 is
     * processed; 150x150 is copied.
     */
    private fun sendEmoticon(emoticon: Emoticon) {
        val name = withName ?: ""
        var url = FileUtil.getEmoticonPath(emoticon.url)

        if (activity != null && activity is IBaseActivity) {
            (activity as IBaseActivity).showPGDialog(ResourceUtils.getString(activity,R.string.waiting))
        }

        doAsync {
            try {
                val file = File(url)
                val size = ImageUtil.readBitmapSize(File(url).absolutePath)
                Log.i(TAG, "lwxsize is ${size[0]}*${size[1]}")
                if (size[0].coerceAtLeast(size[1]) > 150) {
                    // The cache name joins getRightTime() with the source file name, which keeps
                    // repeated sends of one emoticon apart.
                    val gif = FileUtil.getGlobalCachePath() + "gif_" + DateUtils.getRightTime() + "_" + file.name
                    EmoticonManager.getInstance().dealEmoticon(url, gif)
                    url = gif
                } else {
                    val copied = FileUtil.getGlobalCachePath() + "emoticon_" + DateUtils.getRightTime() + "_" + file.name
                    FileUtil.copyFile(file, copied)
                    url = copied
                }
            } catch (e: Throwable) {
                e.printStackTrace()

            }
            // url is a var, so an immutable copy is captured for the UI-thread block.
            val fileUrl = url

            uiThread {
                if (activity != null && activity is IBaseActivity) {
                    (activity as IBaseActivity).dismissPGDialog()
                }
                // Dismisses the dialog before posting the file path and withName, so the dialog
                // closes on both the success and the failure path.
                EventBusUtils.sendEvent(UrlTarget(fileUrl, name))
            }
        }

    }

    private fun showSendArea() {
        ViewUtils.visible(sendLayout)
        ViewUtils.visible(smallToolBar)
    }

    private fun onTopicsChanged(topics:ArrayList<AKTopic>) {
        showTopics(topics)
    }

    @Suppress("UNCHECKED_CAST")
    private fun ensureEmoticonPages():Boolean{
        return if (this.emojiPages != null && this.emojiPages!!.isNotEmpty()) {
            true
        } else	if(viewPager == null || viewPager?.tag !is List<*>){
            false
        } else{
            val copied = mutableListOf<List<ChatEmoji>>()
            val list = viewPager?.tag as List<*>
            for (item in list){
                if (item is List<*>) copied.add(item as List<ChatEmoji>)
            }
            this.emojiPages = copied
            false
        }


    }

    /**
     * Undoes openBotMenu: it restores the icon, removes the menu items and shows the input row. It
     * shows the send button if text is present, else the add-more button, and sets menuClosed to
     * false.
     */
    private fun showInputBar(){
        if (menuArray==null||menuArray!!.size<1){
            Log.w(TAG,"illegal data")
            return
        }
        menuIcon!!.setImageResource(R.drawable.ic_menu_closed)
        removeMenuItems()
        ViewUtils.visible(sendPlusLayout)
        ViewUtils.visible(mAudioView)
        ViewUtils.visible(emojiBtn)
        if (inputText?.text.isNullOrEmpty()){
            ViewUtils.visible(addMoreBtn)
        }else{
            ViewUtils.visible(normalSendBtn)
        }
        ViewUtils.visible(smallToolBar)
        ViewUtils.visible(inputText)
        menuClosed = false

    }


    /**
     * The input, emoji, add-more and the photo, video and only-read views are dereferenced with
     * !!, so they must be bound. Disabled views are dimmed to half alpha.
     */
    private fun disableInputButtons(){
        emojiBtn!!.isEnabled = false
        photoSmlBtn!!.isEnabled = false
        videoSmlBtn!!.isEnabled = false
        imageSmlBtn?.isEnabled = false
        onlyReadIcon!!.isEnabled = false
        inputText!!.isEnabled = false
        addMoreBtn?.isEnabled = false
        normalSendBtn?.isEnabled = false
        inputText!!.alpha = 0.5f
        emojiBtn!!.alpha = 0.5f
        addMoreBtn!!.alpha = 0.5f
        photoSmlBtn!!.alpha = 0.5f
        videoSmlBtn!!.alpha = 0.5f
        imageSmlBtn?.alpha = 0.5f
        onlyReadIcon!!.alpha = 0.5f

    }

    /**
     * Null-safe counterpart of disableInputButtons that restores enabled state and full alpha.
     */
    private fun enableInputButtons(){
        emojiBtn?.isEnabled = true
        photoSmlBtn?.isEnabled = true
        videoSmlBtn?.isEnabled = true
        imageSmlBtn?.isEnabled = true
        onlyReadIcon?.isEnabled = true
        inputText?.isEnabled = true
        addMoreBtn?.isEnabled = true
        normalSendBtn?.isEnabled = true
        inputText?.alpha = 1.0f
        emojiBtn?.alpha = 1.0f
        addMoreBtn?.alpha = 1.0f
        photoSmlBtn?.alpha = 1.0f
        videoSmlBtn?.alpha = 1.0f
        imageSmlBtn?.alpha = 1.0f
        onlyReadIcon?.alpha = 1.0f

    }

    /**
     * showTopics with an empty list both clears the topics and resets their height to wrap
     * content; it also creates the adapter if none exists yet.
     */
    private fun hideToolsAndTopics(){
        ViewUtils.gone(sendLayout)
        ViewUtils.gone(smallToolBar)
        ViewUtils.gone(voiceLayout)
        ViewUtils.gone(findViewById(R.id.tv_hint))
        ViewUtils.gone(findViewById(R.id.iv_hint))
        ViewUtils.gone(addMoreView)
        ViewUtils.gone(faceView)
        showTopics(ArrayList())
    }


    /**
     * Null and empty lists are both treated as not loaded: initAKEmotionData runs once and the
     * list is read again, so emojiPages can still be null afterwards.
     */
    private fun loadEmojiPages(){
        emojiPages = ExpressionUtils.emojiLists
        if (emojiPages!=null){
            if (emojiPages!!.isEmpty()){
                ExpressionUtils.initAKEmotionData()
                emojiPages = ExpressionUtils.emojiLists
            }
        }else{
            ExpressionUtils.initAKEmotionData()
            emojiPages = ExpressionUtils.emojiLists

        }
        viewPager?.tag = emojiPages
    }

    /**
     * Same load rule as loadEmojiPages, applied to the Akey emoticon lists.
     */
    private fun loadAkeyEmoticons(){
        asimPages = ExpressionUtils.akEmotionLists
        if (asimPages!=null){
            if (asimPages!!.isEmpty()){
                ExpressionUtils.initAKEmotionData()
                asimPages = ExpressionUtils.akEmotionLists
            }
        }else{
            ExpressionUtils.initAKEmotionData()
            asimPages = ExpressionUtils.akEmotionLists

        }
        viewPager?.tag = asimPages
    }

    /**
     * Installs a new adapter over the current pageViews and resets the pager and currentPage to 0,
     * so it must run after the pages and the indicator are rebuilt.
     */
    private fun bindPager(){

        viewPager?.adapter = FacePagerAdapter(pageViews)
        viewPager?.currentItem = 0
        currentPage = 0
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(arg0: Int) {}

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

            override fun onPageSelected(arg0: Int) {
                // Keeps currentPage in step with the pager, because the item click handlers index
                // faceAdapters with it.
                currentPage = arg0
                drawPoint(arg0)
                pointViews!![arg0].setBackgroundResource(R.drawable.moon_page_selected)
            }
        })

    }

    /**
     * Property initializers run in the constructor, before onFinishInflate, so this watcher and
     * the two below already exist when bindViews registers them.
     */
    private val topicWatcher: TopicWatcher = TopicWatcher(this)
    /**
     * Binds child views by id and attaches the click handlers and the topic and send-plus text
     * watchers. addMoreView and utilGrid are both looked up by ll_add_operation.
     */
    private fun bindViews() {

        mContainerView = findViewById<View>(R.id.FaceRelativeLayout)
        viewPager = findViewById(R.id.vp_contains)
        inputText = findViewById(R.id.chat_content)
        pointLayout = findViewById(R.id.iv_image)
        emojiImageBtn = findViewById(R.id.iv_emoji_image)
        asimImageBtn = findViewById(R.id.iv_asim_image)

        emojiImageBtn?.setOnClickListener(this::onEmojiTabClick)
        asimImageBtn?.setOnClickListener(this::onAkeyTabClick)
        findViewById<ImageButton?>(R.id.iv_emoticon_img)?.setOnClickListener(this::onEmoticonBtnClick)
        (findViewById<View>(R.id.emoticon_set) as ImageButton).setOnClickListener (this::openEmoticonManager)

        faceView =  findViewById<View>(R.id.ll_facechoose)
        addMoreView = findViewById<View>(R.id.ll_add_operation)
        addMoreBtn = findViewById(R.id.chat_add_more_btn)
        addMoreBtn?.setOnClickListener(this)
        emojiBtn = findViewById(R.id.chat_emoji_btn)
        emojiBtn?.setOnClickListener(this)
        voiceLayout = findViewById<View>(R.id.ll_voice)

        normalSendBtn = findViewById(R.id.chat_normal_sendbtn)
        sendPlusLayout = findViewById(R.id.send_plus_layout)
        groupModeHint = findViewById<TextView>(R.id.tv_group_mode_hint)
        smallToolBar = findViewById<View>(R.id.small_tool_bar)
        sendLayout = findViewById<View>(R.id.ll_send_layout)
        imageSmlBtn =  findViewById<ImageView>(R.id.image_sml_btn)
        photoSmlBtn =  findViewById<ImageView>(R.id.photo_sml_btn)
        videoSmlBtn =  findViewById<ImageView>(R.id.video_sml_btn)
        onlyReadIcon = findViewById(R.id.iv_only_read)
        destroyBtn = findViewById<ImageView>(R.id.destroy_btn)
        noShotIcon = findViewById(R.id.iv_noshot)
        topicView = findViewById(R.id.rv_topic_view)
        mimoTalkHint = findViewById(R.id.mimoTalkHintTV)

        inputText?.setOnClickListener(this)
        inputText?.addTextChangedListener(topicWatcher)
        inputText?.addTextChangedListener(sendPlusWatcher)

        utilGrid = findViewById<ChatUtilGridView>(R.id.ll_add_operation)

        ViewUtils.gone(mimoTalkHint)
    }

    /**
     * Highlights the emoji tab, rebuilds the 7-column emoji pages with their indicator, and sets
     * the mode to 0.
     */
    private fun onEmojiTabClick(view: View){

        asimImageBtn!!.setBackgroundColor(resources.getColor(R.color.transparent))
        emojiImageBtn!!.setBackgroundColor(resources.getColor(R.color.linegray))
        (findViewById<View>(R.id.iv_emoticon_img) as ImageButton).setBackgroundColor(resources.getColor(R.color.transparent))
        buildFacePages(emojiPages, 7, false)
        buildPageIndicator()
        bindPager()
        emoticonMode = 0
    }

    /**
     * Highlights the Akey tab and rebuilds the 6-column pages. From API 23 the theme-aware
     * getColor overload is used.
     */
    private fun onAkeyTabClick(view: View) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
            asimImageBtn!!.setBackgroundColor(resources.getColor(R.color.linegray,null))
            emojiImageBtn!!.setBackgroundColor(resources.getColor(R.color.transparent,null))
        } else {
            asimImageBtn!!.setBackgroundColor(resources.getColor(R.color.linegray))
            emojiImageBtn!!.setBackgroundColor(resources.getColor(R.color.transparent))
        }


        (findViewById<View>(R.id.iv_emoticon_img) as ImageButton).setBackgroundColor(resources.getColor(R.color.transparent))

        buildFacePages(asimPages, 6, true)
        buildPageIndicator()
        bindPager()
        emoticonMode = 1
    }

    /**
     * Shows the recent emoticon pages and sets mode 2, which makes refreshEmoticon rebuild them
     * later.
     */
    private fun onEmoticonBtnClick(view: View){

        initEmoticon()


        emoticonMode = 2

    }

    /**
     * Deletes the unit before the cursor. A text of length 1 is cleared. A trailing ']' deletes
     * back to the last '[', or to index 0 if there is none. A two-character Akey emotion is
     * removed whole; otherwise one character goes. Example: "hi[smile]" with the cursor at 9
     * deletes 2..9, leaving "hi". Exceptions are logged.
     */
    fun bonchatDeleteEmoji(){
        try {
            val start = inputText!!.selectionStart
            val content = inputText!!.text
            if (start <= 0 || content == null) return
            if (content.length == 1){
                inputText!!.setText("")
                return
            }
            val lastOne = content.subSequence(start - 1, start)
            val previous = content.subSequence(0,start)
            if ("]".contentEquals(lastOne)){
                val pos = previous.toString().lastIndexOf("[")
                inputText!!.text.delete(if (pos ==-1) 0 else pos, start)
                return
            }

            if (ExpressionUtils.isAkeyEmotion(content.subSequence(Math.max(start - 2, 0), start).toString())){
                inputText!!.text.delete(Math.max(start - 2, 0), start)
                return
            }


            inputText!!.text.delete(Math.max(start - 1, 0), start)
        } catch (t: Throwable) {
            AkeyChatUtils.logException(t)
        }


    }


    /**
     * Child views exist only after inflation, so all setup runs here and not in the constructors.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        Log.w(TAG, "onFinishInflate")
        initViews()
    }

    val time :Long  = 100
    /**
     * Used while the add-more button is in play; removeSendPlusWatcher replaces it with
     * defaultWatcher.
     */
    private val sendPlusWatcher :SendPlusWatcher = SendPlusWatcher(this)
    private val defaultWatcher = EmoticonTextWatcher(this)

    /**
     * 去掉 + 按钮
     */
    fun removeSendPlusWatcher(){
        inputText!!.removeTextChangedListener(sendPlusWatcher)
        inputText?.addTextChangedListener(defaultWatcher)
    }

    /**
     * 移除话题监听
     */
    fun removeTopicWatcher(){
        inputText!!.removeTextChangedListener(topicWatcher)
    }

    /**
     * Non-empty text shows send and hides add-more; empty text does the reverse.
     */
    class SendPlusWatcher(private var layout:FaceRelativeLayout):TextWatcher{
        override fun afterTextChanged(sequence: Editable) {
            if (sequence.isNotEmpty()){
                ViewUtils.visible(layout.normalSendBtn)
                ViewUtils.gone(layout.addMoreBtn)
            }else{
                ViewUtils.gone(layout.normalSendBtn)
                ViewUtils.visible(layout.addMoreBtn)
            }
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            return
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            return
        }

    }

    /**
     * 没有 + 按钮时只切换发送按钮
     */
    class EmoticonTextWatcher(private var layout:FaceRelativeLayout):TextWatcher{
        override fun afterTextChanged(sequence: Editable) {
            if (sequence.isNotEmpty()){
                ViewUtils.visible(layout.normalSendBtn)
            }else{
                ViewUtils.gone(layout.normalSendBtn)
            }
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            return
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            return
        }

    }

    /**
     * For text longer than one character, colors the first key.length characters with topic_color
     * whenever AKTopic.findTopic returns a key. Example: a 6-character key colors indices 0..5.
     */
    class TopicWatcher( val layout:FaceRelativeLayout):TextWatcher{
        override fun afterTextChanged(p0: Editable) {
            if (p0.length>1){
                val key = AKTopic.findTopic(p0.toString())
                if (!TextUtils.isEmpty(key)){
                    val color =  if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) layout.resources.getColor(R.color.topic_color,null) else layout.resources.getColor(R.color.topic_color)
                    val span = ForegroundColorSpan(color)
                    p0.setSpan(span, 0, key!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

        }

        override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

        }

        override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

        }
    }

    /**
     * The emoji and add-more buttons close the keyboard and the other panels, then toggle their
     * own panel; chatPanelShownAction is broadcast only when a panel opens. Tapping the input
     * hides all panels.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.chat_emoji_btn) {
            closeInput()
            hideVoiceView()
            hideAddMoreView()
            if (faceView!!.visibility == View.VISIBLE) {
                ViewUtils.gone(faceView)
            } else {
                ViewUtils.visible(faceView)
                context.sendBroadcast(Intent(ActionConstants.chatPanelShownAction))
            }
            inputText?.requestFocus()
        } else if (id == R.id.chat_add_more_btn) {
            closeInput()
            hideFaceView()
            hideVoiceView()
            if (addMoreView!!.visibility == View.VISIBLE) {
                ViewUtils.gone(addMoreView)
            } else {
                ViewUtils.visible(addMoreView)
                context.sendBroadcast(Intent(ActionConstants.chatPanelShownAction))
            }
            // Focus is cleared here, while the emoji branch keeps focus on the input.
            inputText?.clearFocus()
        } else if (id == R.id.chat_content) {
            hideFaceView()
            hideAddMoreView()
            hideVoiceView()
            inputText?.requestFocus()
        }
    }

    /**
     * Reads the cell from faceAdapters[currentPage] instead of arg0. The delete key follows the
     * same rules as bonchatDeleteEmoji and does nothing at cursor 0.
     */
    override fun onItemClick(arg0: AdapterView<*>, arg1: View, arg2: Int, arg3: Long) {
        val chatEmoji = faceAdapters!![currentPage].getItem(arg2) as ChatEmoji
        if (chatEmoji.id == R.drawable.emoji_delete_default){
            val start = inputText!!.selectionStart
            val content = inputText!!.text
            if (start>0){
                if (content.length == 1) {
                    inputText!!.setText("")
                    return
                }
                val lastOne = content.subSequence(start - 1, start)
                val previous = content.subSequence(0,start)
                if ("]".contentEquals(lastOne)) {
                    val pos = previous.toString().lastIndexOf("[")
                    inputText!!.text.delete(if (pos ==-1) 0 else pos, start)
                    return
                }
                if (ExpressionUtils.isAkeyEmotion(content.subSequence(Math.max(start - 2, 0), start).toString())){
                    inputText!!.text.delete(Math.max(start - 2, 0), start)
                    return
                }

                inputText!!.text.delete(Math.max(start - 1, 0), start)
            }
            return
        }


        // Cells without a character are ignored.
        if (TextUtils.isEmpty(chatEmoji.character)) return
        val start = inputText!!.selectionStart
        if (emoticonType==0){
            if (start>0){
                // Limit is five times contentSizeLimit(). Example: a limit of 100 gives 500, so a
                // 3-character emoji at cursor 498 (501 > 500) is dropped.
                if (chatEmoji.character.length+start>AccountManager2.getInstance().contentSizeLimit()*5) return
                inputText!!.text.insert(start, chatEmoji.character)
            }else{
                inputText!!.text.insert(0, chatEmoji.character)
            }
        }else if (emoticonType==1){
            // addFace builds the inserted text from the drawable id and the character; the length
            // check below still uses the character length.
            val face = ExpressionUtils.addFace(context, chatEmoji.id, chatEmoji.character)

            if (start>0){
                if (chatEmoji.character.length+start>AccountManager2.getInstance().contentSizeLimit()*5) return

                inputText!!.text.insert(start, face)
            }else{
                inputText!!.text.insert(0, face)
            }
        }

    }

    /**
     * 当前有焦点时为传入的view打开软键盘
     */
    fun openInput(v: View?){
        // Does nothing without an activity or view, or while nothing in the activity has focus.
        if (activity==null||v==null){
            Log.w(TAG, "illegal activity")
            return
        }
        val inputMgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (activity!!.currentFocus!=null){
            inputMgr.showSoftInput(v, 0)
        }
    }

    /**
     * 隐藏软键盘
     */
    fun closeInput(){
        // Hides the keyboard through the window token of the currently focused view; with no
        // focused view nothing happens.
        if (activity==null){
            Log.w(TAG, "illegal activity")
            return
        }
        val inputMgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (activity!!.currentFocus!=null){
            inputMgr.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * 语音列表区域
     */
    fun displayVoiceView(){
        // Shows the voice layout with its hint and record image, and gives the input focus.
        inputText?.requestFocus()
        ViewUtils.visible(voiceLayout)
        ViewUtils.visible(findViewById<View?>(R.id.tv_hint))
        ViewUtils.visible(findViewById<View?>(R.id.iv_hint))
        ViewUtils.visible(findViewById<View?>(R.id.voice_record_img))

    }
    /**
     * 隐藏语音列表
     *
     * @return
     */
    fun hideVoiceView(): Boolean {
        // Returns true only when it actually hid the voice panel, so callers can tell whether
        // anything closed. Focus is cleared only when the input is empty.
        if (voiceLayout?.visibility== VISIBLE) {
            ViewUtils.gone(voiceLayout)
            if (TextUtils.isEmpty(inputText?.text)) {
                inputText?.clearFocus()
            }
            return true
        }
        return false
    }

    /**
     * 结束离打开的表情列表
     *
     * @return
     */
    fun hideFaceView(): Boolean {
        // faceView!! requires bindViews; returns true only when the panel was visible and was
        // hidden.
        if (faceView!!.visibility== VISIBLE) {
            hideFacePanel()
            return true
        }
        return false
    }

    /**
     * Hides the recent-emoticon tab and the emoticon manager button.
     */
    fun hideEmotionView() {
        ViewUtils.gone(findViewById<ImageButton?>(R.id.iv_emoticon_img))
        ViewUtils.gone(findViewById<ImageButton?>(R.id.emoticon_set))
    }

    fun displayVoiceHint(){
        ViewUtils.visible(findViewById<View>(R.id.tv_hint))
        ViewUtils.visible(findViewById<View>(R.id.iv_hint))
    }
    fun hideVoiceHint(){
        // INVISIBLE keeps the hints' space in the layout, unlike displayVoiceView's counterpart,
        // which uses GONE.
        ViewUtils.invisible(findViewById<View?>(R.id.tv_hint))
        ViewUtils.invisible(findViewById<View?>(R.id.iv_hint))
    }

    /**
     * 隐藏扩展操作列表
     *
     * @return
     */
    fun hideAddMoreView(): Boolean {
        // When the panel is visible, also calls switchOff on the input and hides the mimo hint,
        // then returns true.
        if (addMoreView!!.visibility == View.VISIBLE) {
            ViewUtils.gone(addMoreView)
            inputText?.switchOff()
            ViewUtils.gone(mimoTalkHint)
            return true
        }
        return false
    }

    fun drawPoint(index: Int) {

        // Marks only the dot at index as selected and resets every other dot.
        for (i in pointViews!!.indices) {
            if (index == i) {
                pointViews!![i].setBackgroundResource(R.drawable.moon_page_selected)
            } else {
                pointViews!![i].setBackgroundResource(R.drawable.moon_page_unselected)
            }
        }
    }

    /**
     * 按会话类型调整第二行工具图标的宽度和间距
     */
    fun handleSecondLineToolIcon(type: String) {
        // Single, group and broadcast chats give each of the six icons one sixth of the screen.
        // Example: screen 1080 and icon 120 give (180 - 120) shr 1 = 30 px on each side.
        val iconWidth = resources.getDimensionPixelSize(R.dimen.chat_bar_circle_icon_width)
        val screenWidth = ScreenUtils.screenWidth()
        when (type) {
            "single", "group", "ak_broadcast" -> {
                val margin = (screenWidth / 6 - iconWidth) shr 1
                for (icon in arrayOf(imageSmlBtn, photoSmlBtn, onlyReadIcon, destroyBtn, noShotIcon, videoSmlBtn)) {
                    (icon?.layoutParams as LinearLayout.LayoutParams).apply {
                        weight = 0f
                        width = iconWidth
                        gravity = Gravity.CENTER_HORIZONTAL
                        leftMargin = margin
                        rightMargin = margin
                    }
                }
            }
            "bot", "ak_cloud", "ak_assistant" -> {
                // Four icons with 45 dp outer margins and three equal gaps: 45dp + 3 × space +
                // 45dp fills the width. Example: 1080 px, icon 120, 90 dp = 270 px gives (1080 -
                // 480 - 270) / 3 = 110.
                val space = (screenWidth - iconWidth * 4 - ValueConvertUtils.dip2px(90f)) / 3
                (imageSmlBtn?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = iconWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = ValueConvertUtils.dip2px(45f)
                    rightMargin = 0
                }
                (photoSmlBtn?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = iconWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = space
                    rightMargin = space
                }
                (onlyReadIcon?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = iconWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = 0
                    rightMargin = space
                }
                (videoSmlBtn?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = iconWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    rightMargin = ValueConvertUtils.dip2px(45f)
                    leftMargin = 0
                }
            }
            "channel" -> {
                (imageSmlBtn?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = iconWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    // Channels show two icons 46 dp apart (23 dp on each side) and hide the
                    // only-read icon.
                    rightMargin = ValueConvertUtils.dip2px(23f)
                }
                (photoSmlBtn?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = iconWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = ValueConvertUtils.dip2px(23f)
                }
                onlyReadIcon?.let { ViewUtils.gone(it) }
            }
        }
    }

     fun setActivityWith(name:String){
        // Stored name is sent with each emoticon UrlTarget.
        withName = name
    }

    fun destroy(){
        // Disposes of the topic subscription; safe to call when no observer was added, thanks to
        // the null-safe call.
        topicSubscription?.dispose()
    }

    fun setActivityContext(activity: Activity){
        this.activity = activity
    }

    fun refreshMenu(menu: JSONArray){
        menuArray = menu
        // menuClosed true rebuilds the menu; false keeps the input bar.
        if (menuClosed) openBotMenu() else showInputBar()
    }

    fun setTopicClickListener(l:OnClickListener){
        this.topicClickListener = l
    }
    fun isAddMoreViewVisible() = addMoreView!!.visibility == View.VISIBLE


    fun isFaceViewVisible() = faceView!!.visibility == View.VISIBLE

    
    fun isVoiceViewVisible(): Boolean {
        return voiceLayout != null && voiceLayout!!.visibility == VISIBLE
    }

    /**
     * Toggles between the bot menu and the input bar.
     */
    private  fun onMenuIconClick(view: View) {
        if (menuClosed){
            showInputBar()
        }else{
            openBotMenu()
        }
    }

    /**
     * Highlights the recent-emoticon tab and rebuilds its pages and indicator. It does not set
     * emoticonMode; only the button handler does.
     */
    fun initEmoticon() {

        asimImageBtn!!.setBackgroundColor(resources.getColor(R.color.transparent))
        emojiImageBtn!!.setBackgroundColor(resources.getColor(R.color.transparent))
        (findViewById<View>(R.id.iv_emoticon_img) as ImageButton).setBackgroundColor(resources.getColor(R.color.linegray))
        buildRecentEmoticonPages()
        buildPageIndicator()
        bindPager()
    }

    /**
     * Rebuilds the recent emoticons only while that tab is shown.
     */
    fun refreshEmoticon() {
        if (emoticonMode == 2) {
            initEmoticon()
        }
    }

    /**
     * With a null or empty menu only menuArray is stored, and menuIcon, mAudioView and menuDivider
     * stay unbound. Since menuClosed starts true, the first refreshMenu opens the menu.
     */
    fun   initMenu(menu:JSONArray?) {
        menuArray = menu

        if (menu!=null&&menu.size>=1){
            menuIcon = findViewById(R.id.iv_menu)
            mAudioView = findViewById(R.id.chat_voice_btn)
            menuDivider = findViewById<View>(R.id.v_menu_divider)
            ViewUtils.visible(menuIcon)
            ViewUtils.visible(menuDivider)
            refreshMenu(menu)
            menuIcon!!.setOnClickListener(this::onMenuIconClick)
        }
    }

    private var utilGrid: ChatUtilGridView? = null
    /**
     * Removes the old dots and adds one per page, with the first marked selected to match
     * bindPager's reset to page 0.
     */
    private fun buildPageIndicator() {

        pointViews = ArrayList()
        pointLayout?.removeAllViews()
        for (i in pageViews!!.indices) {
            val img = ImageView(context)
            img.setBackgroundResource(R.drawable.moon_page_unselected)
            val cur = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            val mLayoutParams = LinearLayout.LayoutParams(cur)
            pointLayout?.addView(img, mLayoutParams)

            if (i == 0) {
                img.setBackgroundResource(R.drawable.moon_page_selected)
            }
            pointViews?.add(img)
        }
    }

    /**
     * Switches the add-more grid between its mimo-talk and normal operations and shows or hides
     * the grid and its hint with it.
     */
    fun switchToMimoTalkView(mimoTalk:Boolean){
        if (mimoTalk) {
            utilGrid?.showMimoTalkOp()
            ViewUtils.visible(utilGrid)
            ViewUtils.visible(mimoTalkHint)
        }
        else {
            utilGrid?.showNormalOp()
            ViewUtils.gone(mimoTalkHint)
            ViewUtils.gone(utilGrid)
        }
    }

    private var mimoTalkHint: TextView? =null
    /**
     * Reads bit flags from mode. Bit 0x100 and the satellite bit 0x20 return early; otherwise the
     * first matching state decides visibility, audio mode then enables or disables the buttons,
     * and the hint text follows its own order. Example: 0x11 with hasSend false hides the tools,
     * disables the buttons and shows the banned and audio-mode texts joined by " & ".
     */
    fun refreshInputBar(mode: Int, hasSend: Boolean, hasWrite: Boolean) {
        Log.debug("FaceRelativeLayout", "refreshInputBar $mode")
        val serverNotStarted = (mode and 0x20000) == 0x20000
        val hasQuit = (mode and 0x40000) == 0x40000
        val audioMode = (mode and 0x1) == 0x1
        val groupBanned = (mode and 0x10) == 0x10
        val satelliteMode = (mode and 0x20) == 0x20
        val selfBanned = (mode and 0x10000) == 0x10000
        val noBlackboard = (mode and 0x1000) == 0x1000

        if ((mode and 0x100) == 0x100) {
            closeInput()
            hideToolsAndTopics()
            ViewUtils.visible(groupModeHint)
            groupModeHint?.text = StringUtils.getStrByResId(R.string.no_sec_mode_forbidden_send_msg)
            return
        }
        if (satelliteMode) {
            // Shows the satellite controls and hides the normal send tools; the hint text is left
            // unchanged.
            ViewUtils.visible(findViewById<View?>(R.id.mIncludeSatellite))
            hideToolsAndTopics()
            return
        }

        when {
            serverNotStarted -> {
                closeInput()
                hideToolsAndTopics()
                ViewUtils.visible(groupModeHint)
            }
            hasQuit -> {
                closeInput()
                hideToolsAndTopics()
                ViewUtils.gone(groupModeHint)
            }
            selfBanned -> {
                if (hasWrite) {
                    ViewUtils.gone(groupModeHint)
                    showSendArea()
                } else {
                    closeInput()
                    hideToolsAndTopics()
                    ViewUtils.visible(groupModeHint)
                }
            }
            groupBanned -> {
                if (hasSend) {
                    ViewUtils.gone(groupModeHint)
                    showSendArea()
                } else {
                    closeInput()
                    hideToolsAndTopics()
                    ViewUtils.visible(groupModeHint)
                }

            }
            // With hasSend true this case is skipped and the else branch shows the send area.
            noBlackboard && !hasSend -> {
                ViewUtils.visible(groupModeHint)
                hideToolsAndTopics()
            }
            else -> {
                ViewUtils.gone(groupModeHint)
                showSendArea()
            }
        }
        if (audioMode) {
            ViewUtils.visible(groupModeHint)
            closeInput()
            resetTopics()
            disableInputButtons()
        } else {
            enableInputButtons()
        }
        if (serverNotStarted) {
            val msg1 = StringUtils.getStrByResId(R.string.server_model_1)
            // When the server status is not "immediately", the status is added on a second line
            // and the first line is scaled to 1.1x.
            val msg2 = if ("immediately" != AccountManager2.getInstance().currentServerStatus) {
                "\n" + StringUtils.getStrByResId(R.string.server_model_2, AccountManager2.getInstance().currentServerStatus)
            } else {
                ""
            }
            if (msg2.isNotEmpty()) {
                val sb = SpannableStringBuilder()
                val ss1 = SpannableString(msg1)
                val ss2 = SpannableString(msg2)
                val sizeSpan1 = RelativeSizeSpan(1.1f)
                val sizeSpan2 = RelativeSizeSpan(1.0f)
                ss1.setSpan(sizeSpan1, 0, ss1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ss2.setSpan(sizeSpan2, 0, ss2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.append(ss1)
                sb.append(ss2)
                groupModeHint?.text = sb
            } else {
                groupModeHint?.text = msg1
            }
        } else if (hasQuit) {
            groupModeHint?.text = ""

        } else if ((mode and 0x11) == 0x11) {
            groupModeHint?.text = (StringUtils.getStrByResId(R.string.group_was_banned) + " & " + StringUtils.getStrByResId(R.string.group_audio_mode))


        } else if (audioMode) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.group_audio_mode)


        } else if (groupBanned) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.group_was_banned)
        } else if (selfBanned) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.you_had_ban)


        } else if (noBlackboard) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.group_no_black_board)

        } else {
            ViewUtils.gone(groupModeHint)
            showSendArea()
            enableInputButtons()
        }
    }

    companion object {
        private const val TAG = "FaceRelativeLayout"
    }

}
