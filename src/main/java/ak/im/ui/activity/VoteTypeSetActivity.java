/*
 * Lets the user pick a vote type from a VoteTypeAdapter built from the "max_vote_op" (default -1)
 * and "vote_type" (default 1) extras. Tapping an unselected type marks it, returns its index under
 * "vote_type" with RESULT_OK and closes; tapping the already selected type does nothing, so
 * leaving then goes through back, which sets no result. The header colours follow
 * AKeyManager.isSecurity() on every resume and on the status-update broadcast while the activity
 * is started.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.AKeyManager;
import ak.im.ui.view.VoteTypeAdapter;
import ak.im.utils.AkeyChatUtils;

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

import ak.im.res.ActionConstants;
import ak.im.R;

public class VoteTypeSetActivity extends SlideBaseActivity {
    private TextView titleBack;
    private View headView;
    private RecyclerView typeList;
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleBackground();
        }
    };

    private void onBackClick(View view) {
        this.finish();
    }


    /**
     * Each row's tag is a VoteOption: position is its place in the adapter for selectOneItem,
     * while index is the value handed back to the caller.
     */
    private void onTypeClick(VoteTypeAdapter adapter, View v) {
        VoteTypeAdapter.VoteOption vo = (VoteTypeAdapter.VoteOption) v.getTag();
        if (vo.selected) return;
        adapter.selectOneItem(vo.position);
        // The list is refreshed before finishing so the new mark shows while the screen closes.
        adapter.notifyDataSetChanged();
        Intent intent = new Intent();
        intent.putExtra("vote_type", vo.index);
        setResult(RESULT_OK, intent);
        this.finish();
    }


    private void updateTitleBackground() {
        boolean isSec = AKeyManager.isSecurity();
        if (isSec) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.unsec_title_selector);
        }

    }


    private void init() {
        titleBack = findViewById(R.id.tv_title_back);
        typeList = findViewById(R.id.rv_vote_type);
        headView = findViewById(R.id.main_head);

        titleBack.setOnClickListener(this::onBackClick);
        Intent intent = getIntent();

        VoteTypeAdapter adapter = new VoteTypeAdapter(this,
                intent.getIntExtra("max_vote_op", -1),
                intent.getIntExtra("vote_type", 1));

        // The lambda captures this adapter so onTypeClick updates the same instance that is
        // attached to typeList.
        adapter.setmClick((v) -> onTypeClick(adapter, v));
        typeList.setAdapter(adapter);
        typeList.setLayoutManager(new LinearLayoutManager(this));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup exceptions are only printed, so the activity can remain open with an empty list.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_vote_type_set);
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
        // Pairs with the registration in onStart, so the receiver is only active while the
        // activity is started.
        unregisterReceiver(themeReceiver);
        super.onStop();
    }


}
