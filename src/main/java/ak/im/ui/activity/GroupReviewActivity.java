/*
 * Shows the review list of one group and lets permitted users start a new review. onCreate
 * registers with the event bus and calls init, which resolves the group from the "aim_group" extra
 * and finishes the activity when no group matches. Each onResume fetches the review list on an io
 * thread and renders it on the main thread, with a progress dialog only on the first resume. A
 * ReviewIdEvent removes one handled item from the adapter. A status-update broadcast, registered
 * between onStart and onStop, recolors the title bar depending on whether the group is a security
 * group.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.ui.view.ReviewListAdapter;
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

import ak.im.event.ReviewIdEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import ak.im.res.ActionConstants;
import ak.im.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupReviewActivity extends SlideBaseActivity {
    private String groupName;
    private TextView titleBackView, launchReviewTextView;
    private Button launchReviewButton;
    private RecyclerView recyclerView;
    private View headView;
    private Group group;
    private View emptyAreaView;
    private ReviewListAdapter reviewAdapter;
    /**
     * Registered in onStart and unregistered in onStop, so title colors are refreshed by
     * broadcasts only while the activity is started.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("GroupReviewActivity", "recv action:" + intent.getAction());
            updateTitleColors();
        }

    };
    //只在第一次onResume的时候弹出查询Dialog
    private boolean firstResume = true;

    private void init() {
        groupName = getIntent().getStringExtra("aim_group");
        titleBackView = (TextView) this.findViewById(R.id.tv_title_back);
        launchReviewTextView = (TextView) findViewById(R.id.tv_launch_review);
        launchReviewButton = (Button) findViewById(R.id.btn_launch_review);
        launchReviewTextView.setOnClickListener(v -> onLaunchTextClick(v));
        launchReviewButton.setOnClickListener(v -> onLaunchButtonClick(v));
        recyclerView = (RecyclerView) this.findViewById(R.id.mRVApprovalNotification);
        headView = findViewById(R.id.main_head);
        emptyAreaView = findViewById(R.id.empty_area);
        titleBackView.setOnClickListener(v -> onBackClick(v));
        // Two-step lookup: the full group name from the extra is mapped to a simple name, then to
        // the Group object; group stays null when nothing matches.
        String owner = GroupManager.getInstance().getSimpleNameByGroupname(groupName);
        group = GroupManager.getInstance().getGroupBySimpleName(owner);
        if (group == null) {
            Log.w("GroupReviewActivity", "group is null finish activity.");
            // finish() only schedules the close and init keeps running, which is why the next
            // condition tests group for null again.
            finish();
        }
        // Both launch controls are hidden when there is no group or when GroupManager reports the
        // group as limited in ban mode, so launchReview cannot be reached from the UI in those
        // cases.
        if(group == null || GroupManager.getInstance().isLimitedInBanMode(group.getSimpleName())){
            launchReviewButton.setVisibility(View.GONE);
            launchReviewTextView.setVisibility(View.GONE);
        }
    }


    /**
     * Called by both query callbacks: onNext always dismisses, while onError dismisses only when
     * the query showed the dialog.
     */
    private void hideProgressDialog() {
        getIBaseActivity().dismissPGDialog();
    }


    /**
     * The title text and the button both lead to the same permission check in launchReview.
     */
    private void onLaunchTextClick(View v){
        launchReview();
    }

    private void onLaunchButtonClick(View v){
        launchReview();
    }



    private void onBackClick(View v) {
        finish();
    }

    /**
     * Fetches the group's reviews asynchronously: the request is subscribed on the io scheduler
     * and both callbacks are observed on the main thread, so they can update views directly.
     * showDialog is true only for the first resume.
     */
    private void queryReviewList(final boolean showDialog) {
        if (showDialog) {
            showQueryingDialog();
        }
        GroupManager.getInstance().queryMucReviewList(group.getSimpleName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucReviewInfoListResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        // Errors on silent refreshes are ignored and leave the current list on
                        // screen; only the dialog-backed first query logs, handles the error and
                        // switches to the empty area.
                        if (showDialog) {
                            hideProgressDialog();
                            if (e != null) {
                                e.printStackTrace();
                            }
                            // IQException errors are passed to AkeyChatUtils.handleIQException;
                            // other errors only get a stack trace.
                            if (e instanceof IQException) {
                                AkeyChatUtils.handleIQException((IQException) e);
                            }
                            recyclerView.setVisibility(View.GONE);
                            emptyAreaView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNext(Akeychat.MucReviewInfoListResponse response) {
                        // Dismissed for every response, even when this query showed no dialog.
                        hideProgressDialog();
                        List<Akeychat.MucReviewInfo> list = response.getMucReviewListList();
                        for (Akeychat.MucReviewInfo mucReviewInfo : list) {
                            // Each entry is passed to GroupManager.generateReview, in response
                            // order, before it is displayed.
                            GroupManager.getInstance().generateReview(mucReviewInfo);
                        }
                        // A non-empty list builds a new adapter and layout manager every time, so
                        // each resume rebuilds the whole list. An empty list shows the empty area
                        // but keeps the previous adapter, which onEventMainThread may still use.
                        if (list.size() > 0) {
                            reviewAdapter = new ReviewListAdapter(list, GroupReviewActivity.this, group);
                            recyclerView.setAdapter(reviewAdapter);
                            recyclerView.setLayoutManager(new LinearLayoutManager(GroupReviewActivity.this));
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyAreaView.setVisibility(View.GONE);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            emptyAreaView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }


    /**
     * Security groups get the sec_ color and selectors; every other case, including a null group,
     * gets the unsec_ ones. Runs on each resume and on every status-update broadcast.
     */
    private void updateTitleColors() {
        if (group != null && group.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            launchReviewTextView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            launchReviewTextView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }



    /**
     * 发起审核
     */
    private void launchReview() {
        // An owner or manager may always launch; any other member may launch only when the group
        // allows member votes. The same flag gates launching a vote in GroupVoteActivity.
        boolean isOwner = group.isOwnerOrManager(AccountManager2.getInstance().getUsername());
        boolean allowMembersVote = group.getAllowMembersVote();
        if (isOwner || allowMembersVote) {
            Intent nowIntent = new Intent(this, LaunchReviewActivity.class);
            // Forwards the original aim_group extra unchanged, not the resolved simple name.
            nowIntent.putExtra("aim_group", getIntent().getStringExtra("aim_group"));
            startActivity(nowIntent);
        } else {
            // Users without permission get a hint dialog and stay on this screen.
            getIBaseActivity().showHintDialog(ResourceUtils.getString(context,
                    R.string.review_not_allow_tips));
        }
    }

    private void showQueryingDialog() {
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context,
                R.string.querying_review_info));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before super.onCreate and setContentView, because
        // Android rejects window feature requests after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_review_layout);
        // Paired with unregister in onDestroy, so review events are received for the activity's
        // whole life, not only while it is visible.
        EventBusUtils.register(this);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReviewIdEvent event) {
        long reviewID = event.getReviewID();
        // There is no adapter until a non-empty list has arrived, so events that come before then
        // are dropped.
        if (reviewAdapter == null) {
            return;
        }
        // Removes the handled review by its id. For example, with two reviews shown, two matching
        // events bring the count to 0, and the list is swapped for the empty area.
        reviewAdapter.deleteOneItem(reviewID);
        if (reviewAdapter.getItemCount() < 1) {
            recyclerView.setVisibility(View.GONE);
            emptyAreaView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes true only on the first resume and then clears the flag, so every later resume
        // queries without a dialog.
        queryReviewList(firstResume);
        firstResume = false;
        updateTitleColors();
    }


    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.statusUpdateAction);
        // Registered through AkeyChatUtils; the unregisterReceiver call in onStop relies on this
        // registration having happened.
        AkeyChatUtils.registerNewReceiver(this, updateReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, mirroring the registration order in onStart.
        unregisterReceiver(updateReceiver);
        super.onStop();
    }
}
