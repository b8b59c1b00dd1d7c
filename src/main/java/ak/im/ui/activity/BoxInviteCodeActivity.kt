/*
 * Shows the current user's nickname and avatar next to a QR code built from a live-QR URL, and
 * offers two actions: save the card area as a PNG to the gallery, or open a purchase URL in an
 * outside app. onCreate sets the layout and then calls init once, and init wires every view and
 * listener. The bitmap field is shared by all three stages: init fills it, saveQrCode runs only
 * when it is non-null, and onDestroy drops it. A restored instance finishes itself instead of
 * rebuilding.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.UserManager
import ak.im.ui.view.CustomTextView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
import ak.im.utils.QRCodeUtil
import ak.im.utils.ResourceUtils
import ak.view.CircleImageView

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.request.RequestOptions

import ak.im.utils.Md5Util

import com.bumptech.glide.Glide

import java.io.File

class BoxInviteCodeActivity : SlideBaseActivity(){
    var bitmap : Bitmap?=null
    /**
     * Draws the view's background and then the view itself onto a new ARGB_8888 bitmap of the
     * view's current size. The view must already be laid out, because a width or height of zero
     * makes createBitmap throw, and saveQrCode's catch turns that into the failure toast.
     */
    private fun createBitmapFromView(view: View): Bitmap {
        val w = view.width
        val h = view.height
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        view.background.draw(c)
        view.draw(c)
        return bmp
    }
    private fun init(){
        val user = UserManager.getInstance().userMe
        val isBoxMaster = user.name == AccountManager2.getInstance().boxMasterName
        findViewById<View>(R.id.tv_title_back)?.setOnClickListener { finish() }
        findViewById<CustomTextView>(R.id.my_name).text = user.nickName
        // The male drawable is used unless gender is exactly "Female". It serves only as Glide's
        // error image, so when headImgThumb is empty no load runs and the layout's own image
        // stays.
        var defaultAvatar = R.drawable.ic_default_male
        val imageName: String? = user.headImgThumb
        if ("Female" == user.gender) defaultAvatar = R.drawable.ic_default_female
        if (!TextUtils.isEmpty(imageName)) {
            val photoUrl = AkeyChatUtils.getDownloadUrl(imageName)
            val options = RequestOptions()
            options.error(defaultAvatar)
            Glide.with(this).asBitmap().load(photoUrl).apply(options).into(findViewById<CircleImageView>(R.id.avatar_img))
        }
        // Both URLs share the m5MBase prefix and use the server's enterpriseId as boxid. They
        // differ only in path and in the from value: 3 for the QR content and 2 for the purchase
        // link.
        val boxLive : String =   AccountManager2.getInstance().m5MBase+ ("/app/liveqr?boxid=")+ AccountManager2.getInstance().getServer().enterpriseId+"&from=3"
        val mail : String =   AccountManager2.getInstance().m5MBase+ ("/app/mallBoxPurchase?boxid=")+ AccountManager2.getInstance().getServer().enterpriseId+"&from=2"
        // Kept in the field so saveQrCode can check that encoding produced a bitmap before it
        // captures the screen.
        bitmap = QRCodeUtil.encodeAsBitmapT(boxLive,null)
        findViewById<ImageView>(R.id.code_img).setImageBitmap(bitmap)
        findViewById<CustomTextView>(R.id.save_phone).setOnClickListener {
            saveQrCode()
        }
        findViewById<CustomTextView>(R.id.buy_boxtalk).setOnClickListener {
            go(mail)
        }
    }
    /**
     * Captures the whole code_bg layout rather than only the QR bitmap, so the saved image holds
     * everything drawn inside it. Any exception, including a failed capture or write, ends in the
     * failure toast.
     */
    private fun saveQrCode(){
        try {
            if (bitmap!=null){
                val view = findViewById<RelativeLayout>(R.id.code_bg)
                val list = createBitmapFromView(view)
                val dir = FileUtil.getSaveAttachImagePath()
                val fdir = File(dir)
                if (!fdir.exists())
                    fdir.mkdirs()

                val user = UserManager.getInstance().userMe
                // The name is the MD5 of the user name plus a timestamp to the second, so two
                // saves within the same second write to the same path.
                val image_path = "$fdir/${Md5Util.MD5Encode(user.name)}-invitecode-${DateUtils.getCurDateStr("yyyy-MM-dd-HH-mm-ss")}.png"
                ImageUtil.saveImage(list, image_path, false)
                // The media scan makes the new PNG appear in gallery apps.
                MediaScannerConnection.scanFile(context, arrayOf(image_path), null, null)
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.qr_code_saved_in_x))
            }
        } catch (e: Exception) {
            AkeyChatUtils.logException(e)
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.qr_code_save_fail))
        }
    }
    /**
     * Sends the URL to any app that handles ACTION_VIEW, through a chooser. When resolveActivity
     * finds no handler, the click does nothing.
     */
    fun go(url : String){
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val content_url = Uri.parse(url)
        intent.data = content_url
        if (intent.resolveActivity(packageManager) != null) {//可以接收
            startActivity(Intent.createChooser(intent,""))
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature must be requested before setContentView. Any failure in the layout or
        // in init is only printed, which leaves the activity open with whatever was bound.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.box_invite_code_layout)
            init()
        } catch (cause: Throwable) {
            cause.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the ImageView and the field drops this activity's references to the QR bitmap.
        findViewById<ImageView>(R.id.code_img).setImageBitmap(null)
        bitmap = null
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // State is never rebuilt here; a recreated instance simply closes.
        finish()
    }
    companion object {
        val TAG : String = "BoxInviteCodeActivity"
    }
}
