/*
 * Shows one group's members, either the whole roster (searchable, with an add button for owners
 * and managers) or only its special-attention users (with a button to view their messages).
 * onCreate resolves the group from the "aim_group" extra and picks the mode from
 * "display_whole_group_member". sortData then rebuilds listData from the group, puts the owner and
 * managers first, and copies the result into allListData. It then calls init, which rewires the
 * views and the adapter. Search filters a copy of allListData off the main thread, and EventBus
 * events about the same group repeat the whole rebuild.
 */
package ak.im.ui.activity

import app.adapter.MemberListAdapter

import ak.im.event.CodeHolder
import ak.im.event.NameEvent
import ak.im.module.Group
import ak.im.module.GroupUser
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.GroupUserComparator
import ak.im.utils.Log
import ak.im.utils.ResourceUtils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_member_list.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.dip

import java.util.Locale

class NewGroupMemberListActivity : SlideBaseActivity() {
    /**
     * Set in onCreate, which finishes the activity when it is null, so the later uses with !!
     * assume a group was found.
     */
    var mGroup: Group? = null
    var memberAdapter: MemberListAdapter? = null
    /**
     * Starts true, but onCreate overwrites it with an extra that defaults to false, so a missing
     * extra gives the attention view.
     */
    var isMember: Boolean = true //是否显示群成员,不然就是特别关注
    /**
     * Rows shown right now; it is always cleared and refilled in place, never replaced, so it
     * stays the same list object that init hands to the adapter.
     */
    var listData = arrayListOf<GroupUser>()
    /**
     * Unfiltered, already-sorted snapshot taken in sortData; each search starts from a copy of it,
     * so search results keep the owner-first order.
     */
    var allListData = arrayListOf<GroupUser>()
    /**
     * init runs again after every sortData, and without this flag each run would add one more
     * watcher, each calling searchMembers.
     */
    private var searchWatcherAdded = false
    companion object {
    }

    /**
     * Runs at the end of every sortData, building a new adapter over listData; setOnClickListener
     * replaces the earlier listeners, so only the text watcher needs the guard.
     */
    private fun init() {
        val group = mGroup!!
        val isManager = group.isOwnerOrManager(UserManager.getInstance().userMe.jid)
        back.setOnClickListener {
            finish()
        }
        title_txt.text = ResourceUtils.getString(context,if(isMember) R.string.group_member else R.string.specail_attention)
        ll_search.visibility = if (isMember) {
            View.VISIBLE
        } else {
            View.GONE
        }
        add_member.visibility = if (isMember && isManager) {
            View.VISIBLE
        } else {
            View.GONE
        }
        bottom_layout.visibility = if(isMember)
            View.GONE else View.VISIBLE
        memberAdapter = MemberListAdapter(this, listData, mGroup!!, isMember)
        recycle_view.adapter = memberAdapter
        recycle_view.layoutManager = LinearLayoutManager(this)
        ll_search.setOnClickListener {
            search_text.requestFocusFromTouch()
            search_text.performClick()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(search_text, 0)
        }
        if (!searchWatcherAdded) {
        searchWatcherAdded = true
        search_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                searchMembers(search_text.text.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        }
        //添加成员
        add_member.setOnClickListener {
            startAddMember()

        }
        //查看特别关注消息
        to_message.setOnClickListener {
            AkeyChatUtils.watchSpecialAttentionMsg(this@NewGroupMemberListActivity,group.name)
        }
    }

    /**
     * Leaves early in offline-server mode, and silently for non-managers even though the button is
     * already hidden for them.
     */
    private fun startAddMember() {
        if(AccountManager2.getInstance().isOffServerModel){
            AkeyChatUtils.showServerOffDialog(this)
            return
        }
        val group = mGroup ?: return
        //不是群主或管理员就直接返回----不允许普通成员邀请成员
        if (!group.isOwnerOrManager(UserManager.getInstance().userMe.jid)) {
            return
        }
        // Changes this activity's own intent rather than a new one, so its existing extras go
        // along to UserListActivity and the change stays on getIntent afterwards.
        intent.setClass(context, UserListActivity::class.java)
        //记录当前操作
        intent.putExtra("purpose", "add_group_member")
        intent.putExtra("aim_group", group.simpleName)
        intent.putExtra("radioMode", false)
        startActivityForResult(intent, 20)
    }

    /**
     * Turns each name in the group's attention list into a member; names not found by
     * getMemberByName are skipped, so three names with one ex-member give two rows. A null list
     * returns before clearing, leaving listData unchanged.
     */
    private fun loadAttentionList() {
        val ms = mGroup!!.getmAttentionList() ?:return
        listData.clear()
        val l = ms.size
        for (i in 0..l-1){
            val jid = ms.getString(i)
            val member = mGroup!!.getMemberByName(jid)
            member?.let { listData.add(it) }
        }
    }

    private fun searchMembers(str: String) {
        //检索群员
        val filtered = ArrayList<GroupUser>(allListData)
        doAsync {
            // An empty query keeps the full copy. Otherwise matching is a case-insensitive
            // substring test in the default locale, so "an" keeps both "Anna" and "Joan".
            if (!TextUtils.isEmpty(str)) {
                val iterator = filtered.iterator()
                while (iterator.hasNext()) {
                    val next = iterator.next()
                    if (next is GroupUser) {
                        if (!next.displayName.toLowerCase(Locale.getDefault()).contains(str.toLowerCase(Locale.getDefault()))) {
                            iterator.remove()
                        }
                    }
                }
            }
            runOnUiThread {
                // Throws away results for a query that is no longer in the box; the watcher has
                // already started a search for the newer text, which will publish.
                if (str != search_text.text.toString()) return@runOnUiThread
                listData.clear()
                listData.addAll(filtered)
                memberAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Member mode takes memberMap values in the map's own order; sort only moves owners and
     * managers to the front of that order.
     */
    fun initData() {
        if (isMember) {
            listData.clear()
            val mutableSet = mGroup!!.memberMap.values
            listData.addAll(mutableSet)
        } else {
            loadAttentionList()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView, or the
        // request has no effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getIBaseActivity().requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_list)
        // Registered before the null-group check, so the early finish still reaches the unregister
        // in onDestroy.
        EventBusUtils.register(this)
        doNotRefreshTitle=true
        val simple = intent.getStringExtra("aim_group")
        // The extra is first mapped through getSimpleNameByGroupname, and the lookup is then done
        // by that simple name.
        mGroup = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(simple))
        if (mGroup == null) {
            Log.w("NewGroupMemberListActivity", "group is null")
            finish()
            return
        }
        isMember = intent.getBooleanExtra("display_whole_group_member", false)
        sortData()

    }
    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)

    }
    /**
     * CodeHolder carries a group simple name; only events for this group trigger a rebuild, and a
     * null code is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CodeHolder) {
        val simpleName = event.code
        if(simpleName==null){
            Log.w("NewGroupMemberListActivity","simple is null,ignore this event")
            return
        }
        mGroup?.run {
            if(simpleName == this.simpleName){  //简称一致
                sortData()
            }
        }
    }

    /**
     * Builds a dialog with one 44dp row per operation returned for this member; tapping a row runs
     * that operation and then closes the dialog. cancel_btn and outBtn only close it.
     */
    fun showMore(groupUser: GroupUser) {
        //更多
        val dialog = Dialog(this)
        val rootView = layoutInflater.inflate(R.layout.new_user_info_dialog, null)
        val root = rootView.findViewById<LinearLayout>(R.id.root_view)
        val param = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(44))
        val group = mGroup!!
        val operations = AkeyChatUtils.getGroupMemberHandleItem(groupUser, group,this@NewGroupMemberListActivity.getIBaseActivity(), isMember)
        operations.forEach { operation ->
            val textView = TextView(this)
            textView.text = operation.getmName()
            textView.layoutParams = param
            textView.gravity = Gravity.CENTER
            textView.setTextColor(ContextCompat.getColor(this, R.color.bonchat_text_black))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.toFloat())
            textView.setOnClickListener {
                operation.doOperation()
                dialog.dismiss()
            }
            root.addView(textView)
        }
        val mCancel = rootView.findViewById<View>(R.id.cancel_btn)
        mCancel.setOnClickListener { dialog.dismiss() }
        val mOut = rootView.findViewById<View>(R.id.outBtn)
        mOut.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(rootView);
        dialog.show();
        // A transparent, full-size window lets the inflated layout cover the screen.
        val window = dialog.window!!
        window.setBackgroundDrawableResource(R.color.transparent_absolute)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Runs only in member mode. Owners are inserted at index 0 and managers appended, and their
     * groupRole is overwritten. For [A, B(manager), C(owner), D(manager)], tables becomes [C, B,
     * D], and removeAll plus addAll(0) gives [C, B, D, A].
     */
    fun sort() {
        val comparator = GroupUserComparator(true)
        val treeSet = listData.toSortedSet(comparator)
        //优先排序群主和管理员
        var tables : MutableList<GroupUser>? = null
        if (mGroup != null && this.isMember) {
            for (groupUser in listData) {
                if (mGroup!!.isOwner(groupUser.name)) {
                    if (tables == null)
                        tables = arrayListOf<GroupUser>()
                    groupUser.groupRole = "group_owner"
                    tables!!.add(0, groupUser)
                } else if (mGroup!!.isOwnerOrManager(groupUser.name)) {
                    if (tables  == null) {
                        tables  = arrayListOf<GroupUser>()
                    }
                    groupUser.groupRole = "group_manager"
                    tables!!.add(groupUser)
                }
            }
        }
        if (tables  != null) {
            listData.removeAll(tables!!)
            listData.addAll(0, tables!!)
        }
    }

    fun sortData() {
        // Everything runs on the main thread. If sort throws, the list keeps initData's order, and
        // that unsorted list is still copied into the snapshot.
        runOnUiThread {
            initData()
            try {
                sort()
            } catch (t: Throwable) {

            }
            allListData.clear()
            allListData.addAll(listData)
            // Called from the main thread, this inner block runs at once, so the progress dialog
            // is dismissed and the views rebuilt in the same pass.
            runOnUiThread {
                getIBaseActivity().dismissPGDialog()
                init()
            }
        }
    }

    /**
     * Matches on the group's full name, unlike the CodeHolder handler, which matches on the simple
     * name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: NameEvent) {
        mGroup?.run {
            if (name == event.name) sortData()
        }
    }
}
