/*
 * Lets the user choose how long a saved password stays valid: never (0), 7 days, 30 days or
 * forever (-1). Each click handler stores the choice in savedValidDays and redraws the four check
 * icons with updateSelection. It then asks AccountManager2 to update the value on a background
 * thread and writes the account info to storage. A failed update restores the manager's current
 * value and redraws. When the login category is 3 or 4, the rows are disabled, a hint is shown and
 * the selected icon differs.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AccountManager2
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.doAsync
import ak.im.R

class PwdValidDateActivity : SlideBaseActivity() {

    private var titleBackView: TextView? = null
    private var neverView: View? = null
    private var sevenDaysView: View? = null
    private var thirtyDaysView: View? = null
    private var foreverView: View? = null
    /**
     * Days value of the current choice; 0, 7, 30 and -1 map to the four rows.
     */
    private var savedValidDays: Int = 0


    /**
     * 持久化保存时间
     */
    private fun persistPwdValidDate() {
        // Copies the manager's set date and valid-date tag into the first account entry before
        // saving, so accountInfos must hold at least one entry.
        val m1 = AccountManager2.getInstance()
        m1.accountInfos[0].savePwdData = m1.getmPwdSetDate()
        m1.accountInfos[0].savePwdTag = m1.pwdSaveValidDate
        m1.saveAccountInfos()
    }

    /**
     * When this is true, onCreate disables every row and updateSelection uses a different selected
     * icon.
     */
    private fun isPwdValidDateLocked(): Boolean {
        return AccountManager2.getInstance().loginCategory == 3
                || AccountManager2.getInstance().loginCategory == 4
    }


    private fun checkNeedSavePassword() {
        doAsync { }
    }

    private fun onBackClick(v: View) {
        finish()
    }


    /**
     * Marks exactly one of the four icons. Any value other than 0, 7, 30 and -1 falls to else and
     * marks the never row, e.g. 15 shows as never.
     */
    private fun updateSelection(pwdValidDay: Int) {
        val selectedIcon = if (isPwdValidDateLocked()) R.drawable.ic_unselected_2 else R.drawable.ic_user_selected
        val unselectedIcon = R.drawable.ic_user_unselect
        val ivNever = find<ImageView>(R.id.iv_1)
        val iv7 = find<ImageView>(R.id.iv_2)
        val iv30 = find<ImageView>(R.id.iv_3)
        val ivForever = find<ImageView>(R.id.iv_4)

        when (pwdValidDay) {
            0 -> {
                ivNever.setImageResource(selectedIcon)
                iv7.setImageResource(unselectedIcon)
                iv30.setImageResource(unselectedIcon)
                ivForever.setImageResource(unselectedIcon)
            }
            7 -> {
                ivNever.setImageResource(unselectedIcon)
                iv7.setImageResource(selectedIcon)
                iv30.setImageResource(unselectedIcon)
                ivForever.setImageResource(unselectedIcon)
            }
            30 -> {
                ivNever.setImageResource(unselectedIcon)
                iv7.setImageResource(unselectedIcon)
                iv30.setImageResource(selectedIcon)
                ivForever.setImageResource(unselectedIcon)
            }
            -1 -> {
                ivNever.setImageResource(unselectedIcon)
                iv7.setImageResource(unselectedIcon)
                iv30.setImageResource(unselectedIcon)
                ivForever.setImageResource(selectedIcon)
            }
            else -> {
                ivNever.setImageResource(selectedIcon)
                iv7.setImageResource(unselectedIcon)
                iv30.setImageResource(unselectedIcon)
                ivForever.setImageResource(unselectedIcon)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun submitPwdValidDate() {
        // The progress dialog is dismissed in both callbacks. The request runs on the io scheduler
        // and its result is observed on the main thread, because the callbacks touch views.
        iBaseActivity.showPGDialog(R.string.waiting_pls)
        val mgr =  AccountManager2.getInstance()
        mgr.updatePwdSaveValidDate(savedValidDays)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    iBaseActivity.dismissPGDialog()
                    // Updates the in-memory account info, then saves it with
                    // persistPwdValidDate.
                    val info = mgr.accountInfos[0]
                    info.savePwdData = mgr.getmPwdSetDate()
                    info.savePwdTag = mgr.pwdSaveValidDate
                    persistPwdValidDate()
                },{
                    iBaseActivity.dismissPGDialog()
                    savedValidDays = mgr.pwdSaveValidDate
                    updateSelection(savedValidDays)
                })
    }


    /**
     * persistPwdValidDate runs right after submitPwdValidDate starts the request, so it saves the
     * manager's values as they are at tap time; the success callback saves again once the server
     * replies.
     */
    fun clickForever(v: View) {
        savedValidDays = -1
        updateSelection(-1)
        submitPwdValidDate()
        checkNeedSavePassword()
        persistPwdValidDate()
    }


    /**
     * Same sequence as the other rows, except that checkNeedSavePassword is not called.
     */
    fun clickNever(v: View) {
        savedValidDays = 0
        updateSelection(0)
        submitPwdValidDate()
        persistPwdValidDate()
    }

    fun clickSeven(v: View) {
        savedValidDays = 7
        updateSelection(7)
        submitPwdValidDate()
        checkNeedSavePassword()
        persistPwdValidDate()
    }


    fun clickThirty(v: View) {
        savedValidDays = 30
        updateSelection(30)
        submitPwdValidDate()
        checkNeedSavePassword()
        persistPwdValidDate()
    }

    /**
     * When locked, the rows are disabled before any choice can be made; the initial selection
     * comes from the manager's stored value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pwd_valid_date)
        titleBackView = find<TextView>(R.id.tv_title_back)
        neverView = find(R.id.rl_never)
        sevenDaysView = find(R.id.rl_7)
        thirtyDaysView = find(R.id.rl_30)
        foreverView = find(R.id.rl_forever)
        val codeHint = find<TextView>(R.id.code_hint)
        if (isPwdValidDateLocked()) {
            neverView!!.isEnabled = false
            sevenDaysView!!.isEnabled = false
            thirtyDaysView!!.isEnabled = false
            foreverView!!.isEnabled = false
            codeHint.visible()
        } else {
            codeHint.gone()
        }
        titleBackView?.setOnClickListener { onBackClick(it) }
        savedValidDays = AccountManager2.getInstance().pwdSaveValidDate
        updateSelection(savedValidDays)
    }
}
