/*
 * Pattern screen that checks the stored pattern before applying the mode change requested in the
 * intent, and closes at once unless the account's lock mode is 1. A matching draw, or request 150
 * returning RESULT_OK, calls confirmed. confirmed switches to the key lock for mode 0 or turns
 * locking off for mode 3, then closes. The forget button overlays the password-validation
 * fragment.
 */
package ak.im.ui.activity.lock;

import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

public class ModifyPatternToOtherLockActivity extends BasePatternActivity {
       private void init(){
        initView();
        initListeners();
    }

    private void initView(){
        cancelButton.setText(ResourceUtils.getString(this, R.string.forget_pattern_password));
        messageText.setText(ResourceUtils.getString(context,R.string.pl_draw_pattern));
    }

    private void initListeners(){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frameManager.startFrame(R.id.lock_front_content,ValidationPasswordFragment.class,"ValidationPasswordActivity",null);
            }
        });
        patternView.setOnPatternDetectedListener(this);
    }

    @Override
    public void confirmed() {
        int newMode = getNewMode();
        // Values other than 0 and 3 change nothing before the screen closes.
        switch(newMode){
            case -1:
                break;
            case 0:
                AccountManager2.getInstance().openABKeyLockSwitch();
                break;
            case 3:
                AccountManager2.getInstance().closeLockSwitch();
                break;
        }
        normalClose();
        Log.i("ModifiedPatternLockActivity","confirmed");
    }

    @Override
    protected void setLayout(){
        // Wraps the layout with createLockLayout so the lock_front_content container exists for
        // the password fragment.
        setContentView(createLockLayout(R.layout.pl_base_pattern_activity));
    }

    protected boolean isPatternLockMode(){
        return AccountManager2.getInstance().getLockMode() == 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 150:
                if(resultCode == RESULT_OK){
                    confirmed();
                }
                break;
            default:
                Log.i("ModifiedPatternLockActivity","the requestCode is "+requestCode);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!isPatternLockMode()){
            normalClose();
            return;
        }
        init();
    }

    @Override
    public void onPatternDetected() {
        String patternUnLockCode = AccountManager2.getInstance().getPatternUnlockCode();
        String currentCode = getPatternCode();
        // An empty stored code never matches, so the draw is rejected; the view is cleared after
        // either outcome.
        if(!TextUtils.isEmpty(patternUnLockCode) && patternUnLockCode.equals(currentCode)){
            confirmed();
        }else{
            showErrorHint(R.string.pl_unlock_error);
        }
        patternView.clearPattern();
    }
}
