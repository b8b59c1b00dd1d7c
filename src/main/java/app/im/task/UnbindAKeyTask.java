package app.im.task;

import android.content.Context;

import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.User;
import ak.im.listener.ResultCallback;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;

/**
 * Unbinds the user's Bluetooth key without its passcode (after the account was verified by SMS):
 * the binding is cleared on the server, the secure mode stops, and a connected key is let go. On
 * failure the user's binding stays as it was.
 */
public class UnbindAKeyTask extends BaseAsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final boolean isConnected;
    private final ResultCallback callback;

    public UnbindAKeyTask(Context context, boolean isConnected, ResultCallback callback) {
        this.context = context;
        this.isConnected = isConnected;
        this.callback = callback;
    }

    public void exec() {
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        User me = UserManager.getInstance().getUserMe();
        String bindingId = me.getBindingID();
        boolean passcodeSwitch = me.getPasscodeSwitch();
        me.setBindingID("");
        me.setPasscodeSwitch(false);
        if (!AKeyManager.updateUserAkeyRelatedInfo(1)) {
            me.setBindingID(bindingId);
            me.setPasscodeSwitch(passcodeSwitch);
            Log.w("UnbindAKeyTask", "forced unbinding refused");
            return false;
        }
        AKeyManager.getInstance().setSecMode(context, "stop");
        AKey key = AKeyManager.getInstance().getWorkingAKey();
        if (isConnected && key instanceof ABKey) ((ABKey) key).disconnectABKey(false);
        AKeyManager.getInstance().setWorkingAKey(null);
        UserManager.getInstance().setUserMe(me);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) callback.onResult(ok != null && ok);
    }
}
