/*
 * Looks up application records by phone number and ID number, acting as the ApplyListView for an
 * ApplyQueryPresenter. onCreate builds the presenter and queries at once when both the "phone_key"
 * and "id_key" extras are non-empty. initView is not called from within this class; it belongs to
 * the ApplyListView contract and pre-fills the inputs from the same extras. Results come back
 * through refreshUIAfterQuerySuccess or refreshUIAfterQueryFailed.
 */
package ak.im.ui.activity;

import ak.im.module.ApplyItem;
import ak.im.module.IDNOInputFilter;
import ak.im.ui.view.ApplyInfoAdapter;
import ak.im.ui.view.RecyclerViewItemDecoration;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.presenter.view.ApplyListView;

import app.presenter.contract.ApplyQueryPresenter;

import app.presenter.ApplyInfoPresenterImpl;

import ak.im.R;

import java.util.ArrayList;

public class QueryApplyActivity extends SlideBaseActivity implements ApplyListView {
    private TextView titleBackView = null;
    private EditText phoneEdit = null;
    private EditText idNoEdit = null;
    private Button queryButton = null;
    private RecyclerView applyInfoList = null;
    private ApplyInfoAdapter applyAdapter;
    /**
     * Created in onCreate and destroyed in onDestroy; the view fields stay null until initView
     * runs.
     */
    private ApplyQueryPresenter queryPresenter;


    /**
     * Shows the phone, ID and query inputs again; hideOperationView removes them after the first
     * successful query.
     */
    @Override
    public void displayOperationView() {
        idNoEdit.setVisibility(View.VISIBLE);
        queryButton.setVisibility(View.VISIBLE);
        phoneEdit.setVisibility(View.VISIBLE);
    }

    @Override
    public String getID() {
        // The input is trimmed, so surrounding spaces never reach the query.
        return idNoEdit.getText().toString().trim();
    }

    @Override
    public String getPhone() {
        return phoneEdit.getText().toString().trim();
    }

    @Override
    public void hideOperationView() {
        idNoEdit.setVisibility(View.GONE);
        queryButton.setVisibility(View.GONE);
        phoneEdit.setVisibility(View.GONE);
    }

    @Override
    public void initView() {
        titleBackView = findViewById(R.id.tv_title_back);
        phoneEdit = findViewById(R.id.et_phone);
        idNoEdit = findViewById(R.id.et_id_no);
        // The ID field uses IDNOInputFilter and is capped at 18 characters.
        idNoEdit.setFilters(new InputFilter[]{new IDNOInputFilter(), new InputFilter.LengthFilter(18)});
        queryButton = findViewById(R.id.btn_query);
        // Each tap queries with the current trimmed phone and ID.
        queryButton.setOnClickListener(view -> queryPresenter.queryApplyInfo(getPhone(),getID()));
        applyInfoList = findViewById(R.id.rv_apply_info);
        applyInfoList.addItemDecoration(new RecyclerViewItemDecoration(this));
        titleBackView.setOnClickListener(view -> this.finish());
        Intent intent = getIntent();
        String phone = intent.getStringExtra("phone_key");
        String id = intent.getStringExtra("id_key");
        boolean isPhoneEmpty = TextUtils.isEmpty(phone);
        boolean isIDEmpty = TextUtils.isEmpty(id);
        if (!isPhoneEmpty) {
            phoneEdit.setText(phone);
            // Moves the cursor to the end of the pre-filled text.
            phoneEdit.setSelection(phone.length());
        }
        if (!isIDEmpty) {
            idNoEdit.setText(id);
            idNoEdit.setSelection(idNoEdit.getText().length());
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_CANCELED with an empty intent.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_apply);
        queryPresenter = new ApplyInfoPresenterImpl(this);
        Intent intent = getIntent();
        String phone = intent.getStringExtra("phone_key");
        String id = intent.getStringExtra("id_key");
        boolean isPhoneEmpty = TextUtils.isEmpty(phone);
        boolean isIDEmpty = TextUtils.isEmpty(id);
        // An automatic query runs only when both extras are present; otherwise the user starts it
        // from the query button.
        if (!isPhoneEmpty && !isIDEmpty) {
            queryPresenter.queryApplyInfo(phone, id);
        }
    }

    @Override
    protected void onDestroy() {
        queryPresenter.destroy();
        // Closes any progress dialog that is still showing before the activity goes away.
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void refreshUIAfterQueryFailed() {
        // Hides the result list but does not bring back the inputs.
        applyInfoList.setVisibility(View.GONE);
    }

    @Override
    public void refreshUIAfterQuerySuccess(ArrayList<ApplyItem> applyItems) {
        // The first success creates the adapter, attaches the list, and hides the inputs and the
        // keyboard. Later successes only refresh the existing adapter's items.
        if (applyAdapter == null) {
            applyAdapter = new ApplyInfoAdapter(this, applyItems);
            applyInfoList.setLayoutManager(new LinearLayoutManager(this));
            applyInfoList.setAdapter(applyAdapter);
            applyInfoList.setVisibility(View.VISIBLE);
            hideOperationView();
            getIBaseActivity().closeInput();
        } else {
            applyAdapter.refresh(applyItems);
        }
    }
}
