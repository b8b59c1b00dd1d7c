/*
 * Unbinds the current security key from the user's account after checking its passcode, showing a
 * blocking progress dialog meanwhile. doInBackground makes sure a working key exists and verifies
 * the passcode. It records the user's binding id and passcode switch, then picks the Bluetooth or
 * non-Bluetooth path by key type. Each path returns an int code: 1 wrong passcode, 2 unbinding
 * failed, 3 success, 4 update error or exception, 5 Bluetooth unbinding failed. onPostExecute
 * closes the dialog, turns the code into a toast, and passes true to the callback only for code 3.
 */
package app.im.task;

import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.ConnectionDisconnectedException;
import ak.im.modules.akey.ASCKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import ak.im.event.DefaultTextHolder;
import ak.im.event.ToastEvent;

import ak.im.R;

import org.greenrobot.eventbus.EventBus;

import ak.im.listener.ResultCallback;

public class UnbindAKeyTask2 extends BaseAsyncTask<String,Void,Integer>{

    private ProgressDialog progressDialog;
    private Context context;
    private ResultCallback callback;

    /**
     * Recorded in doInBackground before either path runs, so a failed path can restore the user's
     * local binding state.
     */
    private String bindingId;
    private boolean passcodeSwitch;

    public UnbindAKeyTask2(Context context,ResultCallback callback){
        this.context = context;
        this.callback = callback;
    }

    /**
     * Unbinds on the key first and only then clears local state. A ConnectionDisconnectedException
     * counts as failure and gives code 5 with local state unchanged.
     */
    private int unbindBluetoothKey(String passcode){
        boolean suc = false;
        try {
            suc = AKeyManager.getInstance().unbinding(passcode);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }

        if (suc){
            // delete binding id
            UserManager.getInstance().getUserMe().setBindingID("");
            // set passcode switch
            UserManager.getInstance().getUserMe().setPasscodeSwitch(false);

            // retry the server update up to three times
            new Thread(){
                @Override
                public void run() {
                    // Tries the server update up to three times, 100 ms apart, and stops as soon
                    // as a call returns true. It runs on its own thread, so its outcome never
                    // changes the code 3 returned here.
                    int num = 3;
                    for(int i=1;i<=num;i++){
                        boolean errorOccur = AKeyManager.updateUserAkeyRelatedInfo(1);
                        if (errorOccur) {
                            return;
                        }
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
            AccountManager2.getInstance().closeABKeyLockSwitch();

            AKeyManager.getInstance().setSecMode(context, "stop");
            //设置当前工作钥匙为空
            ABKey akey = (ABKey)AKeyManager.getInstance().getWorkingAKey();
            if(akey != null){
                // Disconnects the key while a reference still exists, before the working key is
                // cleared below.
                akey.disconnectABKey(false);
            }
            AKeyManager.getInstance().setWorkingAKey(null);
            // Saves the same user object again so the cleared binding id and passcode switch are
            // kept.
            UserManager.getInstance().setUserMe(UserManager.getInstance().getUserMe());
            EventBus.getDefault().post(new DefaultTextHolder("update.info"));
            //PAASCODE_UNBINDING_SUC
            return 3;
        }
        //PASSCODE_UNBINDING_FAIL_FOR_BLUETOOTH_KEY
        return 5;
    }

    /**
     * Unlike the Bluetooth path, local state is cleared and sent to the server before the key
     * itself is unbound.
     */
    private int unbindNonBluetoothKey(String passcode){
        boolean suc2;
        UserManager.getInstance().getUserMe().setBindingID("");
        // set passcode switch
        UserManager.getInstance().getUserMe().setPasscodeSwitch(false);

        // update UserMe
        suc2 = AKeyManager.updateUserAkeyRelatedInfo(1);
        // With an ASC key binding this returns success at once, whatever the server update
        // returned and without calling unbinding.
        if (ASCKey.Companion.isBindingASCKey())return 3;
        // If the server update fails, the recorded binding id and passcode switch are put back and
        // code 4 is returned.
        if(!suc2){
            Log.w("UnbinAKeydTask", "update vcard failed");
            UserManager.getInstance().getUserMe().setBindingID(bindingId);
            UserManager.getInstance().getUserMe().setPasscodeSwitch(passcodeSwitch);
            return 4;
        }

        suc2 = false;
        try {
            suc2 = AKeyManager.getInstance().unbinding(passcode);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();

        }
        if (suc2) {
            AKeyManager.getInstance().setSecMode(context, "stop");
            AKeyManager.getInstance().setWorkingAKey(null);
            UserManager.getInstance().setUserMe(UserManager.getInstance().getUserMe());
            EventBus.getDefault().post(new DefaultTextHolder("update.info"));
            return 3;
        } else {
            Log.w("UnbinAKeydTask", "unbinding failed");
            // Key unbinding failed after the server update; only local state is restored here, and
            // code 2 is returned.
            UserManager.getInstance().getUserMe().setBindingID(bindingId);
            UserManager.getInstance().getUserMe().setPasscodeSwitch(passcodeSwitch);
            return 2;
        }

    }

    @Override
    protected Integer doInBackground(String... strings) {

        // With no working key, the default key is checked and loaded from its default path so
        // active() below has a key to use.
        if (AKeyManager.getInstance().getWorkingAKey() == null) {
            AKeyManager.getInstance().checkDefaultASKey(true);
            AKey all = AKeyManager.getInstance().getAKey("askey_dafault_path");
            AKeyManager.getInstance().setWorkingAKey(all);
        }

        try {
            // A wrong passcode gives 1; any exception during verification gives 4.
            if (!AKeyManager.getInstance().active(strings[0])) {
                Log.w("UnbinAKeydTask", "verify pwd failed.");
                return 1;
            }
        }catch(Exception e){
            e.printStackTrace();
            return 4;
        }

        // Recorded only after the passcode is accepted, just before either path changes these
        // fields.
        bindingId = UserManager.getInstance().getUserMe().getBindingID();
        passcodeSwitch = UserManager.getInstance().getUserMe().getPasscodeSwitch();

        if("akey.bt".equals(AKeyManager.getInstance().getWorkingAKey().getType())){
            return unbindBluetoothKey(strings[0]);
        }else{
            return unbindNonBluetoothKey(strings[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer aBoolean) {
        super.onPostExecute(aBoolean);
        try {
            // Any exception from cancelling the dialog is swallowed so the toast and callback
            // still run.
            progressDialog.cancel();
        }catch(Exception e){
        }
        String msg;
        boolean suc = true;
        // Maps each result code to its message; only case 3 leaves suc true.
        switch (aBoolean){
            case 1:
                msg = ResourceUtils.getString(context,R.string.unbinding_passcode_fail);
                suc=false;
                break;
            case 2:
                msg = ResourceUtils.getString(context,R.string.akey_binding_on_binded_akey_failed);
                suc=false;
                break;
            case 3:
                msg = ResourceUtils.getString(context,R.string.akey_unbind_succ);
                break;
            case 5:
                msg = ResourceUtils.getString(context,R.string.abkey_unbind_error);
                suc = false;
                break;
            case 4:
                msg = ResourceUtils.getString(context,R.string.akey_unbind_error);
                suc = false;
                break;
            default:
                msg = null;
                suc = false;

        }
        EventBusUtils.sendEvent(ToastEvent.newToastEvent(msg));
        if (callback!=null){
            callback.onResult(suc);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is not cancelable and ignores outside touches, so the user stays on this
        // screen until onPostExecute closes it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        progressDialog.setMessage(context.getText(R.string.wait_unbinding));
        progressDialog.setCancelable(false);
        // Prevent touching in other area of the progress dialog.
        progressDialog.setCanceledOnTouchOutside(false);
        if(context instanceof Activity)
            AutoSizeUtils2.cancelAutoSize((Activity)context);
        progressDialog.show();
    }
}
