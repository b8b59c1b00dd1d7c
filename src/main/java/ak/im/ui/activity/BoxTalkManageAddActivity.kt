/*
 * Collects a new member's name, account, password, phone and sex, then posts them as an "add"
 * request to the box member API. onCreate sets the default country and attaches one text watcher
 * to the four inputs; the watcher clears the error texts and enables the add button only when all
 * four are non-empty. Pressing add runs checkData. checkData stops at the first bad field, paints
 * it red and records it in currentView; if all fields pass, it calls addMember. tempCode and
 * tempRegion come from onCreate defaults or from onActivityResult, and addMember reads them.
 * Results arrive on the main thread: success broadcasts MemberAddedEvent and closes the screen,
 * and failures show a dialog, a field error or a toast.
 */
package ak.im.ui.activity

import ak.im.module.BoxMemberListBean
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanCheckBox
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import ak.im.event.MemberAddedEvent
import ak.im.R
import ak.im.utils.IdCardUtils
import app.network.ApiService
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import java.util.regex.Pattern

//a盒添加成员
class BoxTalkManageAddActivity:BoxTalkManagerBaseActivity() {
    /**
     * The last field painted red by setErrorColor; the watcher turns it back to black on the next
     * edit but keeps the reference.
     */
    var currentView: EditText? =null
    /**
     * Country name, code and region are shared by the onCreate defaults, onActivityResult and
     * addMember; they stay empty until onCreate sets them.
     */
    var tempName = ""
    var tempCode = ""
    var tempRegion = ""
    /**
     * Shows a progress dialog that only handleAddResult or onAddMemberError dismiss; the
     * subscription is not stored, so the lint check is suppressed.
     */
    @SuppressLint("CheckResult")
    fun addMember(name: String, akey: String, pwd: String,phone: String, sex: String){
        iBaseActivity.showPGDialog("")
        val map = HashMap<String,Any>()
        // The phone is sent twice: combined with the country code under "mobile", and with leading
        // zeros removed under "nn"; any spaces checkData ignored are still in it here.
        map["mobile"] = AkeyChatUtils.getWholePhone(tempCode, phone)
        map["akeyid"] = akey
        map["name"] = name
        map["sex"] = sex
        map["password"] = pwd
        map["cc"] = tempRegion
        map["ccc"] = tempCode
        map["nn"] = AKTools.removeLeadingZeros(phone)
        // The request runs on the io scheduler and is observed on the main thread, so the handlers
        // can touch views directly.
        AkeyChatUtils.boxtalkBaseApi().create(ApiService::class.java)
                .boxMemberManager(AccountManager2.getInstance().accessToken,"add",map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({this.handleAddResult(this, it)}, {this.onAddMemberError(this, it)})
    }
    /**
     * Checks run in a fixed order (name, account, password, phone) and return at the first
     * failure, so only one field is marked at a time.
     */
    fun checkData(){
        val name = findViewById<ClearEditText>(R.id.input_name).text.toString()
        // An over-long name is only recoloured; no error text is set for it.
        if(name.length>15){
            setErrorColor(findViewById<ClearEditText>(R.id.input_name))
            return
        }
        // The account must start with a letter, followed by 5 to 255 letters, digits, '.', '_' or
        // '@', for 6 to 256 characters in all. "a12345" passes, "abcde" is too short, and "1abcde"
        // fails because it starts with a digit.
        val regex = "^[a-zA-Z][A-Za-z0-9._@]{5,255}$"
        val patternSpace = Pattern.compile(regex)
        val account = findViewById<ClearEditText>(R.id.input_account).text.toString()
        val matcher = patternSpace.matcher(account)
        if(!matcher.matches()){
            findViewById<CustomTextView>(R.id.error_account).text = ResourceUtils.getString(context,R.string.modify_asim_id_hint,"6-256")
            setErrorColor(findViewById<ClearEditText>(R.id.input_account))
            return
        }
        val pwd = findViewById<ClearEditText>(R.id.codeInput).text.toString()
        // A result above zero from checkAKPwd counts as a failure; zero passes.
        if(AKTools.checkAKPwd(pwd)>0){
            findViewById<CustomTextView>(R.id.error_pwd).text = ResourceUtils.getString(context,R.string.box_add_2)
            setErrorColor(findViewById<ClearEditText>(R.id.codeInput))
            return
        }
        val phone = findViewById<ClearEditText>(R.id.input_phone).text.toString()
        // Whitespace is removed only for this check, so "138 0000 0000" is tested as
        // "13800000000".
        if(!IdCardUtils.isMobileNumberNew(phone.replace("\\s*".toRegex(),""))){
            setErrorColor(findViewById<ClearEditText>(R.id.input_phone))
            findViewById<CustomTextView>(R.id.error_phone).text = ResourceUtils.getString(context,R.string.box_add_3)
            return
        }
        // The sex is female unless the male box is checked; onMaleClick and onFemaleClick keep the
        // two boxes mutually exclusive.
        val sex = if(findViewById<LanCheckBox>(R.id.male).isChecked) "male" else "female"
        addMember(name,account,pwd,phone, sex)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 25 with RESULT_OK and data is handled. All three extras must be
        // non-empty; otherwise the previous country stays in place.
        if (resultCode == Activity.RESULT_OK && requestCode==25&&data!=null) {
            val name = data.getStringExtra("countryName") ?: ""
            val number = data.getStringExtra("countryNumber") ?: ""
            val region = data.getStringExtra("countryRegion") ?: ""
            if (name.isNotEmpty() && number.isNotEmpty() && region.isNotEmpty()) {
                tempName = name
                tempCode = number
                tempRegion = region
                findViewById<CustomTextView>(R.id.country_code).text = tempCode
                findViewById<CustomTextView>(R.id.country_name).text = tempName
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage_add)
        AKTools.addClickListenerForPasswordSwitch(findViewById<ClearEditText>(R.id.codeInput), findViewById<ImageView>(R.id.displayHideSwitch))
        findViewById<ImageView>(R.id.mIVBack).setOnClickListener {
            onBackClick(this,it)
        }
        val watcher: TextWatcher =object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                findViewById<CustomTextView>(R.id.error_phone).text = ""
                findViewById<CustomTextView>(R.id.error_account).text = ""
                findViewById<CustomTextView>(R.id.error_pwd).text = ""
                // Any edit to any of the four fields clears all error texts and re-evaluates
                // whether add is enabled.
                findViewById<CustomTextView>(R.id.add).isEnabled =
            findViewById<ClearEditText>(R.id.input_name).text.isNotEmpty()
                && findViewById<ClearEditText>(R.id.input_account).text.isNotEmpty()
                && findViewById<ClearEditText>(R.id.codeInput).text.isNotEmpty()
                && findViewById<ClearEditText>(R.id.input_phone).text.isNotEmpty()
                currentView?.setTextColor(resources.getColor(R.color.black_33))
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
        findViewById<ClearEditText>(R.id.input_name).addTextChangedListener(watcher)
        findViewById<ClearEditText>(R.id.input_account).addTextChangedListener(watcher)
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(watcher)
        findViewById<ClearEditText>(R.id.input_phone).addTextChangedListener(watcher)
        findViewById<CustomTextView>(R.id.add).setOnClickListener {
            onAddClick(this,it)
        }
        findViewById<LanCheckBox>(R.id.male).setOnClickListener {
            onMaleClick(this,it)
        }
        findViewById<LanCheckBox>(R.id.female).setOnClickListener {
            onFemaleClick(this,it)
        }
        // Default country used until a selection comes back through onActivityResult.
        tempName = ResourceUtils.getString(context,R.string.china_name)
        tempCode = "86"
        tempRegion = "CN"
        findViewById<LinearLayout>(R.id.country_layout).setOnClickListener {
            onCountryClick(this,it)
        }
        findViewById<CustomTextView>(R.id.country_code).text = tempCode
        findViewById<CustomTextView>(R.id.country_name).text = tempName
    }

    fun setErrorColor(v: EditText){
        v.setTextColor(resources.getColor(R.color.red))
        currentView = v
    }

    /**
     * Errors for "name" and "akeyid" appear under the account field; every other field value,
     * including unknown ones, goes under the phone field.
     */
    fun showErrorByField(field: String, error: String){
        if(field=="name"||field=="akeyid")findViewById<CustomTextView>(R.id.error_account).text = error
        else findViewById<CustomTextView>(R.id.error_phone).text = error
    }

    /**
     * A return_code of 0 is success. 50332202 opens a dialog whose first action opens the help
     * page and whose second closes the dialog. Any other code is routed by errorfield.
     */
    private fun handleAddResult(activity: BoxTalkManageAddActivity, bean: BoxMemberListBean) {
        activity.iBaseActivity.dismissPGDialog()
        if(bean.return_code==0){
            EventBusUtils.sendEvent(MemberAddedEvent())
            activity.finish()
        }else if(bean.return_code==50332202){
            activity.iBaseActivity.showAlertDialog(
                    ResourceUtils.getString(activity.context, R.string.box_add_4),
                    ResourceUtils.getString(activity.context, R.string.box_add_5),
                    ResourceUtils.getString(activity.context, R.string.know),
                    { view -> openExpansionHelp(activity,view) },
                    { view -> dismissAlertDialog3(activity,view) })
        }else activity.showErrorByField(bean.errorfield,bean.description)
    }

    /**
     * Opens WebViewActivity with purpose "Expansion-box"; the alert dialog is left open behind it.
     */
    private  fun openExpansionHelp(activity: BoxTalkManageAddActivity,view: View){
        val intent=Intent(activity, WebViewActivity::class.java)
        intent.putExtra("purpose","Expansion-box")
        activity.startActivity(intent)
    }

    private fun dismissAlertDialog3(activity: BoxTalkManageAddActivity,view: View) {
        activity.iBaseActivity.dismissAlertDialog()
    }

    /**
     * Any error from the request stream ends here; the progress dialog is dismissed, so the user
     * can retry.
     */
    private fun onAddMemberError(activity: BoxTalkManageAddActivity, it: Throwable) {
        activity.iBaseActivity.dismissPGDialog()
        activity.iBaseActivity.showToast(ResourceUtils.getString(activity.context, R.string.box_add_6))
        it.printStackTrace()
    }


    private fun onBackClick(activity: BoxTalkManageAddActivity, view: View) {
        activity.finish()
    }

    private fun onAddClick(activity: BoxTalkManageAddActivity, view: View) {
        activity.checkData()
    }

    private fun onMaleClick(activity: BoxTalkManageAddActivity, view: View) {
        activity.findViewById<LanCheckBox>(R.id.male).isChecked=true
        activity.findViewById<LanCheckBox>(R.id.female).isChecked=false
    }

    private fun onFemaleClick(activity: BoxTalkManageAddActivity, view: View) {
        activity.findViewById<LanCheckBox>(R.id.female).isChecked=true
        activity.findViewById<LanCheckBox>(R.id.male).isChecked=false
    }

    /**
     * Passes the current code and name to the selection screen; the chosen country comes back
     * through onActivityResult.
     */
    private fun onCountryClick(activity: BoxTalkManageAddActivity, view: View) {
        AkeyChatUtils.startSelectCountry(activity,activity.tempCode,activity.tempName)
    }
}
