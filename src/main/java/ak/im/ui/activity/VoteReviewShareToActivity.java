package ak.im.ui.activity;

import ak.im.sdk.manager.AKeyManager;
import ak.im.utils.ResourceUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.res.ColorRes;
import ak.im.res.DrawableRes;
import ak.im.res.IdRes2;
import ak.im.res.LayoutRes;
import ak.im.res.StringRes;

/**
 * Picks who can see a vote or review. The choice is returned as "share_to_k" with RESULT_OK.
 */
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
        ImageView icon1 = findViewById(IdRes2.iv_1);
        ImageView icon2 = findViewById(IdRes2.iv_2);
        ImageView icon3 = findViewById(IdRes2.iv_3);

        if (shareTo == 1) {
            icon1.setImageResource(DrawableRes.ic_visible_range_selected);
            icon2.setImageResource(DrawableRes.ic_visible_range_unselect);
            icon3.setImageResource(DrawableRes.ic_visible_range_unselect);
        } else if (shareTo == 2) {
            icon1.setImageResource(DrawableRes.ic_visible_range_unselect);
            icon2.setImageResource(DrawableRes.ic_visible_range_selected);
            icon3.setImageResource(DrawableRes.ic_visible_range_unselect);
        } else if (shareTo == 3) {
            icon1.setImageResource(DrawableRes.ic_visible_range_unselect);
            icon2.setImageResource(DrawableRes.ic_visible_range_unselect);
            icon3.setImageResource(DrawableRes.ic_visible_range_selected);
        } else {
            icon1.setImageResource(DrawableRes.ic_visible_range_selected);
            icon2.setImageResource(DrawableRes.ic_visible_range_unselect);
            icon3.setImageResource(DrawableRes.ic_visible_range_unselect);
        }

    }

    private void updateTitleBackground() {
        View title = findViewById(IdRes2.main_head);
        boolean isSec = AKeyManager.isSecurity();
        if (isSec) {
            title.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            titleBack.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            title.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            titleBack.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    /**
     * Each option click updates the icons and then finishes at once, so the new selection is
     * barely visible.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("share_to_k", shareTo);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * Returns -1, not one of 1 to 3, although the icons show the same state as 1. These handlers
     * must stay public with a single View parameter if bound from layout XML.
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
        setContentView(LayoutRes.activity_vote_review_share_to);
        titleBack = findViewById(IdRes2.tv_title_back);
        privateOption = findViewById(IdRes2.rl_private);
        ownerMgrOption = findViewById(IdRes2.rl_owner_mgr);
        publicOption = findViewById(IdRes2.rl_public);


        titleBack.setOnClickListener(this::onBackClick);
        // Only the exact "op" value "review" picks the review title. A missing or other value gets
        // the vote title.
        if ("review".equals(getIntent().getStringExtra("op"))) {
            titleBack.setText(ResourceUtils.getString(this, StringRes.review_share_to));
        } else {
            titleBack.setText(ResourceUtils.getString(this, StringRes.vote_share_to));
        }

        // Defaults to 1 when no extra is passed. Theme colours are applied once here, because this
        // screen registers no theme receiver.
        shareTo = getIntent().getIntExtra("share_to_k", 1);
        updateTitleBackground();
        updateOptionIcons(shareTo);
    }
}
