/*
 * Base for lock screens: it reads the requested mode and the back permission from the launching
 * intent before normal creation. It then registers with the default EventBus, posts a
 * PayloadHolder carrying itself and creates the FrameSwitcher once. init runs again on every new
 * intent, so the event is posted again each time the screen is brought back. normalClose is the
 * way subclasses leave, marking the close as intended and clearing the application-wide
 * lock-showing flag.
 */
package ak.im.ui.activity.lock;

import ak.application.AKApplication;
import ak.im.event.PayloadHolder;
import ak.im.R;
import ak.im.ui.activity.ActivitySupport;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseLockActivity extends ActivitySupport implements CanBackable {
    private int newMode = -1;
    protected FrameSwitcher frameManager;
    /**
     * True when the activity is leaving on purpose or is not an unlock screen; onPause logs only
     * while it is false.
     */
    protected boolean normalCloseFlag = false;
    protected boolean canBack = false;

    @Override
    public boolean isCanBack(){
        return canBack;
    }

    @Override
    public void setCanBack(boolean canBack){
        this.canBack = canBack;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed unless the intent or setCanBack allowed it.
        if (canBack) {
            super.onBackPressed();
        }
    }

    public void setNormalClose(boolean flag){
        this.normalCloseFlag = flag;
    }

    public void normalClose(){
        normalCloseFlag = true;
        AKApplication.lockActivityShowing = false;
        finish();
    }

    private void parseIntentExtras(){
        Intent intent = getIntent();
        newMode = intent.getIntExtra("app_lock_activity_modify_new_mode",-1);
        canBack = intent.getBooleanExtra("app_lock_activity_is_can_back",false);
        // A requested new mode or an allowed back means a settings flow rather than an unlock, so
        // the close counts as normal from the start.
        if(newMode != -1 || canBack){
            Log.i("BaseLockActivity","not unlock activity!");
            normalCloseFlag = true;
        }
    }

    public int getNewMode(){
        return newMode;
    }

    /**
     * Stacks the inflated content under an empty FrameLayout with id lock_front_content, which
     * subclasses pass to frameManager.startFrame to overlay a fragment.
     */
    protected View createLockLayout(int contentId){
        FrameLayout rootLayout = new FrameLayout(context);
        View  contentView = LayoutInflater.from(context).inflate(contentId,null);
        FrameLayout fragmentLayout = new FrameLayout(context);
        fragmentLayout.setId(R.id.lock_front_content);
        rootLayout.addView(contentView);
        rootLayout.addView(fragmentLayout);
        return rootLayout;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are parsed first so getNewMode and canBack already hold when subclass onCreate
        // code runs after super.
        parseIntentExtras();
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        init();
    }

    @Override
    protected void onPause() {
        if (!normalCloseFlag) {
            Log.i("BaseLockActivity","setRunBackground onPause");
        }
        super.onPause();
    }

    private void init() {
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            // ignored: registration fails when already registered
        }
        EventBusUtils.sendEvent(new PayloadHolder(this));
        if(frameManager == null){
            frameManager = new FrameSwitcher(getSupportFragmentManager());
        }
    }

}
