/*
 * Sends the message notice sound setting to the server over XMPP and waits for the matching reply.
 * doInBackground returns a three-state Boolean: true when the server accepts the setting, false
 * when it refuses, and null on timeout or error. onPostExecute then stores the switch state as the
 * pushsoundswitch privacy setting, or flips the switch back without firing its event.
 */
package app.im.task;

import ak.im.sdk.manager.ManagerRegistry;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.Log;
import ak.smack.NoticeSoundStanza;
import ak.view.AKSwitchBtn;

import android.os.AsyncTask;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;

public class SetMessageNoticeSoundTask extends AsyncTask<Void,Void,Boolean> {
    private String settingKey;
    private String settingValue;
    private AKSwitchBtn switchButton;

    public SetMessageNoticeSoundTask(String settingKey, String value,AKSwitchBtn switchBtn) {
        this.settingKey = settingKey;
        this.settingValue = value;
        this.switchButton = switchBtn;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Thread.currentThread().setName("set-msg-notice-task");
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        NoticeSoundStanza ns = new NoticeSoundStanza(settingKey, settingValue);
        // Filtering on this stanza's id means the collector only picks up the reply to this
        // request, not other traffic on the shared connection.
        StanzaFilter filter = new StanzaIdFilter(ns.getStanzaId());
        StanzaCollector collector = conn.createStanzaCollector(filter);
        try {
            conn.sendStanza(ns);
            // Blocks for at most Smack's default reply timeout and yields null if nothing arrives,
            // which is reported as server unavailable.
            NoticeSoundStanza result = (NoticeSoundStanza) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
            if (result == null) {
                Log.i("SetMessageNoticeSoundTask", "server_unavaiable on doingBackground");
                return null;
            }
            if (result.isSuccess()) {
                // On success the server's version code is recorded under my_private_info so later
                // syncs see this change.
                SyncManager.getSingleton().updateSyncInfo("my_private_info",result.getVersionCode());
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including exceptions, so the collector is always removed
            // from the connection; the earlier cancel makes this a repeat on the normal path.
            collector.cancel();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result == null) {
            Log.i("SetMessageNoticeSoundTask", "server_unavaiable on postExtion");
            // A null or false result reverts the switch, which has already been toggled by the
            // user. For example, a checked switch becomes unchecked again.
            switchButton.setCheckedImmediatelyNoEvent(!switchButton.isChecked());
        } else if (result) {
            Log.d("SetMessageNoticeSoundTask", "set MessageNoticeSound success");
            // Success stores the switch's current checked state locally, so the UI and the privacy
            // setting agree.
            ManagerRegistry.Companion.getInstance().setPrivacySwitch(switchButton.isChecked(), "pushsoundswitch");
        } else if(!result){
            Log.d("SetMessageNoticeSoundTask", "set MessageNoticeSound fail");
            switchButton.setCheckedImmediatelyNoEvent(!switchButton.isChecked());
        }
    }
}
