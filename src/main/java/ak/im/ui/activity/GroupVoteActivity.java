/*
 * Lists the votes of one group and opens LaunchVoteActivity for users who are allowed to start
 * one. init resolves the group from the "aim_group" extra and finishes the activity when no group
 * matches. Every onResume queries the vote list on an io thread and handles the result on the main
 * thread, with a progress dialog only on the first resume. The adapter is created once and
 * refreshed in place afterwards, and a VoteIdEvent from the event bus removes one vote by id. A
 * status-update broadcast, active between onStart and onStop, recolors the title bar for security
 * groups.
 */
package ak.im.ui.activity;

import app.adapter.GroupVoteAdapter;

import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.VoteIdEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import ak.im.res.ActionConstants;
import ak.im.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupVoteActivity extends SlideBaseActivity{
    private String groupName;
    private TextView titleBackView, launchVoteTextView;
    private Button launchVoteButton;
    private RecyclerView recyclerView;
    private View headView;
    private Group group;
    private GroupVoteAdapter voteAdapter;
    private View emptyAreaView;
    /**
     * Active only between onStart and onStop; each broadcast reapplies the title colors.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("GroupVoteActivity", "recv action:" + intent.getAction());
            updateTitleColors();
        }

    };
    /**
     * Starts false and is set after the first onResume, the reverse sense of the review screen's
     * flag. queryVoteList receives its negation, so only the first query shows the dialog.
     */
    private boolean firstResume = false;

    private void init() {
        groupName = getIntent().getStringExtra("aim_group");
        titleBackView = (TextView) this.findViewById(R.id.tv_title_back);
        launchVoteTextView = (TextView) findViewById(R.id.tv_launch_vote);
        launchVoteButton = (Button) findViewById(R.id.btn_launch_vote);
        launchVoteTextView.setOnClickListener(v -> onLaunchTextClick(v));
        launchVoteButton.setOnClickListener(v -> onLaunchButtonClick(v));
        recyclerView = (RecyclerView) this.findViewById(R.id.mRVApprovalNotification);
        headView = findViewById(R.id.main_head);
        emptyAreaView = findViewById(R.id.empty_area);
        titleBackView.setOnClickListener(v -> onBackClick(v));
        // The full group name is mapped to a simple name and then to the Group; group is null when
        // nothing matches.
        String owner = GroupManager.getInstance().getSimpleNameByGroupname(groupName);
        group = GroupManager.getInstance().getGroupBySimpleName(owner);
        if (group == null) {
            Log.w("GroupVoteActivity", "group is null finish activity.");
            // finish() does not stop init. Unlike the review screen, the launch controls are not
            // hidden here for a missing group or for ban mode.
            finish();
        }
    }


    private void hideProgressDialog() {
        getIBaseActivity().dismissPGDialog();
    }


    private void onLaunchTextClick(View v){
        launchVote();
    }

    private void onLaunchButtonClick(View v){
        launchVote();
    }



    private void onBackClick(View v) {
        finish();
    }

    /**
     * Fetches asynchronously: the request is subscribed on the io scheduler and results are
     * observed on the main thread, so views can be updated directly.
     */
    private void queryVoteList(final boolean showDialog) {
        if(showDialog) {
            showQueryingDialog();
        }
        GroupManager.getInstance().queryMucVoteList(group.getSimpleName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucVoteInfoListResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        // Every error is printed here, whether or not a dialog was shown.
                        if(e != null){
                            e.printStackTrace();
                        }
                        // Only the dialog-backed first query changes the screen on failure; silent
                        // refreshes keep the current list visible.
                        if(showDialog) {
                            hideProgressDialog();
                            if(e != null){
                                e.printStackTrace();
                            }
                            if(e instanceof IQException) {
                                AkeyChatUtils.handleIQException((IQException) e);
                            }
                            recyclerView.setVisibility(View.GONE);
                            emptyAreaView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNext(Akeychat.MucVoteInfoListResponse response) {
                        // Dismissed for every response, including silent refreshes that showed no
                        // dialog.
                        hideProgressDialog();

                        List<Akeychat.MucVoteInfo> list = response.getMucVoteListList();
                        // An empty response hides the list but leaves voteAdapter and its old data
                        // in place.
                        if (list.size() > 0) {
                            Log.i("GroupVoteActivity", "size > 0,there's some data");
                            // Unlike reviews, votes are handed to GroupManager as one list, and
                            // only when that list is non-empty.
                            GroupManager.getInstance().generateVoteData(list);
                            // The first non-empty result creates the adapter and sets the layout
                            // manager. Later results go through refreshData, so the RecyclerView
                            // keeps the same adapter instance.
                            if(voteAdapter==null){
                                voteAdapter = new GroupVoteAdapter(GroupVoteActivity.this, group, list);
                                recyclerView.setLayoutManager(new LinearLayoutManager(GroupVoteActivity.this));
                                recyclerView.setAdapter(voteAdapter);
                            }else{
                                voteAdapter.refreshData(list);
                            }
                            emptyAreaView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } else {
                            Log.i("GroupVoteActivity", "size == 0,there's nothing data");
                            recyclerView.setVisibility(View.GONE);
                            emptyAreaView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Has an empty body, so nothing happens when the stream completes.
                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * A null group takes the unsec_ branch.
     */
    private void updateTitleColors() {
        if (group != null && group.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
           launchVoteTextView .setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            launchVoteTextView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }



    /**
     * 发起投票
     */
    private void launchVote() {
        // Owners or managers, or any member when member votes are allowed, open LaunchVoteActivity
        // with the original aim_group extra; everyone else gets the vote_not_allow_tips hint.
        boolean isOwner = group.isOwnerOrManager(AccountManager2.getInstance().getUsername());
        boolean allowMembersVote = group.getAllowMembersVote();
        if (isOwner || allowMembersVote) {
            Intent nowIntent = new Intent(this, LaunchVoteActivity.class);
            nowIntent.putExtra("aim_group", getIntent().getStringExtra("aim_group"));
            startActivity(nowIntent);
        } else {
            getIBaseActivity().showHintDialog(ResourceUtils.getString(context,
                    R.string.vote_not_allow_tips));
        }
    }

    private void showQueryingDialog() {
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context,
                R.string.querying_vote_info));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception thrown during setup, including from init, is printed and not rethrown.
        try {
            // The window feature is requested before super.onCreate and setContentView, as Android
            // requires.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_group_vote_layout);
            // Unregistered in onDestroy, so vote events keep arriving while the activity is
            // stopped.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VoteIdEvent event) {
        long voteID = event.getVoteID();
        // No adapter exists until a non-empty list has arrived, so earlier events are ignored.
        if (voteAdapter == null) {
            return;
        }
        voteAdapter.deleteOneItem(voteID);
        // Example: with one vote listed, a matching VoteIdEvent brings the count to 0, and the
        // list is swapped for the empty area.
        if (voteAdapter.getItemCount() < 1) {
            recyclerView.setVisibility(View.GONE);
            emptyAreaView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only calls through to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // !firstResume is true on the first call only. The flag is then set, so every later resume
        // refreshes silently.
        queryVoteList(!firstResume);
        firstResume = true;
        updateTitleColors();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.statusUpdateAction);
        // Registered through AkeyChatUtils and undone by unregisterReceiver in onStop.
        AkeyChatUtils.registerNewReceiver(this, updateReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, mirroring onStart.
        unregisterReceiver(updateReceiver);
        super.onStop();
    }
}
