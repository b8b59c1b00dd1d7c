/*
 * Shows a first-run introduction as four pager pages with a sliding dot indicator, plus a settings
 * link and a button that opens the enterprise chooser. Creating the screen also starts an update
 * check. With the "boxtalk" flavor the pages carry images with empty captions; otherwise each page
 * gets top and bottom strings, and the fourth page's top string includes the app name. Four faint
 * dots are added to pointsLayout, and a separate pointChoose view is slid across them by changing
 * its left margin, using the dot spacing measured once after layout. The back key finishes the
 * first other live activity in the application list and then this screen.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.BeepSettingActivity;
import ak.im.R;
import ak.im.res.DrawableRes2;
import ak.im.sdk.manager.UpdateManager;
import ak.im.ui.view.GuidePagerAdapter;
import ak.im.ui.view.PagerItemData;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.config.FlavorConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransitionActivity extends OldActivity {
        public static String TAG = "TransitionActivity";
        private ViewPager viewPager;
        private LinearLayout pointsLayout;
        /**
         * Pixel distance between the left edges of the first two dots, measured after layout; it
         * stays 0 until then, so a scroll before layout leaves the indicator at margin 0.
         */
        private int pointOffset;
        private View pointChoose;
        private TextView joinServerButton;

        private void initViews() {
                UpdateManager.Companion.getInstance().checkUpdate(false,null);
                findViewById(R.id.setting).setOnClickListener(this::openSettings);
                viewPager = (ViewPager) findViewById(R.id.introduce_pager);
                pointsLayout = (LinearLayout) findViewById(R.id.points);
                pointChoose = findViewById(R.id.point_choose);
                joinServerButton = (TextView) findViewById(R.id.join_server_btn);
                joinServerButton.setText(ResourceUtils.getString(activityContext, R.string.transition_hint, ResourceUtils.getString(activityContext, R.string.app_name)));
                joinServerButton.setOnClickListener(this::openEnterpriseChoose);

                // Both this list and views below hold four entries in the same page order, and
                // both go to GuidePagerAdapter.
                List<PagerItemData> datas = new ArrayList<>();

                if (FlavorConfig.isFlavor("boxtalk")) {
                        datas.add(new PagerItemData(DrawableRes2.transition_one, "", ""));
                        datas.add(new PagerItemData(DrawableRes2.transition_two, "", ""));
                        datas.add(new PagerItemData(DrawableRes2.transition_three, "", ""));

                        datas.add(new PagerItemData(DrawableRes2.transition_four, "", ""));
                } else {
                        datas.add(new PagerItemData(DrawableRes2.transition_one,
                                ResourceUtils.getString(activityContext, R.string.transition_one_top),
                                ResourceUtils.getString(activityContext, R.string.transition_one_bottom)));
                        datas.add(new PagerItemData(DrawableRes2.transition_two,
                                ResourceUtils.getString(activityContext, R.string.transition_two_top),
                                ResourceUtils.getString(activityContext, R.string.transition_two_bottom)));
                        datas.add(new PagerItemData(DrawableRes2.transition_three,
                                ResourceUtils.getString(activityContext, R.string.transition_three_top),
                                ResourceUtils.getString(activityContext, R.string.transition_three_bottom)));

                        datas.add(new PagerItemData(DrawableRes2.transition_four,
                                ResourceUtils.getString(activityContext, R.string.transition_four_top, ResourceUtils.getString(activityContext, R.string.app_name)),
                                ResourceUtils.getString(activityContext, R.string.transition_four_bottom)));
                }

                // Each page gets its own inflated copy of the same layout, because one View can be
                // attached to only one parent.
                View content1 = getLayoutInflater().inflate(R.layout.transition_content_layout, null);
                View content2 = getLayoutInflater().inflate(R.layout.transition_content_layout, null);
                View content3 = getLayoutInflater().inflate(R.layout.transition_content_layout, null);
                View content4 = getLayoutInflater().inflate(R.layout.transition_content_layout, null);

                List<View> views = new ArrayList<>();
                views.add(content1);
                views.add(content2);
                views.add(content3);
                views.add(content4);
                GuidePagerAdapter adapter = new GuidePagerAdapter(views, datas);

                // Removes itself on the first callback so the spacing is measured once. It reads
                // children 0 and 1, which exist by then because the loop below adds the dots
                // before the first layout pass.
                pointsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                                pointsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                if (pointOffset == 0)
                                        pointOffset = pointsLayout.getChildAt(1).getLeft() - pointsLayout.getChildAt(0).getLeft();
                        }
                });

                viewPager.setAdapter(adapter);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                // Moves the indicator in proportion to the scroll. For example,
                                // with pointOffset 90 px, position 1 and positionOffset 0.5, the
                                // margin is 90 + 45 = 135 px, halfway between the second and third
                                // dots.
                                int offset = (int) (position * pointOffset + positionOffset * pointOffset);
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pointChoose.getLayoutParams();
                                params.leftMargin = offset;
                                pointChoose.setLayoutParams(params);
                        }

                        @Override
                        public void onPageSelected(int position) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                });
                // One dot per page: 10dp squares with a 20dp gap before every dot but the first.
                // This makes the measured pointOffset 30dp, or 90 px at density 3.0, given no
                // other padding.
                for (int i = 0; i < views.size(); i++) {
                        View point = new View(this);
                        point.setBackgroundResource(R.drawable.transition_point_choose);
                        // A low alpha makes these a faint track, and the separately drawn
                        // pointChoose marks the current page.
                        point.setAlpha(0.1f);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(10), dpToPx(10));
                        if (i > 0) {
                                params.leftMargin = dpToPx(20);
                        }
                        point.setLayoutParams(params);
                        pointsLayout.addView(point);
                }

        }

        private void openSettings(View v) {
                Intent intent = new Intent(this, BeepSettingActivity.class);
                startActivity(intent);
        }

        /**
         * Finishes after starting the chooser, so backing out of the chooser does not return to
         * this introduction.
         */
        private void openEnterpriseChoose(View v) {
                Intent intent = new Intent(this, NewChooseEnterpriseActivity.class);
                intent.putExtra("must_search", "must_search");
                intent.putExtra("purpose", "");
                // Lets the chooser know it was opened from this introduction screen.
                intent.putExtra("enter_choose_enterprise_from_transition", true);
                startActivity(intent);
                finish();
        }

        protected int dpToPx(int dp) {
                // Converts dp to pixels for the current display density, truncating the result.
                // For example, 10dp at density 2.0 gives 20 px, and at 1.5 gives 15 px.
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_transition);
                Log.d(TAG, "onCreate");
                initViews();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {// 当按下返回键时
                        // The list may be null, in which case only this screen is finished.
                        List<WeakReference<Activity>> list = AKApplication.getActivityList();
                        if (list != null) {
                                Iterator<WeakReference<Activity>> it = list.iterator();
                                // finishes the first other activity still alive
                                while (it.hasNext()) {
                                        final Activity weakReference = it.next().get();
                                        if (weakReference != null && weakReference != this) {
                                                weakReference.finish();
                                                break;
                                        }
                                }
                        }
                        finish();
                        // Returning false without calling super skips the default back handling,
                        // because finish() has already been called.
                        return false;
                }
                return super.onKeyDown(keyCode, event);
        }
}
