/*
 * Shows a grid of image URIs passed in by the launching intent, lets the user pick one, and
 * reports the picked position over the EventBus as a CountHolder before closing. While the screen
 * is open, a StringListHolder event can replace the images shown. While an unstable chat is
 * active, a broadcast receiver listens for call-state changes and closes the screen once that call
 * is destroyed. register() runs at the end of onCreate and unregister() runs in onDestroy, and the
 * chatStatusReceiverRegistered flag records whether the receiver needs releasing.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.event.CountHolder;
import ak.im.event.StringListHolder;
import ak.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.res.ActionConstants;
import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.ui.view.ChatImageAdapter;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatImageGridViewActivity extends SlideBaseActivity {
    private TextView titleBackView;
    private GridView imageGridView;
    private ChatImageAdapter imageGridAdapter ;
    /**
     * Holds the URIs currently in the grid; initGridView and each non-null StringListHolder event
     * replace it.
     */
    private List<String> imageUris = new ArrayList<String>();
    /**
     * True only after register() has registered chatStatusReceiver, so unregister() skips
     * unregisterReceiver when nothing was registered.
     */
    private boolean chatStatusReceiverRegistered = false;

    private void initGridView() {
        Intent intent = getIntent();
        // getStringArrayListExtra returns null when the "imageuri" extra is absent, and that value
        // goes straight into the adapter.
        imageUris = intent.getStringArrayListExtra("imageuri");

        imageGridAdapter = new ChatImageAdapter(context,imageUris, R.layout.grid_chat_image);
        imageGridView.setAdapter(imageGridAdapter);
        imageGridView.setOnItemClickListener((parent, view, position, id) -> onGridItemClick(parent,view,position,id));
    }

    private void onGridItemClick(AdapterView parent, View view, int position, long id) {
        // Dims the tapped cell as visual feedback, since the screen closes right after.
        view.setAlpha(0.5f);
        // The index is posted on the EventBus rather than returned through setResult, so any
        // CountHolder subscriber gets the position within the list currently shown.
        CountHolder cnt = new CountHolder(position);
        EventBus.getDefault().post(cnt);
        finish();
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView. FLAG_SECURE, which blocks
        // screenshots, is added unless this is a debug build or the current server ID is
        // configured as secure.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!AKApplication.isAppDebug() && !AKCAppConfiguration.INSTANCE.isSecure(AccountManager2.getInstance().getServerId())){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatimagegridview);
        titleBackView = findViewById(R.id.tv_title_back);
        imageGridView = (GridView)findViewById(R.id.image_grid_view_chatimage);
        titleBackView.setOnClickListener(view -> onBackClick(view));
        initGridView();
        // register runs after initGridView so imageGridAdapter already exists when a
        // StringListHolder event reaches onEventMainThread.
        register();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregister();
    }

    //接收图片-------------------------------------------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEventMainThread(StringListHolder uris) {
        // A null list is ignored, so the grid keeps its current images.
        if (uris.getmListDatas() != null) {
            // 设置相关信息让Adapter可以使用
            imageUris = uris.getmListDatas();
            imageGridAdapter.setmDatas(uris.getmListDatas());
            imageGridAdapter.notifyDataSetChanged();
        }
    }


    //---------------------广播-----------------------------------------------------
    private BroadcastReceiver chatStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionConstants.unstableChatCallStateAction.equals(action)) {
                UnStableCallInfo callInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
                if (callInfo == null) {
                    return;
                }
                // Other call states are ignored; only the destroy state closes this screen.
                if (callInfo.getState().equals("callstate_destroy")){
                    ChatImageGridViewActivity.this.finish();
                }
            }
        }
    };

    //注册广播接收器
    public void register()
    {
        EventBusUtils.register(this);

        // The call-state receiver is registered only while an unstable chat is active.
        // unregister() releases the receiver only if it was registered here.
        String id = UnstableChatManager.getIntance().getmActiveUnstableChatID();
        // Without an active unstable chat ID, only the EventBus subscription is made and the flag
        // stays false.
        if (id == null) {
            return;
        }

        IntentFilter chatStatefilter = new IntentFilter();
        chatStatefilter.addAction(ActionConstants.unstableChatCallStateAction);
        AkeyChatUtils.registerNewReceiver(this,chatStatusReceiver,chatStatefilter);
        chatStatusReceiverRegistered = true;

    }

    public void unregister()
    {
        EventBusUtils.unregister(this);

        if (!chatStatusReceiverRegistered) {
            return;
        }

        // Clearing the flag first means a second unregister() call returns early instead of
        // unregistering the receiver twice.
        chatStatusReceiverRegistered = false;
        unregisterReceiver(chatStatusReceiver);
    }

}
