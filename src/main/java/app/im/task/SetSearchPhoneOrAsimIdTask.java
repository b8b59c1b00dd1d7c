/*
 * Turns the option to be found by phone number or by id on or off on the server, using an XMPP
 * request and reply. doInBackground returns "success", "fail" or null on timeout or error.
 * onPostExecute saves the new value under phonesearch or akeyidsearch, or sends an error toast and
 * resets the toggle button. The button is only reset if setCurrBtn supplied it before the task
 * finished.
 */
package app.im.task;

import ak.im.sdk.manager.ManagerRegistry;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.smack.SearchSettingStanza;
import ak.view.AKSwitchBtn;

import android.content.Context;
import android.os.AsyncTask;

import ak.im.event.ToastEvent;

import ak.im.R;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;

public class SetSearchPhoneOrAsimIdTask extends AsyncTask<Void,Void,String> {
    private final String tag="SetSearchPhoneOrAsimIdTask";
    private String identifier;
    private String switchValue;
    /**
     * Selects both the request variant and the privacy key: true means phonesearch, false means
     * akeyidsearch.
     */
    private boolean phoneSearch;
    /**
     * Only set through setCurrBtn; while null, resetToggleBtnStatus does nothing, not even the
     * toast.
     */
    private AKSwitchBtn toggleButton;
    private Context context;

    public SetSearchPhoneOrAsimIdTask(String identifier,String value,boolean switch_phone,Context context) {
        this.identifier = identifier;
        this.switchValue = value;
        this.phoneSearch = switch_phone;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... voids) {
        Thread.currentThread().setName("set-phone-task");
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        SearchSettingStanza ss = new SearchSettingStanza(identifier,switchValue,phoneSearch,false);
        // The id filter ties the collector to this request's reply only.
        StanzaFilter filter = new StanzaIdFilter(ss.getStanzaId());
        StanzaCollector collector = conn.createStanzaCollector(filter);
        try {
            conn.sendStanza(ss);
            // Returns null after the default reply timeout, which falls through to the net_err
            // branch in onPostExecute.
            SearchSettingStanza result = (SearchSettingStanza) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
            if(result == null){
                Log.i(tag, "server_unavaiable");
                return null;
            }
            if(result.isSuccess()){
                SyncManager.getSingleton().updateSyncInfo("my_private_info",result.getVersionCode());
                return "success";
            }else{
                return "fail";
            }
        } catch (Exception e) {
            // The collector is cancelled on exceptions too; a null return then reports a network
            // error.
            collector.cancel();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if("success".equals(result)){
            Log.i(tag,"set success");
            // Only the exact value "on" enables the switch; any other value, including null,
            // stores false.
            boolean ret = "on".equals(switchValue);
            String key = phoneSearch?"phonesearch":"akeyidsearch";
            ManagerRegistry.Companion.getInstance().setPrivacySwitch(ret, key);

        }else if("fail".equals(result)){
            Log.i(tag,"set fail-server-fail");
            resetToggleBtnStatus("server_err");
        }else{
            Log.i(tag,"set fail-net err");
            resetToggleBtnStatus("net_err");
        }
    }

    public void resetToggleBtnStatus(String errorWhy){
        if(toggleButton!=null) {
            if("server_err".equals(errorWhy)){
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.server_error_try_later));
            }else if("net_err".equals(errorWhy)){
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.net_err_op_failed));
            }
            // Puts the switch back to its opposite of the requested value. A failed request for
            // "on" gives false, so the switch shows unchecked; a failed request for "off" gives
            // true.
            boolean status = switchValue.equals("off");
            toggleButton.setCheckedImmediatelyNoEvent(status);
        }
    }

    /**
     * Must be called before the task completes for a failed request to reset the button.
     */
    public void setCurrBtn(AKSwitchBtn toggleButton){
        this.toggleButton = toggleButton;
    }
}
