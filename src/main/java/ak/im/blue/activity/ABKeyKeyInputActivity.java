/*
 * Started for a result with the key's path and an optional passcode, onCreate looks the key up by
 * path in AKeyManager, registers closeReceiver for both close actions, hangs a listener on the key
 * and then waits on a background thread for pressKey. The receiver and the key listener both end
 * the screen with RESULT_CANCELED; only a true pressKey posts RESULT_OK with the passcode echoed
 * back. onDestroy undoes both registrations.
 */
package ak.im.blue.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ak.im.module.ABKey;
import ak.im.module.BaseABKey;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;

/**
 * Asks the user to press the key on the ABKey to confirm a binding or unbinding; the press is
 * reported by the device itself and answers RESULT_OK (with the passcode it was given). Back, a
 * lost link or a broken reconnection answer RESULT_CANCELED.
 */
public class ABKeyKeyInputActivity extends Activity {
    public static final String ACTION_CLOSE_ON_EXCEPTION = "ak.im.abkey.close_on_exception";
    public static final String ACTION_CLOSE_ON_DISCONNECTED = "ak.im.abkey.close_on_disconnected";
    static final String EXTRA_PASSCODE = "passcode";
    private static final String EXTRA_PATH = "abkey_path";
    private ABKey abKey;

    /**
     * Also called directly with a null intent from the key listener; it reads neither argument, so
     * that works.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ABKeyKeyInputActivity.this.setResult(RESULT_CANCELED);
            finish();
        }
    };

    public static void startABKeyKeyInputActiviy(Activity activity, int requestCode, String passcode, ABKey abKey) {
        Intent intent = new Intent(activity, ABKeyKeyInputActivity.class);
        intent.putExtra(EXTRA_PASSCODE, passcode);
        // Only the path crosses the intent, so the key must still be known to AKeyManager when the
        // screen starts.
        intent.putExtra(EXTRA_PATH, abKey.getPath());
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startABKeyKeyInputActiviy(Activity activity, int requestCode, ABKey abKey) {
        // With no passcode, the RESULT_OK intent carries a null passcode extra.
        startABKeyKeyInputActiviy(activity, requestCode, null, abKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = new TextView(this);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(48, 48, 48, 48);
        hint.setText(getString(R.string.abkey_press_key_hint));
        setContentView(hint);
        IntentFilter filter = new IntentFilter(ACTION_CLOSE_ON_EXCEPTION);
        filter.addAction(ACTION_CLOSE_ON_DISCONNECTED);
        registerReceiver(closeReceiver, filter);
        // A missing path or a key that isn't an ABKey ends the screen before any listener or
        // thread is set up; the receiver is already registered and is removed in onDestroy.
        if (!(AKeyManager.getInstance().getAKey(getIntent().getStringExtra(EXTRA_PATH)) instanceof ABKey)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ABKey abKey = (ABKey) AKeyManager.getInstance().getAKey(getIntent().getStringExtra(EXTRA_PATH));
        this.abKey = abKey;
        abKey.setOnKeyListener(new BaseABKey.ABKeyListener() {
            @Override
            public void onException() {
                runOnUiThread(() -> closeReceiver.onReceive(ABKeyKeyInputActivity.this, null));
            }

            @Override
            public void onDisconnected() {
                runOnUiThread(() -> closeReceiver.onReceive(ABKeyKeyInputActivity.this, null));
            }
        });
        new Thread(() -> {
            // A false pressKey posts nothing and leaves the screen open until back or a close path
            // ends it.
            if (abKey.pressKey()) runOnUiThread(() -> {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PASSCODE, getIntent().getStringExtra(EXTRA_PASSCODE)));
                finish();
            });
        }, "abkey-press").start();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        // abKey stays null when the lookup in onCreate failed.
        if (abKey != null) abKey.setOnKeyListener(null);
        super.onDestroy();
    }
}
