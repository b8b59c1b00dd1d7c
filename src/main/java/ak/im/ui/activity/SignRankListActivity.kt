/*
 * Shows a group's sign-in ranking, or a prompt to enable sign-in when the group has it switched
 * off. onCreate resolves the group from the "aim_group" extra and wires the tab, order and
 * settings buttons, and onResume chooses the open or closed layout from the group's isOpenOfSign
 * flag. loadListData fetches rows on a background thread and copies them into the shared list that
 * the adapter renders. The group, list, mode and flags live in the companion object, so they
 * outlive a single activity instance and are shared by every instance.
 */
package ak.im.ui.activity

import ak.im.module.Group
import ak.im.module.UserSignInfo
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.SignManager
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.SignRankAdapter
import ak.im.utils.Log
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat
import ak.im.R
import ak.im.res.DrawableRes2
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SignRankListActivity : SlideBaseActivity() {

    /**
     * Builds the closed-state screen: the ranking layout is hidden and the enable button opens the
     * sign-in settings for mGroup.
     */
    private fun initData() {
        val close_view = findViewById<LinearLayout>(R.id.sign_close)
        visible(close_view)
        val open_view = findViewById<RelativeLayout>(R.id.sign_open)
        gone(open_view)
        val openSign = findViewById<CustomTextView>(R.id.to_open_sign)
        openSign.setOnClickListener { openSignSetting(mGroup) }
        //设置签到提示图
        val iv = findViewById<ImageView>(R.id.sign_img)
        GlideImageManager.getInstance().loadImageFromResource(iv, DrawableRes2.sign_banner)
    }


    /**
     * Passes the group's current sign-in message and its switch, public and auto flags, plus the
     * target group's simple name, so the settings screen opens with the present values.
     */
    private fun openSignSetting(group: Group) {
        val intent = Intent(this, SignSettingActivity::class.java)
        intent.putExtra("sign_in_message", group.passwordOfSign)
        intent.putExtra("sign_in_switch", group.isOpenOfSign)
        intent.putExtra("sign_in_public", group.isPublicOfSign)
        intent.putExtra("sign_in_auto", group.isAutoOfSign)
        intent.putExtra("aim_group", group.simpleName)
        startActivity(intent)
    }


    /**
     * Any value other than 1 requests the continuous-days ranking; 1 requests the total-count
     * ranking.
     */
    private fun loadListData(rankingType: Int) {
        val type: Akeychat.RankingType = if (rankingType == 1) {
            Akeychat.RankingType.AllSignInCountDescType
        } else {
            Akeychat.RankingType.ContinuousSignInCountDescType
        }
        // The server call runs off the main thread, and only the list and adapter update runs back
        // on the UI thread.
        doAsync {
            val ref = SignManager.getInstance().getGroupSignInfoFromServer(mGroup.simpleName, type)
            uiThread {
                // The progress dialog is dismissed before the null check, so a failed fetch still
                // closes it but keeps the rows already shown.
                iBaseActivity.dismissPGDialog()
                if (ref == null) return@uiThread
                list.clear()
                list.addAll(ref)
                findViewById<RecyclerView>(R.id.rank_list).adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Builds the open-state screen and starts on the continuous ranking, matching the tab that
     * onResume later treats as selected while the total-count marker is gone.
     */
    private fun showRankList() {
        val open_view = findViewById<RelativeLayout>(R.id.sign_open)
        val close_view = findViewById<LinearLayout>(R.id.sign_close)
        visible(open_view)
        gone(close_view)
        // 垂直展示用户信息的RecyclerView
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rank_list).layoutManager = layoutManager

        // The shared list is emptied before the adapter is built, so the adapter, the click
        // handler and loadListData all use this instance and no earlier group's rows are shown.
        list.clear()
        val adapter = SignRankAdapter(this, list, mGroup)
        // Rows are clickable only when this screen was not opened from the detail screen.
        if (!fromWhere) {
            adapter.setOnItemClickListener(object : SignRankAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    val info = list[position]
                    val memberInfo = info.userMucSignInInfo
                    val intent = Intent(this@SignRankListActivity, SignDetailActivity::class.java)
                    intent.putExtra("name", memberInfo.username)
                    intent.putExtra("groupName", mGroup.simpleName)
                    // The class hash code tells the detail screen which screen opened it, the same
                    // way this screen checks its own "from" extra.
                    intent.putExtra("from", SignRankListActivity::class.hashCode())
                    startActivity(intent)
                }
            })
        }
        findViewById<RecyclerView>(R.id.rank_list).adapter = adapter
        loadListData(0)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_rank_list)
        // 接收传来的群名
        val intent = intent
        val groupName = intent.getStringExtra("aim_group") ?: ""
        groupkey = groupName
        // The incoming name is first mapped to a simple name, and the group is looked up by that
        // simple name.
        val simpleName = GroupManager.getInstance().getSimpleNameByGroupname(groupkey)
        val group = GroupManager.getInstance().getGroupBySimpleName(simpleName)
        // An unknown group ends the activity before mGroup is assigned. Because finish() is called
        // inside onCreate, onResume does not run and does not read the uninitialised mGroup.
        if (group == null) {
            Log.d("SignRankListActivity", "group is null")
            finish()
            return
        }

        // True only when the "from" extra equals SignDetailActivity's class hash code; the default
        // of -1 gives false.
        fromWhere = intent.getIntExtra("from", -1) == SignDetailActivity::class.hashCode()
        isFirst = true

        //给返回键添加事件
        val back = findViewById<CustomTextView>(R.id.tv_title_back)
        back.setOnClickListener { finish() }

        mGroup = group
        val setting = findViewById<FrameLayout>(R.id.sign_setting_btn)
        setting.setOnClickListener { openSignSetting(mGroup) }
        // When opened from the detail screen, the settings entry is hidden.
        if (fromWhere)
            gone(setting)
        else visible(setting)

        // 点击连续签到排行
        val continu = findViewById<CustomTextView>(R.id.sign_continu)
        continu.setOnClickListener {
            val continu_view = findViewById<View>(R.id.sign_continu_view)
            // Tapping the tab that is already selected does nothing, so no reload happens.
            if (continu_view.visibility != View.VISIBLE) {
                iBaseActivity.showPGDialog("")
                loadListData(0)
                visible(continu_view)
                val cumulative_view = findViewById<View>(R.id.sign_cumulative_view)
                gone(cumulative_view)

                continu.setTextColor(ContextCompat.getColor(this@SignRankListActivity, R.color.black_33))
                findViewById<CustomTextView>(R.id.sign_cumulative).setTextColor(ContextCompat.getColor(this@SignRankListActivity, R.color.gray_99))
            }
        }

        //点击累计签到排行
        val cumulative = findViewById<CustomTextView>(R.id.sign_cumulative)
        cumulative.setOnClickListener {
            val cumulative_view = findViewById<View>(R.id.sign_cumulative_view)
            if (cumulative_view.visibility != View.VISIBLE) {
                iBaseActivity.showPGDialog("")
                loadListData(1)
                visible(cumulative_view)
                val continu_view = findViewById<View>(R.id.sign_continu_view)
                gone(continu_view)

                findViewById<CustomTextView>(R.id.sign_continu).setTextColor(ContextCompat.getColor(this@SignRankListActivity, R.color.gray_99))
                cumulative.setTextColor(ContextCompat.getColor(this@SignRankListActivity, R.color.black_33))
            }
        }

        // 正序/逆序点击事件
        val sign_order = findViewById<ImageView>(R.id.sign_rank)
        // The first tap sorts by position in descending order, because order starts false; each
        // later tap switches between descending and ascending.
        sign_order.setOnClickListener {
            if (order) {
                sign_order.setImageResource(DrawableRes2.reverse_order)
                // Lists with zero or one row are left unsorted, but the icon and the flag still
                // toggle.
                if (list.size > 1) {
                    list.sortWith { o1, o2 ->
                        compareValues(o1.position, o2.position)
                    }
                }
            } else {
                sign_order.setImageResource(DrawableRes2.positive_sequence)
                if (list.size > 1) {
                    list.sortWith { o1, o2 ->
                        compareValues(o2.position, o1.position)
                    }
                }
            }
            order = !order
            findViewById<RecyclerView>(R.id.rank_list).adapter?.notifyDataSetChanged()
        }

    }

    /**
     * On the first resume only the layout is built. On later resumes the layout is rebuilt only if
     * the sign-in state changed, and then the selected tab is reloaded.
     */
    override fun onResume() {
        super.onResume()
        val wasFirst = isFirst
        // flag is true when the group's current open state differs from the last layout built,
        // which is recorded in model.
        val flag = when {
            isFirst -> false
            mGroup.isOpenOfSign -> "open" != model
            else -> "close" != model
        }
        if (isFirst || flag) {
            if (mGroup.isOpenOfSign) {
                showRankList()
                model = "open"
            } else {
                initData()
                model = "close"
            }
        }
        if (isFirst) {
            isFirst = false
        } else if (findViewById<View>(R.id.sign_cumulative_view).visibility == View.GONE){
            loadListData(0)
        } else {
            loadListData(1)
        }
        // On any resume after the first, if sign-in is closed the screen finishes, whether it was
        // already closed or was just turned off in settings.
        if ("close" == model && !wasFirst)
            finish()
    }

    /**
     * These values are shared across instances. onCreate resets isFirst and fromWhere each time,
     * but list, order and model keep their values from earlier screens.
     */
    companion object {
        lateinit var mGroup: Group
        val list = ArrayList<UserSignInfo>()
        var isFirst: Boolean = false
        lateinit var groupkey: String
        var fromWhere = false
        var order = false
        var model = "close"
    }
}
