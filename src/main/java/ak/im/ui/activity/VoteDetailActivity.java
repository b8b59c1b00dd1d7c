/*
 * Shows the members behind a group vote in one of three modes picked by the "purpose" extra:
 * everyone who voted with their feedback, the group members the unvoted view lists, or the voters
 * for one option fetched from the server. init reads the vote id, option index and group name from
 * the intent, takes the vote info from GroupManager, and finishes early if the group is not found.
 * Each mode fills the shared opNameView and opCountView and installs a VoteOpDetailAdapter on
 * voterList, with click handlers that open a voter screen for the tapped GroupUser. The header
 * colours follow the group's own security flag, and a VoteIdEvent carrying this vote id closes the
 * screen.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IQException;
import ak.im.sdk.manager.GroupManager;
import ak.im.ui.view.VoteOpDetailAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.VoteIdEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import ak.im.utils.UserNameUtils;

import ak.im.res.ActionConstants;
import ak.im.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoteDetailActivity extends SlideBaseActivity {
    /**
     * Looked up by voteId in init; every display path reads its result, and showOptionVoters
     * indexes its option list with voteOpIndex.
     */
    Akeychat.MucVoteInfo voteInfo;
    private Group group;
    /**
     * Stays -1 when the intent has no "vote_id"; onEventMainThread compares incoming events
     * against it.
     */
    private long voteId = -1;
    private TextView titleBack;
    private View headView;
    /**
     * Only the option-query path uses this, both for the server request and to pick the option
     * label.
     */
    private int voteOpIndex = -1;
    private RecyclerView voterList;
    private TextView opNameView;
    private TextView opCountView;
    private String purpose;
    /**
     * Registered in onStart and unregistered in onStop, so header updates from the broadcast only
     * happen while the activity is started.
     */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleBackground();
        }
    };

    private void init() {
        Intent intent = getIntent();
        purpose = intent.getStringExtra("purpose");
        titleBack = findViewById(R.id.tv_title_back);
        opNameView = findViewById(R.id.tv_vote_op_name);
        opCountView = findViewById(R.id.tv_vote_op_count);
        voterList = findViewById(R.id.rv_vote_op_list);
        headView = findViewById(R.id.main_head);

        titleBack.setOnClickListener(this::onBackClick);
        voteOpIndex = intent.getIntExtra("vote_op_index", -1);
        voteId = intent.getLongExtra("vote_id", -1);
        // The vote info is taken from GroupManager's data by id here; no server call is made for
        // the all-voter and unvoted views.
        voteInfo = GroupManager.getInstance().getMucVoteResultByVoteId(voteId);
        String gname = intent.getStringExtra("aim_group");
        group = GroupManager.getInstance().getGroupBySimpleName(gname);

        // finish() does not end the method, so the return is what keeps the display code from
        // running with a null group.
        if (group == null) {
            Log.w("VoteDetailActivity", "group is null finish activity.");
            finish();
            return;
        }

        // "view_all_voter" lists everyone who voted, "view_all_unvoter" retitles the screen and
        // lists the unvoted, and any other value, null included, asks the server for the voters of
        // voteOpIndex.
        if ("view_all_voter".equals(purpose)) {
            showAllVoters();
        } else if ("view_all_unvoter".equals(purpose)) {
            titleBack.setText(ResourceUtils.getString(context, R.string.unvote_detail));
            showUnvotedMembers();
        } else {
            queryOptionVoters();
        }
    }

    private void onBackClick(View view) {
        this.finish();
    }

    private static void onVoterItemClick(View v) {
        GroupUser voter = (GroupUser) v.getTag();
        return;
    }

    /**
     * Relies on the adapter tagging each voter row with its GroupUser; the group's simple name and
     * voteId go along to the voter screen.
     */
    private void onVoterClick(View v) {
        GroupUser voter = (GroupUser) v.getTag();
        AkeyChatUtils.startVoterActivity(this, voteId, voter, group.getSimpleName());
    }

    /**
     * Feedback rows are also expected to carry a GroupUser tag and open the same voter screen.
     */
    private void onFeedbackClick(View v) {
        GroupUser voteOption = (GroupUser) v.getTag();
        AkeyChatUtils.startVoterActivity(this, voteId, voteOption, group.getSimpleName());
    }

    /**
     * Collects the voter names from the stored result and shows and counts whatever
     * group.getSomeGroupUser returns for them. The null options argument gives the adapter no
     * feedback rows.
     */
    private void showUnvotedMembers() {

        Akeychat.MucVoteResult result = voteInfo.getResult();
        if (result == null) {
            Log.w("VoteDetailActivity", "result is null");
            return;
        }
        ArrayList<String> voters = new ArrayList<>();
        List<Akeychat.UserMucVoteResult> ll = result.getUserVoteResultListList();
        if (ll != null) {
            for (Akeychat.UserMucVoteResult o : ll) {
                voters.add(o.getVoter());
            }
        }
        ArrayList<GroupUser> unvoters = group.getSomeGroupUser(voters);
        opNameView.setVisibility(View.GONE);
        opCountView.setText(String.format(ResourceUtils.getString(context, R.string.unvote_total_count_x), unvoters.size()));
        VoteOpDetailAdapter adapter = new VoteOpDetailAdapter(this, unvoters, null);
        adapter.setClickListener(VoteDetailActivity::onVoterItemClick);
        voterList.setAdapter(adapter);
        voterList.setLayoutManager(new LinearLayoutManager(this));

    }


    /**
     * For each vote result the member is looked up by name; results with non-empty feedback also
     * become a VoteOption keyed by the voter name, labelled with the display name of the member as
     * returned by handleGroupMemberForVoteReviewDetails and valued with the feedback text.
     */
    private void showAllVoters() {

        Akeychat.MucVoteResult result = voteInfo.getResult();
        if (result == null) {
            Log.w("VoteDetailActivity", "result is null");
            return;
        }

        ArrayList<GroupUser> voters = new ArrayList<>();

        List<Akeychat.UserMucVoteResult> ll = result.getUserVoteResultListList();
        ArrayList<VoteOpDetailAdapter.VoteOption> options = new ArrayList<>();
        if (ll != null) {
            for (Akeychat.UserMucVoteResult o : ll) {
                GroupUser user = group.getMemberByName(o.getVoter());
                if (o.hasFeedback() && !TextUtils.isEmpty(o.getFeedback())) {
                    VoteOpDetailAdapter.VoteOption option = new VoteOpDetailAdapter.VoteOption();
                    option.optionId = o.getVoter();
                    // The replacement happens before the null check below, so a voter with
                    // feedback is listed whenever this call returns a non-null member.
                    user = GroupManager.getInstance().handleGroupMemberForVoteReviewDetails(user, o.getVoter(), this);
                    option.label = UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(user);
                    option.value = o.getFeedback();
                    options.add(option);
                }
                // Unresolved voters are left out of the list and the count: five results where one
                // voter has no member and no feedback give a total of four.
                if (user != null)
                    voters.add(user);
            }
        }
        opNameView.setVisibility(View.GONE);
        opCountView.setText(String.format(ResourceUtils.getString(context, R.string.vote_total_count_x), voters.size()));
        VoteOpDetailAdapter adapter = new VoteOpDetailAdapter(this, voters, options);
        adapter.setClickListener(this::onVoterClick);
        voterList.setAdapter(adapter);
        voterList.setLayoutManager(new LinearLayoutManager(this));
    }


    /**
     * The progress dialog is dismissed in onNext and onError but not in onComplete. Work runs on
     * Schedulers.io() and results arrive on AndroidSchedulers.mainThread(), so the views can be updated directly.
     */
    private void queryOptionVoters() {

        // The dialog is opened before subscribing so it covers the whole request.
        showQueryDialog();
        GroupManager.getInstance().queryMucVoteOptionDetail(group.getSimpleName(), voteId, voteOpIndex).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucVoteOptionResultResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        dismissQueryingDialog();
                        if (e != null)
                            e.printStackTrace();
                        // IQExceptions go to the shared handler; any other error is only printed
                        // and the list stays empty.
                        if (e instanceof IQException) {
                            AkeyChatUtils.handleIQException((IQException) e);
                        }

                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Akeychat.MucVoteOptionResultResponse resp) {
                        dismissQueryingDialog();
                        showOptionVoters(resp);
                    }
                });
    }


    /**
     * The count shown comes from the response's voter list size, not from the resolved members.
     * Every name yields one entry, whatever getMemberByName found, after passing through
     * handleGroupMemberForVoteReviewDetails.
     */
    private void showOptionVoters(Akeychat.MucVoteOptionResultResponse resp) {
        int count = resp.getVoterListCount();
        List<String> voterNames = resp.getVoterListList();

        ArrayList<GroupUser> voters = new ArrayList<>();
        if (voterNames != null) {
            for (String v : voterNames) {
                GroupUser u = group.getMemberByName(v);
                voters.add(GroupManager.getInstance().handleGroupMemberForVoteReviewDetails(u, v, this));
            }
        }

        // voteOpIndex must be a valid index into the vote's option list; the -1 default would fail
        // here.
        opNameView.setText(String.format(ResourceUtils.getString(context, R.string.vote_op_str_x), voteInfo.getOptionListList().get(voteOpIndex)));

        List<Akeychat.UserMucVoteResult> ll = voteInfo.getResult().getUserVoteResultListList();
        ArrayList<VoteOpDetailAdapter.VoteOption> options = new ArrayList<>();
        if (ll != null) {
            for (Akeychat.UserMucVoteResult o : ll) {
                GroupUser user = group.getMemberByName(o.getVoter());
                // Feedback rows are limited to voters the server listed for this option: a voter
                // with feedback who chose a different option gets no row.
                if (o.hasFeedback() && !TextUtils.isEmpty(o.getFeedback()) && voterNames != null && voterNames.contains(o.getVoter())) {
                    VoteOpDetailAdapter.VoteOption option = new VoteOpDetailAdapter.VoteOption();
                    user = GroupManager.getInstance().handleGroupMemberForVoteReviewDetails(user, o.getVoter(), this);
                    option.optionId = o.getVoter();
                    option.label = UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(user);
                    option.value = o.getFeedback();
                    options.add(option);
                }
            }
        }
        opCountView.setText(String.format(ResourceUtils.getString(context, R.string.vote_this_x_x), count));
        VoteOpDetailAdapter adapter = new VoteOpDetailAdapter(this, voters, options);
        adapter.setClickListener(this::onFeedbackClick);
        voterList.setAdapter(adapter);
        voterList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Unlike the other screens this uses the group's flag rather than AKeyManager; a null group
     * gives the unsecured colours.
     */
    private void updateTitleBackground() {
        boolean isSec = group != null && group.isSecurity();
        if (isSec) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.unsec_title_selector);
        }

    }

    private void dismissQueryingDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    private void showQueryDialog() {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.querying_pls_wait));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_vote_op_detail_layout);
            // Registration here pairs with unregistering in onDestroy, so events are received for
            // the activity's whole life.
            EventBusUtils.register(this);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    /**
     * Only an event whose vote id equals this screen's voteId closes it; events for other votes
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VoteIdEvent event) {
        if (voteId == event.getVoteID()) {
            Log.i("VoteDetailActivity", "remote destroy review");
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
        updateTitleBackground();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        AkeyChatUtils.registerNewReceiver(this, themeReceiver, filter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(themeReceiver);
        super.onStop();
    }


}
