/*
 * Lists the group members who did or did not view a vote or question, as picked by the "purpose"
 * intent extra. The review info comes from GroupManager using the "review_id" extra, and the group
 * comes from the "aim_group" extra. The screen closes if that group cannot be found. The title bar
 * colour follows the group's security flag. It is refreshed in onResume and whenever an
 * aukeyStatusUpdateAction broadcast arrives; the receiver is registered in onStart and
 * unregistered in onStop. A ReviewIdEvent carrying this screen's review id closes it.
 */
package ak.im.ui.activity

import app.adapter.ReviewDetailAdapter
import ak.im.module.Group
import ak.im.module.GroupUser
import ak.im.sdk.manager.GroupManager
import ak.im.ui.view.RecyclerViewItemDecoration
import ak.im.ui.view.VoteOpDetailAdapter
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat
import ak.im.event.ReviewIdEvent
import ak.im.utils.ViewUtils
import ak.im.res.ActionConstants
import ak.im.R
import ak.im.utils.UserNameUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReviewDetailActivity : SlideBaseActivity() {

    private var purpose: String? = null
    //未查看成员查看或者已查看成员查看

    private lateinit var mBackTxtBtn: TextView
    /**
     * Shows the formatted member count for whichever list is displayed.
     */
    private lateinit var mReviewCountTxt: TextView
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Index list, filled only in the reviewed-members view.
     */
    private lateinit var mIndexRV: RecyclerView
    private lateinit var mTitleBar: View

    private var group: Group? = null
    /**
     * -1 is both the default here and the fallback when the intent lacks "review_id".
     */
    private var reviewId: Long = -1
    lateinit var mInfo: Akeychat.MucReviewInfo

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * 显示查看了该投票或者提问的成员
     */
    private fun showReviewedMembers() {
        // Both list builders stop here with a log entry, leaving the lists empty, when the review
        // info has no result.
        val result = mInfo.result
        if (result == null) {
            Log.w(TAG, "result is null")
            return
        }
        val reviewers = ArrayList<GroupUser>()
        val userReviewResultListList = result.userReviewResultListList
        val adapterDataSources = ArrayList<VoteOpDetailAdapter.VoteOption>()
        if (userReviewResultListList != null) {
            for (r in userReviewResultListList) {
                // Each result is matched to a group member by reviewer name. If the reviewer left
                // feedback, the member is passed through handleGroupMemberForVoteReviewDetails,
                // and a row is built with the reviewer as id, the display name as label and the
                // feedback as value.
                var groupUser = group!!.getMemberByName(r.reviewer)
                if (r.hasFeedback() && !TextUtils.isEmpty(r.feedback)) {
                    val voteOption = VoteOpDetailAdapter.VoteOption()
                    groupUser = GroupManager.getInstance()
                        .handleGroupMemberForVoteReviewDetails(
                            groupUser,
                            r.reviewer,
                            this@ReviewDetailActivity
                        )
                    voteOption.optionId = r.reviewer
                    voteOption.label = UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(groupUser)
                    voteOption.value = r.feedback
                    adapterDataSources.add(voteOption)
                }
                // Only reviewers that resolve to a member are counted. For example, three results
                // where one reviewer is not found and left no feedback give a count of 2, while
                // that reviewer's feedback row, if there were one, would still be added.
                if (groupUser != null) {
                    reviewers.add(groupUser)
                }
            }
        }
        val count =
                String.format(
                    ResourceUtils.getString(context, R.string.review_total_count_x),
                    reviewers.size
                )
        mReviewCountTxt.text = count
        // With no review items, the count and the index list are hidden, though the member list is
        // still filled.
        if (mInfo.mucReviewItemListCount == 0) {
            ViewUtils.gone(mReviewCountTxt)
            ViewUtils.gone(mIndexRV)
        }
        val reviewDetailAdapter =
                VoteOpDetailAdapter(this@ReviewDetailActivity, reviewers, adapterDataSources)
        mRecyclerView.adapter = reviewDetailAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(this@ReviewDetailActivity)

        /**
         * 设置indexRecyclerView
         */
        val indexAdapter = ReviewDetailAdapter(this, mInfo, group!!)
        mIndexRV.adapter = indexAdapter
        val layoutManager = LinearLayoutManager(this)
        mIndexRV.layoutManager = layoutManager
        //添加底部边框
        val builder = RecyclerViewItemDecoration.Builder.newBuilder()
        builder.setHeight(resources.getDimensionPixelOffset(R.dimen.review_index_collection_item_divider))
        builder.setColor(R.color.main_bg_dark)
        mIndexRV.addItemDecoration(
            RecyclerViewItemDecoration(this, builder.build())
        )
    }

    /**
     * 显示所有未查看成员列表
     */
    private fun showUnreviewedMembers() {
        val result = mInfo.result
        if (result == null) {
            Log.w(TAG, "result is null")
            return
        }
        val reviewedMembers = ArrayList<String>()
        val userReviewResultListList = result.userReviewResultListList
        if (userReviewResultListList != null) {
            for (r in userReviewResultListList) {
                reviewedMembers.add(r.reviewer)
            }
        }
        // The list shown is whatever getSomeGroupUser returns for the reviewer names, and the
        // count is its size.
        val unreviewedMembers = group!!.getSomeGroupUser(reviewedMembers)
        val count = String.format(
            ResourceUtils.getString(context, R.string.unreview_total_count_x),
            unreviewedMembers.size
        )
        mReviewCountTxt.text = count
        val reviewDetailAdapter =
                VoteOpDetailAdapter(this@ReviewDetailActivity, unreviewedMembers, null)
        reviewDetailAdapter.setClickListener { v -> onMemberClick(v) }
        mRecyclerView.adapter = reviewDetailAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(this@ReviewDetailActivity)
    }

    /**
     * 成员点击处理
     */
    private fun onMemberClick(view: View) {
        val groupUser = view.tag as GroupUser
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateTitleBarColor()
        }
    }

    /**
     * 更新标题栏颜色
     */
    private fun updateTitleBarColor() {
        // A missing group uses the non-secure colours, so this is safe to call from onResume even
        // after init has called finish.
        if (group != null && group!!.isSecurity) {
            mTitleBar.setBackgroundColor(resources.getColor(R.color.sec_title_unpress))
            mBackTxtBtn.setBackgroundResource(R.drawable.sec_title_selector)
        } else {
            mTitleBar.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress))
            mBackTxtBtn.setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }

    private fun init() {
        // Any value other than the two PURPOSE_ constants leaves both lists unfilled.
        purpose = intent.getStringExtra(PURPOSE)
        mBackTxtBtn = findViewById(R.id.tv_title_back) as TextView
        mReviewCountTxt = findViewById(R.id.tv_review_count) as TextView
        mRecyclerView = findViewById(R.id.rv_review_list) as RecyclerView
        mIndexRV = findViewById(R.id.rv_index_list) as RecyclerView
        mTitleBar = findViewById(R.id.main_head)//变色
        mBackTxtBtn.setOnClickListener { v -> onBackClick(v) }


        reviewId = intent.getLongExtra("review_id", -1)
        // The review info is loaded before the group check, so it is set even on the path that
        // finishes early.
        mInfo =
                GroupManager.getInstance().getMucReviewResultByVoteId(reviewId)
        val jidName = intent.getStringExtra("aim_group")
        group = GroupManager.getInstance().getGroupBySimpleName(jidName)
        // Finishing and returning here keeps the show methods from running, since both use
        // group!!.
        if (group == null) {
            Log.w(TAG, "group is null finish activity.")
            finish()
            return
        }
        if (purpose == PURPOSE_VIEW_ALL_UNVIEWER) {
            showUnreviewedMembers()
        } else if (purpose == PURPOSE_VIEW_ALL_VIEWER) {
            showReviewedMembers()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_detail)
        EventBusUtils.register(this)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ReviewIdEvent) {
        // Events for other reviews are ignored.
        if (reviewId == event.reviewID) {
            Log.i(TAG, "remote destroy review")
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        updateTitleBarColor()
    }

    //activity开始之后
    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ActionConstants.aukeyStatusUpdateAction)
        // Paired with the unregister in onStop, so each start and stop cycle registers the
        // receiver exactly once.
        AkeyChatUtils.registerNewReceiver(this@ReviewDetailActivity, receiver, intentFilter)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(receiver)
    }

    companion object {

        private const val TAG = "ReviewDetailActivity"
        /**
         * Intent extra key whose value picks between the two PURPOSE_VIEW_ constants below.
         */
        private const val PURPOSE = "purpose"
        private const val PURPOSE_VIEW_ALL_UNVIEWER = "view_all_unviewer"
        private const val PURPOSE_VIEW_ALL_VIEWER = "view_all_viewer"
    }
}
