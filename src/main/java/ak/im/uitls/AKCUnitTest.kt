/*
 * sendMessage builds an image message for the signed-in user's own chat and hands it on by
 * broadcast. test runs a fixed set of checks of the app's utilities on a new thread and reports
 * one PASS or FAIL line per check.
 */
package ak.im.uitls

import ak.application.AKApplication
import ak.im.module.ChatMessage
import ak.im.res.ActionConstants
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.MessageManager
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.IdCardUtils
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import ak.im.utils.Md5Util
import ak.im.utils.PinyinUtils
import ak.im.utils.StringUtils
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * The checks of the developer test screen: sending test messages to oneself, and a run of the
 * app's own rules whose report is shown as text.
 */
class AKCUnitTest {
    companion object {
        private const val TAG = "AKCUnitTest"

        enum class MsgType { IMAGE }

        /**
         * Sends one test message to the own account: a picture drawn with the time.
         * secure sends it encrypted.
         */
        fun sendMessage(type: MsgType, toSelf: Boolean, secure: Boolean) {
            // Nothing is sent without a signed-in username. The next line also returns when toSelf
            // is false.
            val me = AccountManager2.getInstance().username ?: return
            val with = if (toSelf) StringUtils.getJidByName(me) else return
            val msg: ChatMessage = when (type) {
                MsgType.IMAGE -> {
                    val path = FileUtil.genTempFilePath(".jpg")
                    // The picture is 480 by 320, light grey, with the current milliseconds written
                    // on it, and is saved as a temporary JPEG.
                    val bm = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)
                    val c = Canvas(bm)
                    c.drawColor(Color.LTGRAY)
                    c.drawText(System.currentTimeMillis().toString(), 20f, 160f, Paint().apply { textSize = 36f })
                    ImageUtil.saveImage(bm, path, true)
                    MessageManager.generateOneImageMessage(path, with, "single", "", "never_burn", 0, null, null, null)
                }
            }
            // Security is set both as the field and through MessageManager.setSecurity.
            msg.security = if (secure) "encryption" else "plain"
            MessageManager.setSecurity(msg, secure)
            // The message travels as the extra under that key of a sendMessageAction broadcast.
            val intent = Intent(ActionConstants.sendMessageAction)
            intent.putExtra("immessage.sendmessage.key.message", msg)
            AKApplication.appContext.sendBroadcast(intent)
        }

        /** Runs the checks on a thread of its own and hands the report to result. */
        fun test(result: (String) -> Unit) {
            Thread({
                val sb = StringBuilder()
                // Each check adds one line to the report.
                fun check(name: String, ok: Boolean) {
                    sb.append(if (ok) "PASS " else "FAIL ").append(name).append('\n')
                }
                // The first exception ends the run: the checks after it are skipped and the report
                // ends with ERROR and the exception's message.
                try {
                    check("md5", Md5Util.MD5Encode("abc") == "900150983cd24fb0d6963f7d28e17f72")
                    check("pinyin", PinyinUtils.getPingYin("张三") == "zhangsan")
                    // 1536 / 1024 = 1.5, so 1536 bytes should read 1.5KB.
                    check("size format", FileUtil.longSizeToStr(1536) == "1.5KB")
                    check("mobile number", IdCardUtils.isMobileNumber("13800138000") && !IdCardUtils.isMobileNumber("1380013800"))
                    check("id number", IdCardUtils.checkIDNo("11010519491231002X"))
                    check("server reachable", HttpURLTools.canOpenUrl())
                } catch (e: Throwable) {
                    sb.append("ERROR ").append(e.message)
                    Log.w(TAG, "test failed:" + e.message)
                }
                // result is called on the ak-unit-test thread, not on the caller's thread, and it
                // gets the report even after an error.
                result(sb.toString())
            }, "ak-unit-test").start()
        }
    }
}
