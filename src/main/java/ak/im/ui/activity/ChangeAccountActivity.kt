/*
 * Lists the stored accounts that have a saved password and lets the user delete them. init
 * refreshes the first account's avatar from the current user, copies accountInfos into
 * currentAccount without the filtered-out entries, appends a blank AccountInfo, and binds the list
 * to AccountListAdapter. Tapping the manager text or icon calls setDelete on the adapter.
 * showDeleteDialog asks for confirmation, and confirming deletes the account from AccountManager2
 * and from currentAccount. If the deleted account matches the signed-in user, it then calls
 * securityExit.
 */
package ak.im.ui.activity

import app.adapter.AccountListAdapter
import ak.im.module.AccountInfo
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.UserManager
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.RecyclerViewItemDecoration
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import ak.im.R

class ChangeAccountActivity : SlideBaseActivity() {
    /**
     * Null until init creates it, hence the safe calls in the click handlers.
     */
    var accountListAdapter: AccountListAdapter? = null

    /**
     * Passed to the adapter in init. onDeleteConfirmed edits it by position and then notifies the
     * adapter at that position.
     */
    var currentAccount: ArrayList<AccountInfo> = ArrayList()

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onManagerClicked(view: View) {
        // Switches the label between the edit string and the complete string by comparing its
        // current text. Every click also calls setDelete, whichever label was showing.
        if (findViewById<CustomTextView>(R.id.manager).text == ResourceUtils.getString(context, R.string.emoticon_add_edit))
            findViewById<CustomTextView>(R.id.manager).text = ResourceUtils.getString(context, R.string.complete)
        else
            findViewById<CustomTextView>(R.id.manager).text = ResourceUtils.getString(context, R.string.emoticon_add_edit)
        accountListAdapter?.setDelete()
    }

    /**
     * Hides the icon and shows the text label. Focus is requested through post, so it runs after
     * the label's visibility change has been handled.
     */
    private fun onManagerIconClicked(view: View) {
        findViewById<ImageView>(R.id.manager_i).gone()
        findViewById<CustomTextView>(R.id.manager).visible()
        accountListAdapter?.setDelete()
        findViewById<CustomTextView>(R.id.manager).isFocusable = true
        findViewById<CustomTextView>(R.id.manager).isSelected = true
        findViewById<CustomTextView>(R.id.manager).post { focusManagerInput() }
    }

    private fun focusManagerInput() {
        findViewById<CustomTextView>(R.id.manager).requestFocus()
    }

    fun init() {
        // Requires accountInfos to have at least one entry, because element 0 is read directly.
        // That entry's headUrl is overwritten with the current user's thumbnail.
        AccountManager2.getInstance().accountInfos[0].headUrl = UserManager.getInstance().userMe.headImgThumb
        // Clearing first means running init again does not duplicate the rows.
        currentAccount.clear()
        val deleteAccounts = ArrayList<AccountInfo>()
        AccountManager2.getInstance().accountInfos.forEach { ai: AccountInfo ->
            Log.i("lwxcout", "" + ai)
            // 未保存密码或密码为空的账号不在列表中显示
            if (ai.savePwdTag == 0 || (ai.pwd == null || ai.pwd.isEmpty()))
                // An account is excluded when savePwdTag is 0 or pwd is null or empty.
                deleteAccounts.add(ai)
        }
        currentAccount.addAll(AccountManager2.getInstance().accountInfos)
        if (deleteAccounts.size > 0) {
            currentAccount.removeAll(deleteAccounts)
        }
        findViewById<CustomTextView>(R.id.back).setOnClickListener { view -> onBackClicked(view) }
        findViewById<CustomTextView>(R.id.manager).setOnClickListener { view -> onManagerClicked(view) }
        findViewById<ImageView>(R.id.manager_i).setOnClickListener { view -> onManagerIconClicked(view) }
        // Added after filtering, so this blank entry is always last and is never removed by the
        // password filter.
        currentAccount.add(AccountInfo())
        accountListAdapter = AccountListAdapter(this, currentAccount)
        findViewById<RecyclerView>(R.id.list).adapter = accountListAdapter
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        // Draws a 1dp white_ee divider, inset 63dp from the left edge.
        findViewById<RecyclerView>(R.id.list).addItemDecoration(RecyclerViewItemDecoration(this, R.color.white_ee, dip(1)).apply { setMarginLeft(dip(63)) })

    }

    /**
     * pos is the row index in currentAccount. The confirm lambda captures both pos and
     * accountInfo.
     */
    fun showDeleteDialog(pos: Int, accountInfo: AccountInfo) {
        iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.account_delete_dialog), { onDeleteConfirmed(accountInfo, pos, it) }, { onDeleteCancelled(it) })
    }

    private fun onDeleteConfirmed(ai: AccountInfo, pos: Int, view: View) {
        AccountManager2.getInstance().deleteAccount(ai)
        // Example: with 4 rows, deleting pos 1 leaves 3 rows. notifyItemRangeChanged(1, 3) then
        // rebinds the rows from index 1 onward so their positions stay correct.
        currentAccount.removeAt(pos)
        accountListAdapter?.notifyItemRemoved(pos)
        accountListAdapter?.notifyItemRangeChanged(pos, currentAccount.size)
        iBaseActivity.dismissAlertDialog()
        // Compares the current user's name with the deleted account's unitId. On a match,
        // securityExit is called with false.
        if (UserManager.getInstance().userMe.name == ai.unitId)
            AkeyChatUtils.securityExit(this, iBaseActivity, false)
    }

    private fun onDeleteCancelled(view: View) {
        iBaseActivity.dismissAlertDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_account)
        // init runs after setContentView, because every findViewById it uses needs the layout in
        // place.
        init()
        doAsync {
        }
    }
}
