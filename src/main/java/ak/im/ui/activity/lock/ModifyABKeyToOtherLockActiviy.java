/*
 * Lock screen that waits for a key-down broadcast from a hardware key, then applies the mode
 * change requested in the intent and closes. It exits at once unless the account's lock mode is 0.
 * A receiver registered with near-maximum priority handles the broadcast and aborts it. While the
 * screen is open, a handler and a worker thread loop about every five seconds to set a low-battery
 * warning on a connected Bluetooth key. The bottom button overlays a password-validation fragment
 * as another way through.
 */
package ak.im.ui.activity.lock;

import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.BaseABKey;
import ak.im.res.ActionConstants;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ModifyABKeyToOtherLockActiviy extends BaseLockActivity {
    private Button bottomButton;
    /**
     * The process id is appended, so a sender must build the same string for the receiver to
     * match.
     */
    public static final String ACTION_KEY_DOWN = "action_key_down" + ActionConstants.processId;
    private PingMcuThread pingThread;
    private boolean registered = false;
    /**
     * One below Integer.MAX_VALUE. It is read when the filter is built in registerKeyReceiver, so
     * changing it after registration does not affect the registered receiver.
     */
    private int keyBroadcastPriority = 2147483646;

    public int getKeyBroadcastPriority() {
        return keyBroadcastPriority;
    }

    public int setKeyBroadcastPriority(int keyBroadcastPriority) {
        this.keyBroadcastPriority = keyBroadcastPriority;
        return keyBroadcastPriority;
    }

    private class ABKeyLockInputFilter extends IntentFilter {
        public ABKeyLockInputFilter() {
            super(ACTION_KEY_DOWN);
            setPriority(getKeyBroadcastPriority());
        }
    }

    protected boolean isAbKeyLockMode(){
        return AccountManager2.getInstance().getLockMode() == 0;
    }

    protected void finishWithNewMode(){
        int newMode = getNewMode();
        // 1 launches pattern setup and 3 turns the lock off; -1, 0 and any other value change
        // nothing before the screen closes.
        switch (newMode){
            case -1:
                break;
            case 0:
                break;
            case 1:
                AKeyManager.startSetPatternActivity(this);
                break;
            case 3:
                AccountManager2.getInstance().closeLockSwitch();
                break;
        }
        normalClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!isAbKeyLockMode()){
            normalClose();
            return;
        }
        // Window features must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        registerKeyReceiver();
        setContentView(createLockLayout(R.layout.abkey_lock));
        init();

        //ping mcu
        pingHandler.sendEmptyMessage(997);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Request 150 returning RESULT_OK is handled like a key press and applies the
            // requested mode.
            case 150:
                if(resultCode == RESULT_OK){
                    finishWithNewMode();
                }
                break;
            default:
                Log.i("ModifiedABKeyLockActiviy","ther requestCode is "+requestCode);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePing();//释放PING资源
        unregisterKeyReceiver();
    }

    private void init() {
        initView();
        initListeners();
    }

    private void initView() {
        AnimationDrawable mAnimationDrawable = (AnimationDrawable) findViewById(
                R.id.abkey_lock_anim).getBackground();
        mAnimationDrawable.start();

        bottomButton = (Button) findViewById(R.id.bottom_btn);
    }

    private void initListeners() {
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameManager.startFrame(R.id.lock_front_content,ValidationPasswordFragment.class,"ValidationPasswordActivity",null);
            }
        });
    }
    /**
     * Each 997 starts a new PingMcuThread, which posts 997 again after its sleep, so the loop runs
     * one thread per round until the handler is nulled.
     */
    private Handler pingHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 997:
                    Log.i("ModifiedABKeyLockActiviy", "WHAT_PINGMCU");
                    pingThread = new PingMcuThread();
                    pingThread.start();
                    break;
                default:
                    break;
            }
        }
    };
    private void releasePing() {
        // The handler is cleared before the interrupt, so the interrupted thread, woken early from
        // its sleep, finds null and does not schedule another round.
        pingHandler = null;
        if (pingThread != null) {
            pingThread.destroy();
        }
    }
    private void registerKeyReceiver() {
        // The flag keeps registration and unregistration paired, since unregisterReceiver throws
        // for a receiver that is not registered.
        if (!registered) {
            AkeyChatUtils.registerNewReceiver(this, keyReceiver ,
                    new ABKeyLockInputFilter());
            registered = true;
        }
    }

    private void unregisterKeyReceiver() {
        if (registered) {
            unregisterReceiver(keyReceiver);
            registered = false;
        }
    }

    //广播接收者
    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (ACTION_KEY_DOWN.equals(action)) {
              finishWithNewMode();
              // For an ordered broadcast, this stops receivers of lower priority from getting it.
              abortBroadcast();
          } else {
              Log.i("ModifiedABKeyLockActiviy","other action is "+action);
          }

        }
    };
    // 查询硬件
    private class PingMcuThread extends Thread {
        public PingMcuThread() {
            super(PingMcuThread.class.getName());
        }

        public void destroy() {
            try {
                interrupt();
            }
            catch (Exception e) {
                Log.e("ModifiedABKeyLockActiviy"," " + e.getMessage());
            }
        }

        @Override
        public void run() {
            AKey key = AKeyManager.getInstance().getWorkingAKey();
            ABKey abKey = null;
            // Only a key of type "akey.bt" is cast to ABKey; other keys skip the warning but still
            // keep the loop going.
            if(key != null && "akey.bt".equals(key.getType())) {
                abKey = (ABKey)key;
            }
            if(abKey != null && abKey.isConnected() && abKey.isCanAccess()) {
                try {
                    // Failures are printed and ignored so the loop continues.
                    abKey.setLowBatteryWarningLimit(10);
                } catch (BaseABKey.NotAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // 4900 ms between rounds; an interrupt ends the wait early and falls through to
                // the handler check.
                Thread.sleep(4900L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (pingHandler != null) {
                pingHandler.sendEmptyMessage(997);
            }
            Log.i("ModifiedABKeyLockActiviy","PingMcuThread destroy");
        }
    }
}
