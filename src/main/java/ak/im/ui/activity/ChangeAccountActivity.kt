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
import ak.im.res.ColorRes
import ak.im.res.IdRes2
import ak.im.res.LayoutRes
import ak.im.res.StringRes

class ChangeAccountActivity : SlideBaseActivity() {
    var accountListAdapter: AccountListAdapter? = null

    var currentAccount: ArrayList<AccountInfo> = ArrayList()

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onManagerClicked(view: View) {
        // Switches the label between edit and complete. setDelete is called on every tap,
        // whichever way the label goes.
        if (findViewById<CustomTextView>(IdRes2.manager).text == ResourceUtils.getString(context, StringRes.emoticon_add_edit))
            findViewById<CustomTextView>(IdRes2.manager).text = ResourceUtils.getString(context, StringRes.complete)
        else
            findViewById<CustomTextView>(IdRes2.manager).text = ResourceUtils.getString(context, StringRes.emoticon_add_edit)
        accountListAdapter?.setDelete()
    }

    private fun onManagerIconClicked(view: View) {
        findViewById<ImageView>(IdRes2.manager_i).gone()
        findViewById<CustomTextView>(IdRes2.manager).visible()
        accountListAdapter?.setDelete()
        findViewById<CustomTextView>(IdRes2.manager).isFocusable = true
        findViewById<CustomTextView>(IdRes2.manager).isSelected = true
        // Focus is requested in a posted task, so it runs after the visibility and focusable
        // changes are applied.
        findViewById<CustomTextView>(IdRes2.manager).post { focusManagerInput() }
    }

    private fun focusManagerInput() {
        findViewById<CustomTextView>(IdRes2.manager).requestFocus()
    }

    fun init() {
        // accountInfos must not be empty here, or index 0 throws. The first entry takes the
        // signed-in user's thumbnail.
        AccountManager2.getInstance().accountInfos[0].headUrl = UserManager.getInstance().userMe.headImgThumb
        currentAccount.clear()
        val deleteAccounts = ArrayList<AccountInfo>()
        AccountManager2.getInstance().accountInfos.forEach { ai: AccountInfo ->
            Log.i("lwxcout", "" + ai)
            // 未保存密码或密码为空的账号不在列表中显示
            if (ai.savePwdTag == 0 || (ai.pwd == null || ai.pwd.isEmpty()))
                deleteAccounts.add(ai)
        }
        // Copy every account, then remove the ones collected above. The shown list keeps only
        // accounts with a saved, non-empty password.
        currentAccount.addAll(AccountManager2.getInstance().accountInfos)
        if (deleteAccounts.size > 0) {
            currentAccount.removeAll(deleteAccounts)
        }
        findViewById<CustomTextView>(IdRes2.back).setOnClickListener { view -> onBackClicked(view) }
        findViewById<CustomTextView>(IdRes2.manager).setOnClickListener { view -> onManagerClicked(view) }
        findViewById<ImageView>(IdRes2.manager_i).setOnClickListener { view -> onManagerIconClicked(view) }
        // A blank AccountInfo is appended after the real accounts, so the adapter always gets at
        // least one row.
        currentAccount.add(AccountInfo())
        accountListAdapter = AccountListAdapter(this, currentAccount)
        findViewById<RecyclerView>(IdRes2.list).adapter = accountListAdapter
        findViewById<RecyclerView>(IdRes2.list).layoutManager = LinearLayoutManager(this)
        // Dividers are 1dp high and inset 63dp from the left.
        findViewById<RecyclerView>(IdRes2.list).addItemDecoration(RecyclerViewItemDecoration(this, ColorRes.white_ee, dip(1)).apply { setMarginLeft(dip(63)) })

    }

    fun showDeleteDialog(pos: Int, accountInfo: AccountInfo) {
        iBaseActivity.showAlertDialog(ResourceUtils.getString(context, StringRes.account_delete_dialog), { onDeleteConfirmed(accountInfo, pos, it) }, { onDeleteCancelled(it) })
    }

    /**
     * pos indexes currentAccount, so it must match the adapter position of ai.
     */
    private fun onDeleteConfirmed(ai: AccountInfo, pos: Int, view: View) {
        AccountManager2.getInstance().deleteAccount(ai)
        currentAccount.removeAt(pos)
        accountListAdapter?.notifyItemRemoved(pos)
        // Rows after pos shift up by one, so their bound positions are refreshed.
        accountListAdapter?.notifyItemRangeChanged(pos, currentAccount.size)
        iBaseActivity.dismissAlertDialog()
        // Deleting the account of the signed-in user, where its unitId equals the user's name,
        // also runs securityExit.
        if (UserManager.getInstance().userMe.name == ai.unitId)
            AkeyChatUtils.securityExit(this, iBaseActivity, false)
    }

    private fun onDeleteCancelled(view: View) {
        iBaseActivity.dismissAlertDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_change_account)
        init()
        doAsync {
        }
    }
}
