/*
 * Shows one user's sign-in calendar for a group, with continuous, cumulative and current-month
 * counts, and lets the current user sign in for today. onCreate reads the user and group name from
 * the intent. initData then wires the views and sets the month navigation bounds. loadSignData
 * fetches the user's records off the UI thread and passes them to markSignInRecords, which fills
 * the shared map of marked days, the monthly count and the earliest month. switchMonth pages the
 * calendar between that earliest month and the current one, and signIn marks today and raises the
 * three counters when the server accepts it.
 */
package ak.im.ui.activity

import ak.im.module.Group
import ak.im.module.User
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.SignManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.DateUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.asim.protobuf.Akeychat
import com.haibin.calendarview.Calendar

import ak.im.utils.EmojiHandler

import ak.im.utils.ViewUtils

import ak.im.R

import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_sign_detail.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SignDetailActivity : SlideBaseActivity() {
    /**
     * 被点击的用户
     */
    lateinit var user: User
    /**
     * 被点击的用户是否就是自己
     */
    var isSelf = false
    /**
     * 群组名字
     */
    lateinit var groupName: String
    /**
     * 日历对应年
     */
    private var year: Int = 0
    /**
     * 日历对应月
     */
    private var month: Int = 0
    /**
     * 开始签到的最小年
     */
    private var minYear: Int = 0
    /**
     * 开始签到的最小月
     */
    private var minMonth: Int = 0

    /**
     * 今天签到的时间
     */
    var signInTime = 0L
    /**
     * 当月已签到天数
     */
    var signedDays: Int = 0
    /**
     * 设置过的日子记录
     */
    lateinit var map: HashMap<String, Calendar>

    /**
     * 今天是否签过了
     */
    var signedToday = false
    /**
     * 标记是否是点击排行中的头像过来的
     */
    var from: Boolean = false
    val TAG: String = "SignDetailActivity"

    /**
     * 标识签到过的日子
     */
    fun markSignInRecords(list: MutableList<Akeychat.MucSignInUserRecord>) {
        // java.util.Calendar turns each record's millisecond time into a local year, month and
        // day; its MONTH is zero-based, hence the +1 wherever it is read.
        val calendar = java.util.Calendar.getInstance()
        list.forEach {
            calendar.time = Date(it.signinTime)
            val month = calendar.get(java.util.Calendar.MONTH) + 1
            if (calendar.get(java.util.Calendar.YEAR) == calendarView.curYear && month == calendarView.curMonth &&
                    !map.containsKey(makeSchemeCalendar(calendarView.curYear, month,
                            calendar.get(java.util.Calendar.DAY_OF_MONTH)).toString())) signedDays++
            if (calendar.get(java.util.Calendar.YEAR) == calendarView.curYear &&
                    calendar.get(java.util.Calendar.MONTH) + 1 == calendarView.curMonth &&
                    calendar.get(java.util.Calendar.DAY_OF_MONTH) == calendarView.curDay) {
                // Only a record dated on the calendar's current day sets signedToday, and
                // signInTime keeps that record's time for the "signed at" label.
                signedToday = true
                signInTime = it.signinTime
            }
            val signedDay = makeSchemeCalendar(calendar.get(java.util.Calendar.YEAR),
                    calendar.get(java.util.Calendar.MONTH) + 1,
                    calendar.get(java.util.Calendar.DAY_OF_MONTH))

            // Days are keyed by the library Calendar's string form, so a repeated day overwrites
            // its entry instead of adding a second one.
            map[signedDay.toString()] = signedDay
        }
        // The earliest record sets the lower bound used by switchMonth; for example, an earliest
        // record in month 3 of year Y gives minMonth 3 and minYear Y. sorted[0] needs a non-empty
        // list, which loadSignData ensures by returning early on an empty one.
        val sorted = list.sortedBy { it.signinTime }
        calendar.time = Date(sorted[0].signinTime)
        minMonth = calendar.get(java.util.Calendar.MONTH) + 1
        minYear = calendar.get(java.util.Calendar.YEAR)
    }

    private fun loadSignData() {
        // The progress dialog is dismissed first thing on the UI thread, before any of the early
        // returns below.
        iBaseActivity.showPGDialog("")
        doAsync {
            val singleSignDataFromServer = SignManager.getInstance().getSingleSignDataFromServer(groupName, user.name)
            uiThread {
                iBaseActivity.dismissPGDialog()
                // On a null response or a non-zero return code, the calendar, counters and button
                // keep the state initData gave them.
                if (singleSignDataFromServer == null) {
                    Log.d(TAG, "response is null")
                    return@uiThread
                }
                if (singleSignDataFromServer.result.returnCode != 0) {
                    iBaseActivity.showToast(singleSignDataFromServer.result.description)
                    return@uiThread
                }
                singleSignDataFromServer.recordList.run {
                    // With no records the method returns before the counters, marks and button are
                    // set.
                    if (isNullOrEmpty()) return@uiThread
                    markSignInRecords(this)
                }
                sign_continu.text = singleSignDataFromServer.continuousSigninCount.toString()
                sign_cumulative.text = singleSignDataFromServer.allSigninCount.toString()
                calendarView.setSchemeDate(map)
                sign_current.text = signedDays.toString()
                // The button is updated only for the user's own record when it was not opened from
                // the ranking list; in that case initData has already hidden it.
                if (isSelf && !from) {
                    if (signedToday) {
                        signBtn.isEnabled = false
                        signBtn.setTextColor(ContextCompat.getColor(this@SignDetailActivity, R.color.black_33))
                        signBtn.setBackgroundResource(R.drawable.btn_gray_rectangle_sign)
                        signBtn.text = ResourceUtils.getString(context, R.string.group_sign_in_today)
                        val hm = DateUtils.getHM(signInTime)
                        sign_time.text = ResourceUtils.getString(context, R.string.sign_detail_time, hm)
                        ViewUtils.visible(sign_time)
                    } else {
                        signBtn.isEnabled = true
                        signBtn.setTextColor(ContextCompat.getColor(this@SignDetailActivity, R.color.white))
                        signBtn.setBackgroundResource(R.drawable.btn_positive_selector)
                        ViewUtils.gone(sign_time)
                    }
                }
            }
        }
    }


    /**
     * 初始化数据
     */
    private fun initData() {
        tv_title_back.setOnClickListener { onBackClick(it) }

        GlideImageManager.getInstance().displayUserAvatar(user, head_user_calendar)
        user_name.text = user.nickName
        user_number.text = user.akeyId

        // Swiping is turned off, so months change only through the arrow buttons and switchMonth,
        // which keeps year and month equal to the page shown.
        calendarView.setMonthViewScrollable(false)
        year = calendarView.curYear
        month = calendarView.curMonth
        // The lower bound starts at the current month, so with no records switchMonth cannot page
        // backwards.
        minYear = calendarView.curYear
        minMonth = calendarView.curMonth
        // In English the label is the abbreviation for the zero-based index month - 1 followed by
        // the year; otherwise a formatted string resource is used.
        calendar_time_text.text = if (EmojiHandler.language == "en")
            DateUtils.getMonthAbbreviation(month - 1) + "," + year
        else
            ResourceUtils.getString(context, R.string.sign_detail_date,
                    calendarView.curYear, calendarView.curMonth)
        calendar_last_month.setOnClickListener { onLastMonthClick(it) }
        calendar_next_month.setOnClickListener { onNextMonthClick(it) }
        signBtn.setOnClickListener { onSignClick(it) }
        // The map is created before the group lookup, so it exists even when a missing group ends
        // this method early.
        map = HashMap()
        val group = GroupManager.getInstance().getGroupBySimpleName(groupName)
                ?: run {
                    finish()
                    Log.d(TAG, "group is null  finished")
                    return
                }
        rank.setOnClickListener { onRankClick(group, it) }
        // The ranking entry shows when the group's sign-in list is public or the current user owns
        // the group.
        val isCanShowRank = (group.isPublicOfSign || group.isOwner(UserManager.getInstance().userMe.jid))
        if (isCanShowRank) ViewUtils.visible(rank) else if (!isCanShowRank) ViewUtils.gone(rank)
        // An extra equal to the hash of the SignRankListActivity class marks an opening from the
        // ranking list, and the absent default of 0 counts as not from it; that view is read-only,
        // with the sign button, time and ranking entry hidden and the user number shown.
        from = intent.getIntExtra("from", 0) == SignRankListActivity::class.hashCode()
        if (from) {
            ViewUtils.gone(rank)
            ViewUtils.visible(one)
            ViewUtils.visible(user_number)
            ViewUtils.gone(signBtn)
            ViewUtils.gone(sign_time)
        } else {
            ViewUtils.gone(one)
            ViewUtils.gone(user_number)
            ViewUtils.visible(signBtn)
        }
    }


    /**
     * 返回按钮onclicklistener
     */
    private fun onBackClick(v: View) {
        finish()
    }

    /**
     * 上一个月份的onClickListener
     */
    private fun onLastMonthClick(v: View) {
        switchMonth(-1)
    }

    /**
     * 下个月的onClickListener
     */
    private fun onNextMonthClick(v: View) {
        switchMonth(1)
    }

    /**
     * 签到按钮的onclicklistener
     */
    private fun onSignClick(v: View) {
        signIn(groupName, false)
    }

    /**
     * 排行榜按钮点击
     */
    private fun onRankClick(group: Group, v: View) {
        startActivity(Intent(this, SignRankListActivity::class.java).apply {
            putExtra("aim_group", group.name)
            putExtra("from", SignDetailActivity::class.hashCode())
        })
    }

    /**
     * 日历对应的日期，表示被标记为签到过的日子
     *
     * @param year  年
     * @param month 月
     * @param day   日
     * @return 日历对象
     */
    fun makeSchemeCalendar(year: Int, month: Int, day: Int): Calendar {
        // Only year, day and a one-based month are set, matching how every caller passes them.
        val calendar = Calendar()
        calendar.year = year
        calendar.month = month
        calendar.day = day
        return calendar
    }

    /**
     * 点击前后翻页设置当前月份
     *
     * @param offset 月份偏移量，-1 上一个月，1 下一个月
     */
    private fun switchMonth(offset: Int) {
        var month = offset + this.month
        var year = year
        // Offset is only ±1, so one wrap is enough: month 12 with offset 1 gives 13, which becomes
        // month 1 of the next year; month 1 with offset -1 gives 0, which becomes month 12 of the
        // previous year.
        if (month > 12) {
            year += 1
            month = 1
        } else if (month <= 0) {
            year -= 1
            month = 12
        }
        Log.d(TAG, "to month: $month  to  year: $year\n" +
                "  minYear: $minYear  minMonth: $minMonth")
        // The move happens only when the month falls between the first signed month and the
        // current one. Otherwise the click is ignored and year/month stay unchanged.
        if (year in minYear..calendarView.curYear) {
            // Example: with minYear Y and minMonth 3, going back from month 3 of Y gives month 2
            // of Y; the year equals minYear and 2 < 3, so the click does nothing. Any month of a
            // year after minYear passes the first half of the test.
            if ((year > minYear || month >= minMonth) && (year < calendarView.curYear || month <= calendarView.curMonth)) {
                calendar_time_text.text = if (EmojiHandler.language == "en")
                    DateUtils.getMonthAbbreviation(month - 1) + "," + year
                else
                    ResourceUtils.getString(context, R.string.sign_detail_date, year, month)

                // The scroll direction follows the sign of offset, so the label and the calendar
                // page move together.
                if (offset > 0) {
                    calendarView.scrollToNext()
                } else {
                    calendarView.scrollToPre()
                }
                this.month = month
                this.year = year
            }
        }
    }

    /**
     * 进行签到操作
     */
    private fun signIn(groupName: String, isSave: Boolean) {
        doAsync {
            // This call runs on the background thread; a null response shows the failure toast and
            // nothing else happens.
            val response = SignManager.getInstance().signIn(groupName, isSave)
            if (response == null) {
                iBaseActivity.showToast(ResourceUtils.getString(iBaseActivity.context, R.string.group_sign_in_failed))
                return@doAsync
            }
            uiThread {
                if (response.result.returnCode == 0) {
                    iBaseActivity.showToast(ResourceUtils.getString(iBaseActivity.context, R.string.group_sign_in_success))
                    // Today is taken from the calendar view's current day, not from the server's
                    // sign-in time.
                    val sigedDay = makeSchemeCalendar(calendarView.curYear, calendarView.curMonth,
                            calendarView.curDay)
                    map[sigedDay.toString()] = sigedDay
                    calendarView.setSchemeDate(map)
                    signBtn.isEnabled = false
                    signBtn.setTextColor(ContextCompat.getColor(this@SignDetailActivity, R.color.black_33))
                    signBtn.setBackgroundResource(R.drawable.btn_gray_rectangle_sign)
                    signBtn.text = ResourceUtils.getString(context, R.string.group_sign_in_today)
                    ViewUtils.visible(sign_time)
                    val date = DateUtils.getDate(response.signinTime,
                            ResourceUtils.getString(context, R.string.yyyy_mm_dd_hh_mm))
                    // list[1] is the part after the first space, so the date pattern must put a
                    // space before the time; if there is no space, indexing throws.
                    val list = date.split(" ")
                    sign_time.text = ResourceUtils.getString(context, R.string.sign_detail_time, list[1])
                    // The counters are raised locally instead of being fetched again; today falls
                    // in the current month, so sign_current also goes up.
                    incrementCount(sign_continu)
                    incrementCount(sign_current)
                    incrementCount(sign_cumulative)
                } else {
                    iBaseActivity.showToast(response.result.description)
                }
            }
        }
    }

    fun incrementCount(view: TextView) {
        // The label text is parsed as an Int, so a label that does not hold a whole number throws
        // NumberFormatException.
        view.text = (view.text.toString().toInt() + 1).toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_detail)
        val name: String? = intent.getStringExtra("name")
        groupName = intent.getStringExtra("groupName") ?: ""
        // A missing or unknown name falls back to an empty User, and a missing group name falls
        // back to an empty string.
        user = UserManager.getInstance().getUserInfoByName(name) ?: User()
        isSelf = UserManager.getInstance().isUserMebyJID(user.jid)
        // initData must run first, because it creates the map and sets the from flag that
        // loadSignData uses.
        initData()
        loadSignData()
    }
}
