/*
 * Shows approval lists in a view pager, with the page set chosen by the approval type passed in
 * the launching intent. On each start the intent's title is applied and switchView builds the
 * pages once: "my_approval" gets a processing and a processed list behind a visible two-tab bar,
 * and any other type gets a single list with the tab bar hidden. Tab clicks and pager page changes
 * both go through selectPage, which moves the pager, recolours the tabs through doChange and
 * records currentPosition. An EventBus subscriber, registered in onCreate and removed in
 * onDestroy, keeps the count badge in step with ApprovalManger's list size.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.ApprovalManger
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ApprovalView
import ak.im.ui.view.FragmentListAdapter
import ak.im.ui.view.NonSwipeableViewPager
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.presenter.view.ToastSwitchView
import ak.im.event.ApprovalCountEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.presenter.contract.ActivityPresenter
import app.presenter.TabNavigationPresenter
import ak.im.R
import ak.im.utils.ViewUtils

class ApprovalMangerActivity : SlideBaseActivity(), ApprovalView, ToastSwitchView {

    private var tvTitleBack: TextView? = null
    private var viewPager: NonSwipeableViewPager? = null
    private var pagerAdapter: FragmentListAdapter? = null
    private var tvForMyApproval: TextView? = null
    private var tvHaveApproval: TextView? = null
    private var newMsgNumText: TextView? = null
    private var tabNavigationView: View? = null

    private var selectedTab: Int = 0

    private var initialized: Boolean = false
    private var fragmentsLoaded = false

    private var presenter: ActivityPresenter? = null
    /**
     * Starts at -1 so the first selectPage(0) counts as a change: doChange(-1, 0) passes the from
     * != to check and colours tab 0.
     */
    private var currentPosition = -1

    override fun showToastMessage(content: String) {
        iBaseActivity.showToast(content)
    }

    /**
     * getPublicSwitch runs on every call, but fragmentsLoaded means only the first call builds
     * pages, so later onStart passes keep the existing adapter.
     */
    override fun switchView(type: String) {
        AccountManager2.getInstance().getPublicSwitch()
        if (!fragmentsLoaded) {
            setupPages(type)
        }
    }

    private fun setupPages(approvalType: String) {
        // Set before building so that any later switchView call, even with a different type,
        // leaves the pages as first built.
        fragmentsLoaded = true
        val fragments: MutableList<Fragment> = arrayListOf()
        if ("my_approval" == approvalType) {
            fragments.add(ApprovalListFragment.newInstance("processing"))
            fragments.add(ApprovalListFragment.newInstance("processed"))
            ViewUtils.visible(tabNavigationView)
        } else {
            fragments.add(ApprovalListFragment.newInstance(approvalType))
            ViewUtils.gone(tabNavigationView)
        }
        // The pager is looked up here rather than in init, so a selectPage call before pages are
        // set up only logs and returns.
        viewPager = findViewById<View>(R.id.vp_container) as? NonSwipeableViewPager
        pagerAdapter = FragmentListAdapter(supportFragmentManager, fragments)
        viewPager!!.adapter = pagerAdapter
        viewPager!!.addOnPageChangeListener(object :
                androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Sends pager-driven changes through selectPage so tab colours and currentPosition
            // follow the visible page; a repeat of the same position is a no-op in doChange.
            override fun onPageSelected(position: Int) {
                selectPage(position)
            }

        })
        selectPage(0)
    }

    private fun readIntentExtras() {
        val intent = intent
        // A missing type becomes an empty string, which is not "my_approval" and so builds one
        // list page.
        val approvalType: String = intent.getStringExtra("EXTRA_APPROVAL_TYPE") ?: ""
        val typeName: String? = intent.getStringExtra("EXTRA_APPROVAL_TYPE_NAME")
        // Runs on every start, so the title always reflects the current intent; a missing name
        // leaves the title empty.
        tvTitleBack!!.text = typeName
        switchView(approvalType)
    }

    private fun onMyApprovalClick() {
        selectPage(0)
    }

    private fun onHaveApprovalClick() {
        selectPage(1)
    }

    /**
     * Must run after setContentView, and before onStart, because readIntentExtras dereferences
     * tvTitleBack with !!.
     */
    private fun init() {
        presenter = TabNavigationPresenter(this)
        tabNavigationView = findViewById(R.id.tab_navigation_approval)
        tvForMyApproval = findViewById<View>(R.id.tv_for_my_approval) as TextView
        tvHaveApproval = findViewById<View>(R.id.tv_have_approval) as TextView
        newMsgNumText = findViewById<View>(R.id.new_msg_num_txt) as TextView
        tvForMyApproval!!.setOnClickListener { onMyApprovalClick() }
        tvHaveApproval!!.setOnClickListener { onHaveApprovalClick() }
        tvTitleBack = findViewById<View>(R.id.tv_title_back) as TextView
        tvTitleBack!!.setOnClickListener { onBackClick() }
        if (!initialized) {
            initialized = true
        }
    }

    private fun onBackClick() {
        finish()
    }

    /**
     * Trace: from page 0, selectPage(1) moves the pager, calls doChange(0, 1) to turn "have
     * approval" green and the other grey, then stores 1.
     */
    private fun selectPage(pageToShow: Int) {
        if (viewPager == null) {
            Log.w(TAG, "mlayout is null")
            return
        }
        viewPager!!.setCurrentItem(pageToShow)
        doChange(currentPosition, pageToShow)
        currentPosition = pageToShow
    }

    /**
     * Only positions 0 and 1 change colours; other values still update selectedTab.
     */
    private fun updateTabColors(position: Int) {
        selectedTab = position
        when (position) {
            0 -> {
                tvForMyApproval!!.setTextColor(ContextCompat.getColor(this, R.color.green_68))
                tvHaveApproval!!.setTextColor(ContextCompat.getColor(this, R.color.gray_99))
            }
            1 -> {
                tvForMyApproval!!.setTextColor(ContextCompat.getColor(this, R.color.gray_99))
                tvHaveApproval!!.setTextColor(ContextCompat.getColor(this, R.color.green_68))
            }
            else -> {
            }
        }
    }

    override fun doChange(from: Int, to: Int) {
        if (from != to) {
            updateTabColors(to)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // The no-title feature has to be requested before content is set, so this precedes
            // setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_approval_manger)
            init()
            EventBusUtils.register(this)
        } catch (e: Exception) {
            Log.i(TAG, " onCreate")
            e.printStackTrace()
            // Any failure during setup closes the activity rather than leaving it half built.
            finish()
        }
    }

    override fun onDestroy() {
        presenter?.destroy()
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ApprovalCountEvent) {
        // The badge reads the manager's current count, not the event, so any ApprovalCountEvent
        // refreshes it; a count of zero or less hides it.
        val size = ApprovalManger.getInstance().getListSize()
        if (size > 0) {
            ViewUtils.visible(newMsgNumText)
            newMsgNumText?.text = size.toString()
        } else {
            ViewUtils.gone(newMsgNumText)
        }
    }

    override fun onStart() {
        super.onStart()
        // Intent extras are read here rather than in onCreate, so they are applied again on every
        // return to the foreground.
        readIntentExtras()
    }

    companion object {

        private const val TAG = "ApprovalMangerActivity"
    }
}
