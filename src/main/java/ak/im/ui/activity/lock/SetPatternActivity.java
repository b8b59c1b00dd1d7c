/*
 * Sets a new pattern in two draws: the first is kept as pendingCode and the user is asked to
 * repeat it. A matching second draw is saved through openPatternLockSwitch and the screen closes.
 * A mismatch shows an error but keeps the first draw, so later draws are compared with it again.
 * Cancel finishes without saving.
 */
package ak.im.ui.activity.lock;

import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.os.Bundle;
import android.view.View;

public class SetPatternActivity extends BasePatternActivity {
    private String pendingCode = "";

    private void initListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        patternView.setOnPatternDetectedListener(this);
    }

    private void init(){
        initView();
        initListeners();
    }

    private void initView(){
        cancelButton.setText(ResourceUtils.getString(this,R.string.pl_cancel));
        messageText.setText(ResourceUtils.getString(context,R.string.pl_hint_new));
    }

    public void cancel(){
        finish();
    }

    @Override
    public void confirmed() {
        //持久化密码
        AccountManager2.getInstance().openPatternLockSwitch(pendingCode);
        normalClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIBaseActivity().translucentStatusBar();
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public void onPatternDetected() {
        // An empty pendingCode marks the first draw.
        if (pendingCode.isEmpty()) {
            pendingCode = getPatternCode();
            messageText.setText(ResourceUtils.getString(this,R.string.pl_confirm_pattern));
            Log.i("SetPatternActivity","code is recorded");
        } else{
           if(pendingCode.equals(getPatternCode())){
               confirmed();
           }else{
               showErrorHint(R.string.pl_confirm_error);
           }
        }
        patternView.clearPattern();
    }
}
