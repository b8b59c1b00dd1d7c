/*
 * Lets the user compose a group vote with a subject, options, a vote type, a visibility scope and
 * file attachments, then publish it through GroupManager.createMucVote. init binds the views,
 * resolves the group from the "aim_group" extra and builds an AttachmentPresenter; without a group
 * the screen finishes. Child screens report back through onActivityResult: request 55 returns the
 * vote type, 32 the visibility scope and 13 a picked file Uri. submitVote checks permissions, the
 * subject, the options and the upload state in order, then creates the vote off the main thread,
 * records the uploaded attachment paths and opens VoteInfoActivity on success. The subjectEmpty
 * flag, kept current by a text watcher, decides whether leaving asks for confirmation.
 */
package ak.im.ui.activity;

import ak.event.SpeakException;
import ak.im.module.AKStrException;
import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.module.TransmissionBean;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.view.VoteOptionView;
import ak.im.ui.view.VoteTypeAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.presenter.view.AttachmentHost;

import com.jakewharton.rxbinding2.widget.RxTextView;

import ak.im.res.ActionConstants;
import ak.im.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.contract.UploadPresenter;

import app.presenter.AttachmentPresenter;

import ak.im.net.ApiObserver;

public class LaunchVoteActivity extends SlideBaseActivity implements AttachmentHost {
    private static final String TAG = "LaunchVoteActivity";
    private TextView launchView;
    private TextView titleBackView;
    private TextView shareToView;
    private View mainHeadView;
    private TextView attachPickView;
    private EditText subjectEdit;
    private VoteOptionView optionsView;
    private TextView voteTypeView;
    private RecyclerView attachRecycler;

    private Group group;
    private UploadPresenter attachUploader;

    /**
     * Chosen vote type, starting at 1 and replaced by the result of VoteTypeSetActivity;
     * submitVote refuses to publish when there are fewer options than this value.
     */
    private int voteType = 1;

    /**
     * Visibility code: 1 only the creator, 2 owner and managers, 3 the whole group. submitVote
     * maps it to a VisiblePersonnel value and updateShareToLabel shows it as text.
     */
    private int shareTo = 1;
    /**
     * True while the trimmed subject is empty. When true, both back paths close at once; otherwise
     * they ask before dropping the draft.
     */
    private boolean subjectEmpty = true;

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        launchView = (TextView) findViewById(R.id.tv_launch_vote);
        voteTypeView = (TextView) findViewById(R.id.tv_vote_type);
        subjectEdit = (EditText) findViewById(R.id.et_vote_subject);
        attachPickView = (TextView) findViewById(R.id.tv_attachment_pick);
        shareToView = (TextView) findViewById(R.id.tv_share_to);
        shareToView.setSelected(true);
        shareToView.setOnClickListener(v -> onShareToClick(v));
        attachPickView.setOnClickListener(v -> onAttachClick(v));
        subjectEdit.setOnTouchListener((v, event) -> onSubjectTouch(v, event));
        // RxTextView emits the current text as soon as it is subscribed, so subjectEmpty is
        // correct from the start and after every edit.
        RxTextView.textChanges(subjectEdit)
                .throttleFirst(0, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<CharSequence>() {
                    @Override
                    public void onNext(CharSequence charSequence) {
                        // Whitespace-only input counts as empty, so a subject of "   " still lets
                        // the screen close without a prompt.
                        if (charSequence == null || TextUtils.isEmpty(charSequence.toString().trim())) {
                            subjectEmpty = true;
                        } else {
                            subjectEmpty = false;
                        }
                    }
                });
        mainHeadView = findViewById(R.id.main_head);
        optionsView = (VoteOptionView) findViewById(R.id.vote_options_view);
        attachRecycler = (RecyclerView) findViewById(R.id.rv_upload_attach);
        titleBackView.setOnClickListener(v -> onTitleBackClick(v));
        launchView.setOnClickListener(v -> onLaunchClick(v));
        findViewById(R.id.vote_type_set).setOnClickListener(v -> onVoteTypeClick(v));
        // The extra holds a group name, which is turned into a simple name before the lookup.
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
        // Finishing here skips everything below it, including the initial vote type label and
        // creation of attachUploader.
        if (null == group) {
            Log.w(TAG, "group is null finish activity");
            finish();
            return;
        }
        // The label text depends on both the type and the current number of option rows in
        // optionsView.
        applyVoteType(1, optionsView.getChildCount());
        // The activity passes itself as the AttachmentHost, and the attachments are bound to this
        // group's simple name.
        attachUploader = new AttachmentPresenter(this, getIBaseActivity(), group.getSimpleName(), 1);
    }

    private void onShareToClick(View view) {
        Intent intent = new Intent(this, VoteReviewShareToActivity.class);
        // The current scope is sent so the chooser can show it; the choice comes back under
        // request code 32.
        intent.putExtra("share_to_k", shareTo);
        startActivityForResult(intent, 32);
    }

    private void onAttachClick(View view) {
        // The presenter decides whether one more attachment is allowed; if not, the click does
        // nothing.
        if (!attachUploader.isAllowAddAttach()) return;
        attachUploader.startPickFile(null);
    }

    // Once the subject spans more than five lines, keep the parent from stealing its scroll gestures.
    private boolean onSubjectTouch(View view, MotionEvent event) {
        // The subject only claims scroll gestures after it grows past five lines. The method
        // returns false, so the EditText still handles every touch itself.
        if (subjectEdit.getLineCount() > 5) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                // When a secondary pointer lifts, the parent may intercept touches again.
                case MotionEvent.ACTION_POINTER_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return false;
    }

    private void onTitleBackClick(View view) {
        // With nothing typed there is nothing to lose, so the screen closes without a dialog.
        if (subjectEmpty) {
            finish();
        } else {
            confirmAbandonVote();
        }
    }

    private void onLaunchClick(View view) {
        submitVote();
    }

    private void onVoteTypeClick(View view) {
        Intent intent = new Intent(this, VoteTypeSetActivity.class);
        // The limit passed is the child count minus one; for example, four children in optionsView
        // give a max_vote_op of 3.
        intent.putExtra("max_vote_op", optionsView.getChildCount() - 1);
        intent.putExtra("vote_type", voteType);
        startActivityForResult(intent, 55);
    }

    private String getSubjectText() {
        return subjectEdit.getText().toString().trim();
    }

    /**
     * Each check stops at the first failure and shows one message, so only one problem is reported
     * per tap. The checks run in this order: permission to vote, speaking restrictions, subject,
     * options, uploads and option count against the vote type.
     */
    private void submitVote() {
        // Ordinary members may create a vote only when the group allows member votes; owners and
        // managers pass regardless.
        if (!group.isOwnerOrManager(AccountManager2.getInstance().getUsername())
                && !group.getAllowMembersVote()) {
            getIBaseActivity().showHintDialog(ak.im.utils.ResourceUtils.getString(context, R.string.vote_not_allow_tips));
            return;
        }
        // A member who is personally muted gets the ban message. A non-manager in an
        // owner-only-voice group gets the mode message.
        if ((!group.isOwnerOrManager(AccountManager2.getInstance().getUsername())
                && group.isOnlyOwnerVoice()) || group.isMemberBanSpeak(AccountManager2.getInstance().getUsername())) {
            if (group.isMemberBanSpeak(AccountManager2.getInstance().getUsername())) {
                getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.you_had_ban));
            } else {
                getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.group_banned_select_mode));
            }
            return;
        }
        String subject = getSubjectText();
        if (TextUtils.isEmpty(subject)) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.vote_sub_empty_hint));
            return;
        }
        // The length is measured after trimming. For example, "A" has length 1 and is rejected,
        // and the toast shows 1.
        if (subject.length() < 2 || subject.length() > 1000) {
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.vote_sub_size_limit_hint), subject.length()));
            return;
        }
        if (AccountManager2.getInstance().checkSensitive(subject)){
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.lng_sensitive_topic_fobid_send_info));
            return;
        }
        List<String> currentOptions = optionsView.getCurrentOptions();
        Map<String, String> existingOptions = new HashMap<String, String>();
        // tmp is the one-based position of the option being checked, so an empty second option
        // reports 2 in its message.
        int tmp = 1;
        for (String op :
                currentOptions) {
            if (TextUtils.isEmpty(op)) {
                getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.vote_option_empty_hint), tmp));
                return;
            }
            // The map is used as a set of seen option texts, so duplicates are found by exact
            // string match.
            if (existingOptions.containsKey(op)) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.vote_option_repeat_hint));
                return;
            }
            if (op.length() > 100) {
                getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.vote_len_overflow_hint), tmp, op.length()));
                return;
            }
            existingOptions.put(op, op);
            tmp++;
        }
        // Publishing waits until no upload is in progress, so every attachment sent with the vote
        // has finished uploading.
        if (attachUploader.isUploading()) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.attachment_is_uploading_pls_wait));
            return;
        }
        List<TransmissionBean> failedUploads = attachUploader.getUploadFailedAttachs();
        if (null != failedUploads && failedUploads.size() > 0) {
            // Only the first failed attachment is named in the toast.
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.attachment_upload_failed_x), failedUploads.get(0).name));
            return;
        }
        // For example, if voteType is 3 and options were later removed down to two rows,
        // publishing stops here.
        if (currentOptions.size() < voteType) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.vote_op_changed));
            return;
        }
        // 3: whole group, 2: owner and managers, anything else: only the creator
        Akeychat.VisiblePersonnel _shareTo = Akeychat.VisiblePersonnel.ONESELF;
        if (3 == shareTo) {
            _shareTo = Akeychat.VisiblePersonnel.ALL;
        } else if (2 == shareTo) {
            _shareTo = Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR;
        }
        // The progress dialog stays up until onNext or onError dismisses it.
        showPublishingDialog();
        final LaunchVoteActivity activity = this;
        // createMucVote runs on the io scheduler, and the map step runs there too before results
        // reach the main thread. An exception thrown in attachUploadedPaths therefore ends in
        // onError instead of onNext.
        GroupManager.getInstance().createMucVote(group.getSimpleName(), subject, currentOptions, voteType, attachUploader.getUploadedAttachs(), _shareTo)
                .map(response -> activity.attachUploadedPaths(response))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.MucVoteCreateResponse>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        dismissPublishingDialog();
                        Log.i(TAG, "create muc vote excp");
                        // Error types are checked in this order, and anything not matched gets the
                        // generic publish-failed toast.
                        if (e instanceof IQException) {
                            AkeyChatUtils.handleIQException((IQException) e);
                        } else if (e instanceof AKStrException) {
                            getIBaseActivity().showToast(((AKStrException) e).des);
                        } else if (e instanceof SpeakException) {
                            int time = ((SpeakException) e).getTime();
                            String s;
                            // With a speak frequency of 0, the message uses the wait time carried
                            // by the exception and drops its first two characters. A frequency of
                            // 1 uses "10", and any other value uses "5".
                            if (group.getSpeakFrenquency() == 0) {
                                s = ResourceUtils.getString(context, R.string.tips_group_speak_limite, "" + time).substring(2);
                            } else {
                                s = ResourceUtils.getString(context, R.string.tips_group_speak_limite, group.getSpeakFrenquency() == 1 ? "10" : "5");
                            }
                            getIBaseActivity().showToast(s);
                        } else {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.vote_publish_failed));
                        }
                    }

                    @Override
                    public void onNext(Akeychat.MucVoteCreateResponse response) {
                        // A limit code arrives as a normal response, not as an error, so it is
                        // handled here with the ban message and the screen stays open.
                        if (ActionConstants.isErrorCodeLimit(response.getResult().getReturnCode())) {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.you_had_ban));
                            dismissPublishingDialog();
                            return;
                        }
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.vote_publish_success));
                        dismissPublishingDialog();
                        Log.i(TAG, "create muc vote success,id:" + response.getMucVoteId());
                        // This screen is finished before the vote details screen opens. The
                        // details screen receives the new vote id and the group's simple name.
                        finish();
                        Intent intent = new Intent(LaunchVoteActivity.this, VoteInfoActivity.class);
                        intent.putExtra("vote_id", response.getMucVoteId());
                        intent.putExtra("aim_group", group.getSimpleName());
                        startActivity(intent);
                    }
                });
    }

    /**
     * Does nothing for a limit-code response or when no attachments were uploaded. Otherwise it
     * stores the uploaded transmission beans under the vote id as a string and returns the
     * response unchanged, so the observer still receives it.
     */
    private Akeychat.MucVoteCreateResponse attachUploadedPaths(Akeychat.MucVoteCreateResponse response) throws Exception {
        if (ActionConstants.isErrorCodeLimit(response.getResult().getReturnCode())) return response;
        List<TransmissionBean> uploadedAttaches = attachUploader.getUploadedTransmissionBean();
        if (null == uploadedAttaches) return response;
        if (uploadedAttaches.size() == 0) return response;
        MessageManager.addVoteOrReviewAttachPathList(Long.toString(response.getMucVoteId()), uploadedAttaches);
        return response;
    }

    private void dismissPublishingDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    private void showPublishingDialog() {
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.vote_publishing));
    }

    /**
     * Any code other than 2 or 3 is shown as "only myself", the same as code 1.
     */
    private void updateShareToLabel(int shareTo) {
        if (2 == shareTo)
            shareToView.setText(ResourceUtils.getString(this, R.string.group_owner_manager));
        else if (3 == shareTo)
            shareToView.setText(ResourceUtils.getString(this, R.string.all_public));
        else if (1 == shareTo)
            shareToView.setText(ResourceUtils.getString(this, R.string.only_myself));
        else shareToView.setText(ResourceUtils.getString(this, R.string.only_myself));
    }


    /**
     * The title bar colours follow the group's security flag. With no group, nothing changes.
     */
    private void refreshTitleBarStyle() {
        if (null != group && group.isSecurity()) {
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            launchView.setBackgroundResource(R.drawable.sec_title_selector);
        } else if (null != group) {
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            launchView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Stores the type and refreshes the label in one step, keeping the field and the text in
     * agreement.
     */
    private void applyVoteType(int voteType, int max_vote_op) {
        this.voteType = voteType;
        voteTypeView.setText(VoteTypeAdapter.getDescriptionByVoteType(voteType, max_vote_op));
    }

    /**
     * The dialog's confirm button closes the dialog and the screen; cancel only closes the dialog
     * and keeps the draft.
     */
    private void confirmAbandonVote() {
        AKeyDialog dialog = new AKeyDialog(this);
        LaunchVoteActivity activity = this;
        dialog.setViewWidth(330)
                .setTip(R.string.whether_to_abandon_the_vote)
                .setNegativeButton(R.string.cancel, v -> dismissAbandonDialog(dialog, v))
                .setPositiveButton(R.string.confirm, v -> activity.onAbandonConfirmed(dialog, v))
                .show();
    }

    private static void dismissAbandonDialog(final AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    private void onAbandonConfirmed(AKeyDialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void inflateRecyclerView(RecyclerView.Adapter adapter) {
        attachRecycler.setLayoutManager(new LinearLayoutManager(this));
        attachRecycler.setAdapter(adapter);
    }

    @Override
    public RecyclerView recyclerView() {
        return attachRecycler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens leave the current state untouched.
        if (Activity.RESULT_OK != resultCode) return;
        switch (requestCode) {
            case 13:
                if (data == null) break;
                // A picked file is dropped with a toast when the account may not send files.
                // Otherwise its Uri is handed to the presenter to upload.
                if (!AccountManager2.getInstance().isSupportFileSend()) {
                    Log.w(TAG, "forbidden send file");
                    getIBaseActivity().showToast(R.string.forbidden_send_file);
                    return;
                }
                Uri uri = data.getData();
                Log.i(TAG, "send file from local: " + data.toString());
                attachUploader.addOneUploadFileTask(uri);
                break;
            case 55:
                if (data == null) break;
                // A missing extra yields -1, which is passed on to applyVoteType as is.
                int vote_type = data.getIntExtra("vote_type", -1);
                applyVoteType(vote_type, optionsView.getChildCount());
                break;
            case 32:
                if (data == null) break;
                // A missing extra falls back to 1, which means visible only to the creator.
                shareTo = data.getIntExtra("share_to_k", 1);
                updateShareToLabel(shareTo);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Uses the same rule as the title bar back button, so both exits keep a typed subject
        // unless the user confirms.
        if (subjectEmpty) {
            super.onBackPressed();
        } else {
            confirmAbandonVote();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only printed, so the activity is not closed by it.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_lauch_vote);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The style is reapplied on every resume, so a change to the group's security flag shows
        // up when the user returns.
        refreshTitleBarStyle();
    }

    /**
     * Refreshes the title bar style whenever the status-update broadcast arrives while the screen
     * is started.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleBarStyle();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        // Registering in onStart pairs with unregistering in onStop, so the receiver is only
        // active while the screen is visible.
        AkeyChatUtils.registerNewReceiver(this, refreshReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // call depends on the registration in onStart.
        unregisterReceiver(refreshReceiver);
        super.onStop();
    }
}
