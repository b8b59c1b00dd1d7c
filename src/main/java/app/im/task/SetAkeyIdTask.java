/*
 * Changes the signed-in user's public id on the server in the background and reports the outcome
 * to a TaskCallback on the UI thread. doInBackground sets the new id on the shared user object
 * first and sends it with updateUserPublicInfo. It rolls the id back when no response comes. A
 * listener captures error details so onPostExecute can pass them to callback.fail.
 */
package app.im.task;

import ak.im.module.User;
import ak.im.sdk.manager.UserManager;

import android.content.Context;
import android.os.AsyncTask;

import com.asim.protobuf.Akeychat;

import ak.im.listener.ErrorInfoListener;

import ak.im.listener.TaskCallback;

public class SetAkeyIdTask extends AsyncTask<Void,Void,Boolean> {
    private ErrorInfoListener errorListener;
    /**
     * Written by errorListener during the update call; if the listener is never invoked, a failure
     * reports code 0 and an empty message.
     */
    private int errorCode=0;
    private String errorMessage = "";
    private Akeychat.UserPublicSetResponse publicSetResponse;
    private String akeyId;
    private TaskCallback callback;

    public SetAkeyIdTask(String tag, String akeyId, Context context, TaskCallback callback){
        this.akeyId = akeyId;
        this.callback = callback;
        errorListener = new ErrorInfoListener() {
            @Override
            public void setErrorInfo(int _errorCode, String _errorMessage) {
                errorCode = _errorCode;
                errorMessage = _errorMessage;
            }
        };
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Thread.currentThread().setName("set-ak-id-task");
        User uMe = UserManager.getInstance().getUserMe();
        // Kept so the shared user object can be put back when the server gives no response.
        String oldAkeyId = uMe.getAkeyId();
        uMe.setAkeyId(akeyId);
        Akeychat.UserPublicSetResponse res = UserManager.getInstance().updateUserPublicInfo(uMe, 17, errorListener);
        publicSetResponse = res;
        // A null response means failure; the old id is restored so local state matches the server.
        if (res == null) {
            uMe.setAkeyId(oldAkeyId);
            return false;
        } else {
            // The server's new version code is stored before setUserMe, so the saved user carries
            // both the new id and its version.
            uMe.setVersionCode(res.getVersioncode());
            UserManager.getInstance().setUserMe(uMe);
            return true;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (aBoolean){
            callback.success();
        } else{
            callback.fail(errorCode,errorMessage);
        }
    }
}
