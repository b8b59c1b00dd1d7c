/*
 * Gathers static helpers called from both Java and Kotlin: password rule checks and a show/hide
 * toggle, display names for language codes with server-string and downloaded-list fallbacks,
 * complaint-type labels, unread-count formatting, parallel building of stranger and group rows,
 * and small string and IP conversions. The largest path is cancelComplaint. It shows a dialog
 * whose button sends a cancel request IQ on a background thread and records the request time and
 * any returned request id in AccountManager2's complaintCodeTimeHashMap. Its submit button later
 * sends the entered code with that id. The countdown on the button uses countdownDisposable and
 * countdownSeconds, which live in the companion object, so only the most recently started
 * countdown is tracked, and dismissing the dialog disposes it.
 */
package ak.im.uitls

import ak.application.AKApplication
import ak.im.event.ToastEvent
import ak.im.module.ComplaintCodeTime
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.smack.BulkCancelComplaintIQ
import ak.smack.CancelComplaintReqIdIQ
import ak.smack.CancelComplaintSubmitIQ
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.asim.protobuf.Akeychat
import ak.im.utils.gone
import ak.im.utils.visible
import io.reactivex.disposables.Disposable
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.doAsync
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

@SuppressLint("StaticFieldLeak")
class AKTools {
    /**
     * Everything lives in the companion so callers need no instance. The two countdown fields
     * below are shared by every dialog that cancelComplaint opens.
     */
    companion object {

        /**
         * 校验密码，合格返回-1，否则返回对应错误提示的字符串资源id
         * */
        @JvmStatic
        fun checkAKPwd(pwd: String): Int {
            // Starts as -1 (valid). Each failing check below overwrites it, so the id of the last
            // failed check wins. For example, "abc" fails the length check and then the
            // number-and-letter check, so it returns pwd_must_include_number_and_letter.
            var flag = -1
            if (!TextUtils.isEmpty(pwd)) {
            }
            val length = pwd.length
            //密码的长度必须在8到30之间
            if (length < 8 || length > 30) flag = R.string.pwd_length_less
            // Matches any character outside 0x21–0xFF, such as a space or a CJK character, so one
            // such character is enough to reject the password.
            val pattern = Pattern.compile("[^\\x21-\\xff]", Pattern.CASE_INSENSITIVE)
            if (pattern.matcher(pwd).find()) flag = R.string.pwd_contains_illegal_chars
            //密码必须包含字母数字

            val pattern1 = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE)
            val matcher1 = pattern1.matcher(pwd)
            var hasNum = false
            if (matcher1.find()) {//有数字
                hasNum = true
            }
            // The case-insensitive flag makes [a-z] also accept uppercase letters, so "ABC12345"
            // counts as having a letter.
            val pattern2 = Pattern.compile("[a-z]+", Pattern.CASE_INSENSITIVE)
            val matcher2 = pattern2.matcher(pwd)
            var hasLetter = false
            if (matcher2.find()) {//有字母
                hasLetter = true
            }
            // Runs last, so for an empty string this id replaces the length error set earlier.
            if (!hasNum || !hasLetter) flag = R.string.pwd_must_include_number_and_letter
            return flag
        }

        /**
         * Subscription of the most recently started countdown. resetVerifyButton disposes whatever
         * this holds at that moment, and cancelComplaint returns it.
         */
        private var countdownDisposable: Disposable? = null

        /**
         * Seconds remaining. startCountdown sets it, and its map step decrements it on an io
         * thread, which then emits the new value to the main thread.
         */
        private var countdownSeconds = 10

        /**
         * switch 切换密码显示状态
         * **/
        @JvmStatic
        fun addClickListenerForPasswordSwitch(passwordInput: EditText, displayHideSwitch: ImageView) {
            // Each tap flips the field between the two password input types handled in that.
            displayHideSwitch.setOnClickListener { view -> that(passwordInput, displayHideSwitch, view) }
        }

        /**
         * Swaps the inputType and the eye icon. It then puts the cursor at the end, using the
         * trimmed length, which is never longer than the text, so the index stays in range. An
         * empty field skips setSelection.
         */
        private fun that(passwordInput: EditText, displayHideSwitch: ImageView, view: View) {
             passwordInput.apply {
                val currentInputStr = text.toString().trim()
                // 129：密码隐藏，145：密码明文显示
                if (inputType == 129) {
                    inputType = 145
                    displayHideSwitch.setImageResource(R.drawable.ic_pwd_display_gray)
                } else {
                    displayHideSwitch.setImageResource(R.drawable.ic_pwd_hide_gray)
                    inputType = 129
                }
                if (!TextUtils.isEmpty(currentInputStr))
                    setSelection(currentInputStr.length, currentInputStr.length)
            }
        }

        @JvmStatic
        fun addUriParam(url: String, map: HashMap<String, String>): String {
            val builder = Uri.parse(url).buildUpon()
            for (key in map.keys) {
                val value = map[key]
                builder.appendQueryParameter(key, value)
            }
            return builder.build().toString()
        }


        /**
         * 获取语言名称
         */
        @JvmStatic
        fun getLanCurrentName(context: Context, language: Int, lanCode: String): String {
            // Ids 1–4 and a fixed set of larger integers map to bundled string resources. Any
            // other id yields "" and falls through to the remote lookups below.
            val name = when (language) {
                1 -> {
                    ResourceUtils.getString(context, R.string.lng_langname_zh_CN)
                }
                2 -> {
                    ResourceUtils.getString(context, R.string.lng_langname_zh_HK)
                }
                3 -> {
                    ResourceUtils.getString(context, R.string.lng_langname_en_US)
                }

                else -> {
                    when (language) {
                        4 -> ResourceUtils.getString(context, R.string.lng_langname_vi_VN)
                        else -> {
                            when (language) {
                                108812813 -> ResourceUtils.getString(context, R.string.lng_langname_ru_RU)
                                else -> {
                                    when (language) {
                                        93023040 -> ResourceUtils.getString(context, R.string.lng_langname_ar_AE)
                                        else -> {
                                            when (language) {
                                                95406413 -> ResourceUtils.getString(context, R.string.lng_langname_de_DE)
                                                else -> {
                                                    when (language) {
                                                        96747053 -> ResourceUtils.getString(context, R.string.lng_langname_es_ES)
                                                        else -> {
                                                            when (language) {
                                                                97640813 -> ResourceUtils.getString(context, R.string.lng_langname_fr_FR)
                                                                else -> {
                                                                    when (language) {
                                                                        99994381 -> ResourceUtils.getString(context, R.string.lng_langname_id_ID)
                                                                        else -> {
                                                                            when (language) {
                                                                                100828572 -> ResourceUtils.getString(context, R.string.lng_langname_ja_JP)
                                                                                else -> {
                                                                                    when (language) {
                                                                                        106935481 -> ResourceUtils.getString(context, R.string.lng_langname_pt_BR)
                                                                                        else -> ""
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Fallback order: bundled name, then server string, then the native name from the
            // downloaded language list, and finally the raw lanCode.
            if (name.isNotEmpty()) {
                return name
            } else {
                var serverString = ""
                if (AKApplication.serverStrings != null) {
                    // Server keys use underscores. For example, lanCode "pt-BR" looks up
                    // "lng_langname_pt_BR".
                    val key = "lng_langname_${lanCode.replace("-", "_")}"
                    serverString = AKApplication.serverStrings.getServerString(key) ?: ""
                }
                return if (serverString.isNotEmpty()) {
                    serverString
                } else {
                    var text: String? = null
                    // Matches an entry when the hashCode of its lng_code equals the integer id,
                    // and stops at the first match.
                    for (data in AccountManager2.getInstance().lanResourceDatas) {

                        Log.i("AKTools", "index:current:${data.lng_code}")
                        if (data.lng_code.hashCode() == language) {
                            text = data.lng_nativename
                            break
                        }

                    }
                    // A matched entry with a null native name also falls back to lanCode.
                    text ?: lanCode


                }
            }

        }

        @JvmStatic
        fun getTranslateLanCurrentName(context: Context, language: String): String {
            // Keyed by the language code string rather than an integer. "en" and "en-US" share one
            // name, as do "zh-Hans"/"zh-CN" and "zh-Hant"/"zh-HK".
            return when (language) {
                "symbol" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_symbol)
                }
                "zh-Hans" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_zh_CN)
                }
                "zh-Hant" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_zh_HK)
                }
                "en" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_en_US)
                }
                "vi" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_vi_VN)
                }
                "ru-RU" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_ru_RU)
                }
                "ar-AE" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_ar_AE)
                }
                "de-DE" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_de_DE)
                }
                "en-US" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_en_US)
                }
                "es-ES" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_es_ES)
                }
                "fr-FR" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_fr_FR)
                }
                "id-ID" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_id_ID)
                }
                "ja-JP" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_ja_JP)
                }
                "pt-BR" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_pt_BR)
                }
                "vi-VN" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_vi_VN)
                }
                "zh-CN" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_zh_CN)
                }
                "zh-HK" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_zh_HK)
                }
                "zh-TW" -> {
                    ResourceUtils.getString(context, R.string.lng_langname_zh_TW)
                }
                else -> {
                    // Unknown codes try only the server string and return "" when it is absent.
                    // Unlike getLanCurrentName, there is no lanCode fallback.
                    var serverString = ""
                    if (AKApplication.serverStrings != null) {
                        val key = "lng_langname_${language.replace("-", "_")}"
                        serverString = AKApplication.serverStrings.getServerString(key) ?: ""
                    }
                    serverString
                }
            }

        }

        /**
         * 获取用户选择的语言名称
         * */
        @JvmStatic
        fun getChoseLanName(context: Context, language: Int): String {
            // Id 0 means the system language. Otherwise the id is looked up in the map from
            // getIntegerStringHashMap, and the code found there picks a multilingual_* resource.
            val integerStringHashMap = getIntegerStringHashMap()
            var languageName: String = ""
            //说明用户选择的语言是默认的系统的语言
            if (language == 0) {
                languageName = ResourceUtils.getString(context, R.string.multilingual_sys)
            } else if (integerStringHashMap!!.containsKey(language)) {

                when (integerStringHashMap[language]) {
                    "zh-Hans" -> {
                        languageName = ResourceUtils.getString(context, R.string.multilingual_cn)
                    }
                    "zh-Hant" -> {
                        languageName = ResourceUtils.getString(context, R.string.multilingual_scn)
                    }
                    "en" -> {
                        languageName = ResourceUtils.getString(context, R.string.multilingual_en)
                    }
                    "vi" -> {
                        languageName = ResourceUtils.getString(context, R.string.multilingual_vi)
                    }
                    "ar-AE" -> {
                        languageName = ResourceUtils.getString(context, R.string.multilingual_ar)
                    }
                    "es-ES" -> {
                        languageName = ResourceUtils.getString(context, R.string.multilingual_es)
                    }
                    "fr-FR" -> {
                        languageName = ResourceUtils.getString(context, R.string.multilingual_fr)
                    }
                    "id-ID" -> {
                        languageName = ResourceUtils.getString(context, R.string.multilingual_id)
                    }
                    "ja-JP" -> {
                        languageName = ResourceUtils.getString(context, R.string.multilingual_ja)
                    }
                    "pt-BR" -> {
                        languageName = ResourceUtils.getString(context, R.string.multilingual_pt)
                    }
                    "ru-RU" -> {
                        languageName = ResourceUtils.getString(context, R.string.multilingual_ru)
                    }
                }
            }
            if (languageName.isNotEmpty()) {
                return languageName
            }


            // Ids not resolved above are matched by hash against the downloaded language list, as
            // in getLanCurrentName.
            val lanResourceDatas = AccountManager2.getInstance().lanResourceDatas
            lanResourceDatas.forEach {
                Log.i("AKTools", "index:current:${it.lng_code}")
                if (it.lng_code.hashCode() == language) {
                    // The forEach lambda is inline, so this return exits getChoseLanName itself. A
                    // null native name yields the English label.
                    return it.lng_nativename ?: ResourceUtils.getString(context, R.string.multilingual_en)
                }
            }
            // No match anywhere gives the English label, never an empty string.
            return ResourceUtils.getString(context, R.string.multilingual_en)
        }

        /**
         * Builds a new map on each call and always returns it non-null. LinkedHashMap keeps the
         * keys in the order 1, 2, 3.
         */
        @JvmStatic
        fun getIntegerStringHashMap(): LinkedHashMap<Int, String>? {
            val integerStringHashMap = LinkedHashMap<Int, String>()
            integerStringHashMap[1] = "zh-Hans"
            integerStringHashMap[2] = "zh-Hant"
            integerStringHashMap[3] = "en"
            return integerStringHashMap
        }

        /**
         * des 举报服务器返回的代码
         * */
        /** The report types, in the order of the complain_submit_1..8 texts. */
        val complainTypes = arrayOf("cheat", "gamble", "porn", "violent", "politic", "tort", "masquerade", "other")

        /**
         * Maps a server report type to its localized label by its position in complainTypes. For
         * example, "porn" is index 2, which gives complain_submit_3.
         */
        @JvmStatic
        fun getStrForComplaint(des: String, c: Context?): String {
            val strIds = arrayOf(R.string.complain_submit_1,
                    R.string.complain_submit_2,
                    R.string.complain_submit_3,
                    R.string.complain_submit_4,
                    R.string.complain_submit_5,
                    R.string.complain_submit_6,
                    R.string.complain_submit_7,
                    R.string.complain_submit_8)
            val types = complainTypes

            val i = types.indexOf(des)
            return if (i >= 0 && types.size > i) {
                // The context must be non-null whenever des is a known type. Unknown types return
                // des unchanged and never touch the context.
                c!!.getString(strIds[i])
            } else {
                des
            }
        }


        /**
         * 获取新的举报对应的类型
         * */
        @JvmStatic
        fun getStrForNewComplaint(context: Context, type: String): String {
            var des = ""
            try {
                // The type must be a decimal integer. Otherwise toInt throws, the catch swallows
                // it, and des stays empty.
                des = AkeyChatUtils.getLocalErrorByReturnCode(type.toInt(), "", "lng_report_type_")
            } catch (e: Throwable) {
                // 解析失败时使用默认类型
            }
            // An empty result from a parse failure or the lookup falls back to the
            // lng_report_type_8 label.
            return if (TextUtils.isEmpty(des))
                ResourceUtils.getString(context, R.string.lng_report_type_8)
            else
                des
        }

        @JvmStatic
        fun getUnreadNum(unreadNum: Long): String {
            return if (unreadNum < 1000) {
                "$unreadNum"
            } else {
                val valueNum = BigDecimal(unreadNum)
                val radix = BigDecimal(1000)

                // Divides by 1000 to one decimal place, always rounding away from zero. For
                // example, 1234 gives "1.3K", 1001 gives "1.1K" and 1000 gives "1.0K". Below 1000
                // the plain number is shown.
                valueNum.divide(radix, 1, RoundingMode.UP).toPlainString() + "K"
            }
        }

        /**
         * Builds and shows the cancel dialog, wires the request and submit buttons, and resumes a
         * countdown from an earlier request for the same ids. The caller's callback runs on the UI
         * thread after every submit reply.
         */
        @SuppressLint("CheckResult")
        @JvmStatic
        fun cancelComplaint(
            phone: String,
            list: MutableList<String>,
            context: Activity,
            isBat: Boolean = false,
            one: (response: Akeychat.CanceledComplainResponse) -> Unit
        ): Disposable? {
            //非批量时只取第一条，批量时拼接全部id
            var iq: String = if (!isBat) {
                // The list must not be empty, because list[0] throws for an empty list.
                list[0]
            } else {
                // Ids are joined with no separator; for example, ["a1","b2"] gives "a1b2". The
                // result serves only as the map key and as the fallback submit id. The bulk IQ
                // itself gets the list.
                val builder = StringBuilder()
                list.forEach { builder.append(it) }
                builder.toString()
            }
            Log.debug(context.localClassName, "iq is $iq")
            val dialog = AKeyDialog(context)
            val view = context.layoutInflater.inflate(R.layout.complaint_submit_layout, null)
            val btn = view.findViewById<TextView>(R.id.btn)
            val code = view.findViewById<EditText>(R.id.code)
            var strCcId: String = ""
            // The country data only formats the phone number shown in the dialog.
            val countryBeanByPhone = AccountManager2.getInstance().getCountryBeanByPhone(phone)
            run {
                val tv_phone = view.findViewById<TextView>(R.id.phone)

                val sb = StringBuilder()
                sb.append(ResourceUtils.getString(context, R.string.ca_phone))
                        .append(AkeyChatUtils.newShowPhone(phone, countryBeanByPhone))
                tv_phone.text = sb.toString()
            }


            // Starts the countdown at once on the main thread, then does the network work in
            // doAsync so the UI thread never waits on sendIQDirectly.
            btn.setOnClickListener { view ->
                //view is btn
                startCountdown(view as TextView, context)
                context.doAsync {
                    // The time is recorded before sending, so reopening the dialog within the
                    // window resumes the countdown even if the request fails. The req field starts
                    // empty.
                    AccountManager2.getInstance().complaintCodeTimeHashMap[iq] = ComplaintCodeTime(System.currentTimeMillis(), "", iq)
                    try {
                        if (isBat) {//批量
                            val bulkIq = BulkCancelComplaintIQ(list)
                            val response = XMPPConnectionManager.getInstance().sendIQDirectly(bulkIq) as BulkCancelComplaintIQ
                            val result1 = response.mResponse!!
                            // A zero return code is success. The request id is stored both in the
                            // map entry, for later dialogs, and in strCcId, which this dialog's
                            // submit handler reads.
                            if (result1.result.returnCode == 0) {
                                if (result1.hasReqid()) {
                                    AccountManager2.getInstance().complaintCodeTimeHashMap[iq]?.let { it.req = result1.reqid }
                                    strCcId = result1.reqid
                                }
                            } else {
                                // A bulk failure shows the server's description as a toast.
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(result1.result.description))
                                Log.e(context.localClassName, "BulkCancelComplaintIQ failed ," + result1)
                            }
                        } else {//单条
                            val cancel = CancelComplaintReqIdIQ(iq)
                            val response = XMPPConnectionManager.getInstance().sendIQDirectly(cancel) as CancelComplaintReqIdIQ
                            val result = response.getmResponse()
                            Log.i(context.localClassName, "result is $result")
                            // A non-zero code for a single id is only logged; no toast appears.
                            if (result.result.returnCode == 0) {
                                if (result.hasReqid()) {
                                    AccountManager2.getInstance().complaintCodeTimeHashMap[iq]?.let { it.req = result.reqid }
                                    strCcId = result.reqid
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.i(context.localClassName, "$isBat CancelComplaintIQ failed,${e.message}")
                        e.printStackTrace()
                        // Any exception, including a failed cast of the reply, shows a generic
                        // failure toast.
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.add_new_user_failure)))
                    }
                }

            }
            // Runs while the dialog is built. It lets a reopened dialog reuse the earlier request
            // id and continue the countdown rather than allowing an immediate new request.
            if (AccountManager2.getInstance().complaintCodeTimeHashMap.containsKey(iq)) {
                val value = AccountManager2.getInstance().complaintCodeTimeHashMap[iq]!!
                val time = System.currentTimeMillis() - value.time
                // Elapsed milliseconds are truncated to whole seconds. For example, 12,500 ms
                // gives 12, so the countdown resumes at 48. Entries older than 59 s are dropped
                // and the button starts enabled.
                if (time <= 59000L) {
                    strCcId = value.req
                    startCountdown(btn, context, 60 - (time / 1000).toInt())
                } else {
                    AccountManager2.getInstance().complaintCodeTimeHashMap.remove(iq)
                }
            }


            // Any dismissal, whether by cancel, success or error, re-enables the button and
            // disposes the shared countdown.
            dialog.setOnDismissListener { dialogInterface ->
                onCountdownDismissed(btn, dialogInterface)
            }

            view.findViewById<TextView>(R.id.cancel).setOnClickListener { v -> dismissDialog(dialog, v) }
            val errorHint = view.findViewById<TextView>(R.id.error_hint)

            val submit = view.findViewById<Button>(R.id.submit)
            // An empty code is ignored without a request. Otherwise the code is read and sent in
            // the background.
            submit.setOnClickListener { view ->
                val codeText = code.text
                //view is submit
                if (codeText == null || codeText.isEmpty()) return@setOnClickListener
                context.doAsync {
                    try {
                        // Prefers the request id returned by the server. Without one it falls back
                        // to the joined ids.
                        val cancelComplaintSubmitIQ = CancelComplaintSubmitIQ(if (strCcId.isNotEmpty()) strCcId else iq, codeText.toString())
                        val response = XMPPConnectionManager.getInstance().sendIQDirectly(cancelComplaintSubmitIQ) as CancelComplaintSubmitIQ
                        val complainResponse = response.getmResponse()
                        val result = complainResponse.result
                        context.runOnUiThread {
                            // Code 0 or 20113 hides the hint and closes the dialog, and 20112 only
                            // closes it. Any other code keeps the dialog open and shows the server
                            // description under the input.
                            if (result.returnCode == 0 || result.returnCode == 20113) {
                                errorHint.gone()
                                dialog.dismiss()
                            } else if (result.returnCode == 20112) {
                                dialog.dismiss()
                            } else {
                                errorHint?.let {
                                    it.visible()
                                    it.text = result.description
                                }
                            }
                            // Runs after every branch above, so the caller sees the reply whether
                            // or not the dialog closed.
                            one(complainResponse)
                        }
                    } catch (e: Exception) {
                        //这里的话是直接中断弹框
                        context.runOnUiThread { dialog.dismiss() }
                        // A failed submit has already closed the dialog and now shows the generic
                        // failure toast.
                        Log.e(context.localClassName, "CancelComplaintSubmitIQ failed error is ${e.message}")
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.add_new_user_failure)))
                    }
                }
            }
            // The hint stays hidden until a submit returns an unhandled code.
            errorHint.gone()
            dialog.setContentView(view)
            dialog.setViewWidth(270)
            dialog.show()
            // Returns the shared subscription as it stands now. That is the resumed countdown if
            // one started above, otherwise whatever earlier call last set it, or null.
            return countdownDisposable
        }

        /**
         * Only resets the button; the dialog argument is not used.
         */
        private fun onCountdownDismissed(v: TextView, dia: DialogInterface) {
            resetVerifyButton(v)
        }

        /**
         * The clicked view is not used.
         */
        private fun dismissDialog(dialog: AKeyDialog, v: View) {
            dialog.dismiss()
        }

        /**
         * 重置button状态
         * */
        private fun resetVerifyButton(view: TextView) {
            // Stops the shared countdown, if any, before the label and enabled state are restored.
            countdownDisposable?.dispose()
            view.text = ResourceUtils.getString(view.context, R.string.get_verify_code)
            view.isEnabled = true
        }

        @JvmStatic
        fun getStrangerList(
            strangerInfos: List<Akeychat.StrangerInfo>
        ): List<ContentValues> = runBlocking(Dispatchers.Default) {
            // Builds each row in its own coroutine on the Default dispatcher, blocking the caller
            // until all finish. awaitAll keeps the input order, and entries that produce null are
            // dropped.
            strangerInfos.map { data ->
                async { UserManager.getInstance().generateAStrangerToSave(data) }
            }.awaitAll().filterNotNull()
        }

        @JvmStatic
        fun getGroupList(
            roomInfos: List<Akeychat.MucRoomInfo>,
            set: HashSet<String>,
            isReset: Boolean
        ): List<ContentValues> =
                runBlocking(Dispatchers.Default) {
                    // isReset picks generateGroupInfoWithSet, which gets the set. Otherwise the
                    // set is ignored. In both cases results keep input order and nulls are
                    // removed.
                    val r = if (!isReset) {
                        roomInfos.map { s ->
                            async { GroupManager.getInstance().generateGroupInfo(s) }
                        }.awaitAll().filterNotNull()
                    } else {
                        roomInfos.map { s ->
                            async {
                                GroupManager.getInstance().generateGroupInfoWithSet(s, set)
                            }
                        }.awaitAll().filterNotNull()
                    }
                    return@runBlocking r
                }

        @SuppressLint("CheckResult")
        private fun startCountdown(obtainSMSCode: TextView, activity: Activity, s: Int = 60) {


            // Overwrites the shared counter, so a new countdown restarts the count for every
            // caller.
            countdownSeconds = s
            obtainSMSCode.isEnabled = false
            obtainSMSCode.text = ResourceUtils.getString(activity, R.string.get_sms_again, countdownSeconds)
            // interval fires at once and then each second. Each tick sleeps one second on an io
            // thread, then decrements and emits the counter, so starting at 60 the label shows 59,
            // 58, … down to 0.
            countdownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                    .observeOn(Schedulers.io())
                    .map({
                        Thread.sleep(1000)
                        countdownSeconds--
                        countdownSeconds
                    }).observeOn(AndroidSchedulers.mainThread())

                    .subscribe {
                        // At zero the label and enabled state are restored, and resetVerifyButton
                        // disposes this subscription so no further ticks arrive.
                        if (it == 0) {
                            obtainSMSCode.text = ResourceUtils.getString(activity, R.string.get_verify_code)
                            obtainSMSCode.isEnabled = true
                            resetVerifyButton(obtainSMSCode)
                        } else {
                            obtainSMSCode.text = ResourceUtils.getString(activity, R.string.get_sms_again, it)
                        }
                    }
        }

        // 将整数 IP 地址转换为点分十进制字符串格式
        @JvmStatic
        fun intToIp(ip: Int): String {
            // Reverses the bytes before writing them big-endian, so the int's least significant
            // byte becomes the first octet. For example, 0x04030201 gives octets 1, 2, 3, 4.
            val addr = ByteBuffer.allocate(4).putInt(Integer.reverseBytes(ip)).array()
            return InetAddress.getByAddress(addr).hostAddress
        }

        // 删除字符串开头的所有零，直到遇到非零字符
        @JvmStatic
        fun removeLeadingZeros(a: String): String {
            if (a.isEmpty()) return ""
            var start = 0
            while (start < a.length && a[start] == '0') {
                start++
            }
            // 如果start等于a的长度，说明所有字符都是零
            val result = if (start < a.length) a.substring(start) else ""
            return result.ifEmpty { "" }
        }
    }
}
