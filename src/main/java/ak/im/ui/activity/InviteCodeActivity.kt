/*
 * Shows the signed-in user's invite QR code, which carries a server ID, an expiry time, the
 * sharing user's JID and an auto-add-friend flag, and lets the user save, share or reconfigure it.
 * onCreate wires the views in init, then loadServerList fetches the switchable servers, and both
 * its success and error handlers end in startGenerateQRCode. That method asks the publish-URL
 * service for a base URL, buildShareContent appends the protobuf share info to it, and QRCodeUtil
 * encodes the result as a bitmap. The bitmap is kept in qrCodeBitmap and an
 * InviteQRCodeGeneratedEvent is posted, whose main-thread handler puts it on screen with the
 * expiry text. currentId and expiredTimestamp are shared state: the server dialog and the expiry
 * dialog change them and then regenerate the code.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.loginDB.AppLoginDBHelper
import ak.im.module.ServerListBean
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.ServerListAdapter
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import ak.im.utils.QRCodeUtil
import ak.im.utils.ResourceUtils
import ak.im.utils.ShareAsimIdHelper
import ak.im.utils.StringUtils
import ak.view.CircleImageView
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.network.PublishUrlApi
import app.network.PublishUrlApi.PublishUrlInfo
import app.network.PublishUrlApi.PublishUrlResponse
import app.network.ServerListApi
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import ak.im.utils.Base64Util
import ak.im.utils.Md5Util
import com.asim.protobuf.Akeychat
import com.contrarywind.adapter.WheelAdapter
import com.contrarywind.view.WheelView
import app.config.FlavorConfig
import retrofit2.converter.gson.GsonConverterFactory
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.CompositeDisposable
import ak.im.event.InviteQRCodeGeneratedEvent
import ak.im.event.ToastEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.network.NetworkUtils
import ak.im.net.ApiObserver
import io.reactivex.Observable
import ak.im.res.ActionConstants
import ak.im.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ak.im.utils.gone
import ak.im.utils.visible
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import retrofit2.Retrofit
import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * 邀请二维码页面
 */
class InviteCodeActivity : SlideBaseActivity() {
    companion object {
        val TAG = "InviteCodeActivity"
        /**
         * Key is the tag followed by the username, so the saved server choice is kept per account.
         * It is evaluated on each access, so it follows the account currently logged in.
         */
        val key: String get() = "$TAG${AccountManager2.getInstance().username}"
    }

    /**
     * Latest generated QR code; it stays null until the first successful generation, and saving,
     * the event handler and onDestroy all check it for null.
     */
    private var qrCodeBitmap: Bitmap? = null
    /**
     * Holds the server-list and publish-URL subscriptions so onDestroy can cancel all of them with
     * one clear call.
     */
    private val disposables = CompositeDisposable()
    var needShowChange = false
    /**
     * 30 × 60 × 1000 = 1,800,000 ms; init adds this to the current time to get the default expiry.
     */
    private val refreshIntervalMs = 30 * 60 * 1000L//默认有效时长，毫秒
    /**
     * -1 means the code never expires: the event handler then shows the forever text, and
     * buildShareContent writes -1 into the share info.
     */
    private var expiredTimestamp = -1L //过期时间戳
    /**
     * Must stay declared above currentId, because Kotlin runs property initializers in declaration
     * order and currentId reads from this helper.
     */
    val mmkv: AppLoginDBHelper = AccountManager2.getInstance().mmkv
    /**
     * Starts as the server saved for this account under key when that value is non-empty,
     * otherwise as the current enterprise ID. The server-list reply and the server dialog may
     * replace it, and it goes into the QR payload as both discover ID and host.
     */
    var currentId =
            if (mmkv.get(key) != null && mmkv.get(key)?.isNotEmpty() == true)
                mmkv.get(key)
            else
                EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseID  //当前ID
    /**
     * Filled by dealServerListData with the main server first and then any acceleration servers;
     * showServerDialog chooses its layout from the size of this list.
     */
    var serverList = ArrayList<String>()

    /**
     * Re-colours the title bar whenever the security status broadcast arrives, so the header
     * follows the current mode while the page is open.
     */
    private val receiver= object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ActionConstants.aukeyStatusUpdateAction){
                updateTitleColors()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * The no-title feature has to be requested before setContentView, since Android rejects window
     * features once content has been added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invitecode_layout)
        val intentFilter= IntentFilter().apply { addAction(ActionConstants.aukeyStatusUpdateAction) }
        // The receiver is removed in onDestroy with unregisterReceiver, so this registration and
        // that call must stay paired.
        AkeyChatUtils.registerNewReceiver(this,receiver,intentFilter)
        // Needed so the InviteQRCodeGeneratedEvent posted after generation reaches this page. It must be matched
        // by the unregister in onDestroy.
        EventBus.getDefault().register(this)
        // init must run before loadServerList: it sets the default expiry and the click handlers,
        // and the server-list callbacks end by generating a code that reads that expiry and the
        // auto-add check box.
        init()
        loadServerList()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        unregisterReceiver(receiver)
        // Disposing pending requests here keeps their callbacks from touching views or dialogs of
        // a destroyed activity.
        disposables.clear()
        // Frees the QR pixels once no subscription can deliver a new bitmap any more.
        qrCodeBitmap?.recycle()
        super.onDestroy()
    }

    /**
     * Runs on the main thread after startGenerateQRCode has stored a new bitmap. It reads
     * qrCodeBitmap rather than the event, which carries no payload, then formats the expiry: a
     * timestamp of now plus 30 minutes is shown with the date pattern, while -1 shows the forever
     * string.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: InviteQRCodeGeneratedEvent) {
        val bitmap = qrCodeBitmap ?: run {
            Log.w(TAG, "bitmap is null ,not set qrcode")
            return
        }
        findViewById<ImageView>(R.id.qr_code_img).setImageBitmap(bitmap)
        val expiredTime = if (expiredTimestamp != -1L) {
            DateUtils.getDate(this.expiredTimestamp, ResourceUtils.getString(context, R.string.yyyy_mm_dd_hh_mm2))//过期时间处理
        } else {
            ResourceUtils.getString(context, R.string.invite_code_expired_time_forever)
        }
        val timeView = findViewById<CustomTextView>(R.id.tv_invite_code_expired_time)
        // The expiry label is null-checked before formatting, so a layout without it only skips
        // this text.
        if (timeView !=null) {
            val formatter = ResourceUtils.getString(context, R.string.invite_code_expired_time)
            timeView.text = String.format(formatter, expiredTime)
        }
    }

    /**
     * A reused instance re-runs init, which replaces the click handlers and sets the expiry back
     * to now plus 30 minutes; it does not regenerate the code by itself.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        init()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Closes the page whenever Android restores saved state, so a recreated instance is never
     * shown to the user.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        this.finish()
    }

    /**
     * Nickname, suggestion text and title colour are refreshed on every resume, so changes made on
     * other screens appear when the user returns.
     */
    override fun onResume() {
        super.onResume()
        refreshView()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Returns a fixed successful response with a sample publish URL and makes no network call; its
     * type matches getPublishUrl's result, which buildQRCodeObservable consumes.
     */
    fun queryPublishUrlTest(): Observable<PublishUrlResponse> {
        val resp = PublishUrlResponse().apply {
            returnCode = 0
            description = "success"
            publishInfo = PublishUrlInfo().apply {
                publishUrl = "http://publish.example/79816567444"
            }
        }
        return Observable.just(resp)
    }

    /**
     * Wires every control of the page and resets the expiry. It runs from onCreate and again from
     * onNewIntent, and on a repeat call each listener is simply replaced.
     */
    private fun init() {
        findViewById<View>(R.id.tv_title_back).let {
            if (it != null) {
                it.setOnClickListener { finish() }
            }
        }
        findViewById<View>(R.id.qr_code_img)?.let {
            it.setOnLongClickListener { v: View ->
                saveQRCodeImage()
                true
            }
        }
        // Tapping the row flips the check box itself, then rebuilds the suggestion text and a new
        // QR code, because both depend on the box state.
        findViewById<View>(R.id.is_add_auto).setOnClickListener { v: View ->
            val check = findViewById<CheckBox>(R.id.check)
            check.isChecked = !check.isChecked
            findViewById<CustomTextView>(R.id.tv_invite_code_suggest).text = buildSuggestText() //建议语句
            startGenerateQRCode()
        }
        // Resets the expiry to now plus 30 minutes on every init call; the expiry dialog's minute
        // wheel starts at the same 30 minutes.
        expiredTimestamp = DateUtils.getRightTime() + refreshIntervalMs //配置过期时间，现在+30分钟
        findViewById<View>(R.id.btn_save).setOnClickListener {
            saveQRCodeImage()
        }
        findViewById<View>(R.id.btn_save_bp).setOnClickListener {
            saveQRCodeImage()
        }
        findViewById<View>(R.id.btn_share).setOnClickListener {
            shareQRCode()
        }
        findViewById<View>(R.id.iv_set_time).setOnClickListener {
            showExpiredTimeDialog()
        }

        // Only the alternative save row is shown; its save button and a long press on the QR image
        // both call saveQRCodeImage.
        findViewById<View>(R.id.ll_save_transmit).visibility=View.GONE
        findViewById<View>(R.id.ll_save_transmit_bp).visibility=View.VISIBLE

        //切换服务器
        findViewById<CustomTextView>(R.id.current_server_id).text = currentId
        // The dialog lists serverList, which loadServerList fills; until that reply arrives the
        // list is empty.
        findViewById<CustomTextView>(R.id.change_server).setOnClickListener {
            showServerDialog()
        }
    }

    /**
     * Picks the secure or non-secure title background and back-button selector from
     * AKeyManager.isSecurity; called on resume and on each status broadcast.
     */
    private fun updateTitleColors(){
        val title=findViewById<View>(R.id.main_head)
        if (AKeyManager.isSecurity()){
            title.setBackgroundColor(resources.getColor(R.color.sec_title_unpress))

            findViewById<CustomTextView>(R.id.tv_title_back).setBackgroundResource(R.drawable.sec_title_selector)
        }else{
            title.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress))
            findViewById<CustomTextView>(R.id.tv_title_back).setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }

    /**
     * Returns early without changing any view when there is no current user. A null nickname
     * leaves the old text in place, while the suggestion text is rebuilt either way.
     */
    private fun refreshView() {
        val user = UserManager.getInstance().userMe
        if (user == null) {
            Log.w(TAG, "user me is null")
            return
        }
        val nickName = user.nickName

        nickName?.let {
            val view: CustomTextView = findViewById<CustomTextView>(R.id.nick_name_txt)
            view.text = it
        }

        findViewById<View>(R.id.tv_invite_code_suggest)?.let {
            val suggest: CustomTextView = it as CustomTextView
            suggest.text = buildSuggestText()
        }

        updateTitleColors()
    }

    /**
     * Saves a snapshot of the whole invite card, not only the QR bitmap, and only once a code
     * exists. The file goes in the attachment image folder, named from the MD5 of the username
     * plus the current time, for example <md5>-invitecode-<yyyy-MM-dd-HH-mm-ss>.png, and the media
     * scanner is told about it so galleries list it. Any exception is logged and shows the
     * save-failed toast.
     */
    private fun saveQRCodeImage() {
        try {
            //首先判断二维码是否有值
            if (qrCodeBitmap == null) {
                return
            }
            val shareView = findViewById<CardView>(R.id.cv_invite_code)
            val bitmap = createBitmapFromView(shareView)

            // 先生成图片, 然后调用媒体扫描，这样就能在相册上看到。
            val outputPath = FileUtil.getSaveAttachImagePath()
            val folder = File(outputPath)
            // Creates missing parent folders on the first save.
            if (!folder.exists()) {
                folder.mkdirs()
            }
            val userName=UserManager.getInstance().userMe.name// 加入用户信息
            val imgSaveFile = folder.toString() + "/" + Md5Util.MD5Encode(userName)+ "-invitecode-" + DateUtils.getCurDateStr("yyyy-MM-dd-HH-mm-ss") + ".png"

            // 生成图片
            ImageUtil.saveImage(bitmap, imgSaveFile, false)

            //媒体扫描, 这样相册就能看到
            MediaScannerConnection.scanFile(context, arrayOf(imgSaveFile), null, null)
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.image_save_success).substring(2))
        } catch (e: Exception) {
            AkeyChatUtils.logException(e)
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.qr_code_save_fail))
        }
    }

    // 分享二维码
    @SuppressLint("CheckResult")
    private fun shareQRCode() {
        // 生成一张图片
        val shareView = findViewById<CardView>(R.id.cv_invite_code)
        // The card is drawn on the main thread before any background work starts, because views
        // must be drawn on that thread.
        val bitmap = createBitmapFromView(shareView)

        // 调用分享出去
        if (FlavorConfig.isFlavor("pro")) {
            doAsync {
                val filePath = FileUtil.getAKCachePath(this@InviteCodeActivity) + System.currentTimeMillis() + ".jpg"
                ImageUtil.saveImage(bitmap, filePath)
                runOnUiThread { AkeyChatUtils.shareToPhone(filePath, this@InviteCodeActivity) }
            }
        } else {
            ShareAsimIdHelper(this, context, 1, bitmap)
                    .startShare(true, "")
        }
    }


    /**
     * 切换服务器dialog
     */
    private fun showServerDialog() {
        // Kept so the tick mark marks the server in use when the dialog opened, even if the
        // fallback below changes currentId.
        val firstServer = currentId //记录一下进入dialog前是哪个服务器
        // Becomes true only if some entry matches firstServer; otherwise the saved server is no
        // longer listed and the fallback below takes over.
        var selected = false //当前服务器有没有被选中（处理异常）
        val rootView = layoutInflater.inflate(R.layout.change_server_dialog, null)
        val parentView = rootView.findViewById<LinearLayout>(R.id.parentLayout)
        val listView = parentView.findViewById<ListView>(R.id.listView)

        // Up to three servers are added as plain rows to the dialog layout; more go into a
        // ListView backed by ServerListAdapter. Both paths handle a tap the same way: save the
        // choice under key, close the dialog, show the new ID and regenerate the code.
        if (serverList.size <= 3) {
            gone(listView)
            (0 until serverList.size).forEach {
                val child = layoutInflater.inflate(R.layout.change_server_dialog_item, null)
                val img = child.findViewById<ImageView>(R.id.server_img)
                val chooseImg = child.findViewById<ImageView>(R.id.choose)
                val serverName = child.findViewById<TextView>(R.id.server_name)
                GlideImageManager.getInstance().displayImage(EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseLogoUrl, R.drawable.beep_server, img)
                serverName.text = serverList[it]
                // The tag holds the server ID the click handler reads back, so it must equal the
                // name shown in the row.
                child.tag = serverName.text.toString()
                if (firstServer == serverName.text) {
                    visible(chooseImg)
                    selected = true
                } else {
                    gone(chooseImg)
                }
                child.setOnClickListener(View.OnClickListener { v ->
                    val chooseIdStr = v.tag.toString()
                    Log.i(TAG, "view tag is $chooseIdStr")
                    // Saving under the account key makes this choice the starting currentId the
                    // next time the page opens.
                    mmkv.put(key, chooseIdStr, 0)
                    getIBaseActivity().dismissFullWindowDialog()
                    currentId = chooseIdStr
                    findViewById<CustomTextView>(R.id.current_server_id).text = currentId
                    startGenerateQRCode()
                })
                parentView.addView(child)
            }
        } else {
            visible(listView)
            val adapter = ServerListAdapter(this@InviteCodeActivity, serverList, firstServer)
            listView.adapter = adapter
            listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Reads the server ID from the row's tag, which relies on ServerListAdapter
                    // tagging its row views.
                    val chooseIdStr = view?.tag.toString()
                    Log.i(TAG, "view tag is $chooseIdStr")
                    mmkv.put(key, chooseIdStr, 0)
                    getIBaseActivity().dismissFullWindowDialog()
                    currentId = chooseIdStr
                    findViewById<CustomTextView>(R.id.current_server_id).text = currentId
                    startGenerateQRCode()
                }
            }
            // The adapter reports whether firstServer was found among its entries.
            selected = adapter.selected

        }
        // When nothing matched, currentId falls back to the login enterprise ID: the first child's
        // tick and label are updated, the choice is saved and a new code is generated before the
        // dialog opens. Any exception here is only printed, and the dialog is still shown.
        if (!selected) {//处理mmkv之前保存服务器被删除的问题
            try {
                Log.i(TAG, "history $currentId is lost,change to login server")
                val child = parentView.getChildAt(0)
                visible(child.findViewById<ImageView>(R.id.choose))
                currentId = EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseID
                child.findViewById<TextView>(R.id.server_name).text = currentId
                child.tag = currentId
                mmkv.put(key, currentId, 0)
                findViewById<CustomTextView>(R.id.current_server_id).text = currentId
                startGenerateQRCode()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        getIBaseActivity().showFullWindowDialog(rootView)
    }

    /**
     * Draws the view's background and then the view into a new ARGB_8888 bitmap of its current
     * size. The view must already be laid out, since Bitmap.createBitmap rejects a width or height
     * of zero.
     */
    private fun createBitmapFromView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val background: Drawable = view.background
        background.draw(canvas)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Loads the avatar, then builds a Retrofit client against the OSS centre host with the access
     * token and chains the publish-URL request into QR encoding on the io scheduler. Results
     * arrive on the main thread: success stores the bitmap and posts the event, while failure may
     * retry against a new host or shows the network toast. Exceptions thrown while building the
     * client are only logged.
     */
    private fun startGenerateQRCode() {
        // 二维码头像处理
        var avatar: String? = null
        var resourceId = R.drawable.ic_default_male //默认头像
        UserManager.getInstance().userMe?.let {
            avatar = it.headImgThumb //头像资源
            if ("Female" == it.gender) {//女性头像
                resourceId = R.drawable.ic_default_female
            }
        }
        // With no thumbnail the avatar view keeps what the layout gives it; with one, Glide loads
        // it and shows the gender default image if loading fails.
        if (!TextUtils.isEmpty(avatar)) { //如果有头像资源
            val downloadUrl = AkeyChatUtils.getDownloadUrl(avatar)
            Glide.with(this).asBitmap().load(downloadUrl).apply(RequestOptions().apply { error(resourceId) }).into(findViewById<CircleImageView>(R.id.avatar_img))
        }

        var url = StringBuilder().run {
            append("https://").append(AccountManager2.getInstance().ossCenterHost)
            this
        }
        try {
            val client = HttpURLTools.getOkHttpClientBuilder(url.toString(),
                    AccountManager2.getInstance().accessToken, false).build()
            val retrofit: Retrofit = Retrofit.Builder().baseUrl(url.toString())
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            val service = retrofit.create(PublishUrlApi::class.java)
            // Query parameters for the publish-URL lookup. server_id comes from the logged-in
            // server, not from currentId, which goes only into the QR payload.
            var queryMap = HashMap<String, String>().apply {
                put("device_type", "Android")
                put("module", "")
                put("product_type", "boxtalk")
                put("device_type", "Android")
                put("language", AkeyChatUtils.getLan())
                put("version", AccountManager2.getInstance().bigVersion)
                put("server_id", AccountManager2.getInstance().server.enterpriseId)
            }
            // step1. 获取发布的url
            service.getPublishUrl(queryMap)
                    .observeOn(Schedulers.io())
                    .flatMap {
                        // step2. 构建二维码观察者, 失败会直接走 onError
                        buildQRCodeObservable(it)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ApiObserver<Bitmap>() {
                        // Each request's Disposable joins disposables so onDestroy can cancel it,
                        // and a cancellable wait dialog stays up until onNext or onError.
                        override fun onSubscribe(d: Disposable) {
                            super.onSubscribe(d)
                            disposables.add(d)
                            getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.please_wait), true)
                        }

                        override fun onNext(bitmap: Bitmap) {
                            getIBaseActivity().dismissPGDialog()
                            // Stored before the event is posted, because the event handler reads
                            // this field rather than a payload.
                            qrCodeBitmap = bitmap
                            if (qrCodeBitmap != null) {
                                EventBus.getDefault().post(InviteQRCodeGeneratedEvent())
                            } else {
                                Log.w(TAG, "bitmap is null ")
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.internet_bad)))
                            }
                            // After each success the OSS host that just worked is saved.
                            AccountManager2.getInstance().saveNewOssCenterHost() //保存新的ossClient的host
                        }

                        override fun onError(e: Throwable) {
                            // With a network, a failure asks AccountManager2 for another OSS host;
                            // when it returns true, generation restarts against that host and the
                            // wait dialog stays up for the new attempt. The loop ends once no new
                            // host is offered, and only then is the dialog closed and the network
                            // toast shown.
                            if (NetworkUtils.isNetWorkAvailable()) { //有网络好时候, 尝试获取新的ossCenterHost保存
                                val isNew = AccountManager2.getInstance().changeNewOssCenterHost() //获取新的ossClient的host
                                if (isNew) {
                                    startGenerateQRCode() //递归拉取一次
                                    return  //这里必须要return避免走到getIBaseActivity().dismissPGDialog()
                                }
                            }
                            getIBaseActivity().dismissPGDialog()

                            e.printStackTrace()
                            Log.w(TAG, "onError ${e.message}")
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.internet_bad)))
                        }

                        override fun onComplete() {

                        }
                    })
        } catch (e: Exception) {
            Log.e(TAG, "startGenerateQRCode exception")
            AkeyChatUtils.logException(e)
        }
    }

    /**
     * Only a return code of 0 goes on to encoding; any other code becomes an error, which sends
     * the chain to onError and its host-switch retry.
     */
    private fun buildQRCodeObservable(resp: PublishUrlResponse): Observable<Bitmap> {
        return if (resp.returnCode == 0) {
            // 获取成功才去 encode
            val finalUrl = resp.publishInfo.publishUrl
            // 组织域名
            QRCodeUtil.getQRCode(buildShareContent(finalUrl))
        } else {
            Observable.error(Throwable())
        }

    }

    private fun buildShareContent(publishUrl: String): String {
        val shareInfo = Akeychat.QRCodeShareInfo.newBuilder().apply {
            setDiscoverId(currentId)
            setDiscoverhost(currentId)
            setExpiredtime(expiredTimestamp)
            setShareuser(UserManager.getInstance().userMe.jid)
            setAutoAddFriend(findViewById<CheckBox>(R.id.check).isChecked)
        }

        //二维码分享信息
        val data = Base64Util.encodeBytes(shareInfo.build().toByteArray())
        // If parsing throws, a '?' anywhere after the first character counts as an existing query.
        val hasS = try {
            Uri.parse(publishUrl).query?.isNotEmpty() == true
        } catch (t: Throwable) {
            publishUrl.indexOf('?') > 0
        }
        val realStr = if (hasS) {
            "$publishUrl&shareinfo=$data"
        } else {
            "$publishUrl?shareinfo=$data"
        }
        Log.d(TAG, "The invite code content is1 $realStr \n $shareInfo")
        return realStr
    }

    /**
     * 获取可切换服务器列表
     */
    @SuppressLint("CheckResult")
    private fun loadServerList() {
        // Lists the servers for currentId; both outcomes close this wait dialog and then generate
        // the QR code, so the first code waits for this reply.
        getIBaseActivity().showPGDialog(R.string.waiting)
        disposables.add(AkeyChatUtils.baseApi(true)
                .create(ServerListApi::class.java)
                .getServerList(currentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dealServerListData(it) }, { dealServerListError(it) }))
    }

    private fun dealServerListData(serverRespBean: ServerListBean) {
        getIBaseActivity().dismissPGDialog()
        if (serverRespBean.return_code == 0) {
            // The switch option is hidden only when the reply names the main server as current and
            // currentId is still the login enterprise ID; in every other case it is shown.
            if ("main_server" == serverRespBean.current_server && EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseID == currentId) {
                gone(findViewById<CustomTextView>(R.id.change_server))
                gone(findViewById(R.id.deliver))
            } else {
                visible(findViewById<CustomTextView>(R.id.change_server))
                visible(findViewById(R.id.deliver))
                // 未保存过服务器时默认显示主服务器
                if (!serverRespBean.main.isNullOrEmpty() && (mmkv.get(key)
                                ?: "").isEmpty()) {
                    // With no saved choice, the main server from the reply replaces the starting
                    // ID; a saved choice is kept.
                    currentId = serverRespBean.main
                    findViewById<CustomTextView>(R.id.current_server_id).text = currentId
                }
            }

            // The list is rebuilt from scratch, main server first and then acceleration servers in
            // reply order; a non-zero return code leaves the previous list as it was.
            serverList.clear()
            serverList.add(serverRespBean.main)
            if (serverRespBean.acceleration_server.size > 0) {
                serverList.addAll(serverRespBean.acceleration_server)
            }
        } else {
            gone(findViewById<CustomTextView>(R.id.change_server))
            gone(findViewById(R.id.deliver))
        }

        // Runs whatever the return code, so a code is always attempted with the current ID.
        startGenerateQRCode()
    }

    /**
     * A failed request hides the switch option and still generates a code with the current ID.
     */
    private fun dealServerListError(throwable: Throwable) {
        getIBaseActivity().dismissPGDialog()

        Log.e(TAG, "getServerListData failed,error is ${throwable.message}")
        throwable.printStackTrace()
        gone(findViewById<CustomTextView>(R.id.change_server))
        gone(findViewById(R.id.deliver))
        startGenerateQRCode()
    }

    /**
     * Picks the suggestion template from the auto-add check box: checked formats it with the app
     * name and the user's nickname, unchecked formats the add-friend template with the app name
     * only. A missing user gives an empty nickname.
     */
    private fun buildSuggestText(): String {
        var realStr: String
        val nickName = UserManager.getInstance().userMe
        val userNickname = if (nickName == null) {
            Log.w(TAG, "user me is null")
            ""
        } else {
            nickName.nickName
        }
        if (findViewById<CheckBox>(R.id.check).isChecked) {
            val str = ResourceUtils.getString(context, R.string.invite_code_suggest)
            realStr = String.format(str, AKApplication.getAppName(), userNickname)
        } else {
            val str = ResourceUtils.getString(context, R.string.invite_code_suggest_with_add_friend)
            realStr = String.format(str, AKApplication.getAppName())
        }
        return realStr
    }

    //设置二维码有限期
    private fun showExpiredTimeDialog() {
        // Opens a three-wheel picker for days 0 to 30 or forever, hours 0 to 23 and minutes 0 to
        // 59, starting at 0 days, 0 hours and 30 minutes. Tapping the backdrop, the empty area or
        // cancel closes it without any change.
        val rootView = layoutInflater.inflate(R.layout.date_pick_view, null)
        rootView.setOnClickListener { getIBaseActivity().dismissFullWindowDialog() }
        getIBaseActivity().showFullWindowDialog(rootView)
        val parentView = rootView as ViewGroup
        //日期
        val day = ArrayList<String>()
        for (i in 0..30) {
            val dayStr = ResourceUtils.getString(context, R.string.invite_code_expired_time_day)
            day.add(String.format(dayStr, i.toString() + ""))
        }
        // The forever entry sits after days 0 to 30, at index 31, which the confirm handler tests
        // for.
        day.add(ResourceUtils.getString(context, R.string.invite_code_expired_time_forever))
        val dayWheelAdapter = DayWheelAdapter(day)

        //小时
        val hour = ArrayList<String>()
        for (i in 0..23) {
            val dayStr = ResourceUtils.getString(context, R.string.invite_code_expired_time_hour)
            hour.add(String.format(dayStr, i.toString() + ""))
        }
        val hourWheelAdapter = HourWheelAdapter(hour)

        //分钟
        val minute = ArrayList<String>()
        for (i in 0..59) {//分钟
            val minuteStr = ResourceUtils.getString(context, R.string.invite_code_expired_time_minute)
            minute.add(String.format(minuteStr, i.toString() + ""))
        }
        val minuteWheelAdapter = MinuteWheelAdapter(minute)

        val dayWheel = parentView.findViewById<WheelView>(R.id.w1)
        val hourWheel = parentView.findViewById<WheelView>(R.id.w2)
        val minuteWheel = parentView.findViewById<WheelView>(R.id.w3)

        dayWheel.adapter = dayWheelAdapter
        dayWheel.setTextColorCenter(resources.getColor(R.color.blue_3c))
        dayWheel.setTextSize(15F)
        dayWheel.setCurrentItem(0)
        dayWheel.setLineSpacingMultiplier(2.4F)//行间距

        dayWheel.setItemsVisible(5)//行个数

        hourWheel.setTextColorCenter(resources.getColor(R.color.blue_3c))
        hourWheel.setTextSize(15F)
        hourWheel.adapter = hourWheelAdapter
        hourWheel.setCurrentItem(0)
        hourWheel.setItemsVisible(5)
        hourWheel.setLineSpacingMultiplier(2.4F)//行间距

        minuteWheel.setTextColorCenter(resources.getColor(R.color.blue_3c))
        minuteWheel.setTextSize(15F)
        minuteWheel.setItemsVisible(5)
        minuteWheel.setLineSpacingMultiplier(2.4F)//行间距
        minuteWheel.adapter = minuteWheelAdapter
        // Index 30 means 30 minutes, matching the default expiry that init sets.
        minuteWheel.setCurrentItem(30)

        val emptyView = parentView.findViewById<View>(R.id.empty_area)
        val cancelView = parentView.findViewById<View>(R.id.tv_cancel)
        val ensureView = parentView.findViewById<View>(R.id.tv_ensure)
        emptyView.setOnClickListener { getIBaseActivity().dismissFullWindowDialog() }
        cancelView.setOnClickListener { getIBaseActivity().dismissFullWindowDialog() }
        // Confirm rejects a period of zero with a toast and keeps the dialog open. Otherwise index
        // 31 on the day wheel sets the expiry to -1, and any other choice adds the period to the
        // current time: 1 day, 2 hours and 30 minutes give 86,400,000 + 7,200,000 + 1,800,000 =
        // 95,400,000 ms. The code is then regenerated with the new expiry.
        ensureView.setOnClickListener {
            // 判断是否有效
            if (dayWheel.currentItem == 0 && hourWheel.currentItem == 0 && minuteWheel.currentItem == 0) {
                getIBaseActivity().showToast(ResourceUtils.getString(it.context, R.string.invalid_expired_time))
                return@setOnClickListener
            }
            getIBaseActivity().dismissFullWindowDialog()
            //二维码过期时间配置
            if (dayWheel.currentItem == 31) {
                //永久
                expiredTimestamp = -1
            } else {
                //天，时，分相加
                val day = dayWheel.currentItem * 60 * 1000L * 60 * 24
                // Int arithmetic fits here, since the largest value, 23 hours, is 82,800,000 ms;
                // the day term needs Long because 30 days is 2,592,000,000 ms, beyond the Int
                // range.
                val hour = hourWheel.currentItem * 60 * 1000 * 60
                val minute = minuteWheel.currentItem * 60 * 1000
                expiredTimestamp = DateUtils.getRightTime() + day + hour + minute
            }
            startGenerateQRCode()
        }
    }

    // 滚轮选择器的数据适配器
    private class DayWheelAdapter(private val items: ArrayList<String>) : WheelAdapter<String> {
        /**
         * WheelView reads its entries through these three calls; the list is fixed when the dialog
         * builds it, and indexOf returns -1 for a string not in it.
         */
        override fun getItemsCount(): Int = items.size

        override fun getItem(index: Int): String = items[index]

        override fun indexOf(o: String): Int = items.indexOf(o)
    }

    /**
     * Same list-backed adapter as the day wheel, used for the hour wheel's 24 entries, so an index
     * equals its number of hours.
     */
    private class HourWheelAdapter(private val items: ArrayList<String>) : WheelAdapter<String> {
        override fun getItemsCount(): Int = items.size

        override fun getItem(index: Int): String = items[index]

        override fun indexOf(o: String): Int = items.indexOf(o)
    }

    /**
     * Same pattern again for the minute wheel's 60 entries, so an index equals its number of
     * minutes.
     */
    private class MinuteWheelAdapter(private val items: ArrayList<String>) : WheelAdapter<String> {
        override fun getItemsCount(): Int = items.size

        override fun getItem(index: Int): String = items[index]

        override fun indexOf(o: String): Int = items.indexOf(o)
    }
}
