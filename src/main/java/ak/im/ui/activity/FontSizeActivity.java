/*
 * Lets the user pick a text scale from eight factors on a SetTextSizeView and previews it live on
 * sample chat texts. Each pick stores the factor through AccountManager2.setFontSize and resizes
 * the previews to 16dp times the factor, converted to pixels. finish compares the stored factor
 * with the one read at start. When they differ, it saves the factor, clears the activity list and
 * the application's ready flags, and restarts the app's entry screen in a new cleared task, so
 * screens are rebuilt at the new size.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.SetTextSizeView;
import ak.im.utils.Log;
import ak.view.CircleImageView;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ak.im.R;

import java.util.ArrayList;
import java.util.List;

public class FontSizeActivity extends SlideBaseActivity {
    private TextView titleBackText;
    private TextView meTextView;
    private TextView user1TextView;
    private TextView user2TextView;
    private SetTextSizeView textSizeView;
    private CircleImageView meAvatar;
    private CircleImageView user1Avatar;
    private CircleImageView user2Avatar;
    /**
     * Factor in effect when the screen opened; finish compares the current setting against it.
     */
    private float fontSize;
    /**
     * A slider position is an index into this list, so the order of the additions below fixes each
     * step's factor.
     */
    private List<Float> fontSizes = new ArrayList<>();
    private boolean fromBoxtalk;
    /**
     * Set once the restart path begins, so further finish calls return at once and the restart
     * runs only once.
     */
    boolean finishing = false;

    private void onBackClicked(View view) {
        finish();
    }

    private void init() {
        // A non-empty "boxtalk" extra makes finish restart AKeyLauncherActivity instead of
        // MainActivity.
        fromBoxtalk = !TextUtils.isEmpty(getIntent().getStringExtra("boxtalk"));
        fontSizes.add(0.9f);
        fontSizes.add(1.0f);
        fontSizes.add(1.1f);
        fontSizes.add(1.15f);
        fontSizes.add(1.2f);
        fontSizes.add(1.25f);
        fontSizes.add(1.3f);
        fontSizes.add(1.35f);
        getSwipeBackLayout().
                setEdgeSize(15);
        meAvatar = (CircleImageView) findViewById(R.id.font_icon_me);

        user1Avatar = (CircleImageView) findViewById(R.id.font_icon_user1);
        user2Avatar = (CircleImageView) findViewById(R.id.font_icon_user2);
        // Both sample peers show the same "customerservice" user's avatar.
        User user = UserManager.getInstance().getUserInfoByName("customerservice");

        GlideImageManager.getInstance().displayUserAvatar(user, user1Avatar);
        GlideImageManager.getInstance().displayUserAvatar(user, user2Avatar);

        User me = UserManager.getInstance().getUserMe();

        GlideImageManager.getInstance().displayUserAvatar(me, meAvatar);

        titleBackText = (TextView) findViewById(R.id.tv_title_back);
        textSizeView = (SetTextSizeView) findViewById(R.id.SetTextSizeView);
        meTextView = (TextView) findViewById(R.id.font_text_me);
        user1TextView = (TextView) findViewById(R.id.font_text_user_1);
        user2TextView = (TextView) findViewById(R.id.font_text_user_2);
        fontSize = AccountManager2.getInstance().getFontSize();

        // Places the slider on the stored factor's step; if no factor in the list equals it
        // exactly, the view keeps its own default position.
        for (int i = 0; i < fontSizes.size(); i++) {
            if (fontSizes.get(i) == fontSize) {
                textSizeView.setCurrentProgress(i);
            }
        }
        titleBackText.setOnClickListener(v -> onBackClicked(v));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        textSizeView.setOnPointResultListener(new SetTextSizeView.OnPointResultListener() {
            @Override
            public void onPointResult(int position) {
                AccountManager2.getInstance().setFontSize(fontSizes.get(position));
                // Size in pixels is 16 × density × factor; for example, density 2.0 at factor 1.1
                // gives 35.2 px.
                meTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        16 * dm.density * fontSizes.get(position));
                user1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        16 * dm.density * fontSizes.get(position));
                user2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        16 * dm.density * fontSizes.get(position));
                titleBackText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        16 * dm.density * fontSizes.get(position));

            }
        });
    }

    @Override
    public void finish() {
        if (finishing) {
            return;
        }
        final float curSetFontSize = AccountManager2.getInstance()
                .getFontSize();
        // An unchanged factor skips the restart and just closes the screen.
        if (fontSize != curSetFontSize) {
            finishing = true;
            AKApplication.clearActivityList();
            AccountManager2.getInstance().saveFontSize(curSetFontSize);
            AKApplication.initialized = false;
            AKApplication.uiReady = false;
            Intent i = new Intent();
            if (fromBoxtalk) {
                i.setClass(getApplicationContext(), AKeyLauncherActivity.class);
            } else
                i.setClass(getApplicationContext(), MainActivity.class);
            // NEW_TASK with CLEAR_TASK discards the existing task so the chosen entry screen
            // starts fresh; the zero transition hides the switch.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            overridePendingTransition(0, 0);
            super.finish();
        } else
            super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature:remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        // When restored from saved state, fontSize is synced with the stored value before finish,
        // so the comparison sees no change and the screen closes without a restart.
        if (savedInstanceState != null) {
            Log.d("FontSizeActivity", "savedInstanceState!=null");
            mAbnormalStart = true;
            fontSize = AccountManager2.getInstance().getFontSize();
            finish();
        } else {
            mAbnormalStart = false;
            setContentView(R.layout.activity_font_size);
            init();
        }
    }

}
