/*
 * Blocking wait screen that hides all cipher messages and resets all sessions for a given time
 * value, then tells the rest of the app. onCreate reads the time and message-ID extras, shows a
 * spinner that cannot be cancelled, and starts a background thread. That thread does the work,
 * pads it to at least 500 ms, and sends message 71 to handler. The handler, bound to the main
 * thread when the activity is created, broadcasts the deletion, posts a ChatMessageFlags event,
 * dismisses the dialog and finishes. Back presses are swallowed, so the screen stays until that
 * last step.
 */
package ak.im.ui.activity;

import ak.im.event.ChatMessageFlags;
import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.R;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;

import org.greenrobot.eventbus.EventBus;

public class CipherDestroyWaittingActivity extends Activity {

    protected ProgressDialog progressDialog = null;
    /**
     * Read from the "message_id" extra in onCreate and sent back as the
     * "delete_all_cipher_msg_action" extra of the completion broadcast.
     */
    private String messageId;// 记录要设置阅后即焚消息的ID
    private void dismissProgressDialog() {
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    private ProgressDialog showWaitingDialog() {
        // Passing -1 as the resource ID makes showProgressDialog use the default ProgressDialog
        // constructor.
        return showProgressDialog(ResourceUtils.getString(this, R.string.please_wait),
                ResourceUtils.getString(this, R.string.reset_cipher), -1);
    }
    private ProgressDialog showProgressDialog(String title, String message, int cancelStringResId) {
        // The dialog is built only once and then reused; later calls only update its title and
        // message and show it again.
        if (progressDialog == null) {
            if (cancelStringResId > 0) {
                // A positive cancelStringResId is passed to ProgressDialog as its theme argument.
                progressDialog = new ProgressDialog(this,cancelStringResId);
            } else {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }
        if (!TextUtils.isEmpty(title)){
            progressDialog.setTitle(title);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
        return progressDialog;
    }

    @Override
    public void onBackPressed() {
    }

    public void hideAllCipherMessages(final String time) {
        new Thread(){
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                MessageManager.getInstance().hideAllCipherMessages(time);
                SessionManager.getInstance().resetAll(time);
                long end = System.currentTimeMillis() - start;
                // Pads short runs so the spinner stays up for at least 500 ms; for example, work
                // taking 120 ms is followed by a 380 ms sleep.
                if (end < 500) {
                    try {
                        Thread.sleep(500 - end);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Hands completion to the main-thread handler, because the broadcast, the dialog
                // and finish() must not run on this worker thread.
                handler.sendEmptyMessage(71);
            }
        }.start();
    }
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 71){
                Intent intent =  new Intent(ActionConstants.deleteAllCipherMsgAction);
                intent.putExtra("delete_all_cipher_msg_action",messageId);
                BroadcastHelper.get().sendBroadcast(intent);
                // Tells EventBus subscribers, through a ChatMessageFlags event, that message state
                // changed.
                EventBus.getDefault().post(new ChatMessageFlags(null,true,false));
                dismissProgressDialog();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("CipherDestroyWaittingActivity","on creat a");
        String time = getIntent().getStringExtra("hideAll_CipherMessages_time");
        messageId = getIntent().getStringExtra("message_id");
        showWaitingDialog();
        // time is whatever the "hideAll_CipherMessages_time" extra held, possibly null, and goes
        // to both managers unchanged.
        hideAllCipherMessages(time);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("CipherDestroyWaittingActivity","on destroy a");
        // Also dismissed here so the dialog window is not left attached if the activity is
        // destroyed before the handler finishes it.
        dismissProgressDialog();
    }
}
