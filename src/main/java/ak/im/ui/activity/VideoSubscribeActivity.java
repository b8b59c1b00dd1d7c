/*
 * Lets the user choose which of the cameras published in the current ThreeTeeCall to subscribe to,
 * and returns the chosen owner names to the caller. onCreate runs init, which binds the views and
 * click handlers and then calls loadCameraList to fill a SelectableUserAdapter from the call's
 * video. Item taps go through onCameraItemClick, which caps how many can be selected, and the
 * complete button returns the adapter's selected names under "names_key" with RESULT_OK. The
 * header colours follow AKeyManager.isSecurity(), applied on every resume and whenever the
 * status-update broadcast arrives while the activity is started.
 */
package ak.im.ui.activity;

import ak.im.module.ThreeTeeCall;
import ak.im.sdk.manager.AKeyManager;
import ak.im.ui.view.SelectableUserAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.ResourceUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.tee3.avd.MVideo;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.app.VoIpManager;

import ak.im.res.ActionConstants;
import ak.im.R;

public class VideoSubscribeActivity extends SlideBaseActivity {
    private TextView titleBack;
    private TextView completeButton;
    private View headView;
    private RecyclerView memberList;
    SelectableUserAdapter memberAdapter;
    /**
     * Re-themes the header when the status-update broadcast arrives; it is registered in onStart
     * and unregistered in onStop, so it only reacts between those two calls.
     */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleBackground();
        }
    };

    /**
     * Index i of names and of selected both describe cams.get(i), so adapter positions follow the
     * published camera order. With no current call it returns early, memberAdapter stays null and
     * the list stays empty.
     */
    private void loadCameraList() {

        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();

        if (call == null)
            return;

        MVideo video = call.getVideo();
        List<MVideo.Camera> cams = video.getPublishedCameras();
        int size = cams.size();
        // Preselection mirrors current subscriptions: three cameras with only the second
        // subscribed give {false, true, false}.
        boolean[] selected = new boolean[size];

        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            MVideo.Camera c = cams.get(i);
            names.add(video.getOwnerName(c.getId()));
            selected[i] = call.isSubscribed(c.getId());
        }

        memberAdapter = new SelectableUserAdapter(this, names, selected);
        // onCameraItemClick reads the row position from the clicked view's tag, so the adapter
        // must set that tag on each item view.
        memberAdapter.setClickListener(v -> onCameraItemClick(v));
        memberList.setAdapter(memberAdapter);
        memberList.setLayoutManager(new LinearLayoutManager(this));
    }


    private void onBackClick(View view) {
        this.finish();
    }

    /**
     * If loadCameraList returned early no names extra is added, but RESULT_OK is still sent.
     */
    private void onCompleteClick(View view) {
        Intent intent = new Intent();
        if (memberAdapter != null) {
            intent.putExtra("names_key", memberAdapter.getSelectedNameList());
        }
        setResult(RESULT_OK, intent);
        this.finish();
    }


    /**
     * The views must be found before loadCameraList, which uses memberList, and before onResume
     * calls updateTitleBackground, which uses headView and the two buttons.
     */
    private void init() {
        Intent intent = getIntent();
        titleBack = findViewById(R.id.tv_title_back);
        completeButton = findViewById(R.id.tv_sub_complete);
        memberList = findViewById(R.id.rv_video_member_list);
        headView = findViewById(R.id.main_head);

        titleBack.setOnClickListener(this::onBackClick);
        completeButton.setOnClickListener(this::onCompleteClick);

        loadCameraList();

    }


    /**
     * With four already selected, tapping an unselected row only shows the hint; tapping a
     * selected row still reaches handleItemClick, so deselecting stays possible at the cap.
     */
    private void onCameraItemClick(View v) {
        int curSelectCount = memberAdapter.getSelectedCount();
        Integer pos = (Integer) v.getTag();
        // at most four cameras can be subscribed at once
        if (curSelectCount >= 4 && !memberAdapter.isSelected(pos)) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.subscribe_video_hint));
            return;
        }
        memberAdapter.handleItemClick(pos);
    }

    /**
     * Runs from onResume and from themeReceiver, and needs init to have found headView, titleBack
     * and completeButton.
     */
    private void updateTitleBackground() {
        boolean isSec = AKeyManager.isSecurity();
        if (isSec) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.sec_title_selector);
            completeButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.unsec_title_selector);
            completeButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only printed, so the activity can stay open with some
        // views unbound.
        try {
            // The no-title feature has to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_video_subscribe_layout);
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
        // Pairs with the registration in onStart.
        unregisterReceiver(themeReceiver);
        super.onStop();
    }


}
