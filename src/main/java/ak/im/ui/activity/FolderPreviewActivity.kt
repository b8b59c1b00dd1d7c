/*
 * Lists the contents of a folder or unzipped archive that belongs to a chat message, and lets the
 * user delete or forward selected entries or open deeper levels. init reads the intent extras and
 * resolves which directory to show and which archive to extract. It also builds a breadcrumb
 * title, then calls loadFolder, which extracts and lists entries on an IO thread and binds a
 * FolderPreviewAdapter on the main thread. Subfolders and nested zips open new instances of this
 * activity, each carrying the breadcrumb so far. Event-bus events can close the screen, retry
 * extraction with a password, or drive the unzip progress panel.
 */
package ak.im.ui.activity

import ak.im.module.ChatMessage
import ak.im.module.FolderPreviewItem
import ak.im.sdk.manager.MessageManager
import ak.im.ui.view.ContentEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.FolderPreviewAdapter
import ak.im.ui.view.RecyclerViewItemDecoration
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import ak.im.event.ArrayPayload
import ak.im.event.FileProgress
import ak.im.event.ZipPasswordCancelEvent
import ak.im.event.PwdEvent
import ak.im.utils.gone
import ak.im.utils.visible
import ak.im.R
import java.io.File
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import io.reactivex.android.schedulers.AndroidSchedulers

class FolderPreviewActivity: SlideBaseActivity(){
    private  var titleBackText: TextView?=null
    private  var rightText: TextView?=null

    private  var selectButton: TextView?=null
    private  var transmitButton: TextView?=null
    private  var mainHeadView: View?=null
    private  var fileOpLayout: View?=null
    private var recyclerView:RecyclerView?=null
    private  var chatMessage: ChatMessage?=null
    private  var adapter: FolderPreviewAdapter?=null
    /**
     * Directory being listed; when it ends with ".zip" it names a nested archive's target, and
     * loadFolder replaces it with the real unzip folder once extraction returns 0.
     */
    var folderPath:String?=null
    /**
     * Archive file to extract; taken from the "attachment.file.path.key" extra, else from the
     * message attachment's srcUri.
     */
    var originFilePath:String?=null
    /**
     * True when no "folder_key" extra was given; the message's own unzip folder is then listed and
     * the title is the attachment name.
     */
    var isDefaultPath=false
    /**
     * Hides the select entry and is handed on to every child preview opened from this one.
     */
    var isOnlyRead=false
    override  fun onCreate(savedInstanceState: Bundle?) {
        try {
            // Window features must be requested before any content is set, so this has to run
            // before super.onCreate and setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_folder_preview)
            init()
            // Registration happens only after init succeeds; any exception in setup skips it and
            // the catch finishes the activity.
            EventBusUtils.register(this)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }
    override  fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }
    @SuppressLint("CheckResult")
    private fun init(){
        // The unzip progress panel stays hidden until a matching FileProgress event with
        // non-negative progress arrives.
        findViewById<RelativeLayout>(R.id.zip_layout).gone()
        titleBackText= findViewById(R.id.tv_title_back)
        rightText=findViewById(R.id.tv_right)
        // The first button deletes the selected entries; both buttons live in the operation bar
        // shown only in select mode.
        selectButton=findViewById(R.id.tv_1)
        selectButton?.setOnClickListener {
            onDeleteClick(it)
        }
        transmitButton=findViewById(R.id.tv_2)
        transmitButton?.setOnClickListener { onTransmitClick(it) }
        fileOpLayout=findViewById(R.id.ll_file_op)
        isOnlyRead=intent.getBooleanExtra("only_read",false)
        rightText?.apply {
            text= ResourceUtils.getString(context, R.string.file_select)
            setOnClickListener {
                onSelectClick(it)
            }
        }
        if(isOnlyRead){
            rightText.gone()
        }else{
            rightText.visible()
        }
        mainHeadView=findViewById(R.id.main_head)
        titleBackText!!.setOnClickListener {
            onBackClick(it)
        }

        recyclerView = findViewById(R.id.rv)
        // The message comes from the temporary message store by key; if it is null, the
        // default-path title below throws on chatMessage!!, and onCreate's catch then finishes the
        // screen.
        chatMessage= MessageManager.getTmpMsg(intent.getStringExtra("message.im.key"))
        folderPath=intent.getStringExtra("folder_key")
        originFilePath=intent.getStringExtra("attachment.file.path.key")
        if(originFilePath.isNullOrEmpty()){
            originFilePath=chatMessage?.attachment?.srcUri
        }
        isDefaultPath= folderPath.isNullOrEmpty()
        if(isDefaultPath){
            folderPath=AkeyChatUtils.getUnzipFolderPath(chatMessage)
            titleBackText?.apply {
                // Strips the last extension, e.g. "docs.zip" gives "docs"; a leading-dot name like
                // ".cfg" (end == 0) or a name with no dot (end == -1) is kept whole.
                var tmp= FileUtil.getFileName(chatMessage!!.attachment?.srcUri)
                val end=tmp.lastIndexOf(".")
                if(end>0){
                    tmp=tmp.substring(0,end)
                }
                this.text=tmp
            }
        }else{
            titleBackText?.apply {
                text=FileUtil.getFileName(folderPath)
            }
        }
        // Breadcrumb shown in file_path_title: a parent path "A" and title "B" give "A > B";
        // without a parent it is just the title.
        var pressPath = ""
       val prePath = intent.getStringExtra("folder_file_path")
        if(!prePath.isNullOrEmpty()){
            pressPath = "${intent.getStringExtra("folder_file_path")} > "
        }
        pressPath += titleBackText?.text
        // A breadcrumb starting with "vft" loses everything up to and including its first
        // underscore, e.g. "vft9_docs > sub" becomes "docs > sub".
        if(pressPath.startsWith("vft") && pressPath.contains('_')) {
            pressPath = pressPath.substring(pressPath.indexOf('_') + 1)
        }
        Log.i("FolderPreviewActivity", "press file path is ${pressPath}")
        findViewById<ContentEditText>(R.id.file_path_title).apply {
            this.setText(pressPath)
            // Putting the cursor at the end keeps the deepest part of a long path in view.
            this.setSelection(pressPath.length)
        }
        loadFolder()
    }

    /**
     * After confirmation, deletes the selected items' files on an IO thread, then removes exactly
     * those items from the adapter and leaves select mode. On error only the progress dialog is
     * closed, so the list and select mode stay as they were.
     */
    private fun onDeleteClick(view: View){
        getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.reset_operation_hint),
            ResourceUtils.getString(context, R.string.whether_or_not_delete_selected_file)) {
            getIBaseActivity().dismissAlertDialog()
            adapter?.apply {
                // The selection is captured here, before the background work, so later taps do not
                // change what is deleted.
                val list = selectedItems()
                getIBaseActivity().showPGDialog(R.string.please_wait)
                Flowable.just(list)
                    .map { items ->
                        for (item in items) {
                            FileUtil.deleteFile(item.filePath)
                        }
                        items
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ willRemove ->
                        removeSelectedItems(willRemove)
                        exitSelectMode()
                        getIBaseActivity().dismissPGDialog()
                    }, {
                        getIBaseActivity().dismissPGDialog()
                    })
            }
        }
    }

    /**
     * Builds one file message per selected item on an IO thread, marking folders as directories
     * and flagging images via ImageUtil.isImage. It then queues them for forwarding and opens the
     * recent chat list so the user can pick a target.
     */
    private fun onTransmitClick(view: View){
        adapter?.apply {
            val list = selectedItems()
            getIBaseActivity().showPGDialog(R.string.please_wait)
            Flowable.just(list)
                .map { items ->
                    val messages = ArrayList<ChatMessage>()
                    for (item in items) {
                        val builder = MessageManager.generateDefaultFileMessageBuilder(item.filePath, ImageUtil.isImage(item.filePath))
                        builder.setDirectory(item.isFolder)
                        val message = MessageManager.generateOneFileMessage(builder)
                        message.setNeedCheckWhetherMsgExist(false)
                        messages.add(message)
                    }
                    messages
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ messages ->
                    MessageManager.getInstance().clearWaitingTransmitList()
                    MessageManager.getInstance().setWaitingForTransmit(messages)
                    AkeyChatUtils.toRecentChatListForTransmit(getIBaseActivity())
                    exitSelectMode()
                    getIBaseActivity().dismissPGDialog()
                }, { e ->
                    e.printStackTrace()
                    getIBaseActivity().dismissPGDialog()
                })
        }
    }

    /**
     * The right-hand text toggles select mode; its label switches between select and cancel in
     * enter/exitSelectMode.
     */
    private fun onSelectClick(view: View){
        adapter?.apply {
            if (isSelectMode) {
                exitSelectMode()
            } else {
                enterSelectMode()
            }
        }
    }

    private fun onBackClick(view: View){
        finish()
    }

    /**
     * The clicked view's tag must be a FolderPreviewItem; other tags are ignored. In select mode a
     * tap only toggles the item, and both buttons are enabled while at least one item is selected.
     * Otherwise a folder opens a child preview, a ".zip" opens a preview of its extraction target,
     * and any other file is opened directly.
     */
    private fun onItemClick(message: ChatMessage, view: View){
        val tag = view.tag
        if (tag is FolderPreviewItem) {
            adapter?.apply {
                if (isSelectMode) {
                    tag.isSelect = !tag.isSelect
                    notifyItemChanged(tag)
                    selectButton?.isEnabled = selectedCount > 0
                    transmitButton?.isEnabled = selectedCount > 0
                } else {
                    val pathTitle = findViewById<ContentEditText>(R.id.file_path_title).text
                    // The current breadcrumb becomes the child's "folder_file_path" prefix, so
                    // each level appends " > name".
                    val prePath = if (pathTitle.isNullOrEmpty()) "" else findViewById<ContentEditText>(R.id.file_path_title).text.toString()
                    if (tag.isFolder) {
                        AkeyChatUtils.startFolderPreviewActivity(getIBaseActivity(), message.uniqueId, tag.filePath, "", prePath, isOnlyRead)
                    } else if (tag.filePath.endsWith(".zip")) {
                        // a zip inside the folder is previewed from its own unzip directory
                        MessageManager.addOneMsgIntoTmp(chatMessage)
                        // E.g. unzip folder "/d/u" and item "/d/u/x/b.zip" give "/d/u/b.zip"; the
                        // item path itself is passed as the archive to extract.
                        val unzipPath = AkeyChatUtils.getUnzipFolderPath(chatMessage) + File.separator + File(tag.filePath).name
                        AkeyChatUtils.startFolderPreviewActivity(getIBaseActivity(), chatMessage?.uniqueId, unzipPath, tag.filePath, prePath, isOnlyRead)
                    } else {
                        AkeyChatUtils.openFileUnfied(this@FolderPreviewActivity, tag.filePath, chatMessage)
                    }
                }
            }
        }
    }

    /**
     * 进入编辑状态
     */
    private fun enterSelectMode(){
        // Shows the operation bar and turns the right-hand text into a cancel action.
        adapter?.enterChooseMode()
        fileOpLayout.visible()
        rightText?.apply {
            text= ResourceUtils.getString(this@FolderPreviewActivity.context, R.string.file_cancel)        }
    }

    /**
     * 退出编辑状态
     */
    private fun exitSelectMode(){
        rightText?.apply {
            text= ResourceUtils.getString(this@FolderPreviewActivity.context, R.string.file_select)
        }
        // Restores the select label and hides the operation bar; called after delete, forward and
        // a second tap on the right-hand text.
        adapter?.exitChooseMode()
        fileOpLayout.gone()
    }

    /**
     * pwd is empty on the first load and carries the user's input when rerun from a PwdEvent. The
     * first map extracts if needed, the second lists entries, and results or password errors are
     * handled on the main thread.
     */
    private fun loadFolder(pwd:String = ""){
        val message = chatMessage
        getIBaseActivity().showPGDialog(R.string.please_wait)
        // Result code of a nested-archive extraction; -1 means none was attempted, and only 0
        // switches folderPath to the extracted folder.
        var unzipFolderArchive = -1
        Flowable.just(message)
            .map {
                Log.i("FolderPreviewActivity", "check folder path ${folderPath}, result ${FileUtil.checkPathValid(folderPath)}, is default ${isDefaultPath}, file path $originFilePath, result ${FileUtil.checkPathValid(originFilePath)}")
                if (folderPath!!.endsWith(".zip")) {
                    unzipFolderArchive = AkeyChatUtils.unzipFolderArchive(message, originFilePath, pwd)
                } else {
                    // For the message's own archive, extraction runs only when its unzip folder is
                    // not yet valid, so reopening reuses the earlier result.
                    if (!FileUtil.checkPathValid(folderPath) && isDefaultPath) {
                        AkeyChatUtils.unzipFolderArchive(message)
                    }
                }
                message
            }.map {
                if (isDefaultPath) {
                    AkeyChatUtils.listFolderItem(it)
                } else {
                    if (unzipFolderArchive == 0) {
                        folderPath = AkeyChatUtils.getUnzipFolderPath(message, originFilePath)
                    }
                    AkeyChatUtils.listFolderItem(folderPath, it)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                getIBaseActivity().dismissPGDialog()
                if (it.size == 0) {
                    findViewById<View>(R.id.ll_empty).visible()
                    recyclerView?.apply {
                        this.gone()
                    }
                } else {
                    findViewById<View>(R.id.ll_empty).gone()
                    recyclerView?.apply {
                        // Inside this apply the unqualified adapter is the RecyclerView's, so the
                        // activity's field is set explicitly through the qualified this.
                        layoutManager = LinearLayoutManager(this@FolderPreviewActivity)
                        adapter = FolderPreviewAdapter(this@FolderPreviewActivity, it, message!!).apply {
                            this@FolderPreviewActivity.adapter = this
                        }
                        this@FolderPreviewActivity.adapter?.setMClickListener { t -> onItemClick(message,t) }
                        // loadFolder can run again after a password is entered, so the divider is
                        // added only once to avoid stacked decorations.
                        if (this.itemDecorationCount == 0) this.addItemDecoration(RecyclerViewItemDecoration(this@FolderPreviewActivity, RecyclerViewItemDecoration.Builder.newBuilder().let {
                            it.setColor(R.color.recycler_view_divider_color)
                            it.setHeight(1)
                            it.setMarginLeft(resources.getDimensionPixelSize(R.dimen.folder_preview_item_divider_ml))
                            it.setMarginRight(resources.getDimensionPixelSize(R.dimen.folder_preview_item_divider_mr))
                            it.build()
                        }))
                    }
                }
            }
                ,{
                    // Password failures are detected by the exception text. "Wrong Password" opens
                    // the password screen with the wrong flag, and "need password" opens it
                    // plainly, both passing the title as the file name. Other errors only close
                    // the progress dialog.
                    val message = it.message
                    if (!message.isNullOrEmpty()) {
                        Log.i("FolderPreviewActivity", "error message is $message")
                        var fileName = if (titleBackText?.text.isNullOrEmpty()) "" else titleBackText?.text.toString()
                        var intent = Intent(this@FolderPreviewActivity, InputFilePassWordActivity::class.java)
                        intent.putExtra("isZip", true)
                        if (message.contains("Wrong Password")) {
                            intent.putExtra("wrong", true)
                            intent.putExtra("fileName", fileName)
                            startActivity(intent)
                        }else if(message.contains("need password")) {
                            intent.putExtra("fileName", fileName)
                            startActivity(intent)
                        }
                    }
                    getIBaseActivity().dismissPGDialog()
                }

            )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(message: ArrayPayload) {
        val localMsg = chatMessage ?:return
        val array = message.items
        if(array ==null){
            Log.w("FolderPreviewActivity","array is empty")
            return
        }
        for (i in 0 until array!!.length()){
            try {
                val unqueId = array.getString(i)
                if (localMsg.uniqueId == unqueId){
                    finish()
                    return
                }
            }catch (e:JSONException){
                e.printStackTrace()
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(message: ZipPasswordCancelEvent) {
        // Any ZipPasswordCancelEvent closes this screen, whatever its contents.
        finish()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PwdEvent) {
        event.pwd.apply {
            loadFolder(pwd = event.pwd)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FileProgress) {
        val fileName = titleBackText?.text
        if (event.name == fileName) {
            getIBaseActivity().dismissPGDialog()

            //处理文件进度
            var percent = event.progress
            Log.i("FolderPreviewActivity", "unZip precent is $percent")
            if (percent >= 0) {
                if (findViewById<RelativeLayout>(R.id.zip_layout).visibility != View.VISIBLE) {
                    findViewById<RelativeLayout>(R.id.zip_layout).visible()
                }
                // Name and size are filled only while file_name is empty, so they are set once
                // from the first event.
                if (findViewById<CustomTextView>(R.id.file_name).text.isNullOrEmpty()) {
                    findViewById<CustomTextView>(R.id.file_name).text = fileName
                    val fileSize = event.size
                    findViewById<CustomTextView>(R.id.file_size).text = fileSize
                }
                findViewById<SeekBar>(R.id.progress).progress = percent
                if (percent >= 100) {
                    findViewById<RelativeLayout>(R.id.zip_layout).gone()
                    Log.i("FolderPreviewActivity", "unZip finished")
                }
            } else {
                findViewById<RelativeLayout>(R.id.zip_layout).gone()
                Log.i("FolderPreviewActivity", "unZip failed")
            }

        }
    }

    companion object
}
