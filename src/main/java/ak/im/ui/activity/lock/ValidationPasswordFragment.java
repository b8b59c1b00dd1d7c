/*
 * Asks the user to enter their password again and reports success to the host activity through a
 * pending result. When the view is created, it saves the host's back flag and forces it on, then
 * restores it when the view is destroyed. The casts in the helpers require the host to implement
 * both CanBackable and ActivitySupport. While resumed, it listens for a status broadcast and
 * recolors the title bar. The receiver is registered in onResume and unregistered in onPause, and
 * the back button removes the fragment through FrameSwitcher.
 */
package ak.im.ui.activity.lock;

import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.BaseFragment;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import ak.im.utils.Md5Util;

import ak.im.event.ToastEvent;

import ak.im.R;
import ak.im.res.ActionConstants;

public class ValidationPasswordFragment extends BaseFragment {
    private View titleBar;
    private TextView backButton;
    private TextView confirmButton;
    private EditText passwordInput;
    private boolean previousCanBack;

    /**
     * Empty input and a wrong password each post a different toast through the event bus and
     * return false. The trimmed input is MD5-hashed before comparing, so the value kept by
     * AccountManager2 must be stored in that same hashed form.
     */
    private boolean checkPassword(){
        String input=passwordInput.getText().toString().trim();
        if(input.isEmpty()){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(mContext, R.string.pwd_error_hint_2)));
            return false;
        }else if(!Md5Util.MD5Encode(input).equals(AccountManager2.getInstance().getPassword())){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(mContext, R.string.pwd_error_hint_1)));
            return false;
        }
        return true;
    }

    protected ActivitySupport getSupportActivity(){
        return (ActivitySupport) getActivity();
    }

    /**
     * A host activity that does not implement CanBackable makes this cast throw
     * ClassCastException.
     */
    private CanBackable getHostActivity(){
        return (CanBackable) getActivity();
    }

    private void initViews(View v) {
        // A clickable root takes taps on empty areas itself, so they do not reach views behind the
        // fragment.
        v.setClickable(true);
        titleBar = v.findViewById(R.id.main_head);
        backButton = v.findViewById(R.id.tv_title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });
        confirmButton=v.findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkPassword()){
                    Log.d("ValidationPasswordActivity", "password ok!");
                    // Only a correct password sends RESULT_OK; a wrong one leaves the fragment
                    // open with just a toast.
                    setResult(Activity.RESULT_OK);
                }
            }
        });
        passwordInput=v.findViewById(R.id.old_password_input_txt);
    }

    private boolean isCanBack2() {
        return getHostActivity().isCanBack();
    }

    private void updateTitleColor(){
        // Runs on each resume and on each status broadcast, so the bar follows the current
        // security state.
        if(AKeyManager.isSecurity()) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            titleBar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void setActivityCanBack(boolean isCanBack){
        getHostActivity().setCanBack(isCanBack);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host's flag is saved before it is overridden, so that onDestroyView can put it back.
        previousCanBack =isCanBack2();
        setActivityCanBack(true);
        super.onCreateView(inflater, container, savedInstanceState);
        // With a null parent, the layout params on the XML root are not resolved against the
        // container.
        View v=inflater.inflate(R.layout.validation_password,null);
        initViews(v);
        // Resizes the window when the soft keyboard opens instead of letting it cover the content.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Restores the flag saved in onCreateView and hides the keyboard before the view goes
        // away.
        setActivityCanBack(previousCanBack);
        getSupportActivity().getIBaseActivity().closeInput();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters only if still attached, which matches the null check used when registering
        // in onResume.
        Context c=getActivity();
        if(c!=null)
            c.unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Ignores any action other than the status update.
            if(ActionConstants.aukeyStatusUpdateAction.equals(action)){
                updateTitleColor();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed, so the color is refreshed once here before
        // listening again.
        updateTitleColor();
        IntentFilter filter=new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        FragmentActivity activity = getActivity();
        if(activity!=null)
            AkeyChatUtils.registerNewReceiver(activity, receiver, filter);
    }

    public void setResult(int result){
        // Uses request code 150 and an empty intent. FLAG_IMMUTABLE is added only on API 23 and
        // above, where it exists. ONE_SHOT lets the intent fire once, and send(result) delivers
        // the code to the activity's onActivityResult.
        PendingIntent pendingIntent=getActivity().createPendingResult(150,new Intent(),
                (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)?
                        PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE
                        :PendingIntent.FLAG_ONE_SHOT);
        try {
            pendingIntent.send(result);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public void stop(){
        // A new switcher is built on each call; removal has no custom animation and commits at
        // once.
        new FrameSwitcher(getFragmentManager())
                .stopFrame(this);
    }
}
