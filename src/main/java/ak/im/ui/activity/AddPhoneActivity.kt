/*
 * Lists phone-contact users and lets the user send friend requests to them. On creation, init
 * wires up the title, the search entry and the ListView. When UserManager holds a selection, init
 * copies it into userList and calls refresh to choose between the list and the empty layout. A
 * list click stores the clicked User in selectedUser and hands it to AkeyChatUtils.addFriend; the
 * result returns through onActivityResult, which reads the same selectedUser to send the request
 * and record its notice. EventBus events add or remove single friends in the adapter, and onPause
 * clears UserManager's selection.
 */
package ak.im.ui.activity

import ak.im.module.Notice
import ak.im.module.User
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.NoticeManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.view.ContactListAdapter
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import ak.im.event.AddUserResultEvent
import ak.im.event.CountFlag
import ak.im.event.UserWrapper
import ak.im.utils.gone
import ak.im.utils.visible
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ak.im.R

class AddPhoneActivity : SlideBaseActivity() {
    private var backButton: TextView? = null
    private var alphabeticText: TextView? = null
    private var noContactsLayout: LinearLayout? = null
    private var contactsList: ListView? = null
    private var shareButton: ImageView? = null
    private var adapter: ContactListAdapter? = null
    //记录选中的用户
    private var selectedUser: User? = null
    private var notice: Notice? = null
    private var searchLayout: View? = null
    /**
     * Starts empty so the adapter gets a list at construction; init may replace the reference with
     * UserManager's selection, after which refresh must pass the new list to the adapter through
     * setUserList.
     */
    private var userList: MutableList<User> = mutableListOf()
    var mUnAddCount = 0


    @SuppressLint("CheckResult")
    private fun init() {
        backButton = findViewById<View>(R.id.tv_title_back) as TextView
        backButton?.setOnClickListener { finish() }
        // Reapplies the share button background each time the security mode changes.
        iBaseActivity.registerSecurityChangedListener { updateTitleBackground() }
        shareButton = findViewById<View>(R.id.iv_title_share) as ImageView
        shareButton.gone()
        noContactsLayout = findViewById<View>(R.id.no_contacts_layout) as LinearLayout
        searchLayout = findViewById<View>(R.id.ll_search)

        val hint = ResourceUtils.getString(context, R.string.search_hint)
        searchLayout?.setOnClickListener {
            AkeyChatUtils.startSearchActivity(this@AddPhoneActivity, "user_search", true, hint)
        }
        alphabeticText = findViewById<View>(R.id.alphabetic_txt) as TextView
        contactsList = findViewById<View>(R.id.contacts_list) as ListView
        // itemClickListener is a property initialized when the activity is constructed, so it is
        // already set here even though it is declared further down.
        adapter = ContactListAdapter(context, userList, itemClickListener)
        contactsList!!.adapter = adapter
        // When UserManager holds no selection, userList stays empty, refresh is not called, and
        // the views keep their layout-defined visibility.
        if (UserManager.getInstance().getSelectedUsers() != null) {
            EventBus.getDefault().post(CountFlag(0, false))
            AccountManager2.getInstance().setSignUp(false)
            userList = UserManager.getInstance().getSelectedUsers()
            refresh()
        }

    }

    private fun updateTitleBackground() {
        if (AKeyManager.isSecurity()) {
            shareButton?.setBackgroundResource(R.drawable.sec_title_selector)
        } else {
            shareButton?.setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }

    companion object {

        /**
         * Builds one User per input string: StringUtils.getCellphoneByName extracts a number, the
         * number is looked up in UserManager's phone contact map, and a missing or empty name
         * falls back to the number. For a number absent from the map, the phone name and the
         * nickname both equal that number. Input order is kept, and an empty input gives an empty
         * list.
         */
        fun filledUsers(users: MutableList<String>): MutableList<User> {
            val list = mutableListOf<User>()
            users.forEach {
                val user = User()
                var number = StringUtils.getCellphoneByName(it)
                var name = UserManager.getInstance().getPhoneContacters()[number]

                if (name == null || name.isEmpty()) {
                    name = number
                }
                user.setPhoneNumber(number)
                user.setPhoneName(name)
                user.setNickName(name)
                list.add(user)
            }
            return list
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are ignored, so a cancelled verification screen sends
        // nothing.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Request code 50 refreshes the list and writes a new add-friend notice for
                // selectedUser; the request is sent with the flag true only when the notice insert
                // did not return -1.
                50 -> {
                    val versTips = data?.getStringExtra("ver_tips_key")
                    Log.i(
                        "AddPhoneActivity",
                        "modify user key,jid:" + data?.getStringExtra("aim_user")
                    )
                    adapter?.notifyDataSetChanged()
                    refresh()
                    // An empty verification text is passed on as null, the same as a missing one.
                    val verTips = if (versTips.isNullOrEmpty()) null else versTips
                    val id = NoticeManager.getInstance().newAddFriendRequestNotice(selectedUser)
                    if (id != -1L) {
                        AkeyChatUtils.addUser(selectedUser, verTips, true)
                    } else {
                        Log.d("AddPhoneActivity", "The database did not write data")
                    }
                }
                // Request code 51 resends the request with the flag false. When exactly one notice
                // exists for selectedUser's jid, its time is set to now and a hidden notice is
                // shown again; zero or several matches leave the notices untouched.
                51 -> {
                    val vTips = data?.getStringExtra("ver_tips_key")
                    Log.i(
                        "AddPhoneActivity",
                        "again-modify user key,jid:" + data?.getStringExtra("aim_user")
                    )
                    val verificationTips = if (vTips.isNullOrEmpty()) null else vTips
                    AkeyChatUtils.addUser(selectedUser, verificationTips, false)
                    val list = NoticeManager.getInstance().getNoticeByWith(selectedUser!!.jid)
                    if (list != null && list.size == 1) {
                        notice = list[0]
                        NoticeManager.getInstance().updateTimeById(notice!!.id, DateUtils.getCurDateStr())
                        if (notice!!.dispStatus == "hide") {
                            NoticeManager.getInstance().updateDispStatusById(notice!!.id, "display")
                        }
                    }
                }
            }
        }

    }

    /**
     * Reads the User that the adapter stored in the clicked row's tag; a tag of any other type
     * makes the cast throw.
     */
    private val itemClickListener = View.OnClickListener { v ->
        selectedUser = v.tag as User
        AkeyChatUtils.addFriend(selectedUser!!, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // requestWindowFeature has to run before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_phone)
        // This registration is undone in onDestroy, so the two event handlers below stay active
        // for the activity's whole lifetime.
        EventBusUtils.register(this)
        init()
    }



    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    override fun onPause() {
        super.onPause()
        // Because the selection is cleared on every pause, only an init that runs before the first
        // pause can read it.
        UserManager.getInstance().clearSelectedUsers()
    }

    override fun onResume() {
        super.onResume()
    }


    fun refresh() {
        // The list is shown only when userList holds at least one entry. Otherwise the
        // no-contacts layout is shown.
        if (userList.size > 0) {
            noContactsLayout.gone()
            contactsList.visible()
            adapter?.setUserList(userList)
            adapter?.notifyDataSetChanged()
        } else {
            noContactsLayout.visible()
            contactsList.gone()
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AddUserResultEvent) {
        val user = event.user
        if (UserManager.getInstance().isMyFriend(user.jid)) {
            // Only users that UserManager already counts as friends are passed to the adapter;
            // other results are dropped.
            adapter?.addOneFriend(user)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserWrapper) {
        val user = event.user
        // Removes the wrapped user from the adapter without any friend check.
        adapter?.deleteOneFriend(user)
    }
}
