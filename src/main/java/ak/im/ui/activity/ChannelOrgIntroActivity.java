/*
 * Shows a channel's organisation name and description, looked up through ChannelManager from the
 * channel string extra that ChannelInfoActivity passes on. init builds two styled texts. The first
 * is the name line, with its value in gray. The second is a label line followed by the description
 * in gray, slightly smaller, with wider line spacing and a first-line indent. The more button in
 * the title bar is hidden.
 */
package ak.im.ui.activity;

import ak.im.module.AKChannel;
import ak.im.sdk.manager.ChannelManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.R;

/**
 * 机构简介
 */

public class ChannelOrgIntroActivity extends SlideBaseActivity {

    TextView orgNameText;
    TextView orgIntroText;
    ImageView moreButton;


    TextView backText;
    private String TAG = "ChannelOrgIntroActivity";

    private void onBackClick(View v) {
        finish();
    }

    private void init() {
        backText = findViewById(R.id.tv_title_back);
        orgNameText = findViewById(R.id.tv_channel_org_name);
        orgIntroText = findViewById(R.id.tv_channel_org_intro);
        moreButton = findViewById(R.id.iv_other_op);
        backText.setOnClickListener(this::onBackClick);
        backText.setText(ResourceUtils.getString(context, R.string.org_intro));
        String cjs = getIntent().getStringExtra("12CFF710F2357181");
        AKChannel cif = ChannelManager.getSingleton().getChannelAnyway(cjs);
        // The label and value share one string, and the gray span starts right after the label;
        // for example, a null org leaves just the label and ":  " with an empty span.
        String firstPart = ResourceUtils.getString(context, R.string.org_name) + ":  ";
        String orgName = cif.org == null ? "" : cif.org;
        SpannableStringBuilder builder = new SpannableStringBuilder(firstPart + orgName);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
        // EXCLUSIVE_INCLUSIVE extends the span over any text appended at its end.
        builder.setSpan(foregroundColorSpan, firstPart.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        orgNameText.setText(builder);
        String orgFirstPart = ResourceUtils.getString(context, R.string.org_simple_intro) + ":\n";
        String orgDes = cif.orgDes == null ? "" : cif.orgDes;
        SpannableStringBuilder orgBuilder = new SpannableStringBuilder(orgFirstPart + orgDes);
        // Spacing, size and indent are applied only when there is a description; an empty one
        // shows just the label line.
        if (!TextUtils.isEmpty(orgDes)) {
            orgBuilder.setSpan(foregroundColorSpan, orgFirstPart.length(), orgBuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // A factor of 0.95 makes the description slightly smaller than the label.
            orgBuilder.setSpan(new RelativeSizeSpan((float) 0.95), orgFirstPart.length(), orgBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            //实现行间距的方式
            Paint paint = orgIntroText.getPaint();
            Rect bounds = new Rect();
            // The 1.37 line spacing multiplier applies to the whole text view, label included.
            orgIntroText.setLineSpacing(0f, 1.37f);
            // Uses the text view's own paint so the measured width matches the rendered font.
            paint.getTextBounds(orgFirstPart, 0, 2, bounds);
            Log.i(TAG, "get bounds info:" + bounds.toString() + ",w:" + bounds.width()
                    + ",height:" + bounds.height());
            // indent the first line of the description by the width of the first two label characters
            orgBuilder.setSpan(new LeadingMarginSpan.Standard(bounds.right - bounds.left, 0), orgFirstPart.length(), orgBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        orgIntroText.setText(orgBuilder);
        moreButton.setVisibility(View.GONE);
    }

    /**
     * The no-title feature is requested before super.onCreate, and the layout is set before init
     * looks up its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_org_intro);
        init();
    }
}
