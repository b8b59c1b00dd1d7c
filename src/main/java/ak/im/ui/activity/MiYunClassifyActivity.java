/*
 * Lists the user's cloud-storage folder categories, lets the user open, search, add, rename or
 * delete them, and shows used and total storage in the title bar. UI events are passed to a
 * MiyunFolderPresenter created in onCreate, and results come back through the MiyunCapacityView
 * callbacks refreshListView, refreshMiyunCapacity, refreshNameCheckTips and showLoading. One
 * lazily created AKeyDialog is reused for the long-press menu and both name dialogs. Each name
 * dialog rebinds the nameInput, nameCheckTip and addNameButton fields, which the NameTextWatcher
 * and the presenter's name-check callback then update. Names are validated locally on every edit,
 * then checked by the presenter, throttled through a main-looper Handler that is cleared in
 * onDestroy.
 */
package ak.im.ui.activity;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.CapacityFormatter;
import ak.im.ui.view.MiYunClassifyListAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;

import app.presenter.view.MiyunCapacityView;

import ak.im.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.presenter.contract.MiyunFolderPresenter;

import app.presenter.MiyunFolderPresenterImpl;

public class MiYunClassifyActivity extends SlideBaseActivity implements MiyunCapacityView {
    private static final String TAG = "MiYunClassifyActivity";
    private RelativeLayout headLayout;
    private TextView backText;
    private ListView classifyList;
    private MiYunClassifyListAdapter listAdapter;
    private View addClassifyButton;
    private AKeyDialog dialog;

    private EditText nameInput;
    private TextView nameCheckTip;
    private Button addNameButton;
    private MiyunFolderPresenter presenter;
    /**
     * Deferred name checks are posted here on the main thread. onDestroy clears it so a delayed
     * check cannot reach the presenter after it is destroyed.
     */
    private final Handler nameCheckHandler = new Handler(Looper.getMainLooper());

    /**
     * Items with a directory id below 100 get only a "can not delete" toast and no menu. For
     * example, id 5 shows the toast, while id 120 opens the delete/modify menu. Both paths return
     * true, so the long click is always consumed.
     */
    private boolean showItemMenu(final AsimMiYunClassifyItem item) {
        if (item.getDirectoryId() < 100) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.miyun_classify_can_not_delete));
            return true;
        }
        View menuLay = LayoutInflater.from(this).inflate(R.layout.miyun_classify_long_click_dialog, null);
        menuLay.findViewById(R.id.miyun_classify_long_click_delete).setOnClickListener(v -> MiYunClassifyActivity.this.onDeleteClick(item,v));
        menuLay.findViewById(R.id.miyun_classify_long_click_modify).setOnClickListener(v -> MiYunClassifyActivity.this.onModifyClick(item,v));
        showMenuDialog(true, menuLay);
        return true;
    }

    private void onAddClick(View v) {
        showAddDialog();
    }

    /**
     * The clicked row's AsimMiYunClassifyItem is read from the tag on its title view.
     * onItemLongClick reads it the same way.
     */
    private void onItemClick(View v) {
        openCloudDriver((AsimMiYunClassifyItem) v.findViewById(R.id.miyun_classify_item_title).getTag());
    }

    private boolean onItemLongClick(View view) {
        return showItemMenu((AsimMiYunClassifyItem) view.findViewById(R.id.miyun_classify_item_title).getTag());
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onDeleteClick(AsimMiYunClassifyItem item,View v) {
        deleteClassify(item.getDirectoryId());
    }

    private void onModifyClick(AsimMiYunClassifyItem item,View v) {
        showModifyDialog(item.getDirectoryId());
    }

    /**
     * The loading dialog is shown before the menu is dismissed and the request is sent. It stays
     * up until the presenter calls showLoading(false).
     */
    private void deleteClassify(long id) {
        showLoading(true);
        showMenuDialog(false, null);
        presenter.deleteMiyunClassify(id);
    }

    /**
     * The menu dialog is dismissed first because the same AKeyDialog instance is then reused with
     * the add layout, retitled for modifying. The confirm button carries directId through to the
     * presenter.
     */
    private void showModifyDialog(long directId) {
        showMenuDialog(false, null);
        View addClassifyLay = LayoutInflater.from(this).inflate(R.layout.miyun_add_classify_dialog, null);
        TextView addClassifyTitle = addClassifyLay.findViewById(R.id.miyun_add_title);
        addClassifyTitle.setText(getText(R.string.miyun_classify_modify));

        // Rebinding these fields points later refreshNameCheckTips calls at this dialog's views
        // rather than at any earlier dialog.
        nameInput = addClassifyLay.findViewById(R.id.miyun_add_name_et);
        addNameButton = addClassifyLay.findViewById(R.id.miyun_add_name_btn);
        nameCheckTip = addClassifyLay.findViewById(R.id.miyun_add_name_check_tip);

        // Each dialog gets a new NameTextWatcher, so its throttle counters and last-check time
        // start over.
        nameInput.addTextChangedListener(new NameTextWatcher());
        addNameButton.setOnClickListener(v -> onModifyConfirm(directId, v));
        showMenuDialog(true, addClassifyLay);
    }


    private void onModifyConfirm(long id, View v) {
        // The name is trimmed, matching the trimmed text that the watcher validated.
        String name = nameInput.getText().toString().trim();
        modifyClassify(name, id);
    }

    private void modifyClassify(String name, long id) {
        showLoading(true);
        showMenuDialog(false, null);
        presenter.modifyMiyunClassify(name, id);
    }

    private void showAddDialog() {
        View addClassifyLay = LayoutInflater.from(this).inflate(R.layout.miyun_add_classify_dialog, null);
        nameInput = addClassifyLay.findViewById(R.id.miyun_add_name_et);
        nameCheckTip = addClassifyLay.findViewById(R.id.miyun_add_name_check_tip);
        addNameButton = addClassifyLay.findViewById(R.id.miyun_add_name_btn);
        nameInput.addTextChangedListener(new NameTextWatcher());
        addNameButton.setOnClickListener(v -> onAddConfirm(v));
        showMenuDialog(true, addClassifyLay);
    }

    private void onAddConfirm(View v) {
        String name = nameInput.getText().toString().trim();
        createClassify(name);
    }

    private void createClassify(String name) {
        showLoading(true);
        showMenuDialog(false, null);
        presenter.createMiyunClassify(name);
    }

    /**
     * The dialog is created on first use and reused afterwards. With show true, menuLay replaces
     * its content. With false, menuLay is ignored and the dialog is dismissed.
     */
    private void showMenuDialog(boolean show, View menuLay) {
        if (dialog == null)
            dialog = new AKeyDialog(this);
        if (show) {
            dialog.setView(menuLay).setCanceledOnTouchOutside(true).show();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * In security mode the add button is enabled and the secure title colours are used. Otherwise
     * the button is disabled and the unsecure colours apply.
     */
    private void updateTitleColors() {
        if (AKeyManager.isSecurity()) {
            headLayout.setBackgroundColor(
                    getResources().getColor(R.color.sec_title_unpress));
            backText.setBackgroundResource(R.drawable.sec_title_selector);
            addClassifyButton.setEnabled(true);
        } else {
            addClassifyButton.setEnabled(false);
            headLayout.setBackgroundColor(
                    getResources().getColor(R.color.unsec_title_unpress));
            backText.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @SuppressLint("CheckResult")
    private void init() {
        // The three init calls must run before updateTitleColors, which uses headLayout, backText
        // and addClassifyButton set by them.
        initHead();
        initList();
        initAddButton();
        updateTitleColors();

        TextView searchET = findViewById(R.id.search_text);
        // TYPE_NULL stops the search field from opening a keyboard. throttleFirst lets only the
        // first touch event in each 1000 ms window through, so one tap (down, move, up) opens
        // search only once.
        searchET.setInputType(EditorInfo.TYPE_NULL);
        RxView.touches(searchET).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(motionEvent -> onSearchTouch(motionEvent));

        findViewById(R.id.ll_search).setOnClickListener(v -> onSearchClick(v));
    }

    /**
     * Opens the cloud drive on the item's directory id with the final flag false. openSearch
     * passes -1 and true instead.
     */
    private void openCloudDriver(AsimMiYunClassifyItem item) {
        AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(), "ak_cloud_check", UserManager.getInstance()
                .getUserMe().getJID(), item.getDirectoryId(), false);
        // Passing 0 and 0 turns off the activity transition animation. finish does the same on
        // exit.
        overridePendingTransition(0, 0);
    }

    private void onSearchTouch(MotionEvent mEvent) throws Exception {
        Log.w(TAG, "check on touch:" + mEvent.getAction());
        openSearch();
    }

    private void onSearchClick(View v) {
        openSearch();
    }


    private void openSearch() {
        User user = UserManager.getInstance().getUserMe();
        // Search starts only when a current user exists. openCloudDriver has no such check.
        if (null != user)
            AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(), "ak_cloud_check", user.getJID(), -1, true);
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void initAddButton() {
        addClassifyButton = findViewById(R.id.add_miyun_classify);
        addClassifyButton.setOnClickListener(this::onAddClick);
    }

    private void initList() {
        classifyList = findViewById(R.id.mi_yun_classify_list);
        listAdapter = new MiYunClassifyListAdapter(this);
        listAdapter.setClickListener(this::onItemClick);
        listAdapter.setLongClickListener(this::onItemLongClick);
        classifyList.setAdapter(listAdapter);
    }


    private void initHead() {
        headLayout = findViewById(R.id.main_head);
        backText = findViewById(R.id.tv_title_back);
        backText.setText(ResourceUtils.getString(this, R.string.back));
        backText.setOnClickListener(this::onBackClick);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, because Android rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_yun_classify);
        // The presenter is created before init wires the listeners that call it, and before the
        // first queryMiyunClassify.
        presenter = new MiyunFolderPresenterImpl(this);
        init();
        getIBaseActivity().setBackText(R.string.back);
        showLoading(true);
        presenter.queryMiyunClassify();
    }

    @Override
    protected void onDestroy() {
        nameCheckHandler.removeCallbacksAndMessages(null);
        presenter.destory();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Capacity is re-queried on every resume. The list is shown and refilled from
        // MessageManager's classify list only in security mode; otherwise it is made INVISIBLE,
        // keeping its layout space.
        presenter.queryMiyunCapacity();
        updateTitleColors();
        if (AKeyManager.isSecurity()) {
            classifyList.setVisibility(View.VISIBLE);
            ArrayList<AsimMiYunClassifyItem> classifyData = MessageManager.getInstance().getClassifyItemList();
            refreshListView(classifyData);
        } else {
            classifyList.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void refreshListView(ArrayList<AsimMiYunClassifyItem> classifyData) {
        // Sorts the given list in place using AsimMiYunClassifyItem's natural ordering, so the
        // caller's list is reordered too.
        Collections.sort(classifyData);
        listAdapter.setData(classifyData);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshMiyunCapacity(Map.Entry<Long, Long> capacity) {
        Log.i(TAG, "curr capacity:" + capacity + " max cap:" + capacity.getValue());
        // The key is the used amount and the value the maximum. Only when both are negative is "no
        // limit" shown. If just one is negative, the code falls through and formats both, for
        // example as "used / max".
        if (capacity.getKey() < 0 && capacity.getValue() < 0) {
            getIBaseActivity().setRightText(ResourceUtils.getString(context, R.string.no_limit));
            return;
        }
        String str_curr_storage = CapacityFormatter.getShowCapacity(capacity.getKey());
        String str_all_storage = CapacityFormatter.getShowCapacity(capacity.getValue());
        getIBaseActivity().setRightText(str_curr_storage + " / " + str_all_storage);

    }


    @Override
    public IBaseActivity getIBase() {
        return getIBaseActivity();
    }

    @Override
    public void refreshNameCheckTips(boolean isErr, String result) {
        // The tip view exists only after a name dialog has been inflated, so a name-check result
        // that arrives earlier is logged and dropped.
        if (nameCheckTip == null) {
            Log.w(TAG, "name check tip view not init");
            return;
        }
        // On an error the confirm button is disabled and the message shown. On success the tip is
        // set INVISIBLE, so the dialog layout does not shift.
        if (isErr) {
            addNameButton.setBackgroundResource(R.drawable.light_green_button);
            addNameButton.setEnabled(false);
            nameCheckTip.setText(result);
            nameCheckTip.setVisibility(View.VISIBLE);
        } else {
            addNameButton.setBackgroundResource(R.drawable.btn_positive_selector);
            addNameButton.setEnabled(true);
            nameCheckTip.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showLoading(boolean show) {
        if (show) {
            getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.load_group_ing), false);
        } else {
            getIBaseActivity().dismissPGDialog();
        }
    }


    /**
     * Throttles presenter.checkNameValidity calls while the user types. lastCheckTime starts at
     * construction time. currentCount counts deferrals since the last real check, capped by
     * maxCount. pendingName holds the newest name for the delayed check.
     */
    class NameTextWatcher implements TextWatcher {
        private long intervalMs = 500;
        private int maxCount = 3;
        private int currentCount = 0;
        private long lastCheckTime = DateUtils.getCurDateLong();
        private String pendingName;
        /**
         * The deferred check resets the deferral count and time window, then checks the newest
         * deferred name.
         */
        private final Runnable pendingCheck = () -> {
            currentCount = 0;
            lastCheckTime = DateUtils.getCurDateLong();
            presenter.checkNameValidity(pendingName);
        };

        /**
         * Returns the deferral cap maxCount, not currentCount. getTime likewise returns the
         * interval.
         */
        public int getCount() {
            return maxCount;
        }

        public long getTime() {
            return intervalMs;
        }

        /**
         * Both setters return this so they can be chained.
         */
        public NameTextWatcher setCount(int c) {
            this.maxCount = c;
            return this;

        }

        public NameTextWatcher setTime(long t) {
            this.intervalMs = t;
            return this;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any queued deferred check is cancelled first, so only the latest edit's check can
            // fire.
            nameCheckHandler.removeCallbacks(pendingCheck);
            String name = s.toString().trim();
            // A name must be non-empty, pass StringUtils.checkString and be at most 48 characters
            // after trimming. Messages are chosen in this order: empty, then too long, then
            // illegal. A 60-character name with bad characters therefore reports "too long".
            // Invalid names never reach the presenter.
            if (StringUtils.isEmptyString(name) || !StringUtils.checkString(name) || name.length() > 48) {
                if (StringUtils.isEmptyString(name))
                    refreshNameCheckTips(true, ResourceUtils.getString(context, R.string.miyun_classify_name_not_null));
                else if (name.length() > 48)
                    refreshNameCheckTips(true, ResourceUtils.getString(context, R.string.miyun_classify_name_too_long));
                else
                    refreshNameCheckTips(true, ResourceUtils.getString(context, R.string.miyun_classify_name_illegal));
                return;
            }
            refreshNameCheckTips(false, null);
            long thisCheckTime = DateUtils.getCurDateLong();
            Log.d(TAG, "this time:" + DateUtils.getFullDate(thisCheckTime)
                    + " last time:" + DateUtils.getFullDate(lastCheckTime)
                    + " this count:" + currentCount + " last count:" + maxCount);
            // Skip the server check while edits come in faster than the interval, up to maxCount times
            if ((currentCount < maxCount) && (thisCheckTime < lastCheckTime + intervalMs)) {
                // Example with defaults of 500 ms and 3, watcher built at t=0: edits at 100, 200
                // and 300 are each deferred and reschedule the check 500 ms later. The edit at 400
                // finds the count at 3 and checks at once, resetting the count and setting
                // lastCheckTime to 400. lastCheckTime does not move on deferral, so the window is
                // measured from the last real check.
                currentCount++;
                pendingName = name;
                nameCheckHandler.postDelayed(pendingCheck, intervalMs);
            } else {
                currentCount = 0;
                lastCheckTime = thisCheckTime;
                presenter.checkNameValidity(s.toString().trim());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
