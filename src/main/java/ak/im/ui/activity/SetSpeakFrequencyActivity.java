/*
 * Lets a group owner or manager choose one of four speak-frequency levels (0 to 3) for a group and
 * sends the choice to the server. onCreate finds the group from the intent extra, wires four
 * option rows to setSpeakFrequency and marks the current level with highlightOption. The server
 * call runs on the io scheduler and reports back on the main thread through toasts. The screen
 * does not update its checkmark after a send; it re-highlights only when a GroupUpdateEvent or
 * GroupRefreshEvent arrives, and it closes itself if the user loses owner or manager rights.
 */
package ak.im.ui.activity;

import ak.im.module.AppAction;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.GroupUpdateEvent;
import ak.im.event.GroupRefreshEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ak.im.R;

public class SetSpeakFrequencyActivity extends SlideBaseActivity {
    /**
     * Group resolved in onCreate from groupAkeyId; the send and the GroupUpdateEvent name
     * comparison both use it, so it is non-null once the activity is registered for events.
     */
    private Group group;
    /**
     * Group simple name taken from the intent extra; GroupRefreshEvent looks the group up again by
     * this key.
     */
    private String groupAkeyId;
    /**
     * Filled in onCreate in the order img1, img2, img3, img0, so that frequency n lights the icon
     * of the row that sends n.
     */
    private ImageView [] optionIcons;
    private ImageView img0Icon;
    private ImageView img1Icon;
    private ImageView img2Icon;
    private ImageView img3Icon;
    /**
     * Shows a progress dialog, sends the single key "group_speak_frequency" with the level as a
     * decimal string, and dismisses the dialog in both onNext and onError.
     */
    private void setSpeakFrequency(int frequency){
        getIBaseActivity().showPGDialog(" ");
        String [] keys = new String[]{"group_speak_frequency"};
        String [] values = new String[]{""+frequency};
        Log.i("SetSpeakFrequencyActivity","lwxc "+values[0]);
        GroupManager.getInstance().updateGroupInfoToServerWithRx(group,keys,values).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<String>(){
            @Override public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                e.printStackTrace();
                Log.d("SetSpeakFrequencyActivity","error is "+e.getMessage());
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.modify_failed));
            }
            @Override public void onNext(String s) {
                getIBaseActivity().dismissPGDialog();
                // Only the exact string "success" counts as success; null or "failed" shows the
                // generic failure text, and any other string is shown to the user as the server's
                // own message.
                if (!"success".equals(s)) {
                    getIBaseActivity().showToast(s==null||"failed".equals(s) ? ResourceUtils.getString(context, R.string.modify_failed):s);
                } else {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.modify_success));
                }
            }
        });
        // Runs straight after subscribing, so the app action is logged for every attempt, before
        // the server answers and whatever the answer is.
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_25, ""+frequency,0L);
    }
    private void onBackClick(View view) {
        finish();
    }
    private void onOptionZeroClick(View view) {
        // The row with id "one" calls this, so it sends 0; "two" sends 1, "three" sends 2 and
        // "zero" sends 3, matching the optionIcons order.
        setSpeakFrequency(0);
    }
    private void onOptionOneClick(View view) {
        setSpeakFrequency(1);
    }

    private void onOptionTwoClick(View view) {
        setSpeakFrequency(2);
    }
    private void onOptionThreeClick(View view) {
        setSpeakFrequency(3);
    }
    // the index in optionIcons is the speak frequency value
    private void highlightOption(int whichOption){
        // Every icon is reset on each call; a value outside 0 to 3 leaves all four unselected.
        int len = optionIcons.length;
        for (int i=0;i<len;i++){
            if (whichOption == i){
                optionIcons[i].setImageResource(R.drawable.ic_user_selected);
            }else {
                optionIcons[i].setImageResource(R.drawable.ic_user_unselect);
            }
        }
    }
    /**
     * Shared by both event handlers: the rights check comes first so a user who is no longer owner
     * or manager never sees a refreshed selection.
     */
    private void handleGroupUpdate(Group mGroup){
        if (!mGroup.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())){
            finish();
            return;
        }
        highlightOption(mGroup.getSpeakFrenquency());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_speak_frequency);
        findViewById(R.id.tv_title_back).setOnClickListener(view -> onBackClick(view));
        View zeroLayout = findViewById(R.id.zero);
        View oneLayout = findViewById(R.id.one);
        View twoLayout = findViewById(R.id.two);
        View threeLayout = findViewById(R.id.three);
        img0Icon = (ImageView) findViewById(R.id.img0);
        img1Icon = (ImageView) findViewById(R.id.img1);
        img2Icon = (ImageView) findViewById(R.id.img2);
        img3Icon = (ImageView) findViewById(R.id.img3);
        // Example: frequency 3 gives index 3, which is img0, the icon inside the "zero" row whose
        // click also sends 3.
        optionIcons = new ImageView[]{img1Icon,img2Icon,img3Icon,img0Icon};
        oneLayout.setOnClickListener(v -> onOptionZeroClick(v));
        twoLayout.setOnClickListener(v -> onOptionOneClick(v));
        threeLayout.setOnClickListener(v -> onOptionTwoClick(v));
        zeroLayout.setOnClickListener(v -> onOptionThreeClick(v));

        Intent intent = getIntent();
        // The extra under this key holds the group's simple name, which is then passed to
        // getGroupBySimpleName.
        groupAkeyId = intent.getStringExtra("group_speak_frequency");
        Log.d("SetSpeakFrequencyActivity","group akeyId is "+ groupAkeyId);
        if (TextUtils.isEmpty(groupAkeyId)){
            finish();
            return;
        }
        group = GroupManager.getInstance().getGroupBySimpleName(groupAkeyId);
        if (group == null){
            finish();
            return;
        }
        highlightOption(group.getSpeakFrenquency());
        // Registered only after both checks pass, so an activity that finished early never
        // receives group events.
        EventBusUtils.register(this);
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        getIBaseActivity().closeInput();
        EventBusUtils.unregister(this);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupUpdateEvent mGroupHolder){
        Group mGroup = mGroupHolder.group;
        if (mGroup == null){
            return;
        }
        if (mGroup.getSimpleName().equals(group.getSimpleName())){
            handleGroupUpdate(mGroupHolder.group);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRefreshEvent event){
        Group mGroup = GroupManager.getInstance().getGroupBySimpleName(groupAkeyId);
        if (mGroup == null){
            Log.d("SetSpeakFrequencyActivity","group is null");
            finish();
            return;
        }
        handleGroupUpdate(mGroup);
    }
}
