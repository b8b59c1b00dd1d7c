/*
 * A single-choice screen for who can see a vote or review, returning the choice to the caller. The
 * "op" extra picks the title text and "share_to_k" (default 1) picks the option marked on entry.
 * Each public click handler sets shareTo, redraws the three marks and finishes with RESULT_OK,
 * returning the value under the same "share_to_k" key. Back finishes without setting a result.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.AKeyManager;
import ak.im.utils.ResourceUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.R;

public class VoteReviewShareToActivity extends SlideBaseActivity {
    TextView titleBack;
    View privateOption;
    View ownerMgrOption;
    View publicOption;
    int shareTo;

    private void onBackClick(View view) {
        this.finish();
    }


    // 1: private, 2: owner and managers, 3: public
    private void updateOptionIcons(int shareTo) {
        ImageView icon1 = findViewById(R.id.iv_1);
        ImageView icon2 = findViewById(R.id.iv_2);
        ImageView icon3 = findViewById(R.id.iv_3);

        if (shareTo == 1) {
            icon1.setImageResource(R.drawable.ic_visible_range_selected);
            icon2.setImageResource(R.drawable.ic_visible_range_unselect);
            icon3.setImageResource(R.drawable.ic_visible_range_unselect);
        } else if (shareTo == 2) {
            icon1.setImageResource(R.drawable.ic_visible_range_unselect);
            icon2.setImageResource(R.drawable.ic_visible_range_selected);
            icon3.setImageResource(R.drawable.ic_visible_range_unselect);
        } else if (shareTo == 3) {
            icon1.setImageResource(R.drawable.ic_visible_range_unselect);
            icon2.setImageResource(R.drawable.ic_visible_range_unselect);
            icon3.setImageResource(R.drawable.ic_visible_range_selected);
        } else {
            icon1.setImageResource(R.drawable.ic_visible_range_selected);
            icon2.setImageResource(R.drawable.ic_visible_range_unselect);
            icon3.setImageResource(R.drawable.ic_visible_range_unselect);
        }

    }

    /**
     * Called once from onCreate only; this screen has no broadcast receiver, so the colours are
     * not refreshed while it is open.
     */
    private void updateTitleBackground() {
        View title = findViewById(R.id.main_head);
        boolean isSec = AKeyManager.isSecurity();
        if (isSec) {
            title.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            title.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * The result key matches the extra read in onCreate, so the caller can pass back what it
     * received.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("share_to_k", shareTo);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * Returns -1 to the caller, a value distinct from 1 even though updateOptionIcons draws it the
     * same way.
     */
    public void clickForever(View view) {
        shareTo = -1;
        updateOptionIcons(shareTo);
        finishWithResult();
    }


    public void clickOwnerMgr(View view) {
        shareTo = 2;
        updateOptionIcons(shareTo);
        finishWithResult();
    }

    public void clickPrivate(View view) {
        shareTo = 1;
        updateOptionIcons(shareTo);
        finishWithResult();
    }


    public void clickPublic(View view) {
        shareTo = 3;
        updateOptionIcons(shareTo);
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_review_share_to);
        titleBack = findViewById(R.id.tv_title_back);
        privateOption = findViewById(R.id.rl_private);
        ownerMgrOption = findViewById(R.id.rl_owner_mgr);
        publicOption = findViewById(R.id.rl_public);


        titleBack.setOnClickListener(this::onBackClick);
        // Only the exact value "review" selects the review title; anything else, including a
        // missing extra, gets the vote title.
        if ("review".equals(getIntent().getStringExtra("op"))) {
            titleBack.setText(ResourceUtils.getString(this, R.string.review_share_to));
        } else {
            titleBack.setText(ResourceUtils.getString(this, R.string.vote_share_to));
        }

        // Read before the icons are drawn so the caller's current choice is marked on entry.
        shareTo = getIntent().getIntExtra("share_to_k", 1);
        updateTitleBackground();
        updateOptionIcons(shareTo);
    }
}
