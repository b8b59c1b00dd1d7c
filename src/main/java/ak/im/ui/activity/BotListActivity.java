/*
 * Lists the user's bots sorted by nickname in a RecyclerView with an alphabet side bar and a
 * search button, and opens a bot's chat when a row is tapped. loadBots fetches the list from
 * BotManager on an io thread and handles it on the main thread. It creates the adapter on the
 * first non-empty result and refreshes it later, or shows the empty view. Reloads are triggered by
 * AKBotEvent, BotListRefreshEvent, and resuming after the screen was stopped. The theme receiver
 * lives from onStart to onStop; the event bus registration lives from init to onDestroy.
 */
package ak.im.ui.activity;

import ak.im.event.AKBotEvent;
import ak.im.event.BotListRefreshEvent;
import ak.im.event.BotSupportChangedEvent;
import ak.im.module.AKBot;
import ak.im.res.ActionConstants;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.BotManager;
import ak.im.ui.view.BotListAdapter;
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

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BotListActivity extends SlideBaseActivity {
    TextView backText;
    RecyclerView recyclerView;
    RelativeLayout headLayout;
    View emptyView;
    ImageView searchButton;
    private TextView letterText;
    private SideBar sideBar;
    /**
     * Null until the first non-empty list arrives; after that the same adapter is refreshed
     * instead of replaced.
     */
    BotListAdapter adapter;

    // 添加了新的bot 之后 返回时当前界面只是被隐藏
    // 所以，需要进行刷新。这里定义了一个变量，在界面隐藏的时候进行设置
    boolean needRefresh = false;
    /**
     * Re-applies the title colours when its action is broadcast; registered in onStart and
     * unregistered in onStop.
     */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleTheme();
        }
    };

    private void hideLoadingDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    private void init() {
        backText = findViewById(R.id.tv_title_back);
        backText.setOnClickListener(v -> onBackClick(v));
        recyclerView = findViewById(R.id.rv);
        headLayout = findViewById(R.id.main_head);
        searchButton = findViewById(R.id.iv_title_search);
        emptyView = findViewById(R.id.mTVEmpty);
        letterText = findViewById(R.id.alphabetic_txt);
        sideBar = findViewById(R.id.sidebar_view);
        sideBar.setTextView(letterText);
        // Touching a letter on the side bar scrolls the list to the first bot under that letter.
        sideBar.setOnTouchingLetterChangedListener(s -> scrollToLetter(s));
        searchButton.setOnClickListener(v -> onSearchClick(v));
        // Only this first load shows the loading dialog; reloads from events or onResume run
        // silently.
        loadBots(true);
        EventBusUtils.register(this);
    }

    private void onBackClick(View view) {
        finish();
    }


    private void scrollToLetter(String s) {
        // Uses the first character of the letter; -1 means no bot falls under it, so the list does
        // not move.
        int pos = adapter.getPositionForSection(s.charAt(0));
        if (pos != -1) {
            recyclerView.scrollToPosition(pos);
        }
    }


    private void onSearchClick(View view) {
        AkeyChatUtils.startSearchActivity(BotListActivity.this,
                "l_b_search", true);
    }

    private void loadBots(boolean isShowLoading) {
        if (isShowLoading) {
            showLoadingDialog();
        }
        // The list is fetched on an io thread and delivered on the main thread, so onNext can
        // touch views directly.
        BotManager.getSingleton().getSortedBotListByNickname()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiObserver<ArrayList<AKBot>>() {
                    @Override
                    public void onNext(ArrayList<AKBot> aka) {
                        Log.i("BotListActivity", "onNext");
                        // A null or empty list hides the list and side bar and shows the empty
                        // view instead.
                        if (aka == null || aka.size() == 0) {
                            Log.i("BotListActivity", "size = 0");
                            recyclerView.setVisibility(View.GONE);
                            sideBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {

                            recyclerView.setVisibility(View.VISIBLE);
                            sideBar.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            // On first data the adapter is built with the row click listener and
                            // attached, together with a vertical layout manager.
                            if (adapter == null) {
                                Log.i("BotListActivity", "mAdapter == null");
                                BotListAdapter mAdapter = new BotListAdapter(BotListActivity.this, aka);
                                mAdapter.setClickListener(v -> onItemClick(v));
                                recyclerView.setAdapter(mAdapter);
                                adapter = mAdapter;
                                recyclerView.setLayoutManager(new LinearLayoutManager(BotListActivity.this));
                            } else {
                                Log.i("BotListActivity", "refreshData");
                                adapter.refreshData(aka);
                            }
                        }
                    }

                    private void onItemClick(View v) {
                        // Each row's tag holds its AKBot, whose name opens the chat.
                        AKBot bot = (AKBot) v.getTag();
                        AkeyChatUtils.startBotChatActivity(BotListActivity.this,
                                bot.name, null, null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The loading dialog is closed on error or completion, not in onNext.
                        hideLoadingDialog();
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        Log.i("BotListActivity", "load complete");
                        hideLoadingDialog();
                    }
                });


    }

    private void refreshTitleTheme() {
        if (AKeyManager.isSecurity()) {
            headLayout.setBackgroundColor(
                    getResources().getColor(R.color.sec_title_unpress));
            backText.setBackgroundResource(R.drawable.sec_title_selector);
            searchButton.setBackgroundResource(R.drawable.sec_title_selector);

        } else {
            headLayout.setBackgroundColor(
                    getResources().getColor(R.color.unsec_title_unpress));
            backText.setBackgroundResource(R.drawable.unsec_title_selector);
            searchButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showLoadingDialog() {
        getIBaseActivity().showPGDialog(null,
                ResourceUtils.getString(context, R.string.loading));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is printed and swallowed, so the activity stays open.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_bot_list_layout);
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
    public void onEventMainThread(AKBotEvent e) {
        loadBots(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTitleTheme();
        // needRefresh is false on the first resume, so the list that init just loaded is not
        // fetched twice. Once onStop sets it, it stays true, so every later resume reloads.
        if (needRefresh) {
            loadBots(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on each start, matching the unregister in onStop.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.A);
        AkeyChatUtils.registerNewReceiver(this, themeReceiver, filter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(themeReceiver);
        super.onStop();

        // Marks that the list may be stale when this screen returns, for example after a new bot
        // was added elsewhere.
        needRefresh = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotListRefreshEvent e) {
        // Reloads silently whenever a refresh is requested.
        loadBots(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportChangedEvent event) {
        // Closes the list once the account no longer supports bots.
        if (!AccountManager2.isSupportBot()) {
            Log.w("BotListActivity", "not support bot any more so finish activity");
            finish();
        }
    }
}
