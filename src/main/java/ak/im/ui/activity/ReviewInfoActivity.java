/*
 * Shows one group review task: its subject, originator, visible range, attachments, scored
 * indicators and members' feedback. The current user can submit or change feedback here, and the
 * originator can also close or delete the task. initViews reads the intent extras, resolves the
 * group and calls loadReviewInfo. loadReviewInfo queries the server, fetches profiles of reviewers
 * outside the group on the io thread, and hands the result to bindReviewInfo. bindReviewInfo
 * stores reviewInfo and decides from originator, manager role and visible range which sections the
 * binders fill. Submit, modify and close each run one server call and then reload; delete finishes
 * the screen.
 */
package ak.im.ui.activity;

import app.adapter.ReviewIndexAdapter;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IQException;
import ak.im.module.ReviewIndexItem;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.MaxHeightListView;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.ReviewIdEvent;

import app.presenter.view.AttachmentHost;

import ak.im.R;
import ak.im.res.ActionConstants;

import java.util.ArrayList;
import java.util.List;

import ak.im.listener.SoftKeyboardListener;

import ak.im.utils.UserNameUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.presenter.contract.AttachmentDownloadPresenter;

import app.presenter.AttachmentDownloadPresenterImpl;

import ak.im.net.ApiObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Implements AttachmentHost so the attachment presenter built in initViews can reach attachView
 * through recyclerView() and install its own adapter through inflateRecyclerView.
 */
public class ReviewInfoActivity extends SlideBaseActivity implements AttachmentHost {
    private static final String TAG = "ReviewInfoActivity";
    private Group group;
    /**
     * Null until the first successful query reaches bindReviewInfo; several click handlers return
     * early while it is still null.
     */
    private Akeychat.MucReviewInfo reviewInfo;
    /**
     * Stays -1 until initViews reads the "review_id" extra, and -1 is also the fallback when the
     * extra is missing. Every server call sends this id, and onEventMainThread compares it with
     * incoming ReviewIdEvent ids.
     */
    private long reviewId = -1;
    private TextView viewAllButton;
    private RecyclerView reviewedMembersView;
    private RecyclerView unreviewedMembersView;
    private MaxHeightListView reviewsList;
    private Button submitButton;
    private TextView feedbackHintView;
    private View feedbackTitle;
    private View reviewedLayout;
    private View unreviewedLayout;
    private String comeFrom;
    private View reviewerDetailHint;
    private RecyclerView indexRecyclerView;
    private ReviewIndexAdapter indexAdapter;
    private ImageView moreOpView;
    private TextView indexTitleView;
    private EditText feedbackEdit;
    private TextView visibleRangeView;
    private TextView subjectView;
    private RecyclerView attachView;
    private View attachTitle;
    private AttachmentDownloadPresenter attachmentAdapter;
    private NestedScrollView layoutScroll;
    private View emptyArea;
    private View headView;
    private TextView titleBackView;
    /**
     * Set on each bind to whether the logged-in username equals the review's originator;
     * popupWindow shows the delete and close buttons only when it is true.
     */
    private boolean isOriginator;
    /**
     * Re-applies the title colours whenever the status-update broadcast arrives; registered in
     * onStart and unregistered in onStop, so it only listens while the screen is started.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyTitleTheme();
        }
    };
    boolean isNewIntent = false;
    /**
     * Set by bindIndexItems when the user already has a review result: true if the review defines
     * indicators, false if it has none. Its negation is passed to the index adapter as the
     * allow-grade flag, so scores already submitted cannot be edited.
     */
    boolean hasGradeResult=false;

    private void showQueryDialog(){
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.querying_pls_wait));
    }

    private void dismissQueryDialog(){
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * 校验指标分值和评语后提交
     * 1.指标值输入有误不符合要求，则弹Toast提示
     * 2.有指标时先弹框确认，点确定后提交
     */
    private void checkAndSubmit(){

        // Declared final so the confirmation dialog lambda below can capture it; it stays null
        // when no indicator adapter has been created.
        final List<Akeychat.MucReviewItem> checkedList;
        if (indexAdapter != null) {

            // Checks each indicator's current score against its max-score string, which has the
            // form "low-high". The first invalid item shows a toast and aborts the whole
            // submission.
            List<ReviewIndexItem> Mlist = indexAdapter.getMList();
            for (ReviewIndexItem reviewIndexItem : Mlist) {
                String maxscore = reviewIndexItem.getMaxScore();
                String[] split = maxscore.split("-");
                // Each side of the range is tested against a one-character class (a letter or a
                // comma). Both sides matching means a letter grade, neither matching means a
                // numeric range, and a mixed range such as "A-5" falls to the final else and is
                // rejected.
                boolean firstMatches = split[0].matches("[a-z,A-Z]");
                boolean secondMatches = split[1].matches("[a-z,A-Z]");
                if (firstMatches && secondMatches) {
                    String curScore = reviewIndexItem.getCurScore();
                    if(TextUtils.isEmpty(curScore)){
                        getIBaseActivity().showToast(R.string.grade_warn2);
                        return;
                    }else{
                        // Letter ranges may be written in either order. "E-A" compares greater, so
                        // the class is built as "[A-E]"; "A-E" builds the same class through the
                        // else branch. matches() needs the whole string, so "C" passes while "F"
                        // or "CC" fail.
                        if(split[0].compareTo(split[1])>0){
                            if(!curScore.matches("["+ split[1] + "-"+split[0]+"]")){
                                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint3));
                                return;
                            }
                        }else{
                            if(!curScore.matches("["+ split[0] + "-"+split[1]+"]")){
                                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint3));
                                return;
                            }
                        }
                    }
                } else if (!firstMatches && !secondMatches) {
                    if(TextUtils.isEmpty(reviewIndexItem.getCurScore())){
                        getIBaseActivity().showToast(R.string.grade_warn2);
                        return;
                    }else {
                        // Numeric case: for a range "0-100", min is 0 and max is 100, so "85"
                        // passes, "120" fails the bounds check and "8.5" fails parsing. The try
                        // block covers only the parse of the current score.
                        long min = Long.parseLong(split[0]);
                        long max = Long.parseLong(split[1]);
                        try {
                            long score = Long.parseLong(reviewIndexItem.getCurScore());
                            if (score < min || score > max) {
                                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint3));
                                return;
                            }
                        }catch (NumberFormatException e){
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint3));
                            e.printStackTrace();
                            return;
                        }
                    }
                } else {
                    getIBaseActivity().showToast(R.string.review_index_score_limit_hint3);
                    return;
                }
            }
            // Reached only after every item passed; the adapter turns its rows into the proto
            // items that doReview sends.
            checkedList=indexAdapter.getProtoReviewItemList();
        } else{
            checkedList=null;
        }

        // The feedback is trimmed before the emptiness and length checks, so a text of spaces
        // counts as empty.
        final String reviewFeedback =feedbackEdit.getText().toString().trim();
        boolean firstEnter = false;
        // Without indicators the feedback is the only content, so it must not be empty; firstEnter
        // then marks that the request goes out without a confirmation dialog. With indicators the
        // feedback may be empty, but the dialog is shown.
        if(checkedList==null||checkedList.size()==0) {
            if(TextUtils.isEmpty(reviewFeedback)){
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.feedback_empty_hint));
                return;
            }
            firstEnter =true;
        }
        // The 300 limit counts trimmed characters; the toast formats the real length, e.g. 312,
        // into the limit message.
        if(reviewFeedback.length()>300){//if the length of the feedback is more than 300.
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context,R.string.feedback_limit),reviewFeedback.length()));
            return;
        }
        if(firstEnter){
            submitReview(reviewFeedback,checkedList);
        }else {
            // The request is sent only from the dialog's confirm callback, which first closes the
            // dialog.
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.do_review_hint), (v)->{
                getIBaseActivity().dismissAlertDialog();
                submitReview(reviewFeedback, checkedList);
            });
        }
    }

    /**
     * Sends the feedback and indicator items for this review. The request runs on the io scheduler
     * and the result is delivered on the main thread, and the progress dialog shown here is
     * dismissed on both the error and the success path.
     */
    private void submitReview(String reviewFeedback, List<Akeychat.MucReviewItem> checkedList) {
        showProgress(ResourceUtils.getString(context, R.string.do_reviewing));
        GroupManager.getInstance().doReview(group.getSimpleName(), reviewId, reviewFeedback,
                checkedList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucReviewResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e != null) e.printStackTrace();
                        // Only IQException is passed to the shared handler; any other error is
                        // just printed and logged.
                        if (e instanceof IQException) {
                            IQException iqExcp = (IQException) e;
                            AkeyChatUtils.handleIQException(iqExcp);
                        }
                        Log.w(TAG, "vote excp");
                    }

                    @Override
                    public void onNext(Akeychat.MucReviewResponse response) {
                        getIBaseActivity().dismissPGDialog();
                        feedbackEdit.clearFocus();
                        Akeychat.OpBaseResult result = response.getResult();
                        // Return code 0 means the review was stored. Any other code shows the
                        // server's description text instead of the fixed success message.
                        if (result.getReturnCode() == 0) {
                            getIBaseActivity().showToast(R.string.review_success);
                        } else {
                            getIBaseActivity().showToast(result.getDescription());
                            // For return code 20303 the screen finishes and closes the keyboard at
                            // once, skipping the reload below.
                            if (result.getReturnCode() == 20303){
                                finish();
                                getIBaseActivity().closeInput();
                                return;
                            }
                        }
                        // Reloads with isOperation false, so no query dialog appears and a failed
                        // reload leaves the current content on screen.
                        loadReviewInfo(false);//Even if modify fail, we should refresh display.
                        getIBaseActivity().closeInput();
                    }
                });
    }

    private void exportCsv() {
        // Closes the popup first so the popup is gone whether or not the export goes ahead.
        getIBaseActivity().dismissFullWindowDialog();
        // Export writes a file, so it is refused with a toast when the account is not allowed to
        // send files.
        if (!AccountManager2.getInstance().isSupportFileSend()) {
            Log.w(TAG, "forbidden send file");
            getIBaseActivity().showToast(R.string.forbidden_send_file);
            return;
        }
        AkeyChatUtils.exportCSV(group, reviewInfo, getIBaseActivity());
    }

    /*读取参数，初始化控件并加载填评信息*/
    private void initViews(Intent intent) {
        // Reads the extras "come_from" and "review_id". This method also runs from onNewIntent, so
        // both views and listeners are looked up and bound again for the new intent.
        comeFrom = intent.getStringExtra("come_from");
        reviewId = intent.getLongExtra("review_id", -1L);
        titleBackView=findViewById(R.id.tv_title_back);
        moreOpView = (ImageView) findViewById(R.id.iv_other_op);
        subjectView =  findViewById(R.id.tv_review_subject);
        visibleRangeView =  findViewById(R.id.tv_visual_range);
        feedbackEdit =  findViewById(R.id.ev_review_feedback);
        submitButton =  findViewById(R.id.btn_review);
        layoutScroll = findViewById(R.id.review_info_layout);
        feedbackHintView =  findViewById(R.id.tv_feedback_visible_range_hint);
        feedbackHintView.setVisibility(View.GONE);
        reviewedMembersView =  findViewById(R.id.gv_reviewed_member);
        unreviewedMembersView =  findViewById(R.id.gv_un_reviewed_member);
        reviewedLayout =  findViewById(R.id.ll_review_view);
        unreviewedLayout =  findViewById(R.id.ll_unreview_view);
        reviewsList =  findViewById(R.id.reviews);
        attachTitle =  findViewById(R.id.attach_title);
        attachView =  findViewById(R.id.review_attach_view);
        feedbackTitle =  findViewById(R.id.feedback_title);
        reviewerDetailHint =  findViewById(R.id.tv_reviewer_detail_hint);
        // This first listener is replaced in bindMyFeedback by either the new-submit or the modify
        // handler, depending on whether the user has already reviewed.
        submitButton.setOnClickListener(v -> onSubmitClick(v));
        moreOpView.setOnClickListener(v -> onMoreClick(v));
        headView= findViewById(R.id.main_head);
        emptyArea=findViewById(R.id.empty_area);

        titleBackView.setOnClickListener(v->onBackClick(v));
        // The "aim_group" extra holds a group name that is first converted to a simple name. If no
        // group is found the activity finishes before any query, because every later call needs
        // group.
        String groupSimpleName = GroupManager.getInstance().getSimpleNameByGroupname(intent.getStringExtra("aim_group"));
        group = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
        if (group == null) {
            Log.w(TAG, "group is null finish activity.");
            finish();
            return;
        }
        // Start state before data arrives: only the empty area is shown. bindReviewInfo reveals
        // the content and the more button and hides the empty area, and bindReviewInfo or the
        // status check sets the submit button.
        emptyArea.setVisibility(View.VISIBLE);
        layoutScroll.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        moreOpView.setVisibility(View.GONE);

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

        // The presenter gets this activity as its AttachmentHost; the constant 1 is passed through
        // as given.
        attachmentAdapter = new AttachmentDownloadPresenterImpl(this, getIBaseActivity(), 1);
        indexTitleView =  findViewById(R.id.tv_review_index_title);

        viewAllButton=findViewById(R.id.tv_1);
        viewAllButton.setOnClickListener(V->onReviewListClick(V));

        indexRecyclerView =  findViewById(R.id.rv_index);
        // Called after all views are found because the success path binds into them; true shows
        // the query dialog and, on failure, the empty state.
        loadReviewInfo(true);
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The visible-range hint appears only while the user has no earlier review result
                // and has typed something; clearing the text hides it again.
                if (!reviewInfo.getResult().hasMyReviewResult() && s.length() > 0)
                    displayFeedbackVisibleRangeHint();
                else
                    hideFeedbackVisibleRangeHint();
            }
        });
    }

    @Override
    public RecyclerView recyclerView() {
        // AttachmentHost callback that gives the presenter the attachment list.
        return attachView;
    }

    /**
     * 此方法是显示附件列表的方法
     * **/
    @Override
    public void inflateRecyclerView(RecyclerView.Adapter adapter) {
        // Called back by the presenter to install its adapter; the list uses a vertical linear
        // layout.
        attachView.setLayoutManager(new LinearLayoutManager(this));
        attachView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView adds content, so this line
        // comes before super.onCreate and the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// hide title bar
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_info_layout);
        // Registered before initViews so a delete event for this review can arrive during loading;
        // the matching unregister is in onDestroy.
        EventBusUtils.register(this);
        //关联控件
        initViews(getIntent());
    }
    /**
     * 显示反馈的可见范围 提示语
     */
    public void displayFeedbackVisibleRangeHint() {
        // Chooses the hint from the visible range: ALL, owner and administrators, or any other
        // value, which maps to the launcher-only text.
        if (reviewInfo == null)
            return;
        Akeychat.VisiblePersonnel vp = reviewInfo.getVisiblePersonnel();
        feedbackHintView.setVisibility(View.VISIBLE);
        if (vp == Akeychat.VisiblePersonnel.ALL) {
            feedbackHintView.setText(ResourceUtils.getString(this, R.string.review_feedback_hint_all));
        } else if (vp == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
            feedbackHintView.setText(ResourceUtils.getString(this, R.string.review_feedback_hint_manager));
        } else {
            feedbackHintView.setText(ResourceUtils.getString(this, R.string.review_feedback_hint_only_launcher));
        }
    }
    public void hideFeedbackVisibleRangeHint() {
        feedbackHintView.setVisibility(View.GONE);
    }

    /**
     * 显示我的评语，并设置提交按钮的文字和点击事件
     */
    private void bindMyFeedback(Akeychat.MucReviewResult result) {
        // Read before the has-check; protobuf getters return a default instance when a field is
        // unset, so myRes is not null here.
        Akeychat.UserMucReviewResult myRes = result.getMyReviewResult();
        feedbackEdit.setVisibility(View.VISIBLE);
        if (result.hasMyReviewResult()) {
            if (myRes.hasFeedback()) {
                feedbackEdit.setText(myRes.getFeedback());
                // Puts the cursor after the restored text so further typing appends to it.
                feedbackEdit.setSelection(myRes.getFeedback().length());
            } else {
                feedbackEdit.setText("");
            }
            // A closed review keeps the old feedback readable but not editable. The submit
            // button's visibility is decided later in bindReviewInfo from the status.
            if (reviewInfo.getStatus() == Akeychat.TaskStatus.Closed) {
                feedbackEdit.setEnabled(false);
            }
            submitButton.setText(ResourceUtils.getString(context, R.string.modify_feedback));
            // Switches the button to the modify path, which sends only feedback and passes no
            // indicator items.
            submitButton.setOnClickListener(l ->onModifyClick(myRes, l));
        } else {
            // The first submission still goes through checkAndSubmit, so indicators and feedback
            // are checked there.
            submitButton.setOnClickListener(l ->onNewSubmitClick(l));
        }
    }

    private void setAttachVisible(boolean yes) {
        if (yes) {
            attachTitle.setVisibility(View.VISIBLE);
            attachView.setVisibility(View.VISIBLE);
        } else {
            attachTitle.setVisibility(View.GONE);
            attachView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置 已填评和未填评人信息是否可见
     */
    private void setReviewedMembersVisible(boolean visible, Akeychat.MucReviewInfo info) {
        // The member rows are bound only when shown; hiding them leaves any earlier adapters in
        // place.
        if (visible) {
            reviewerDetailHint.setVisibility(View.VISIBLE);
            reviewedMembersView.setVisibility(View.VISIBLE);
            unreviewedMembersView.setVisibility(View.VISIBLE);
            bindMembers(info);
        } else {
            reviewerDetailHint.setVisibility(View.GONE);
            reviewedMembersView.setVisibility(View.GONE);
            unreviewedMembersView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示或隐藏评语列表；没有其他人的评语时只显示我的评语
     */
    private void showReviewList(boolean visible, Akeychat.MucReviewResult result) {
        if (visible) {
            // When no other member's feedback came back, the list falls back to the user's own
            // result alone. If that is absent too, an empty list binds an empty adapter.
            List<Akeychat.UserMucReviewResult> otherReview = result.getUserReviewResultListList();
            if (otherReview == null || otherReview.size() < 1) {
                otherReview = new ArrayList<Akeychat.UserMucReviewResult>();
                if (result.hasMyReviewResult()) {
                    otherReview.add(result.getMyReviewResult());
                }
            }
            // Binding also resizes the list to its full content height, so the list itself does
            // not scroll inside the page.
            bindReviewList(otherReview);
            reviewsList.setVisibility(View.VISIBLE);
            feedbackTitle.setVisibility(View.VISIBLE);
        } else {
            reviewsList.setVisibility(View.GONE);
            feedbackTitle.setVisibility(View.GONE);
        }
    }

    private void onSubmitClick(View v) {
        checkAndSubmit();
    }

    private void onNewSubmitClick(View l) {
        checkAndSubmit();
    }

    private void onModifyClick(Akeychat.UserMucReviewResult myRes, View l) {
        modifyFeedback(myRes);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onMoreClick (View v) {
        popupWindow();
    }

    private void onReviewListClick(View v){
        // Opens the group's review list for the same group, by simple name.
        AkeyChatUtils.startGroupReviewActivity(getIBaseActivity(), group.getSimpleName());
    }

    private void onExportClick(View v) {
        exportCsv();
    }

    private void onTransmitClick(View v) {
        // Each popup action closes the popup before doing its work.
        getIBaseActivity().dismissFullWindowDialog();
        if (reviewInfo != null) {
            if (!AccountManager2.getInstance().isSupportFileSend()) {
                Log.w(TAG, "forbidden send file");
                getIBaseActivity().showToast(R.string.forbidden_send_file);
                return;
            }
            AkeyChatUtils.transmitReviewFeedback(group, reviewInfo, this);
        }
    }

    private void onCancelPopupClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    private void onPopupBackgroundClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    private void onDeleteClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        if (reviewInfo != null) {
            deleteReview();
        }
    }

    private void onCloseVoteClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        if (reviewInfo != null) {
            closeReview();
        }
    }

    /**
     * Runs inside map() on the io scheduler before binding. For each reviewer who is not a current
     * group member it requests user info so names can be looked up later; the response is returned
     * unchanged, and any exception goes to the observer's onError.
     */
    private Akeychat.MucReviewInfoQueryResponse fetchUnknownReviewers(Akeychat.MucReviewInfoQueryResponse res)
            throws Exception {
        Akeychat.MucReviewInfo reviewInfo = res.getMucReviewInfo();
        List<Akeychat.UserMucReviewResult> ur = reviewInfo.getResult().getUserReviewResultListList();
        if (ur.size() > 0) {
            for (Akeychat.UserMucReviewResult r : ur) {
                if (!group.isMemberInGroup(r.getReviewer())) {
                    String reviewer = r.getReviewer();
                    UserManager.getInstance().getUserInfoByName(reviewer, true, false);
                }
            }
        }
        return res;
    }

    /**
     * Edits feedback on an existing review. The unchanged check comes before the empty check, so
     * clearing a review that had empty feedback reports "not changed" rather than "empty".
     */
    private void modifyFeedback(Akeychat.UserMucReviewResult myReviewResult) {
        final String feedback = feedbackEdit.getText().toString().trim();
        Akeychat.MucReviewResult reviewResult = reviewInfo.getResult();
        String oldFeedback = null;
        if (reviewResult != null) {
            Akeychat.UserMucReviewResult myRes = reviewResult.getMyReviewResult();
            oldFeedback = myRes != null ? myRes.getFeedback() : null;
        }
        // The new text is trimmed but the stored text is not, so stored feedback with trailing
        // spaces never compares equal.
        if (feedback.equals(oldFeedback)) {
            getIBaseActivity().showToast(R.string.feedback_not_changed);
            return;
        }
        if(TextUtils.isEmpty(feedback)){
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.feedback_empty_hint));
            return;
        }
        if(feedback.length()>300){//if the length of the feedback is more than 300.
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context,R.string.feedback_limit),feedback.length()));
            return;
        }
        showProgress(ResourceUtils.getString(context, R.string.modifying_feedback));
        // Passes null for the indicator items, so this request carries only the feedback.
        GroupManager.getInstance().doReview(group.getSimpleName(), reviewId,
                feedback,
                null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucReviewResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e != null) e.printStackTrace();
                        if (e instanceof IQException) {
                            IQException iqExcp = (IQException) e;
                            AkeyChatUtils.handleIQException(iqExcp);
                        }
                        Log.w(TAG, "vote excp");
                    }

                    @Override
                    public void onNext(Akeychat.MucReviewResponse mucVoteResponse) {
                        getIBaseActivity().dismissPGDialog();
                        getIBaseActivity().showToast(R.string.modify_success);
                        // 修改反馈成功
                        getIBaseActivity().closeInput();
                        feedbackEdit.clearFocus();
                        // Reload so the list and the button state show the stored feedback.
                        loadReviewInfo(false);
                    }
                });
    }

    /**
     * isOperation is true only for the first load from initViews. Only then does an error dismiss
     * the dialog, handle IQException and switch to the empty state; reloads after actions only log
     * the error.
     */
    private void loadReviewInfo(final boolean isOperation) {
        if (isOperation)
            showQueryDialog();
        // subscribeOn puts both the query and the map step on the io thread, and observeOn brings
        // the result back to the main thread for binding.
        GroupManager.getInstance().queryMucReviewInfo(group.getSimpleName(), reviewId)
                .map(response -> fetchUnknownReviewers(response))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucReviewInfoQueryResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        if (isOperation) {
                            dismissQueryDialog();
                            IQException iqExcp = null;
                            if (e instanceof IQException) {
                                iqExcp = (IQException) e;
                                AkeyChatUtils.handleIQException(iqExcp);
                            }
                            if (e != null) e.printStackTrace();
                            emptyArea.setVisibility(View.VISIBLE);
                            layoutScroll.setVisibility(View.GONE);
                            findViewById(R.id.ll_bottom_layout).setVisibility(View.GONE);
                        }
                        Log.w(TAG, "query vote info error");
                    }

                    @Override
                    public void onNext(Akeychat.MucReviewInfoQueryResponse res) {
                        layoutScroll.setVisibility(View.VISIBLE);
                        // Dismisses the progress dialog whichever action started it, because both
                        // helpers show the same progress dialog.
                        dismissQueryDialog();
                        GroupManager.getInstance().generateReview(res.getMucReviewInfo());
                        bindReviewInfo(res.getMucReviewInfo());
                        // Runs after binding, so every successful load leaves the feedback field
                        // enabled and focusable.
                        feedbackEdit.setEnabled(true);
                        feedbackEdit.setFocusable(true);
                        feedbackEdit.setFocusableInTouchMode(true);
                    }
                });
    }
    /**
     * 绑定指标列表信息
     * **/
    private void bindIndexItems(Akeychat.MucReviewInfo reviewInfo) {
        // Builds one row per indicator the review defines. Scores come from the user's earlier
        // result, matched by item id; indicators the user has not filled get an empty score.
        List<Akeychat.MucReviewItem> allNeedFillItems = reviewInfo.getMucReviewItemListList();
        List<Akeychat.MucReviewItem> hasFilledItems=null;
        if (reviewInfo.getResult().hasMyReviewResult()) {
            hasFilledItems = reviewInfo.getResult().getMyReviewResult().getMucReviewItemListList();
            if(allNeedFillItems.isEmpty()){
                hasGradeResult = false;
            }else {
                hasGradeResult = true;
            }
        }
        if (allNeedFillItems == null || allNeedFillItems.size() == 0) {
            indexTitleView.setVisibility(View.GONE);
            indexRecyclerView.setVisibility(View.GONE);
        } else {//the allNeedFillItems is not null and not empty.
            indexTitleView.setVisibility(View.VISIBLE);
            indexRecyclerView.setVisibility(View.VISIBLE);
            List<ReviewIndexItem> indexItems = new ArrayList<>(allNeedFillItems.size());
            String curScore;
            for (Akeychat.MucReviewItem needFillItem : allNeedFillItems) {
                curScore = "";
                // Example: indicators with ids 1, 2 and 3, and an earlier result with 1→"8" and
                // 3→"B", give rows with scores "8", "" and "B".
                if(hasFilledItems!=null&&hasFilledItems.size()>0){
                    for (Akeychat.MucReviewItem hasFilledItem : hasFilledItems) {
                        if(hasFilledItem.getItemId()==needFillItem.getItemId()) {
                            curScore = hasFilledItem.getCurrentScore();
                            break;
                        }
                    }
                }
                indexItems.add(new ReviewIndexItem(needFillItem.getItemId(), needFillItem.getName(),
                        needFillItem.getMaxScore(), curScore));
            }
            //now the indexItems is initialized.
            if (indexAdapter == null) {
                indexAdapter = new ReviewIndexAdapter(this, indexItems);
                indexAdapter.setMakeItemLRPaddingZero(true);
                indexRecyclerView.setAdapter(indexAdapter);
                RecyclerView.LayoutManager indexManager = new LinearLayoutManager(this);
                // Auto-measure and disabled nested scrolling let the list grow to its full height
                // inside the NestedScrollView.
                indexManager.setAutoMeasureEnabled(true);
                indexRecyclerView.setLayoutManager(indexManager);
                indexRecyclerView.setHasFixedSize(true);
                indexRecyclerView.setNestedScrollingEnabled(false);
            } else {
                indexAdapter.refreshData(indexItems);
            }
            // Grading is allowed only when no graded result exists yet.
            indexAdapter.setAllowGrade(!hasGradeResult);
            indexAdapter.notifyDataSetChanged();
        }

    }

    private void bindReviewInfo(Akeychat.MucReviewInfo info) {
        reviewInfo = info;
        String originator = info.getOriginator();
        // The originator's name comes from their group membership if possible, then from user info
        // cached locally, otherwise the name is left blank.
        GroupUser gUser = group.getMemberByName(originator);
        TextView launcherNickView = (TextView)  findViewById(R.id.tv_review_launcher);
        if (gUser != null) {
            launcherNickView.setText(UserNameUtils.getGroupUserDisplayNameWithOrg(gUser, group));
        } else {
            User user = UserManager.getInstance().getUserInfoByName(originator, false, false);
            if (user != null) {
                launcherNickView.setText(UserNameUtils.getUserDisplayNameWithOrg(user));
            } else {
                launcherNickView.setText(null);
            }
        }
        ImageView launchAvatarView = (ImageView)  findViewById(R.id.iv_review_launcher);
        GlideImageManager.getInstance().displayUserAvatar(originator, launchAvatarView);
        Akeychat.TaskStatus status = info.getStatus();
        TextView statusView = (TextView)  findViewById(R.id.tv_review_running_status);
        subjectView.setText(info.getSubject());
        Akeychat.VisiblePersonnel vp = info.getVisiblePersonnel();
        if (vp == Akeychat.VisiblePersonnel.ALL) {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_all));
        } else if (vp == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_manager));
        } else {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_only_myself));
        }
        if (info.getAttachmentListCount() > 0) {
            setAttachVisible(true);
            // Local paths of downloaded attachments are stored under the review id as a string;
            // the presenter receives them with the attachment list.
            JSONArray pathList = MessageManager.getAttachPathList(Long.toString(info.getMucReviewId()));
            attachmentAdapter.inflateData(info.getAttachmentListList(), pathList);
        } else {
            setAttachVisible(false);
        }
        Akeychat.MucReviewResult result = info.getResult();
        String me = AccountManager2.getInstance().getUsername();
        // The full view goes to the originator, to owners and managers when the range is
        // owner-and-administrators, and to everyone when the range is ALL.
        boolean isManager = group.isOwnerOrManager(me);
        isOriginator = me.equals(originator);
        bindIndexItems(reviewInfo);
        if (isOriginator || (Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR == vp && isManager)
                || vp == Akeychat.VisiblePersonnel.ALL) {
            moreOpView.setVisibility(View.VISIBLE);
            setReviewedMembersVisible(true, info);
            bindMyFeedback(result);
            showReviewList(true, result);
        } else {
            // Restricted viewers see neither the range nor the member rows nor the review list,
            // only their own feedback and a button that opens the group's review list.
            visibleRangeView.setVisibility(View.GONE);
            viewAllButton.setVisibility(View.VISIBLE);
            setReviewedMembersVisible(false, info);
            if (result != null) {
                bindMyFeedback(result);
                showReviewList(false, result);
            } else {
                feedbackEdit.setVisibility(View.GONE);
                setAttachVisible(false);
                showReviewList(false, result);
                setReviewedMembersVisible(false, info);
            }
        }
        // Only a running review shows the red status and the submit button; a closed one is grey,
        // hides submit, and also hides the editor if the user never reviewed.
        if (Akeychat.TaskStatus.Running == status) {
            statusView.setText(ResourceUtils.getString(this, R.string.lng_vote_review_status_running));
            statusView.setBackgroundColor(getResources().getColor(R.color.red));
            submitButton.setVisibility(View.VISIBLE);
        } else {
            statusView.setText(ResourceUtils.getString(this, R.string.lng_vote_review_status_closed));
            statusView.setBackgroundColor(getResources().getColor(R.color.gray_d8));
            if (!result.hasMyReviewResult()) {
                feedbackEdit.setVisibility(View.GONE);
            }
            submitButton.setVisibility(View.GONE);
        }
        emptyArea.setVisibility(View.GONE);
    }

    /**
     * 绑定已填评和未填评成员列表
     * **/
    private void bindMembers(Akeychat.MucReviewInfo info) {
        // Both sections are hidden when there is no info or no result to show.
        if (info == null) {
            reviewedLayout.setVisibility(View.GONE);
            unreviewedLayout.setVisibility(View.GONE);
            return;
        }
        Akeychat.MucReviewResult result = info.getResult();
        if (result == null) {
            reviewedLayout.setVisibility(View.GONE);
            unreviewedLayout.setVisibility(View.GONE);
            return;
        }
        Akeychat.VisiblePersonnel vp = info.getVisiblePersonnel();
        String me = AccountManager2.getInstance().getUsername();
        boolean isOri = me.equals(reviewInfo.getOriginator());
        List<Akeychat.UserMucReviewResult> otherReview = result.getUserReviewResultListList();

        // Repeats the visibility rule: non-originators see no member rows when the range is
        // oneself, or when the range is owner-and-administrators and they are not owner or
        // manager.
        if ((!isOri && vp == Akeychat.VisiblePersonnel.ONESELF)
                || (!isOri && !group.isOwnerOrManager(me) && vp == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR)) {
            reviewedLayout.setVisibility(View.GONE);
            unreviewedLayout.setVisibility(View.GONE);
            return;
        }
        visibleRangeView.setVisibility(View.VISIBLE);
        if (vp == Akeychat.VisiblePersonnel.ALL) {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_all));
        } else if (vp == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_manager));
        } else {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_only_myself));
        }
        GroupManager.getInstance().generateReview(info);
        ArrayList<GroupUser> reviewedUsers = new ArrayList<GroupUser>();
        ArrayList<String> reviewerNames = new ArrayList<String>();
        GroupUser temp;
        if (otherReview != null) {
            // Each reviewer's name is recorded, even for non-members, so the unreviewed query
            // below can exclude everyone who already reviewed.
            for (Akeychat.UserMucReviewResult voter : otherReview) {
                temp = group.getMemberByName(voter.getReviewer());
                // temp may be null: the reviewer may no longer be a member of the group.
                GroupManager.getInstance().handleGroupUserForVoteAndReview(reviewedUsers,temp,voter.getReviewer(),5);
                reviewerNames.add(voter.getReviewer());
            }
        }
        ArrayList<GroupUser> unreviewedUsers = group.getSomeGroupUser(reviewerNames,5);
        if (reviewedUsers.size() >= 1) {
            // A blank user is appended as the last cell and its nickname carries the total count,
            // e.g. 12 results give the had-reviewed text formatted with 12.
            GroupUser reviewGroupUser = new GroupUser(new User());
            reviewGroupUser.setmNickname(String.format(ResourceUtils.getString(context,R.string.had_review_x_x), otherReview.size()));
            reviewedUsers.add(reviewGroupUser);
            VoterAdapter mAdapter = new VoterAdapter(this, reviewedUsers);
            reviewedMembersView.setAdapter(mAdapter);
            RecyclerView.LayoutManager votedLayoutManager = new LinearLayoutManager(this);
            ((LinearLayoutManager)votedLayoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
            reviewedMembersView.setLayoutManager(votedLayoutManager);
            // A frozen layout keeps the horizontal row from scrolling or re-laying out.
            reviewedMembersView.setLayoutFrozen(true);

            reviewedLayout.setVisibility(View.VISIBLE);
        } else {
            reviewedLayout.setVisibility(View.GONE);
        }
        if (unreviewedUsers != null && unreviewedUsers.size() >= 1) {
            GroupUser votingGroupUser = new GroupUser(new User());
            // Unreviewed count = real member count minus reviewer names; for example 30 members
            // and 12 reviewers give 18.
            votingGroupUser.setmNickname(String.format(ResourceUtils.getString(context,R.string.unreview_x_x), group.getRealGroupMemberCount() - reviewerNames.size()));
            unreviewedUsers.add(votingGroupUser);
            VoterAdapter mUnVotedAdapter = new VoterAdapter(this, unreviewedUsers);
            unreviewedMembersView.setAdapter(mUnVotedAdapter);
            RecyclerView.LayoutManager unVotedLayoutManager = new LinearLayoutManager(this);
            ((LinearLayoutManager)unVotedLayoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
            unreviewedMembersView.setLayoutManager(unVotedLayoutManager);
            unreviewedMembersView.setLayoutFrozen(true);

            unreviewedLayout.setVisibility(View.VISIBLE);
        } else {
            unreviewedLayout.setVisibility(View.GONE);
        }
    }

    private void bindReviewList(List<Akeychat.UserMucReviewResult> otherReviews) {
        // Each row is one string built from the reviewer's display name and their feedback.
        ArrayAdapter<String> reviewsAdapter = new ArrayAdapter<String>(this,
                R.layout.review_item);
        String displayNick;
        for (Akeychat.UserMucReviewResult otherRev : otherReviews) {
            displayNick = GroupManager.getInstance().getDisplayNickForGroupMember(group, otherRev.getReviewer(), this);
            // Without a display name only the feedback is shown, otherwise the row reads "name :
            // feedback".
            if (TextUtils.isEmpty(displayNick)) {
                reviewsAdapter.add(otherRev.getFeedback());
            } else {
                reviewsAdapter.add(displayNick + " : " + otherRev.getFeedback());
            }
        }
        reviewsList.setAdapter(reviewsAdapter);
        setListViewHeightBasedOnChildren(reviewsList, reviewsAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReviewIdEvent event) {
        // Another part of the app posts this event with a review id; the screen closes only when
        // the id matches the one it shows.
        if (reviewId == event.getReviewID()) {
            Log.i(TAG, "remote destroy review");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The flag is set, then initViews runs again with the new extras and starts a fresh load.
        isNewIntent = true;
        initViews(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyTitleTheme();
    }

    private void applyTitleTheme() {
        // Secure groups get the secure title colours and selectors; any other group, or no group
        // yet, gets the normal ones. The method runs on every resume and on each status broadcast.
        if (group != null && group.isSecurity()) {
            /**第一步:设置页面框背景**/
            headView.setBackgroundColor(this.getResources().getColor(R.color.sec_title_unpress));
            /**第二步:设置两侧 标题及按钮的背景**/
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            viewAllButton.setBackgroundResource(R.drawable.sec_title_selector);
            /**第三步:设置按钮的字体颜色**/
            viewAllButton.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            /**第四步:设置右上角按钮的背景图片**/
            moreOpView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(this.getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            viewAllButton.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            viewAllButton.setBackgroundResource(R.drawable.unsec_title_selector);
            moreOpView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        // Registered in onStart and unregistered in onStop, so the two calls stay paired over each
        // start and stop of the screen.
        intentFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
        AkeyChatUtils.registerNewReceiver(this, refreshReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(refreshReceiver);
        super.onStop();
    }

    /**
     * Public with a View parameter so it can serve as a click handler; opens the detail screen
     * listing reviewers of this review.
     */
    public void reviewViewClick(View v) {
        if (reviewInfo == null)
            return;
        Intent i = new Intent(this, ReviewDetailActivity.class);
        i.putExtra("purpose", "view_all_viewer");
        i.putExtra("review_id", reviewInfo.getMucReviewId());
        i.putExtra("aim_group", group.getSimpleName());
        startActivity(i);
    }

    public void unReviewViewClick(View v) {
        if (reviewInfo == null)
            return;
        Intent i = new Intent(this, ReviewDetailActivity.class);
        // Same as reviewViewClick, but the purpose asks the detail screen for members who have not
        // reviewed.
        i.putExtra("purpose",
                "view_all_unviewer");
        i.putExtra("review_id", reviewInfo.getMucReviewId());
        i.putExtra("aim_group",
                group.getSimpleName());
        startActivity(i);
    }

    /**
     * Reads reviewInfo without a null check; the more button that opens this popup is shown only
     * in bindReviewInfo, after reviewInfo is set.
     */
    private void popupWindow() {
        View contentView = getLayoutInflater().inflate(R.layout.popup_delete_vote, null);
        Button doBut = (Button) contentView.findViewById(R.id.btn_do);
        Button exportBut = (Button) contentView.findViewById(R.id.btn_export_csv);
        exportBut.setOnClickListener(l -> onExportClick(l));
        doBut.setText(ResourceUtils.getString(this, R.string.delete_review));
        Button canBut = (Button) contentView.findViewById(R.id.btn_cancel);
        canBut.setOnClickListener(l -> onCancelPopupClick(l));
        contentView.setOnClickListener(l -> onPopupBackgroundClick(l));
        doBut.setOnClickListener(l -> onDeleteClick(l));
        Button cBut = (Button) contentView.findViewById(R.id.btn_close_vote);
        cBut.setText(ResourceUtils.getString(this, R.string.end_review));
        cBut.setOnClickListener(l -> onCloseVoteClick(l));
        Button transmitBut = (Button) contentView.findViewById(R.id.btn_transmit_feedback);
        transmitBut.setOnClickListener(l -> onTransmitClick(l));
        // CSV export is offered only when the review defines indicators.
        if(reviewInfo.getMucReviewItemListCount()>0){
            exportBut.setVisibility(View.VISIBLE);
        }else {
            exportBut.setVisibility(View.GONE);
        }
        if (isOriginator) {
            doBut.setVisibility(View.VISIBLE);
            cBut.setVisibility(View.VISIBLE);
        }
        // Runs after the indicator check, so a file-send ban hides export even when indicators
        // exist.
        if (!AccountManager2.getInstance().isSupportFileSend()) {
            Log.w(TAG, "forbidden send file");
            transmitBut.setVisibility(View.GONE);
            exportBut.setVisibility(View.GONE);
        }
        getIBaseActivity().showFullWindowDialog(contentView);
    }

    private void showProgress(String txt){
        getIBaseActivity().showPGDialog(txt);
    }

    private void closeReview() {
        // On success the reload shows the review as closed.
        showClosingDialog();
        GroupManager.getInstance().closeMucReview(group.getSimpleName(), reviewId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucReviewCloseResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e instanceof IQException) {
                            IQException iQe = (IQException) e;
                            AkeyChatUtils.handleIQException(iQe);
                        }
                    }

                    @Override
                    public void onNext(Akeychat.MucReviewCloseResponse mucReviewCloseResponse) {
                        getIBaseActivity().dismissPGDialog();
                        loadReviewInfo(false);
                    }
                });
    }

    private void showClosingDialog() {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.closing_review_pls_wait));
    }

    private void deleteReview() {
        showProgress(ResourceUtils.getString(context, R.string.vote_deleting));
        GroupManager.getInstance().deleteMucReview(group.getSimpleName(), reviewId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucReviewDeleteResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e instanceof IQException) {
                            IQException iQe = (IQException) e;
                            AkeyChatUtils.handleIQException(iQe);
                        }
                    }

                    @Override
                    public void onNext(Akeychat.MucReviewDeleteResponse mucReviewDeleteResponse) {
                        getIBaseActivity().dismissPGDialog();
                        // The review no longer exists after deletion, so the screen closes instead
                        // of reloading.
                        finish();
                    }
                });
    }


    /**
     * 根据所有子项的高度设置ListView的高度，使其能完整显示所有子项
     */
    public void setListViewHeightBasedOnChildren(ListView listView, ArrayAdapter mAdapter) {
        // Sets the list's height to the sum of its rows, its dividers and 10 extra pixels, so
        // every row shows without the list scrolling.
        if (mAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = mAdapter.getView(i, null, listView);
            // A measure spec of 0 is UNSPECIFIED, so each row reports the height it wants.
            listItem.measure(0, 0); // 计算子项View的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: 3 rows of 40 px with a 2 px divider give 120 + 2×2 + 10 = 134 px.
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1))+10;
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

}
