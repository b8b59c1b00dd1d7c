/*
 * Lists the channels sorted by nickname, with a letter side bar for jumping and a search button.
 * loadChannels fetches the list from ChannelManager on an IO thread and shows it on the main
 * thread, creating the adapter on the first non-empty result and refreshing it afterwards. The
 * first load, started in init, shows a progress dialog. Later reloads run without it, on every
 * channel event and on resume after a stop. A broadcast receiver registered in onStart and
 * released in onStop restyles the title when the security status changes.
 */
package ak.im.ui.activity;

import ak.im.module.AKChannel;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.ChannelManager;
import ak.im.ui.view.ChannelListAdapter;
import ak.im.ui.view.SideBar;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.AKChannelEvent;
import ak.im.event.BotSupportChangedEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import ak.im.net.ApiObserver;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ak.im.res.ActionConstants;
import ak.im.R;

/**
 * 频道列表
 */

public class ChannelListActivity extends SlideBaseActivity{

    ImageView searchButton;
    RecyclerView channelRecycler;
    View emptyView;
    TextView backText;
    RelativeLayout headLayout;

    private TextView letterText;
    private SideBar sideBar;

    /**
     * Null until the first non-empty result; onError checks it to tell whether any list is already
     * shown.
     */
    ChannelListAdapter adapter;
    // set once the activity has been stopped, so the list is reloaded on resume
    boolean stopped;

    /**
     * Restyles the title on security status broadcasts while the activity is started.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleStyle();
        }
    };

    /**
     * Called once from onCreate; the load started here is the only one that shows the progress
     * dialog.
     */
    private void init() {

        backText = findViewById(R.id.tv_title_back);
        backText.setOnClickListener(this::onBackClick);
        channelRecycler = findViewById(R.id.rv);
        headLayout = findViewById(R.id.main_head);
        searchButton = findViewById(R.id.iv_title_search);
        emptyView = findViewById(R.id.mTVEmpty);
        sideBar = findViewById(R.id.sidebar_view);
        letterText = findViewById(R.id.alphabetic_txt);
        sideBar.setTextView(letterText);
        sideBar.setOnTouchingLetterChangedListener(this::scrollToLetter);
        searchButton.setOnClickListener(this::onSearchClick);
        loadChannels(true);
        EventBusUtils.register(this);
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Jumps to the first channel under the touched letter; a position of -1 means there is none,
     * so the list stays where it is.
     */
    private void scrollToLetter(String s) {
        int position = adapter.getPositionForSection(s.charAt(0));
        if (position != -1)
            channelRecycler.scrollToPosition(position);
    }

    private void onSearchClick(View v) {
        AkeyChatUtils.startSearchActivity(this, "l_c_search", true);
    }

    /**
     * enableLoading controls only whether the dialog is shown; onComplete or onError dismisses it
     * in either case.
     */
    private void loadChannels(boolean enableLoading) {
        if (enableLoading) showLoading();
        ChannelManager.getSingleton().getSortedChannelListByNickname()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<ArrayList<AKChannel>>() {
            // Each row's tag is its channel, and the channel's name is used to open the channel
            // chat.
            private void onItemClick(View v) {
                AKChannel item = (AKChannel) v.getTag();
                AkeyChatUtils.startChannelChatActivity(ChannelListActivity.this,item.name,null, null);
            }

            @Override
            public void onComplete() {
                Log.i("ChannelListActivity", "load complete");
                hideLoading();
            }

            // A failed reload keeps the current list; the empty view replaces it only when nothing
            // was shown yet.
            @Override
            public void onError(Throwable e) {
                hideLoading();
                e.printStackTrace();
                if (adapter == null) {
                    channelRecycler.setVisibility(View.GONE);
                    sideBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNext(ArrayList<AKChannel> channels) {
                // An empty or null result hides the list and side bar and shows the empty view,
                // even if an earlier list was showing.
                if (channels == null || channels.size() == 0) {
                    channelRecycler.setVisibility(View.GONE);
                    sideBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                } else {
                    channelRecycler.setVisibility(View.VISIBLE);
                    sideBar.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                    // The first non-empty result creates the adapter and layout manager; later
                    // results reuse the adapter through refreshData, so the view is not rebuilt.
                    if (adapter == null) {
                        adapter = new ChannelListAdapter(ChannelListActivity.this, channels);
                        adapter.setClickListener(v -> onItemClick(v));
                        channelRecycler.setAdapter(adapter);
                        channelRecycler.setLayoutManager(new LinearLayoutManager(ChannelListActivity.this));
                    } else {
                        adapter.refreshData(channels);
                    }

                }
            }
        });
    }

    /**
     * Chooses secure or non-secure colours for the header, back text and search button from
     * AKeyManager.isSecurity().
     */
    private void updateTitleStyle() {
        if (AKeyManager.isSecurity()) {
            headLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backText.setBackgroundResource(R.drawable.sec_title_selector);
            searchButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backText.setBackgroundResource(R.drawable.unsec_title_selector);
            searchButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Shows the progress dialog with the loading text and no title.
     */
    private void showLoading() {
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.loading));
    }

    private void hideLoading() {
        getIBaseActivity().dismissPGDialog();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_channel_list_layout);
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
    public void onEventMainThread(BotSupportChangedEvent event) {
        if(!AccountManager2.isSupportChannel()) {
            Log.w("ChannelListActivity", "not support channel any more so finish activity");
            finish();
        }
    }

    /**
     * Any channel change reloads the whole list without the progress dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKChannelEvent event) {
        loadChannels(false);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reloads only after a stop, so the first resume does not repeat init's load. It also restyles
     * the title, because broadcasts are missed while the receiver is unregistered.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (stopped) loadChannels(false);
        updateTitleStyle();
    }


    /**
     * Registering here and unregistering in onStop ties the receiver to the started period of the
     * activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
        AkeyChatUtils.registerNewReceiver(this, receiver, iFilter);
    }

    /**
     * Unregisters the receiver added in onStart.
     */
    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();
        stopped = true;
    }



}
