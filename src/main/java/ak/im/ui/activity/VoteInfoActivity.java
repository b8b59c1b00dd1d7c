/*
 * Shows one group vote and lets the current user vote, change their feedback, or use a popup to
 * close, delete or forward feedback. init reads the group and vote id from the intent and starts
 * loadVoteInfo, which queries the vote, fetches profiles of voters outside the group, and passes
 * the result to bindVoteInfo on the main thread. bindVoteInfo keeps the vote in voteInfo, which
 * the popup actions and detail screens read later, and chooses which totals, voter previews and
 * visibility text to show from the user's role and the vote's visibility setting. A successful
 * vote, feedback change or close reloads the vote without a progress dialog, while a successful
 * delete or a matching VoteIdEvent finishes the activity.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IQException;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.VoteOperationAdapter;
import ak.im.ui.view.VoteTypeAdapter;
import ak.im.ui.view.VoterAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.event.VoteIdEvent;

import app.presenter.view.AttachmentHost;

import ak.im.R;
import ak.im.res.ActionConstants;

import java.util.ArrayList;
import java.util.List;

import ak.im.listener.SoftKeyboardListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.presenter.contract.AttachmentDownloadPresenter;

import app.presenter.AttachmentDownloadPresenterImpl;

import ak.im.net.ApiObserver;

import ak.im.utils.UserNameUtils;

/**
 * Implements AttachmentHost so the attachment presenter created in init can get attachList from
 * recyclerView() and fill it through inflateRecyclerView.
 */
public class VoteInfoActivity extends SlideBaseActivity implements AttachmentHost
{
    private TextView backView;
    private ImageView moreOpView;
    private TextView subjectView;
    private TextView visibleRangeView;
    private Group group;
    /**
     * Filled from the "vote_id" intent extra, which also defaults to -1, and used in every vote
     * request and in the VoteIdEvent match.
     */
    private long voteId = -1;
    private TextView feedbackRangeHintView;
    VoteOperationAdapter optionAdapter;
    private EditText feedbackEdit;
    private Button voteButton;
    private View headView;
    private View emptyArea;
    /**
     * Set in bindVoteInfo, so it stays false until the first load succeeds; popupWindow makes the
     * delete and close buttons visible only when it is true.
     */
    boolean isOriginator;
    private RecyclerView votedMemberList;
    private RecyclerView unvotedMemberList;
    private AttachmentDownloadPresenter attachmentAdapter;
    /**
     * Null until bindVoteInfo first runs, which is why the click handlers and detail launchers
     * check it before use.
     */
    private Akeychat.MucVoteInfo voteInfo;
    private RecyclerView attachList;
    private View attachInfoView;
    /**
     * Registered in onStart and unregistered in onStop; each status-update broadcast re-applies
     * the secure or normal title colours.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                updateTitleColors();
        }
    };

    private void onPopupOutsideClick(View v)
    {
        getIBaseActivity().dismissFullWindowDialog();
    }

    private void onCancelPopupClick(View v)
    {
        getIBaseActivity().dismissFullWindowDialog();
    }

    /**
     * The popup is dismissed first so it closes even before the vote has loaded, in which case
     * nothing is deleted.
     */
    private void onDeleteVoteClick(View v)
    {
        getIBaseActivity().dismissFullWindowDialog();
        if (voteInfo != null)
            deleteVote();
    }

    private void onCloseVoteClick(View v)
    {
        getIBaseActivity().dismissFullWindowDialog();
        if (voteInfo != null)
            closeVote();
    }

    /**
     * File-send permission is checked again at click time, because it may change after popupWindow
     * decided whether to show this button.
     */
    private void onTransmitFeedbackClick(View v)
    {
        getIBaseActivity().dismissFullWindowDialog();
        if (voteInfo != null) {
            if (!AccountManager2.getInstance().isSupportFileSend()) {
                Log.w("VoteInfoActivity", "forbidden send file");
                getIBaseActivity().showToast(R.string.forbidden_send_file);
                return;
            }
            transmitFeedback();
        }
    }

    // 预先拉取不在群内的投票人的用户信息
    private Akeychat.MucVoteInfoQueryResponse ensureVotersLoaded(Akeychat.MucVoteInfoQueryResponse resp) throws Exception
    {
        // Runs in the map step of loadVoteInfo, before observeOn moves to the main thread, so
        // these lookups happen before binding. Group members are skipped because bindVisibleVoters
        // resolves them through group.getMemberByName. Any exception thrown here goes to the
        // subscriber's onError, and the response is returned unchanged.
        Akeychat.MucVoteInfo info = resp.getMucVoteInfo();
        List<Akeychat.UserMucVoteResult> list = info.getResult().getUserVoteResultListList();
        if (list.size() > 0)
            for (Akeychat.UserMucVoteResult umvr : list) {
                if (!group.isMemberInGroup(umvr.getVoter())) {
                    UserManager.getInstance().getUserInfoByName(umvr.getVoter(), true, false);
                }
            }
        return resp;
    }

    /**
     * Wired in bindVoteInfo with the user's own earlier result, so the options chosen then are
     * sent again together with the new feedback.
     */
    private void onModifyFeedbackClick(Akeychat.UserMucVoteResult result, View v)
    {
        modifyFeedback(result);
    }

    /**
     * Sends doVote again with the earlier option indexes and the edited feedback, so only the
     * feedback changes on the server.
     */
    private void modifyFeedback(Akeychat.UserMucVoteResult result) {
        String feedback = feedbackEdit.getText().toString().trim();
        Akeychat.UserMucVoteResult ur;
        // The comparison is with the feedback the server holds for my own vote, taken from the
        // voteInfo of the last bind.
        if ((ur = (voteInfo.getResult() != null?voteInfo.getResult().getMyVotedResult():null)) != null ) {
            if (feedback.equals(ur.getFeedback())) {
                getIBaseActivity().showToast(R.string.feedback_not_changed);
                return;
            }
        } else {
            if (feedback.equals(null)) {
                getIBaseActivity().showToast(R.string.feedback_not_changed);
                return;
            }
        }
        // The limit applies to the trimmed text; for example, 301 characters shows the limit toast
        // with 301 filled in and sends no request.
        if (feedback.length() > 300) {
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context,R.string.feedback_limit), feedback.length()));
            return;
        }
        showProgress(ResourceUtils.getString(context,R.string.modifying_feedback));
        List<Integer> optionIndexList = result.getOptionIndexList();
        GroupManager.getInstance().doVote(group.getSimpleName(),voteId,optionIndexList,feedback)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucVoteResponse>() {
                    @Override
                    public void onNext(Akeychat.MucVoteResponse value) {
                        getIBaseActivity().dismissPGDialog();
                        feedbackEdit.clearFocus();
                        getIBaseActivity().showToast(R.string.modify_success);
                        getIBaseActivity().closeInput();
                        // Reloads without a dialog so bindVoteInfo shows the server's saved
                        // feedback.
                        loadVoteInfo(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e != null)e.printStackTrace();
                        if (e instanceof IQException)
                            AkeyChatUtils.handleIQException((IQException) e);
                        Log.w("VoteInfoActivity","vote excp");


                    }

                    @Override
                    public void onComplete() {}
                });
    }

    /**
     * showPgDialog is true only for the first load from init. Later refreshes pass false, so a
     * failed refresh is only logged and the screen keeps what it last showed.
     */
    private void loadVoteInfo(boolean showPgDialog)
    {
        if (showPgDialog)showQueryDialog();
        GroupManager.getInstance().queryMucVoteInfo(group.getSimpleName(),voteId)
                .map(resp -> ensureVotersLoaded(resp))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucVoteInfoQueryResponse>() {
                    @Override
                    public void onNext(Akeychat.MucVoteInfoQueryResponse value) {
                        // Called even when no dialog was shown, since dismissing the progress
                        // dialog is harmless in that case.
                        dismissQueryDialog();
                        bindVoteInfo(value.getMucVoteInfo());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a failed first load the empty area and bottom layout are shown,
                        // because vote_info_layout is still hidden from init.
                        if (showPgDialog) {
                            dismissQueryDialog();
                            if (e instanceof IQException)
                                AkeyChatUtils.handleIQException((IQException) e);
                            emptyArea.setVisibility(View.VISIBLE);
                            VoteInfoActivity.this.findViewById(R.id.ll_bottom_layout).setVisibility(View.VISIBLE);
                        }
                        if (e != null)e.printStackTrace();
                        Log.w("VoteInfoActivity","query vote info error");
                    }
                });
    }

    /**
     * Called from onResume and from the status broadcast receiver; the colour set depends on
     * whether the group is secure.
     */
    private void updateTitleColors()
    {
        if (group != null && group.isSecurity())
        {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backView.setBackgroundResource(R.drawable.sec_title_selector);
            moreOpView.setBackgroundResource(R.drawable.sec_title_selector);
        }
        else
        {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));

            backView.setBackgroundResource(R.drawable.unsec_title_selector);
            moreOpView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void bindVoteInfo(Akeychat.MucVoteInfo review)
    {
        // Stored before anything else so the option adapter built below and the later click
        // handlers see the new vote.
        voteInfo = review;
        String originator = review.getOriginator();
        // The originator's name comes from the group member with org, then from the locally held
        // user profile, and is left blank if neither is found.
        GroupUser originator_u = group.getMemberByName(originator);
        TextView tv = (TextView) findViewById(R.id.tv_vote_launcher);
        if (originator_u != null)
        {
            String name = UserNameUtils.getGroupUserDisplayNameWithOrg(originator_u,group);
            tv.setText(name);
        }
        else
        {
            User u = UserManager.getInstance().getUserInfoByName(originator,false,false);
            if (u != null)
                tv.setText(UserNameUtils.getUserDisplayNameWithOrg(u));
            else
                tv.setText(null);
        }

        ImageView iv = (ImageView) findViewById(R.id.iv_vote_launcher);
        GlideImageManager.getInstance().displayUserAvatar(originator,iv);

        Akeychat.TaskStatus status =  review.getStatus();
        TextView tv2 = (TextView) findViewById(R.id.iv_vote_running_status);
        subjectView.setText(review.getSubject());

        GroupManager.getInstance().generateVoteData(review);

        // While running, the vote button starts disabled; below it is enabled again if the user
        // has already voted.
        if (Akeychat.TaskStatus.Running == status) {
            tv2.setText(ResourceUtils.getString(this,R.string.lng_vote_review_status_running));
            tv2.setBackgroundColor(getResources().getColor(R.color.red));
            voteButton.setVisibility(View.VISIBLE);
            feedbackEdit.setVisibility(View.VISIBLE);
            disableVoteFeedbackBtn();
        }else {
            tv2.setText(ResourceUtils.getString(this,R.string.lng_vote_review_status_closed));
            tv2.setBackgroundColor(getResources().getColor(R.color.gray_d8));
            feedbackEdit.setVisibility(View.GONE);
            voteButton.setVisibility(View.GONE);
        }

        if (review.getAttachmentListCount() > 0) {
            // Local paths for downloaded attachments are looked up by the vote id as a string and
            // matched with the attachment list.
            JSONArray attachPathList = MessageManager.getAttachPathList(Long.toString(review.getMucVoteId()));
            attachmentAdapter.inflateData(review.getAttachmentListList(),attachPathList);
            attachInfoView.setVisibility(View.VISIBLE);
        } else {
            attachInfoView.setVisibility(View.GONE);
        }
        // type is the maximum number of options one user may choose; together with the option
        // count it selects the description text.
        int type = review.getMaxUserOptionCount();
        int count = review.getOptionListCount();
        TextView tvv = (TextView) findViewById(R.id.tv_vote_option);
        tvv.setText(VoteTypeAdapter.getDescriptionByVoteType(type,count));
        RecyclerView rv = findViewById(R.id.rv_vote_op_list);
        // A new adapter is built on every bind, so any selection made before a reload is dropped;
        // submitVote reads the selected indexes from this adapter.
        optionAdapter = new VoteOperationAdapter(this,voteInfo,type, AccountManager2.getInstance().getUsername(),group);
        rv.setAdapter(optionAdapter);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);
        rv.setNestedScrollingEnabled(false);
        findViewById(R.id.vote_info_layout).setVisibility(View.VISIBLE);

        //Bind other info by role
        TextView tv3 = findViewById(R.id.tv_total_ticket);
        Akeychat.MucVoteResult voteResult = review.getResult();
        boolean haveFeedback = false;
        if (voteResult != null)
        {
            Akeychat.UserMucVoteResult myResult = voteResult.getMyVotedResult();
            // Protobuf getters return a default message when a field is unset, so
            // hasMyVotedResult, not the null check, decides whether the user has voted.
            if (voteResult.hasMyVotedResult())
            {
                feedbackEdit.setVisibility(View.VISIBLE);
                // After a vote closes the user can still read their feedback but not edit it.
                if (review.getStatus() == Akeychat.TaskStatus.Closed) feedbackEdit.setEnabled(false);
                if (myResult.hasFeedback())
                {
                    String myFeedback = myResult.getFeedback();
                    feedbackEdit.setText(myFeedback);
                    // Puts the cursor at the end of the existing feedback.
                    feedbackEdit.setSelection(myResult.getFeedback().length());
                    haveFeedback = true;
                }
                else {
                    feedbackEdit.setText("");
                }
                hideFeedbackVisibleRangeHint();
            voteButton.setText(ResourceUtils.getString(context,R.string.modify_feedback));
                // Replaces the vote listener set in init, so once the user has voted the button
                // only changes feedback.
                voteButton.setOnClickListener((v) ->{
                    onModifyFeedbackClick(myResult,v);
                });
                enableVoteFeedbackBtn();
            }
        }

        String username = AccountManager2.getInstance().getUsername();
        Akeychat.VisiblePersonnel visibleType = review.getVisiblePersonnel();

        boolean amImanager = group.isOwnerOrManager(username);
        isOriginator = username.equals(originator);

        // The restricted branch runs when the user is not the originator, visibility is not ALL,
        // and the user is not an owner or manager with owner-and-admin visibility. For example, a
        // manager viewing an owner-and-admin vote falls through to the full branch, while the same
        // manager viewing any other non-ALL vote stays here.
        if ((!isOriginator && ((Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR != visibleType ) || !amImanager)) && visibleType != Akeychat.VisiblePersonnel.ALL)
            {
            //普通人：
                findViewById(R.id.tv_voter_detail_hint).setVisibility(View.GONE);

            // In the restricted view the total and voter previews appear only after the user has
            // voted.
            if (voteResult == null)
            {
                tv3.setVisibility(View.GONE);
                visibleRangeView.setVisibility(View.GONE);
            }
            else if (voteResult.hasMyVotedResult()) {
                bindVisibleVoters(review);
                tv3.setVisibility(View.VISIBLE);
                tv3.setText(String.format(ResourceUtils.getString(context,R.string.vote_total_x), voteResult.getTotalCount() ));
            }
            else
            {
                tv3.setVisibility(View.GONE);
            }
                visibleRangeView.setVisibility(View.GONE);

                if (voteResult == null || !voteResult.hasMyVotedResult()) {
                    unvotedMemberList.setVisibility(View.GONE);
                    votedMemberList.setVisibility(View.GONE);
                }

            }
            else
            {
            /*发起者、有权查看的管理员或全员可见时，显示投票结果和可见范围*/
                moreOpView.setVisibility(View.VISIBLE);
                visibleRangeView.setVisibility(View.VISIBLE);
                tv3.setVisibility(View.VISIBLE);
            // Viewers with full access always see a total, shown as 0 when there is no result yet.
            if (voteResult == null)
            {
                tv3.setText(String.format(ResourceUtils.getString(context,R.string.vote_total_x), 0 ));
            }
            else {
                tv3.setText(String.format(ResourceUtils.getString(context,R.string.vote_total_x), voteResult.getTotalCount() ));
            }
                // The detail hint is shown only when the user's own vote includes feedback.
                if (haveFeedback)
                    findViewById(R.id.tv_voter_detail_hint).setVisibility(View.VISIBLE);
                bindVisibleVoters(review);
        }

        // Hidden here because the first load from init left the placeholder visible.
        emptyArea.setVisibility(View.GONE);
    }

    /**
     * Builds horizontal preview rows of voted and unvoted members and adds a label-only GroupUser
     * to each row holding its count. Also sets the visibility-range text.
     */
    private void bindVisibleVoters(Akeychat.MucVoteInfo review)
    {
        if (review == null)
        {
            votedMemberList.setVisibility(View.GONE);
            unvotedMemberList.setVisibility(View.GONE);
        } else {
            Akeychat.MucVoteResult result = review.getResult();
            if (result == null)
            {
                votedMemberList.setVisibility(View.GONE);
                unvotedMemberList.setVisibility(View.GONE);
                visibleRangeView.setVisibility(View.GONE);
                return;
            }
            // Hidden again here so the placeholder is gone even when this is called from the
            // restricted branch.
            emptyArea.setVisibility(View.GONE);
            //此代码段显示可见范围
            Akeychat.VisiblePersonnel visiblePersonnel = review.getVisiblePersonnel();
            if (visiblePersonnel == Akeychat.VisiblePersonnel.ALL) {
                visibleRangeView.setText(ResourceUtils.getString(this,R.string.vote_visible_all));
            } else if (Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR == visiblePersonnel){
                visibleRangeView.setText(ResourceUtils.getString(this,R.string.vote_visible_manager));
            } else {
                visibleRangeView.setText(ResourceUtils.getString(this,R.string.vote_visible_only_myself));
            }
            //--
            List<Akeychat.UserMucVoteResult> voterList = result.getUserVoteResultListList();

            // Hides the voted row when there is neither a result of my own nor any voter.
            if (result.getMyVotedResult() == null && (voterList == null || voterList.size() == 0)) votedMemberList.setVisibility(View.GONE);

            //已投票列表
            ArrayList<GroupUser> gus = new ArrayList<>();
            ArrayList<String> votedList = new ArrayList<>();
            if (voterList != null)
            for (Akeychat.UserMucVoteResult vot : voterList)
            {
                GroupUser votedu = group.getMemberByName(vot.getVoter());
                // Each voter, with its group member or null when outside the group, goes to
                // handleGroupUserForVoteAndReview with the value 5, which decides what enters gus.
                // Every voter name is still added to votedList.
                GroupManager.getInstance().handleGroupUserForVoteAndReview(gus,votedu,vot.getVoter(),5);
                votedList.add(vot.getVoter());
            }

            //未投票列表

            ArrayList<GroupUser> unvoters = group.getSomeGroupUser(votedList,5);

            // The label entry counts all voters, not the previews; for example, 12 voters with 5
            // previews shows 12.
            if (gus.size() >= 1) {
                GroupUser lastV = new GroupUser(new User());
                lastV.setmNickname(String.format(ResourceUtils.getString(context,R.string.had_vote_x_x),voterList.size()));
                gus.add(lastV);
                VoterAdapter vta = new VoterAdapter(this,gus);
                votedMemberList.setAdapter(vta);
                LinearLayoutManager llm = new LinearLayoutManager(this);
                llm.setOrientation(RecyclerView.HORIZONTAL);
                votedMemberList.setLayoutManager(llm);
                // Freezing the row stops scrolling and layout changes; the full list opens through
                // voteViewClick.
                votedMemberList.setLayoutFrozen(true);
                votedMemberList.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_vote_view).setVisibility(View.VISIBLE);
            } else {
                votedMemberList.setVisibility(View.GONE);
                findViewById(R.id.ll_vote_view).setVisibility(View.GONE);
            }

            if (unvoters != null && unvoters.size() >= 1) {
                GroupUser luvs = new GroupUser(new User());
                // The unvoted count is the group's real member count minus the voter names; for
                // example, 30 members and 12 voters gives 18.
                luvs.setmNickname(String.format(ResourceUtils.getString(context,R.string.unvote_x_x),group.getRealGroupMemberCount() - votedList.size()));
                unvoters.add(luvs);
                VoterAdapter vtu = new VoterAdapter(this,unvoters);
                unvotedMemberList.setAdapter(vtu);
                LinearLayoutManager llm = new LinearLayoutManager(this);
                llm.setOrientation(RecyclerView.HORIZONTAL);
                unvotedMemberList.setLayoutManager(llm);
                unvotedMemberList.setLayoutFrozen(true);
                unvotedMemberList.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_unvote_view).setVisibility(View.GONE);
                unvotedMemberList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forwarding of the feedback is left to the shared helper, which gets the group, the loaded
     * vote and this activity.
     */
    private void transmitFeedback() {
        AkeyChatUtils.transmitVoteFeedback(group,voteInfo,this);
    }

    private void dismissQueryDialog()
    {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Views are looked up before the group check because the early finish path still needs them
     * set. The group comes from the "aim_group" extra through its simple name, and everything
     * below is skipped when it is not found.
     */
    private void init() {
        Intent intent = getIntent();
        backView = (TextView) findViewById(R.id.tv_title_back);
        moreOpView = (ImageView) findViewById(R.id.iv_other_op);
        subjectView = (TextView) findViewById(R.id.tv_vote_subject);
        visibleRangeView = (TextView) findViewById(R.id.tv_visual_range);
        feedbackRangeHintView = (TextView) findViewById(R.id.tv_feedback_visible_range_hint);
        feedbackRangeHintView.setVisibility(View.GONE);
        feedbackEdit = (EditText) findViewById(R.id.ev_vote_feedback);
        voteButton = (Button) findViewById(R.id.btn_vote);
        votedMemberList = (RecyclerView) findViewById(R.id.gv_voted_member);
        unvotedMemberList = (RecyclerView) findViewById(R.id.gv_unvot_member);
        voteButton.setOnClickListener((v)->{
            onVoteButtonClick(v);
        });
        moreOpView.setOnClickListener((v)->{
            onMoreOpClick(v);
        });
        headView = findViewById(R.id.main_head);
        emptyArea = findViewById(R.id.empty_area);
        backView.setOnClickListener((v)->{
            onBackClick(v);
        });
        String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(intent.getStringExtra("aim_group"));
        group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
        voteId = intent.getLongExtra("vote_id", -1);
        if (group==null) {
            Log.w("VoteInfoActivity","group is null finish activity.");
            this.finish();
            return;
        }
        attachInfoView = findViewById(R.id.view_attach_info);
        attachList = (RecyclerView) findViewById(R.id.vote_attach_view);

        // Starts in the empty state with vote content, attachments, vote button, more menu and
        // feedback hidden until bindVoteInfo shows what applies.
        emptyArea.setVisibility(View.VISIBLE);
        attachList.setHasFixedSize(true);
        attachList.setNestedScrollingEnabled(false);
        findViewById(R.id.vote_info_layout).setVisibility(View.GONE);
        attachInfoView.setVisibility(View.GONE);
        voteButton.setVisibility(View.GONE);
        moreOpView.setVisibility(View.GONE);
        feedbackEdit.setVisibility(View.GONE);
        // Uses this activity as its AttachmentHost, so it fills attachList through
        // inflateRecyclerView.
        attachmentAdapter = new AttachmentDownloadPresenterImpl(this,getIBaseActivity(),1);
        // The feedback cursor is shown only while the soft keyboard is open.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardClose() {
                feedbackEdit.setCursorVisible(false);
            }

            @Override
            public void softKeyboardOpen() {
                feedbackEdit.setCursorVisible(true);
            }
        });
        // The only load that shows the progress dialog and the empty area on failure.
        loadVoteInfo(true);
    }

    /**
     * A new popup view is inflated on each tap of the more button. Delete and close are made
     * visible only for the originator, forwarding only when file sending is allowed, and tapping
     * outside the buttons dismisses it.
     */
    private void popupWindow()
    {
        View popupWindowView = getLayoutInflater().inflate(R.layout.popup_delete_vote, null);
        Button btnDelete = (Button)popupWindowView.findViewById(R.id.btn_do);
        btnDelete.setText(ResourceUtils.getString(this,R.string.delete_vote));
        Button btnCancel = (Button)popupWindowView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener((V)->{onCancelPopupClick(V);});
        popupWindowView.setOnClickListener((V)->{onPopupOutsideClick(V);});
        btnDelete.setOnClickListener((V)->{onDeleteVoteClick(V);});
        Button btnClose = (Button)popupWindowView.findViewById(R.id.btn_close_vote);
        btnClose.setOnClickListener((V)->{onCloseVoteClick(V);});
        Button btnTf = (Button)popupWindowView.findViewById(R.id.btn_transmit_feedback);
        btnTf.setOnClickListener((V)->{onTransmitFeedbackClick(V);});
        if (isOriginator){
            btnDelete.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.VISIBLE);
        }
        if (!AccountManager2.getInstance().isSupportFileSend()) {
            Log.w("VoteInfoActivity", "forbidden send file");
            btnTf.setVisibility(View.GONE);
        } else {
            btnTf.setVisibility(View.VISIBLE);
        }
        getIBaseActivity().showFullWindowDialog(popupWindowView);
    }

    private void showQueryDialog()
    {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context,R.string.querying_pls_wait));
    }

    /**
     * After a close succeeds the vote is reloaded so the status, vote button and feedback box
     * switch to the closed layout.
     */
    private void closeVote()
    {
        showProgress(ResourceUtils.getString(context,R.string.closing_vote_pls_wait));
        GroupManager.getInstance().closeMucVote(group.getSimpleName(),voteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucVoteCloseResponse>() {
                    @Override
                    public void onNext(Akeychat.MucVoteCloseResponse value) {
                        getIBaseActivity().dismissPGDialog();
                        loadVoteInfo(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e instanceof IQException)
                            AkeyChatUtils.handleIQException((IQException) e);
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    private void showProgress(String prompt)
    {
        getIBaseActivity().showPGDialog(prompt);
    }

    /**
     * After a delete succeeds the cached vote is removed before finishing, so the deleted vote is
     * not shown again from the local store.
     */
    private void deleteVote()
    {
        showProgress(ResourceUtils.getString(context,R.string.vote_deleting));
        GroupManager.getInstance().deleteMucVote(group.getSimpleName(), voteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucVoteDeleteResponse>() {
                    @Override
                    public void onNext(Akeychat.MucVoteDeleteResponse value) {
                        getIBaseActivity().dismissPGDialog();
                        GroupManager.getInstance().removeLocalVoteInfo(voteId);
                        VoteInfoActivity.this.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e instanceof IQException)
                            AkeyChatUtils.handleIQException((IQException) e);
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    /**
     * Sends the options selected in optionAdapter with the trimmed feedback, using the same
     * 300-character limit as modifyFeedback.
     */
    private void submitVote()
    {
        String feedback = feedbackEdit.getText().toString().trim();
        if (feedback.length() > 300) {
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context,R.string.feedback_limit), feedback.length()));
            return;
        }
        showProgress(ResourceUtils.getString(context,R.string.do_voting));
        GroupManager.getInstance().doVote(group.getSimpleName(),voteId,optionAdapter.getSelectedOptionsIndex(),feedback)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucVoteResponse>() {
                    @Override
                    public void onNext(Akeychat.MucVoteResponse value) {
                        getIBaseActivity().dismissPGDialog();
                        Akeychat.OpBaseResult opBaseResult = value.getResult();

                        // Return code 0 counts as success; any other code shows the server's
                        // description.
                        if (opBaseResult.getReturnCode() == 0){
                            getIBaseActivity().showToast(R.string.vote_success);
                        }
                        else {
                            getIBaseActivity().showToast(opBaseResult.getDescription());
                            // This return code closes the screen without reloading; every other
                            // failure code still reloads the vote below.
                            if (opBaseResult.getReturnCode() == 20303) {
                                VoteInfoActivity.this.finish();
                                getIBaseActivity().closeInput();
                                return;
                            }
                        }
                        feedbackEdit.clearFocus();
                        loadVoteInfo(false);
                        getIBaseActivity().closeInput();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e != null)e.printStackTrace();
                        if (e instanceof IQException)
                            AkeyChatUtils.handleIQException((IQException) e);
                        feedbackEdit.clearFocus();
                        Log.w("VoteInfoActivity","vote excp");
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    private void onVoteButtonClick(View v)
    {
        submitVote();
    }

    private void onMoreOpClick(View v)
    {
        popupWindow();
    }

    private void onBackClick(View v) {finish();}

    /**
     * Used while a running vote has no valid choice; greys out the button and makes it
     * unclickable.
     */
    public void disableVoteFeedbackBtn()
    {
        voteButton.setEnabled(false);
        AkeyChatUtils.setTextColor(voteButton,R.color.ak_theme_black);
        voteButton.setBackgroundResource(R.drawable.button_gray_pressed);
    }

    /**
     * Does nothing before the vote has loaded; otherwise the hint text follows the three
     * visibility cases used for visibleRangeView.
     */
    public void displayFeedbackVisibleRangeHint()
    {
        if (voteInfo != null) {
            Akeychat.VisiblePersonnel persons = voteInfo.getVisiblePersonnel();
            feedbackRangeHintView.setVisibility(View.VISIBLE);
            if (persons == Akeychat.VisiblePersonnel.ALL) {
                feedbackRangeHintView.setText(ResourceUtils.getString(this,R.string.vote_feedback_hint_all));
            } else if (persons == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
                feedbackRangeHintView.setText(ResourceUtils.getString(this,R.string.vote_feedback_hint_manager));
            } else {
                feedbackRangeHintView.setText(ResourceUtils.getString(this,R.string.vote_feedback_hint_only_launcher));
            }

        }
    }

    /**
     * Restores the active button style that disableVoteFeedbackBtn replaced.
     */
    public void enableVoteFeedbackBtn()
    {
        voteButton.setEnabled(true);
        AkeyChatUtils.setTextColor(voteButton,R.color.white);
        voteButton.setBackgroundResource(R.drawable.btn_positive_selector);
    }

    public void hideFeedbackVisibleRangeHint()
    {
        feedbackRangeHintView.setVisibility(View.GONE);
    }

    @Override
    public void inflateRecyclerView(RecyclerView.Adapter adapter) {
        attachList.setLayoutManager(new LinearLayoutManager(this));
        attachList.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, as Android requires. Any exception
        // during setup is printed and the activity stays open.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_vote_info_layout);
            EventBusUtils.register(this);
            init();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the register in onCreate so events stop reaching a destroyed activity.
        EventBusUtils.unregister(this);
    }

    /**
     * A VoteIdEvent with this screen's vote id finishes the activity; events for other votes are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VoteIdEvent event)
    {
        if (voteId == event.getVoteID()) {
            Log.i("VoteInfoActivity", "remote destroy review");
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the title colours each time the screen returns, in case the group's secure
        // state changed.
        updateTitleColors();
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
        AkeyChatUtils.registerNewReceiver(this,receiver,intentFilter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public RecyclerView recyclerView() {
        return attachList;
    }

    /**
     * Opens the full unvoted-member list for this vote and group; does nothing until the vote has
     * loaded.
     */
    public void unVoteViewClick(View view) {
        //显示未投票成员
        if (voteInfo != null) {
            Intent intent = new Intent(this, VoteDetailActivity.class);
            intent.putExtra("purpose", "view_all_unvoter");
            intent.putExtra("vote_id",voteInfo.getMucVoteId());
            intent.putExtra("aim_group",group.getSimpleName());
            startActivity(intent);
        }
    }

    /**
     * Opens the full voted-member list, passing the same vote id and group extras as
     * unVoteViewClick with a different purpose.
     */
    public void voteViewClick(View view) {
        //显示已投票成员
        if (voteInfo != null) {
            Intent intent = new Intent(this, VoteDetailActivity.class);
            intent.putExtra("purpose", "view_all_voter");
            intent.putExtra("vote_id", voteInfo.getMucVoteId());
            intent.putExtra("aim_group", group.getSimpleName());
            startActivity(intent);
        }
    }
}
