/*
 * Unlock screen that reuses its parent's pattern check. It asks the window to turn the screen on
 * before creation and sets the application-wide lock flag to showing afterwards. When the screen
 * restarts, the prompt goes back to its default colour and text, so an earlier error hint does not
 * remain.
 */
package ak.im.ui.activity.lock;

import ak.application.AKApplication;
import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.utils.ResourceUtils;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

public class PatternLockActivity extends ModifyPatternToOtherLockActivity {
    private String tag = "PatternLockActivity";

    public static boolean isThisClassObject(Object obj) {
        // Also true for an instance of any subclass.
        return obj instanceof PatternLockActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
        AKApplication.lockActivityShowing = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPatternDetected() {
        String patternUnLockCode = AccountManager2.getInstance().getPatternUnlockCode();
        String currentCode = getPatternCode();
        if(!TextUtils.isEmpty(patternUnLockCode) && patternUnLockCode.equals(currentCode)){
            confirmed();
        }else{
            //UI显示
            showErrorHint(R.string.pl_unlock_error);
        }
        //UI清除
        patternView.clearPattern();
    }

    @Override
    protected void onRestart() {
        // reset the prompt to its default color and text
        int defaultColor;
        // The theme-aware getColor overload exists from API 23; older versions use the deprecated
        // one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            defaultColor = getResources().getColor(R.color.message_color_default, null);
        }else {
            defaultColor = getResources().getColor(R.color.message_color_default);
        }
        messageText.setTextColor(defaultColor);
        messageText.setText(ResourceUtils.getString(this,R.string.pl_draw_pattern));
        super.onRestart();
    }
}
