/*
 * Lets the current user edit their own list of text labels and save it through a presenter.
 * loadLabels copies the user's labels into the shared JSONArray labels; adding from the input box,
 * picking a label to edit and deleting one each change that array and call refreshLabelList to
 * redraw. Confirming is limited to five labels unless a label is being edited, which editingIndex
 * tracks. Saving sends the array to UserLabelPresenter and success closes the screen, while a
 * UserInfoChangedEvent for this account reloads the list when its label string differs from the
 * loaded one.
 */
package ak.im.ui.activity;

import app.adapter.LabelAdapter;

import ak.im.event.UserInfoChangedEvent;
import ak.im.module.LabelInfoBean;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.RecyclerViewItemDecoration;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;

import ak.im.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.presenter.contract.UserLabelContract;

import app.presenter.UserLabelPresenter;

import app.presenter.view.UpdateView;

import app.network.NetworkUtils;

public class LabelActivity extends SlideBaseActivity implements UpdateView {
    private TextView titleBackView = null;
    private TextView emptyView = null;
    private TextView confirmButton = null;
    private RecyclerView recyclerView;
    private LabelAdapter adapter;
    /**
     * Working copy of the labels; the adapter's listeners capture this same array, so their edits
     * land here.
     */
    JSONArray labels = new JSONArray();
    /**
     * -1 means no label is being edited; any other value means one was taken out for editing and
     * may be re-added past the limit.
     */
    private int editingIndex = -1;
    private EditText inputEdit = null;
    private UserLabelContract presenter;
    /**
     * Label string as loaded, used to tell whether an incoming user update actually changed it.
     */
    String originalLabel;

    private void clearInput() {
        inputEdit.setText("");
        inputEdit.clearFocus();
    }

    private void setListeners() {
        confirmButton.setOnClickListener(this::onConfirmClicked);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onSaveClicked(View v) {
        saveLabels();
    }

    /**
     * Checks run in order (network, count limit, non-empty trimmed text), and the first failure
     * shows a toast and returns.
     */
    private void onConfirmClicked(View v) {
        getIBaseActivity().closeInput();
        if (!NetworkUtils.isNetWorkAvailable()) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_connection));
            return;
        }
        // With five labels and editingIndex -1 the add is refused; clicking a label first drops
        // the list to four and sets editingIndex, so re-adding it passes.
        boolean isLabelCountOverLimit = adapter != null && adapter.getItemCount() >= 5;
        if (isLabelCountOverLimit && editingIndex == -1) {
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.label_count_over_limit));
            return;
        }
        String input = inputEdit.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.input_a_visible_char_at_least));
            return;
        }
        // The label is appended at the end, not at editingIndex, so an edited label moves to the
        // last position.
        labels.add(input);
        refreshLabelList(labels);
        clearInput();
        editingIndex = -1;
    }

    private void onLabelClicked(JSONArray labels, View v) {
        if (v.getTag() instanceof LabelInfoBean) {
            LabelInfoBean tag = (LabelInfoBean) v.getTag();
            inputEdit.setText(tag.getContent());
            editingIndex = tag.getIndex();
            // List.remove(Object) drops the first equal string, so with duplicates the first copy
            // is the one moved into the input box.
            labels.remove(tag.getContent());
            refreshLabelList(labels);
            inputEdit.requestFocus();
        }
    }

    private void onLabelDeleteClicked(JSONArray labels, View v) {
        if (v.getTag() instanceof Integer) {
            // intValue() selects the remove-by-index overload rather than remove(Object), so the
            // tag is read as a position.
            labels.remove(((Integer) v.getTag()).intValue());
            refreshLabelList(labels);
        }
    }

    private void loadLabels() {
        User userMe = UserManager.getInstance().getUserMe();
        // Without a current user there is nothing to edit, so the screen closes.
        if (userMe == null) {
            finish();
            return;
        }
        originalLabel = userMe.getLabel();
        labels.clear();
        labels.addAll(userMe.getLabelArray());
        refreshLabelList(labels);
    }

    private void refreshLabelList(JSONArray labels) {
        int labelCount = labels.size();
        // An empty list hides the RecyclerView and returns before the adapter is touched.
        if (labelCount == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        List<String> data = new ArrayList<>(labels.size());
        for (int i = 0; i < labelCount; ++i) {
            data.add(labels.getString(i));
        }
        // The first non-empty refresh builds the adapter, item spacing and layout manager once;
        // later refreshes only pass the new data to it.
        if (adapter == null) {
            adapter = new LabelAdapter(this, true);
            adapter.addData(data);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(v -> onLabelClicked(labels, v));
            adapter.setOnDeleteClickListener(v -> onLabelDeleteClicked(labels, v));
            RecyclerViewItemDecoration.Builder builder = RecyclerViewItemDecoration.Builder.newBuilder();
            builder.setColor(R.color.white)
                    .setHeight(8)
                    .setMarginLeft(getResources().getDimensionPixelSize(R.dimen.label_item_ml))
                    .setMarginRight(getResources().getDimensionPixelSize(R.dimen.label_item_mr));
            RecyclerViewItemDecoration itemDecoration = new RecyclerViewItemDecoration(this, builder.build());
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            adapter.addData(data);
        }
    }

    private void saveLabels() {
        // The result arrives through handleUpdateSuccess or handleUpdateFailed.
        presenter.updateLabel(labels);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_layout);
        init();
    }

    @Override
    public IBaseActivity getIBase() {
        return getIBaseActivity();
    }

    @Override
    public void handleUpdateSuccess() {
        finish();
    }

    /**
     * A failure leaves the screen open with the edits kept.
     */
    @Override
    public void handleUpdateFailed(Throwable throwable) {

    }

    protected void init() {
        // Registered here and unregistered in onDestroy, so label updates are received only while
        // this screen exists.
        EventBusUtils.register(this);
        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        emptyView = (TextView) findViewById(R.id.mTVEmpty);
        recyclerView = (RecyclerView) findViewById(R.id.rv_labels);
        titleBackView.setOnClickListener(this::onBackClicked);
        inputEdit = (EditText) findViewById(R.id.input_txt);
        confirmButton = (TextView) findViewById(R.id.input_cfm_btn);
        ((Button) findViewById(R.id.btn_Save)).setOnClickListener(this::onSaveClicked);
        // loadLabels may call finish(), but setup still continues after it.
        loadLabels();
        presenter = new UserLabelPresenter(this);
        setListeners();
        inputEdit.addTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Greys the confirm button when the box is empty or the limit is reached outside
            // editing, matching onConfirmClicked; text made only of spaces still turns it green
            // because it is not trimmed here.
            int count = adapter != null ? adapter.getItemCount() : 0;
            if (TextUtils.isEmpty(inputEdit.getText()) || (count >= 5 && editingIndex == -1)) {
                confirmButton.setTextColor(ContextCompat.getColor(confirmButton.getContext(), R.color.gray_99));
            } else {
                confirmButton.setTextColor(ContextCompat.getColor(confirmButton.getContext(), R.color.green_68));
            }
        }
    };

    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfoChangedEvent evt) {
        User user = evt.user;
        if (user == null)
            return;
        // Updates for other accounts are ignored.
        if (!AccountManager2.getInstance().getUsername().equals(user.getName()))
            return;
        String newLabel = user.getLabel();
        // A change is counted when exactly one side is null; for example, null to "a" reloads,
        // null to null returns, and two non-null values are compared with equals.
        boolean labelChanged = (originalLabel == null && newLabel != null) ||
                (originalLabel != null && newLabel == null);
        if (!labelChanged) {
            if (originalLabel == null)
                return;
            labelChanged = !originalLabel.equals(newLabel);
        }
        if (labelChanged) {
            loadLabels();
        }
    }
}
