/*
 * Shows this phone's own session details above a list of online desktop sessions, and lets the
 * user delete one session through a long-press dialog or send a delete with a null session id from
 * the delete-all button. Queries and deletes run on the RxJava io scheduler, and their results
 * come back on the main thread. A successful delete triggers a fresh query, and so does each
 * DesktopSessionsEvent. The query and delete paths share the `loading` flag, so while one request
 * is in flight any new query or delete call is dropped.
 */
package ak.im.ui.activity.settings;

import ak.im.module.OnlineSession;
import ak.im.module.OnlineSessionInfo;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.DesktopSessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.SlideBaseActivity;
import ak.im.ui.view.OnlineSessionAdapter;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.DesktopSessionsEvent;

import com.jakewharton.rxbinding2.view.RxView;

import com.jakewharton.rxbinding2.widget.RxAdapterView;

import ak.im.R;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * 桌面客户端登陆管理
 */
public class ManageOnlineSessionsActivity extends SlideBaseActivity {

    private TextView titleBackView = null;
    private LinearLayout currentSessionLayout = null;
    private ImageView sessionIcon = null;
    private TextView appVersionText = null;
    private TextView platformText = null;
    private TextView lastTimeText = null;
    private TextView ipText = null;
    private TextView deleteAllButton = null;
    private ListView sessionListView = null;
    /**
     * Backing list shared with the adapter by reference, so it is changed in place (clear/addAll)
     * and then the adapter is notified.
     */
    private List<OnlineSession> sessions = new ArrayList<>();
    private OnlineSessionAdapter adapter = null;
    /**
     * Set from the last non-null query result; zero makes the list show empty even if a list came
     * back.
     */
    private long totalCount = 0;
    /**
     * Shared busy flag for query and delete: set when a request starts and cleared by its
     * observer, so at most one of the two runs at a time.
     */
    private boolean loading = false;

    /**
     * Kept so a newer request can dispose the old subscription and onDestroy can stop callbacks
     * from reaching the views.
     */
    private DisposableObserver<OnlineSessionInfo> queryObserver;
    private DisposableObserver<String> deleteObserver;

    @SuppressLint("CheckResult")
    private void init() {
        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        titleBackView.setOnClickListener(this::onTitleBackClick);
        currentSessionLayout = (LinearLayout) findViewById(R.id.current_session);
        sessionIcon = (ImageView) currentSessionLayout.findViewById(R.id.session_icon_img);
        sessionIcon.setImageResource(R.drawable.session_icon_app);
        appVersionText = (TextView) currentSessionLayout.findViewById(R.id.session_appversion);
        platformText = (TextView) currentSessionLayout.findViewById(R.id.session_platform);
        lastTimeText = (TextView) currentSessionLayout.findViewById(R.id.session_last_time);
        ipText = (TextView) currentSessionLayout.findViewById(R.id.session_ip);
        deleteAllButton = (TextView) findViewById(R.id.del_all_desktop_session);
        // throttleFirst keeps only the first tap in each 500 ms window, so a quick double tap
        // sends a single delete.
        RxView.clicks(deleteAllButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(this::onDeleteAllClick);
        sessionListView = (ListView)findViewById(R.id.desktop_session_listview);
        adapter = new OnlineSessionAdapter(context, sessions);
        sessionListView.setAdapter(adapter);
        // Emits the long-pressed item position, throttled like the delete-all button.
        RxAdapterView.itemLongClicks(sessionListView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(this::onItemLongClick);

        User userMe = UserManager.getInstance().getUserMe();
        String appVersion = null;
        if(userMe!=null){
            appVersion = userMe.getAppVer();
            userMe.getmPlatform();
        }
        // The current-session row describes this phone from the logged-in user's app version and
        // the Build fields, not from the server list.
        appVersionText.setText("V"+appVersion);
        platformText.setText(Build.BRAND+"."+Build.DEVICE);
        ipText.setText("Android "+Build.VERSION.RELEASE);
        // The current-session row hides its time field and bottom divider.
        lastTimeText.setVisibility(View.GONE);
        findViewById(R.id.line_bottom).setVisibility(View.GONE);
    }

    private void onTitleBackClick(View view) {
        finish();
    }

    private void onDeleteAllClick(Object o) throws Exception {
        int count = adapter.getCount();
        // An empty list means there is nothing to delete, so no request is sent.
        if(count>0){
            deleteDesktopSessions(null);
        }
    }

    private void onItemLongClick(Integer position) throws Exception {
        showDeleteDialog(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before super.onCreate and setContentView add the
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_sessions_activity);
        init();
        // The first query runs before the EventBus registration, so events only trigger refreshes
        // after this load has started.
        queryOnlineDesktopSessions();
        EventBusUtils.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing pending requests stops their observers from touching views or toasting after
        // the activity is gone.
        if(queryObserver !=null){
            if(!queryObserver.isDisposed()){
                queryObserver.dispose();
            }
        }
        if(deleteObserver !=null){
            if(!deleteObserver.isDisposed()){
                deleteObserver.dispose();
            }
        }
        EventBusUtils.unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on each resume so the header follows the current AKeyManager security mode.
        updateTitleBarStyle();
    }


    private void updateTitleBarStyle(){
        View head = findViewById(R.id.main_head);
        if(AKeyManager.isSecurity()){
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Server-side session changes re-run the query; if a request is already loading, this refresh
     * is skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesktopSessionsEvent e) {
        queryOnlineDesktopSessions();
    }

    private void showDeleteDialog(final Integer position) {
        final AKeyDialog dialog = new AKeyDialog(context);
        dialog.setTip(ResourceUtils.getString(context, R.string.whether_delete_desktop_session));
        // The id is captured now because the list can be refreshed while the dialog is open and
        // the position may then point at another session.
        final String sessionid = sessions.get(position).getSessionid();
        dialog.setPositiveButton(ResourceUtils.getString(context, R.string.confirm), v -> {
            // The index is looked up again at confirm time; if the session has vanished from the
            // refreshed list, the dialog just closes.
            int index = indexOfSession(sessionid);
            if (index >= 0) {
                onConfirmDelete(index, dialog, v);
            } else {
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(ResourceUtils.getString(context, R.string.cancel), v->onCancelDelete(dialog,v));
        dialog.setCanceledOnTouchOutside(true).show();
    }

    private void onConfirmDelete(Integer position, AKeyDialog dialog, View v) {
        deleteDesktopSessions(sessions.get(position).getSessionid());
        dialog.dismiss();
    }

    /**
     * Linear search by session id; returns -1 when absent, and TextUtils.equals treats two nulls
     * as equal.
     */
    private int indexOfSession(String sessionid) {
        for (int i = 0; i < sessions.size(); i++) {
            if (TextUtils.equals(sessionid, sessions.get(i).getSessionid())) {
                return i;
            }
        }
        return -1;
    }

    private static void onCancelDelete(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * 删除桌面客户端接口调用
     */
    public void deleteDesktopSessions(final String sessionid) {
        // A call made while another request is in flight is only logged, not queued.
        if (loading) {
            Log.w("ManageOnlineSessionsActivity", "is loading.");
            return;
        }
        loading = true;
        // Any earlier delete subscription is dropped so only the newest observer can change
        // `loading`.
        if (deleteObserver !=null){
            deleteObserver.dispose();
        }
        deleteObserver = new DisposableObserver<String>() {
            // Set when a successful delete has handed `loading` over to the follow-up query.
            private boolean refreshing = false;

            @Override
            public void onComplete() {
                Log.i("ManageOnlineSessionsActivity", "onCompleted");
                // Order matters: onNext clears `loading`, queryOnlineDesktopSessions sets it
                // again, then onComplete runs; without `refreshing`, onComplete would clear the
                // flag the running query owns.
                if (!refreshing) {
                    loading = false;
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loading = false;
            }

            @Override
            public void onNext(String result) {
                Log.i("ManageOnlineSessionsActivity", "onNext");
                loading = false;
                // Only the exact string "success" counts as a deleted session; any other result,
                // including null, shows the failure toast.
                if ("success".equals(result)) {
                    /**删除成功后，刷新界面*/
                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    refreshing = true;
                    queryOnlineDesktopSessions();
                } else {
                    Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The manager call blocks, so it runs on the io scheduler and hands its result to the
        // observer on the main thread.
        Observable.<String>create(emitter -> {
            String deleteResult = DesktopSessionManager.getInstance().deleteDesktopSessions(sessionid);
            emitter.onNext(deleteResult);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteObserver);
    }

    /**
     * 查询在线桌面客户端
     */
    public void queryOnlineDesktopSessions() {
        if (loading) {
            Log.w("ManageOnlineSessionsActivity", "is loading.");
            return;
        }
        loading = true;
        if (queryObserver !=null){
            queryObserver.dispose();
        }
        queryObserver = new DisposableObserver<OnlineSessionInfo>() {
            @Override
            public void onComplete() {
                Log.i("ManageOnlineSessionsActivity", "onCompleted");
                loading = false;
            }

            @Override
            public void onError(Throwable e) { e.printStackTrace();
                loading = false;
            }

            @Override
            public void onNext(OnlineSessionInfo info) {
                Log.i("ManageOnlineSessionsActivity", "onNext");
                // Cleared in onNext as well as onComplete, so the flag is free as soon as data
                // arrives.
                loading = false;
                // A null result leaves the current list untouched instead of clearing it.
                if (info == null) {
                    Log.w("ManageOnlineSessionsActivity", "query info is null");
                    return;
                }
                totalCount = info.getmTotalCount();
                List<OnlineSession> datalist = info.getmOnlineSessions();
                sessions.clear();
                // A total of zero or an empty page leaves the list cleared; the adapter is still
                // notified so stale rows disappear.
                if ((totalCount == 0) || (datalist.size() == 0)) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                sessions.addAll(datalist);
                adapter.notifyDataSetChanged();
            }
        };
        Observable.<OnlineSessionInfo>create(emitter -> {
            OnlineSessionInfo result = DesktopSessionManager.getInstance().queryOnlineDesktopSessions();
            emitter.onNext(result);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(queryObserver);
    }
}
