/*
 * Hosts two DownloadFragment pages in a non-swipeable pager, type 0 at index 0 and type 1 at index
 * 1, and keeps a two-tab header in step with it. Tab taps and pager page changes both go through
 * selectPage, which moves the pager and calls doChange so the tabs are restyled only when the
 * index differs from currentPage. The title bar colors follow AKeyManager.isSecurity(), re-read on
 * every resume and on each status-update broadcast received while the activity is started. The
 * more button opens a confirm dialog, and confirming deletes the download records on an IO thread,
 * then clears the second fragment's list on the main thread.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.ui.view.ApprovalView;
import ak.im.ui.view.FragmentListAdapter;
import ak.im.ui.view.NonSwipeableViewPager;
import ak.im.utils.AkeyChatUtils;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import ak.im.net.ApiObserver;
import ak.im.res.ActionConstants;
import ak.im.R;

import java.util.ArrayList;

public class FileDownloadActivity extends SlideBaseActivity implements ApprovalView {
    private static final String TAG = "FileDownloadActivity";
    private TextView titleBackText;
    private ImageView moreButton;
    private View headView;
    private NonSwipeableViewPager viewPager;
    FragmentListAdapter pagerAdapter;
    TextView tab1Text;
    View tab1Indicator;
    TextView tab2Text;
    View tab2Indicator;
    DownloadFragment downloadFragment;
    DownloadFragment recordFragment;
    /**
     * Only repaints the title bar; it is registered in onStart and unregistered in onStop, so it
     * reacts only while the activity is started.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleColor();
        }
    };
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Index last passed to selectPage. It starts at 0, so an initial selection of 0 makes doChange
     * do nothing and the tabs keep their layout styling.
     */
    int currentPage = 0;
    /**
     * Written by setTab with the tab it last styled.
     */
    int selectedTab = 0;

    private void init() {
        Intent intent = getIntent();
        // Chooses the starting page; when the extra is absent, page 0 (the type 0 fragment) is
        // shown.
        int defaultFragment = intent.getIntExtra("DEFAULT_FRAGMENT", 0);
        titleBackText = (TextView) findViewById(R.id.tv_title_back);
        moreButton = (ImageView) findViewById(R.id.iv_other_op);
        moreButton.setOnClickListener(v -> onMoreClicked(v));
        headView = findViewById(R.id.main_head);
        titleBackText.setOnClickListener(v -> onBackClicked(v));

        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager_layout);
        downloadFragment = new DownloadFragment();
        downloadFragment.setType(0);
        recordFragment = new DownloadFragment();
        recordFragment.setType(1);
        // List order fixes pager indexes: 0 is the type 0 fragment and 1 is the record fragment
        // that onDeleteConfirmed clears.
        fragments.add(downloadFragment);
        fragments.add(recordFragment);
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager_layout);
        pagerAdapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Sends pager changes back into selectPage, so currentPage and the tab styling follow the
        // page however it was changed.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                selectPage(arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        tab1Text = (TextView) findViewById(R.id.tv_tab1);
        tab1Indicator = findViewById(R.id.v_tab1_indicator);
        tab2Text = (TextView) findViewById(R.id.tv_tab2);
        tab2Indicator = findViewById(R.id.v_tab2_indicator);
        findViewById(R.id.ll_tab1).setOnClickListener(v -> onTab1Clicked(v));
        findViewById(R.id.ll_tab2).setOnClickListener(v -> onTab2Clicked(v));
        // With 0 this matches currentPage and skips setTab; with 1 it runs doChange(0, 1) and
        // styles tab 2.
        selectPage(defaultFragment);

    }

    private void onMoreClicked(View view) {
        showDeleteDialog();
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onTab1Clicked(View view) {
        selectPage(0);
    }

    private void onTab2Clicked(View view) {
        selectPage(1);
    }

    private void onDeleteConfirmed(View view) {
        // Closes the confirm dialog before the delete starts.
        getIBaseActivity().dismissAlertDialog();
        DownloadFileManager.getInstance().deleteDownloadRecordWithRX(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        // The visible list is cleared only after the delete emits its result, on
                        // the main thread where views may be touched.
                        recordFragment.clearDownloadRecord();
                    }
                });
    }

    private void refreshTitleColor() {
        // Picks the secure or unsecure palette for the header background and for both title
        // buttons' pressed selectors.
        if (AKeyManager.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.sec_title_selector);
            moreButton.setBackgroundResource(R.drawable.sec_title_selector);

        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));

            titleBackText
                    .setBackgroundResource(R.drawable.unsec_title_selector);
            moreButton.setBackgroundResource(R.drawable.unsec_title_selector);

        }
    }

    private void selectPage(int index) {
        // viewPager is assigned only in init; if init did not get that far, the call is logged and
        // ignored.
        if (viewPager == null) {
            Log.w(TAG, "mlayout is null");
            return;
        }

        viewPager.setCurrentItem(index);
        // Runs before currentPage is updated so doChange can compare the old index with the new
        // one.
        doChange(currentPage, index);
        currentPage = index;
    }

    private void showDeleteDialog() {
        getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.delete_all_download_records), v -> onDeleteConfirmed(v));
    }

    /**
     * 下载收藏界面数据变更
     *
     * @param status        当前页面状态
     * @param newPageStatus 新的页面状态
     */
    @Override
    public void doChange(int status, int newPageStatus) {
        // For example, doChange(0, 1) restyles for tab 1, while doChange(1, 1) leaves the views as
        // they are.
        if (status != newPageStatus) {// not same page need change
            setTab(newPageStatus);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature:remove title
        try {
            // The title must be removed before setContentView. Any exception from setup or init is
            // printed rather than thrown.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_file_download_layout);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the mode on resume because broadcasts sent while the activity was stopped were
        // not received.
        refreshTitleColor();
    }


    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        // Paired with the unregister in onStop, so every start registers exactly once.
        AkeyChatUtils.registerNewReceiver(this, receiver, filter);
    }

    @Override
    protected void onStop() {
        // 注销广播
        unregisterReceiver(receiver);
        super.onStop();
    }

    /**
     * 设置显示的tab
     *
     * @param selectedTab 0：downloadFragment fragment显示，1：recordFragment fragment显示；
     */
    public void setTab(int selectedTab) {
        this.selectedTab = selectedTab;
        // Values other than 0 or 1 are stored but leave the views unchanged. The more button stays
        // visible on both tabs.
        switch (selectedTab) {
            case 0:
                AkeyChatUtils.setTextColor(tab1Text,R.color.download_tab_selected);
                AkeyChatUtils.setTextColor(tab2Text,R.color.download_tab_unselect);
                tab1Indicator.setVisibility(View.VISIBLE);
                tab2Indicator.setVisibility(View.INVISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                AkeyChatUtils.setTextColor(tab1Text,R.color.download_tab_unselect);
                AkeyChatUtils.setTextColor(tab2Text,R.color.download_tab_selected);
                tab1Indicator.setVisibility(View.INVISIBLE);
                tab2Indicator.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                break;
        }
    }




}
