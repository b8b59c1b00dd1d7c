/*
 * Ends the user's session after the server forces a logout, then shuts the app down. On the first
 * handled resume it clears the saved password, disconnects the XMPP connection and turns the
 * intent's reason and description into an exit type. It then shows a dialog whose button starts an
 * ExitThread, or starts one right away when there is no text to show. The thread unregisters push,
 * changes the stored account by exit type and asks the application to prepare for exit. It waits
 * up to about six seconds for the other activities to close, then broadcasts a service stop that
 * may restart the app.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AccountInfo;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.push.AKPushManager;
import ak.view.AKeyDialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.asim.protobuf.Akeychat;

import ak.im.res.BroadcastHelper;
import ak.im.R;

/**
 * User conflict activity
 *
 */
public class UserConflictActivity extends ActivitySupport {
    /**
     * The dialog and the prepared exitThread also act as the guard that keeps onResume from
     * handling the same conflict twice.
     */
    private ExitThread exitThread;
    private AKeyDialog dialog;
    private String description = null;
    private boolean needRestart = false;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);// 去除离开时的动画
    }


    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Transparent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("UserConflictActivity", "conflictActivity ondestroy");
        if (dialog != null)
            dialog = null;
        // When the core service is not running, nothing else ends the process, so the page kills
        // its own PID.
        if (AKApplication.isCoreServiceRunning()) {
            Log.i("UserConflictActivity", "core service is running, it will be responsible for process killing");
            return;
        }
        Log.i("UserConflictActivity", "i'll kill my self:" + android.os.Process.myPid());
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // description is read on every resume, even when the guard below returns early.
        description = intent.getStringExtra("description");
        // An existing dialog or exit thread means this resume was already handled, so the password
        // clear and the disconnect run only once.
        if (dialog != null || exitThread != null)
            return;
        AccountManager2.getInstance().clearPwdInSharedPref();

        //closing connection.
        if (XMPPConnectionManager.Companion.getInstance().isEffective()) {
            XMPPConnectionManager.Companion.getInstance().disconnect("UserConflictActivity");
        }
        String reason = intent.getStringExtra("reason");
        needRestart = intent.getBooleanExtra("need_restart", false);

        // For the two cancel reasons a non-empty remark turns the description into a title, with
        // the remark in the message body. Confirming always exits with type 3 and a restart,
        // ignoring the need_restart extra.
        if (Akeychat.SessionEndReason.APPCANCEL.name().equals(reason)
                || Akeychat.SessionEndReason.OSSCANCEL.name().equals(reason)) {
            dialog = new AKeyDialog(this);
            if (!TextUtils.isEmpty(intent.getStringExtra("remark"))) {
                dialog.setTitle(intent.getStringExtra("description"));
                dialog.setMessage(ResourceUtils.getString(context, R.string.cancel_commit_reason) + ": " + intent.getStringExtra("remark"));
            } else
                dialog.setTip(intent.getStringExtra("description"));
            dialog.setPositiveButton(ResourceUtils.getString(context, R.string.know), this::onCancelConfirmed);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if (Akeychat.SessionEndReason.MANYWRONGPASSWORD.name().equals(reason)) {
            dialog = new AKeyDialog(this);
            dialog.setTitle(AKApplication.getAppName());
            dialog.setMessage(description);
            dialog.setPositiveButton(ResourceUtils.getString(context, R.string.know), this::onWrongPasswordConfirmed);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            // Starting type: 1 when a description is present, otherwise 2.
            int type = !TextUtils.isEmpty(description) && description.length() > 0 ? 1 : 2;
            // Device-removal reasons set type 3 whether or not there is a description.
            if (Akeychat.SessionEndReason.TRUSTDEVICECANCEL.name().equals(reason)
                    || Akeychat.SessionEndReason.MAINDEVICECANCEL.name().equals(reason)
                    || Akeychat.SessionEndReason.OSSDELETETRUSTDEVICE.name().equals(reason)
                    || Akeychat.SessionEndReason.OSSDELETEMAINDEVICE.name().equals(reason)) {
                type = 3;
            } else if (Akeychat.SessionEndReason.KICK.name().equals(reason) ||
                    Akeychat.SessionEndReason.PASSWORDCHANGE.name().equals(reason)) {
                // Kick and password change keep type 2 when no description was given.
                if (!TextUtils.isEmpty(description))
                    type = 4;
            }
            // Checked last, so these reasons force type 0 over any value chosen above.
            if (Akeychat.SessionEndReason.MAINDEVICEKICK.name().equals(reason)
                    ||Akeychat.SessionEndReason.BACKGROUNDKICK.name().equals(reason)
                    ||Akeychat.SessionEndReason.USERDELETE.name().equals(reason)) {
                type = 0;
            }

            // LICENSEILLEGAL always restarts, whatever the extra said.
            if (Akeychat.SessionEndReason.LICENSEILLEGAL.name().equals(reason)) {
                needRestart = true;
            }

            boolean needShow = false;
            if (dialog != null && dialog.isShowing())
                needShow = true;
            Log.i("UserConflictActivity", "kill reason is " + reason + ",type is " + type + "，needShow is " + needShow + ", needRestart is " + needRestart);
            exitThread = null;
            // Maps type to the ExitThread code: 0→17, 1→3, 2→16, 3→18, 4→19. For example, KICK
            // with description "x" goes 1→4, so ExitThread(19) is prepared.
            switch (type) {
                case 0:
                    exitThread = new ExitThread(17,
                            needShow, needRestart);
                    break;
                case 1:
                    exitThread = new ExitThread(3,
                            needShow, needRestart);
                    break;
                case 2:
                    exitThread = new ExitThread(16,
                            needShow, needRestart);
                    break;
                case 3:
                    exitThread = new ExitThread(18,
                            needShow, needRestart);
                    break;
                case 4:
                    exitThread = new ExitThread(19,
                            needShow, needRestart);
                    break;
                default:
                    exitThread = new ExitThread(3,
                            needShow, needRestart);
                    break;
            }
            // With a description the prepared thread waits for the dialog button; without one it
            // starts at once.
            if (!TextUtils.isEmpty(description)) {
                dialog = new AKeyDialog(this);
                dialog.setTitle(AKApplication.getAppName());
                dialog.setMessage(description);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setPositiveButton(ResourceUtils.getString(context, R.string.know),
                        this::onConflictConfirmed);
                dialog.show();
            } else {
                exitThread.start();
            }
        }
    }

    private void onCancelConfirmed(View view) {
        new ExitThread(3, true, true).start();
        dialog.dismiss();
    }

    private void onWrongPasswordConfirmed(View view) {
        new ExitThread(18, true, needRestart).start();
        dialog.dismiss();
    }

    private void onConflictConfirmed(View view) {
        exitThread.start();
        dialog.dismiss();
    }


    /**
     * Does the account cleanup and shutdown off the main thread, because it sleeps while waiting
     * for other activities to close.
     */
    private class ExitThread extends Thread {
        private int exitType;
        private boolean needShow;
        private boolean restartAfterExit;

        ExitThread(int exitType, boolean needShow, boolean restartAfterExit) {
            this.exitType = exitType;
            this.needShow = needShow;
            this.restartAfterExit = restartAfterExit;

        }

        @Override
        public void run() {
            Log.d("UserConflictActivity", "ExitThread " + exitType);
            AKPushManager.PushManagerHolder.getInstance().unregisterPush();
            AccountManager2 am = AccountManager2.getInstance();

            // Type 17 resets user info, clears the phone and login key and deletes the first
            // stored account.
            if (17 == exitType) {
                am.resetUserInfoForExist();
                am.clearPhoneAndLoginKey();
                if (am.getAccountInfos().size() > 0) {
                    am.deleteAccount(am.getAccountInfos().get(0));
                }
            } else if ((18 == exitType)
                    || (19 == exitType)) {
                if (am.getAccountInfos().size() > 0) {
                    AccountInfo ai = am.getAccountInfos().get(0);
                    ai.setPwd("");
                    am.addAccount(ai, true);
                }
            }
            // The cleanup above follows the original type, but the application then sees 3. For
            // example, onWrongPasswordConfirmed passes 18 with needShow true: the password is
            // blanked, then doPreparedWorkBeforeExit gets 3.
            if (needShow) exitType = 3;

            ((AKApplication) getApplication()).doPreparedWorkBeforeExit(exitType, null);
            int i = 0;
            boolean isAllDestroy = false;
            // Polls up to 5 times, one second apart, until only this page remains; an interrupt
            // stops waiting early.
            for (; i < 5; i++) {
                isAllDestroy = ((AKApplication) getApplication()).isActivitiesDestroyedExceptUserConflictActivity();
                if (isAllDestroy)
                    break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.i("UserConflictActivity", "waiting ActivitysDestroyed InterruptedException");
                    break;
                }
            }
            // A further one-second pause runs in every case before the stop broadcast.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!isAllDestroy) {
                Log.e("UserConflictActivity", "not all activities destroyed!");
            } else
                Log.i("UserConflictActivity", "all activities destroyed!");

            // Only the last flag comes from this thread, and it decides whether the app restarts
            // after the stop.
            BroadcastHelper.sendStopService(false, true, true, false, restartAfterExit);
        }
    }

}
