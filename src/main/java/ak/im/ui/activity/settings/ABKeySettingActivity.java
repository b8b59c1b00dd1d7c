/*
 * Shows and edits one Bluetooth key that AKeyManager holds, found by the path in the launching
 * intent. Taps on the bind, look-for, update and rename controls are delayed through a Handler as
 * message 112. They then run the binding, locate, firmware update or rename flow. Some flows first
 * open the device through runIfConnected, or ask for a passcode in another activity whose result
 * comes back to onActivityResult. A BatteryUpdateThread polls the battery every 20 seconds and
 * repaints the info views on the UI thread. The running flag is set around each flow and decides
 * whether a disconnect finishes the screen at once.
 */
package ak.im.ui.activity.settings;

import ak.im.blue.activity.ABKeyKeyInputActivity;
import ak.im.blue.activity.ABKeyUpdateHintActivity;
import ak.im.blue.intface.AudioSendTarget;
import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.BaseABKey;
import ak.im.module.BleDeviceInfo;
import ak.im.module.FirmwareInfo;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.task.ActivateAKeyPasscodeTask;
import app.im.task.LookForABKeyTask;
import app.im.task.OpenABKeyTask;
import app.im.task.UnbindAKeyTask2;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.view.CommonDialog;
import ak.im.ui.view.EditTextDialog;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.FileUtil;
import ak.im.utils.LockUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import ak.im.listener.ABKeyResultCallback;

import ak.im.event.AKeyRemovedEvent;

import ak.im.listener.FirmwareRequestCompleteListener;
import app.network.FirmwareDownloader;
import ak.im.listener.DownloadCompleteListener;
import ak.im.module.FirmwareDownloadInfo;
import ak.im.module.FirmwareVersionResult;
import app.network.FirmwareVersionRequest;
import app.im.task.FirmwareVersionTask;
import app.im.task.FirmwareUpdateTask;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ak.im.listener.ResultCodeCallback;

import org.greenrobot.eventbus.EventBus;

import ak.im.res.ActionConstants;
import ak.im.R;

import ak.im.utils.StringUtils;

public class ABKeySettingActivity extends ActivitySupport {
    /**
     * Broadcast action with ActionConstants.processId appended. When the receiver gets it, it
     * re-reads the key from AKeyManager and repaints the screen.
     */
    public static final String ACTION_UPDATE_BINDED_INIT = "update_binded_init" + ActionConstants.processId;

    private TextView nameView,backView,bindNameView,batteryLevelView,serialNumberView,macView,capacityView,firmwareVersionView,isBindView;
    private View bindButton,lookForButton,updateButton;
    /**
     * The key this screen shows. refreshAKeyReference can replace it with the manager's current
     * ABKey instance for the same path, so anything holding the earlier reference keeps the
     * earlier instance.
     */
    private ABKey abKey;

    /**
     * One listener instance serves disconnect, reconnection-exception and key events. It is
     * registered in onCreate and again each time runIfConnected opens the device.
     */
    private ABKeyListener listener = new ABKeyListener(); //ABKey设备的监听
    /**
     * Shown while the firmware version check runs (showConnectingDialog) and dismissed in
     * versionResultCallback. Cancelling it destroys versionCheckTask.
     */
    private ProgressDialog disconnectProgressDialog;
    private ProgressDialog downloadProgressDialog;
    private FirmwareVersionTask versionCheckTask; //版本检查任务
    /**
     * Created once in onCreate with module "mcu". checkFirmwareVersion sets its current version
     * and wraps it in a new task on each check.
     */
    private FirmwareVersionRequest firmwareRequest;//固件版本请求
    private BatteryUpdateThread batteryThread;
    /**
     * True while a user-started flow is in progress. It is read and written only through the
     * synchronized accessors. handleDisconnect finishes the screen only when this is false;
     * otherwise the flow's own callback ends it through finishIfAKeyMissing.
     */
    private boolean running = false;
    /**
     * Set just before registration, so unregisterActionReceiver unregisters only when onCreate got
     * far enough to register.
     */
    private boolean receiverRegistered = false;
    /**
     * Keyed by each dialog's hashCode. It is created in onCreate and set to null by
     * dismissAllDialogs, after which trackDialog ignores new dialogs.
     */
    private SparseArray<Dialog> dialogs;
    private AlertDialog unbindDialog;

    /**
     * Records a dialog so onDestroy can dismiss it. Because the key is the hash code, a second
     * dialog with an equal hash code would replace the first entry.
     */
    private void trackDialog(Dialog d) {
        if (dialogs != null && d != null) dialogs.put(d.hashCode(), d);
    }

    /**
     * 获取固件检查回调
     */
    private final FirmwareRequestCompleteListener versionResultCallback = new FirmwareRequestCompleteListener() {
        // Closes the version-check progress dialog and ignores any exception from dismiss. It then
        // handles only the first result, so the list needs at least one element. A null first
        // element becomes code -1 inside handleVersionResult.
        @Override
        public void onRequestComplete(List<FirmwareVersionResult> results) {
            // 关掉连接设备进度框
            if (disconnectProgressDialog != null && disconnectProgressDialog.isShowing()) {
                try {
                    disconnectProgressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            FirmwareVersionResult result = results.get(0);
            handleVersionResult(result);
        }
    };

    /**
     * UI-thread handler, created with the looper of the thread that builds the activity. Message
     * 112 carries the clicked view id and runs the matching flow. Message 113 carries the previous
     * name after a failed rename. Messages that arrive while the activity is finishing are
     * dropped. The same handler is passed to the firmware downloader and to the version task.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(isFinishing()){
                Log.i("ABKeySettingActivity","isFinishing");
                return;
            }
            switch (msg.what) {
                case 112:
                    Integer id=(Integer) msg.obj;
                    if(id== R.id.abkey_bind){
                        handleBind();
                    }else if(id== R.id.abkey_update){
                        // The update flow needs both an initialised device and device info. The
                        // progress dialog is shown before the check starts, so
                        // versionResultCallback always has a dialog to close.
                        BleDeviceInfo bleDeviceInfo = abKey.getBleDeviceInfo();
                        if (checkBindingBeforeInit() && bleDeviceInfo != null) {
                            // 显示连接设备的进度框
                            showConnectingDialog();
                            checkFirmwareVersion(bleDeviceInfo);
                        }
                    }else if(id== R.id.abkey_lookfor){
                        if(checkBindingBeforeInit()) {
                            // running stays true until the locate task reports back. If the key
                            // has vanished by then, the callback finishes the screen instead of
                            // clearing the flag.
                            setIsABKeyRuning(true);
                            new LookForABKeyTask(context, abKey, new ABKeyResultCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (finishIfAKeyMissing()) {
                                        return;
                                    }
                                    setIsABKeyRuning(false);
                                }
                            }).exec();
                        }
                    }else if(id== R.id.abkey_name){
                        if(checkBindingBeforeInit()) {
                            setIsABKeyRuning(true);
                            showRenameDialog();
                        }
                    }
                    break;
                case 113:
                    // Rollback after renameDevice's background write failed. The cached system id
                    // and the name view get the old name back before the failure toast. This
                    // assumes the device info is still non-null.
                    String systemId = (String) msg.obj;
                    abKey.getBleDeviceInfo().setSystemId(systemId);
                    nameView.setText(systemId);
                    Toast.makeText(context,  R.string.abkey_setname_failure, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Picks a flow from judgeAKeyBinding. Result 2 goes to an unbinding path. A working key of
     * type akey.bt, or an ABKey already bound, gets ABKey's own alert. Otherwise a passcode is
     * requested under code 43 when the passcode switch is on, or the manager's dialog runs with
     * the default passcode and mode 1. Result 3 opens key input under request 78 once connected.
     * Any other result requires an initialised device, then asks for a passcode under 40 or opens
     * key input under 80.
     */
    private void handleBind() {

        int result = AKeyManager.getInstance().judgeAKeyBinding(abKey);
        // Set before branching so that a disconnect during any of the dialogs below does not
        // finish the screen underneath them.
        setIsABKeyRuning(true);
        switch (result){
            case 2:
                AKey workingAKey = AKeyManager.getInstance().getWorkingAKey();
                if ("akey.bt".equals(workingAKey == null ? null : workingAKey.getType())
                        || AKeyManager.getInstance().isBindABKey()) {
                    ABKey.showUnbindingAlertDialog(this, dialog -> {
                        finishIfAKeyMissing();
                        setIsABKeyRuning(false);
                    }, dialog -> {
                        finishIfAKeyMissing();
                        setIsABKeyRuning(false);
                    });
                } else {
                    //密码开关已开启
                    if (AKeyManager.getInstance().isPasscodeSwitchOn()){
                        showPasscodeInputView(43, 1);
                    }else{
                        AKeyManager.getInstance().showUnbindingAlertDialog(context,
                                StringUtils.getDefaultPasscode(), new ABKeyResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                                refreshView();
                                finishIfAKeyMissing();
                                setIsABKeyRuning(false);
                            }
                        },1);
                    }
                }
                break;
            default:
                if (!checkBindingBeforeInit()) {
                    return;
                }
                //密码开关已开启
                if (AKeyManager.getInstance().isPasscodeSwitchOn()){
                    runIfConnected(new AudioSendTarget() {
                        @Override
                        public void run() {
                            showPasscodeInputView(40, 256);
                        }
                    });
                }else{
                    runIfConnected(new AudioSendTarget() {
                        @Override
                        public void run() {
                            ABKeyKeyInputActivity.startABKeyKeyInputActiviy(ABKeySettingActivity.this, 80, null, abKey);
                        }
                    });
                }
                break;
            // Putting default before this label does not affect matching; result 3 still lands
            // here.
            case 3:
                runIfConnected(new AudioSendTarget() {
                    @Override
                    public void run() {
                        ABKeyKeyInputActivity.startABKeyKeyInputActiviy(ABKeySettingActivity.this, 78,null,abKey);
                    }
                });
                break;
        }
    }

    /**
     * Rejects a null entry or one that is not an ABKey, with a toast and finish(). Because
     * finish() is called from onCreate, Android skips onStart and onResume and goes to onDestroy.
     * onDestroy's cleanup therefore has to cope with abKey still being null.
     */
    private boolean isValidAKey(AKey akey) {
        if (akey == null || !(akey instanceof ABKey)) {
            showToastResource(R.string.akey_no_office);
            finish();
            return false;
        }
        return true;
    }

    /**
     * Gate used before device operations. It returns false and shows the initialising hint
     * whenever abKey.isBindingBeforeInit() is false.
     */
    private boolean checkBindingBeforeInit() {
        if (!abKey.isBindingBeforeInit()) {
            showToastMessage(ResourceUtils.getString(context, R.string.abkey_initing_hint));
            return false;
        }
        return true;
    }

    /**
     * Null-safe because onDestroy also runs when onCreate rejected the key and never set abKey.
     */
    private void clearBatteryLevel() {
        BleDeviceInfo bleDeviceInfo = abKey == null ? null : abKey.getBleDeviceInfo();
        if (bleDeviceInfo != null) {
            bleDeviceInfo.clearBatteryLevel();
        }
    }

    /**
     * Stops the poller and drops the reference, so the next startBatteryThread builds a fresh
     * thread; a Java Thread can be started only once.
     */
    private void stopBatteryThread() {
        if (batteryThread != null) {
            batteryThread.destroy();
            Log.i("ABKeySettingActivity", "destroyBatteryThread");
            batteryThread= null;
        }
    }

    /**
     * Dismisses tracked dialogs that are still showing, then sets the array to null so any later
     * trackDialog call does nothing.
     */
    private void dismissAllDialogs() {
        if (dialogs != null) {
            int len = dialogs.size();
            for (int i = 0; i < len; i++) {
                Dialog d = dialogs.valueAt(i);
                if (d != null && d.isShowing()) d.dismiss();
            }
            dialogs = null;
        }
    }

    /**
     * 开始固件更新逻辑
     * @param info
     */
    private void startFirmwareUpdate(FirmwareInfo info) {
        if (info == null) {
            showToastResource(R.string.abkey_update_down_firmware_error);
        } else {
            stopBatteryThread();
            AKeyManager.getInstance().destroyABKeyThreadAndHandler();
            (new FirmwareUpdateTask(ABKeySettingActivity.this, abKey, new ABKeyResultCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        AKeyManager.getInstance().closeABKey();
                        ABKeyUpdateHintActivity.start(context);
                        finish();
                    } else {
                        stopBatteryThread();
                        startBatteryIfBound();
                    }
                    AKeyManager.getInstance().initABKeyThreadAndHandler();
                }
            })).exec(info);
        }
    }

    /**
     * Checks the file at path against the expected digest. An IOException from
     * StringUtils.checkMD5 counts as a mismatch instead of propagating.
     */
    private boolean verifyMd5(String path, String md5) {
        try {
            return StringUtils.checkMD5(md5, new File(path));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 下载固件
     * @param downloadInfo downloadInfo
     */
    private void downloadFirmware(final FirmwareDownloadInfo downloadInfo) {
        String firwmareSaveName =
                URLUtil.guessFileName(downloadInfo.getUrl(), null, null);
        final String savePath = FileUtil.genFirmwareSavePath(firwmareSaveName);

        FirmwareDownloader downloader =
                new FirmwareDownloader(downloadInfo.getUrl(), savePath);

        downloader.setHandler(handler);
        downloader.setOnDownloadCompleteListener(new DownloadCompleteListener() {
            @Override
            public void onDownloadComplete(boolean success) {
                String expectedMd5 = downloadInfo.getMd5();
                FirmwareInfo firmwareInfo = null;
                // Both checks must pass. A successful download whose MD5 differs takes the else
                // branch, only logs, and hands null to startFirmwareUpdate.
                if (success && verifyMd5(savePath, expectedMd5)) {
                    FirmwareInfo downloadedInfo = new FirmwareInfo();
                    downloadedInfo.setFilePath(savePath);
                    downloadedInfo.setVersion(downloadInfo.getVersion());
                    try {
                        BaseABKey.getMD5(downloadedInfo);
                        downloadedInfo.setType("");
                        firmwareInfo = downloadedInfo;
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i("ABKeySettingActivity","md5 no ok\uff01");
                }
                // 关闭下载固件进度框
                if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                    downloadProgressDialog.dismiss();
                }
                startFirmwareUpdate(firmwareInfo);
            }
        });
        downloader.start();
    }

    /**
     * 检查固件版本信息
     * @param deviceInfo deviceInfo
     */
    private void checkFirmwareVersion(BleDeviceInfo deviceInfo) {

        if (deviceInfo == null) {
            Log.w("ABKeySettingActivity","BleDeviceInfo is  null");
            return;
        }

        Log.w("ABKeySettingActivity","BleDeviceInfo is  null"+deviceInfo.getHardwareRevision());

        firmwareRequest.setCurrent_version(deviceInfo.getHardwareRevision());
        versionCheckTask = new FirmwareVersionTask(firmwareRequest);
        versionCheckTask.setHandler(handler);
        versionCheckTask.setOnCompleteListener(versionResultCallback);
        versionCheckTask.start();
    }

    /**
     * 处理ABKey断开连接或重连异常
     * @param type 0为重连异常，1为断开连接
     */
    private void handleDisconnect(int type) {
        Log.e("ABKeySettingActivity","handleExceptionOrDisconnect type is " + type);

        // 将MAC添加黑名单
        AKeyManager.getInstance().addBlackList(abKey.getPath());
        // 关闭ABKey安全模式
        AKeyManager.getInstance().bindTypeIsABKeyCloseSecMode();
        // 删除ABKEY
        AKeyManager.getInstance().delAKey(abKey.getPath());

        sendBroadcast(new Intent(ActionConstants.aukeyStatusUpdateAction));

        String message = null;
        String closeAction = "";
        switch (type) {
            case 0:
                closeAction = ABKeyKeyInputActivity.ACTION_CLOSE_ON_EXCEPTION;
                message = ResourceUtils.getString(context, R.string.abkey_reconnection_exception);
                break;
            case 1:
                closeAction = ABKeyKeyInputActivity.ACTION_CLOSE_ON_DISCONNECTED;
                message = ResourceUtils.getString(context, R.string.abkey_disconnected);
                break;
        }

        stopBatteryThread();
        // 通知相关交互界面关界面
        sendBroadcast(new Intent(closeAction));

        EventBus.getDefault().post(new AKeyRemovedEvent());

        // showToastMessage posts to the UI thread, so this path works whichever thread the device
        // listener calls from.
        showToastMessage(message);
        if (!isABKeyRuning()) {
            finish();
        }
    }

    /**
     * 处理固件版本信息
     * @param result result
     */
    private void handleVersionResult(FirmwareVersionResult result) {

        if (result == null) {
            result = new FirmwareVersionResult();
            result.setResult_code(-1);
            Log.w("ABKeySettingActivity","handleRequestResults in results is null!");
        }

        switch (result.getResult_code()) {
            case -1:
                break;
            case 0: {
                // 可以下载固件
                FirmwareDownloadInfo downInfo = result.getInfo();
                if (downInfo == null) {
                    break;
                }
                showFirmwareDownloadDialog();
                downloadFirmware(downInfo);
            }
            break;
            case 1: {
                // 已经是最新固件
                showToastMessage(ResourceUtils.getString(context, R.string.abkey_update_is_new));
            }
            break;
            case 2: {
                // 还不能下载固件
                showToastMessage(ResourceUtils.getString(context, R.string.abkey_update_is_support_new));
            }
            break;
            default:
                showToastResource(R.string.abkey_update_is_new);
                break;
        }
    }

    /**
     * Blanks every device field. The two bind labels are left for showBoundState and
     * showUnboundState to set.
     */
    private void clearInfoViews() {

        batteryLevelView.setText("");
        serialNumberView.setText("");
        macView.setText("");
        capacityView.setText("");
        firmwareVersionView.setText("");
        nameView.setText("");
    }

    /**
     * Finishes when the manager no longer holds a key at this path and returns whether it did, so
     * callbacks can stop before touching the device. It is called at the end of each flow, in
     * onResume, and on runIfConnected's failure path.
     */
    private boolean finishIfAKeyMissing() {
        if (AKeyManager.getInstance().getAKey(abKey.getPath()) == null) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The same three registrations are repeated in runIfConnected after a successful open.
     */
    private void registerKeyListeners() {
        abKey.setOnABKeyDisconnectedListener(listener);
        abKey.setOnReconnectionExceptionListener(listener);
        abKey.setOnKeyListener(listener);
    }

    private void startBatteryIfBound() {
        if (isBoundToSameAKey()) {
            startBatteryThread();
        }
    }

    /**
     * Only judgeAKeyBinding result 1 counts as bound. Every other value, including the 2 and 3
     * that handleBind acts on, counts as not bound. This check gates the look-for, update and
     * rename taps and the battery poller.
     */
    private boolean isBoundToSameAKey() {
        int type = AKeyManager.getInstance().judgeAKeyBinding(abKey);
        boolean sameKey = type == 1;

        if (sameKey) {
            Log.e("ABKeySettingActivity","CASE_BINDED_AND_AKEY_SAME");
        } else {
            Log.e("ABKeySettingActivity","no same!");
        }

        return sameKey;
    }

    /**
     * 重命名设备名称
     * @param newName newName
     */
    private void renameDevice(final String newName){

        if (newName == null) {
            return;
        }

        int status;//判断参数名是否合法
        if(newName.trim().isEmpty()){
            status = 3;
        }else if(newName.getBytes().length>8){
            status = 2;
        }else {
            status = 1;
        }

        switch (status) {
            case 1: {
                // Read from the view before it is overwritten below, so the rollback message has
                // the name the user last saw.
                final String oldName = nameView.getText().toString();
                abKey.getBleDeviceInfo().setSystemId(newName);
                nameView.setText(newName);
                new Thread() {
                    @Override
                    public void run() {
                        boolean result = false;
                        try {
                            result = abKey.setDivceName(newName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!result) {
                            Message msg = handler.obtainMessage(113, oldName);
                            handler.sendMessage(msg);
                        }

                    }
                }.start();
            }
            break;
            case 2: {
                showRenameErrorDialog();
            } break;
            case 3: {
                Toast.makeText(this, getResources().getString(R.string.abkey_modifydevicename_error_2), Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    /**
     * Picks the secure or non-secure header colour and back-button selector from
     * AKeyManager.isSecurity(). It runs on every refreshView.
     */
    private void updateTitleColor(){
        View headView = findViewById(R.id.main_head);
        if(AKeyManager.isSecurity()){
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backView.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Registered through AkeyChatUtils.registerNewReceiver but unregistered with the plain
     * unregisterReceiver in unregisterActionReceiver.
     */
    private void registerActionReceiver() {
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_BINDED_INIT);
        filter.addAction(ActionConstants.abkeyBluetoothCloseAction);
        AkeyChatUtils.registerNewReceiver(this, receiver, filter);
    }

    /**
     * 设备已初始化时直接执行，否则先打开设备再执行
     */
    private void runIfConnected(final AudioSendTarget target) {
        if (AKeyManager.getInstance().getAKey(abKey.getPath()) == null) {
            return;
        }
        if (abKey.isBindingBeforeInit()) {
            target.run();
        } else {
            new OpenABKeyTask(this, abKey, new ABKeyResultCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        abKey.setOnABKeyDisconnectedListener(listener);
                        abKey.setOnReconnectionExceptionListener(listener);
                        abKey.setOnKeyListener(listener);
                        target.run();
                    } else {
                        Log.e("BluetoothBleService", "ABKeySettingActivity open error  disconnectABKey");
                        abKey.disconnectABKey(false);
                        finishIfAKeyMissing();
                        setIsABKeyRuning(false);
                    }
                }
            }).exec();
        }
    }

    /**
     * 初始化界面控件
     */
    private void init() {

        nameView = (TextView) findViewById(R.id.abkey_name);
        backView = (TextView) findViewById(R.id.tv_title_back);
        bindNameView = (TextView) findViewById(R.id.abkey_bind_name);

        batteryLevelView = (TextView) findViewById(R.id.abkey_batterylevel_name);
        serialNumberView = (TextView) findViewById(R.id.abkey_sn_name);
        macView = (TextView) findViewById(R.id.abkey_mac_tv);
        capacityView = (TextView) findViewById(R.id.abkey_tf_capacity_name);
        firmwareVersionView = (TextView) findViewById(R.id.abkey_firmwareversion_name);
        isBindView = (TextView) findViewById(R.id.abkey_isbind_name);
        bindButton = findViewById(R.id.abkey_bind);
        lookForButton = findViewById(R.id.abkey_lookfor);
        updateButton = findViewById(R.id.abkey_update);

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!XMPPConnectionManager.Companion.getInstance().isEffective()) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.net_err_op_failed));
                    return;
                }
                // Any pending 112 message is removed before a new one is posted 1000 ms later, so
                // only the last tap within a second runs. For example, taps at 0 ms and 600 ms
                // leave a single message, handled at 1600 ms.
                handler.removeMessages(112);//先移除全部
                handler.sendMessageDelayed(handler.obtainMessage(112, R.id.abkey_bind), 1000);
            }
        });
        lookForButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isBoundToSameAKey()){
                    handler.removeMessages(112);//先移除全部
                    handler.sendMessageDelayed(handler.obtainMessage(112, R.id.abkey_lookfor), 1000);
                }
                else{
                    Toast.makeText(context, ResourceUtils.getString(context,R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
                }


            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isBoundToSameAKey()){
                    handler.removeMessages(112);//先移除全部
                    handler.sendMessageDelayed(handler.obtainMessage(112, R.id.abkey_update), 1000);
                }
                else{
                    Toast.makeText(context, ResourceUtils.getString(context,R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isBoundToSameAKey()){
                    handler.removeMessages(112);//先移除全部
                    handler.sendMessageDelayed(handler.obtainMessage(112, R.id.abkey_name), 1000);
                }
                else{
                    Toast.makeText(context, ResourceUtils.getString(context,R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The bind label switches to the unbind text because binding is no longer the next available
     * action.
     */
    private void showBoundState() {
        bindNameView.setText(ResourceUtils.getString(context, R.string.akey_unbind));
        isBindView.setText(ResourceUtils.getString(context, R.string.is_bind));
        updateDeviceInfo();
    }


    /**
     * Not cancelable by back or outside touch. Only the download-complete callback closes it.
     * AutoSizeUtils2.cancelAutoSize is applied to the activity before showing.
     */
    private void showFirmwareDownloadDialog() {

        downloadProgressDialog = new ProgressDialog(this.context);
        downloadProgressDialog.setMessage(ResourceUtils.getString(this.context, R.string.abkey_update_downing_firmware));
        downloadProgressDialog.setCancelable(false);
        downloadProgressDialog.setCanceledOnTouchOutside(false);
        trackDialog(downloadProgressDialog);
        if (this.context instanceof Activity) {
            AutoSizeUtils2.cancelAutoSize((Activity) this.context);
        }
        downloadProgressDialog.show();
    }

    /**
     * Left cancelable. Cancelling destroys the running version task through cancelVersionCheck,
     * and the message is empty.
     */
    private void showConnectingDialog() {

        disconnectProgressDialog = new ProgressDialog(this.context);
        disconnectProgressDialog.setMessage("");
        disconnectProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelVersionCheck();
            }
        });
        trackDialog(disconnectProgressDialog);
        if (this.context instanceof Activity) {
            AutoSizeUtils2.cancelAutoSize((Activity) this.context);
        }
        disconnectProgressDialog.show();
    }




    /**
     * Battery text is written only when getBatteryLevelCount is 1 or 3; other counts keep the
     * previous text. The (int) cast drops any fraction, so a level of 87.6 shows 87%. A system id
     * equal to "ABKEY" is shown as the localised default name. Null device info blanks all fields.
     */
    private void updateDeviceInfo() {

        BleDeviceInfo bleDeviceInfo = abKey.getBleDeviceInfo();
        if (bleDeviceInfo == null) {
            clearInfoViews();
            return;
        }

        int levelCount = bleDeviceInfo.getBatteryLevelCount();

        if (levelCount == 1 || levelCount == 3) {
            String text = "" + (int) bleDeviceInfo.getBatteryLevel() + "%";
            batteryLevelView.setText(text);
        }

        serialNumberView.setText(bleDeviceInfo.getSerialNumber());
        macView.setText(abKey.getPath());
        String capacityStr = String.format(ResourceUtils.getString(context,R.string.capacity), bleDeviceInfo.getCapacity());
        capacityView.setText(capacityStr);
        firmwareVersionView.setText(bleDeviceInfo.getFirmwareRevision());
        String name = bleDeviceInfo.getSystemId();
        if ("ABKEY".equals(name)) {
            name = ResourceUtils.getString(context, R.string.abkey_default_name);
        }

        nameView.setText(name);
        Log.i("ABKeySettingActivity","SoftwareRevision is:"+bleDeviceInfo.getSoftwareRevision());
        Log.i("ABKeySettingActivity","HardwareRevision is:"+bleDeviceInfo.getHardwareRevision());
    }

    /**
     * Input is capped at 8 characters and one line, while renameDevice separately limits the name
     * to 8 bytes. Both buttons dismiss, finish if the key is missing, and otherwise clear running.
     * Only BUTTON_TWO then passes the input to renameDevice. The dialog is not shown once the
     * activity is finishing.
     */
    private void showRenameDialog(){
        final EditTextDialog dialog = new EditTextDialog(this);
        dialog.setTitle(R.string.abkey_modifydevicename);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButtons(new int[]{R.string.cancel, R.string.ok}, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id ==  CommonDialog.BUTTON_TWO) {
                    dialog.dismiss();
                    if (finishIfAKeyMissing()) {
                        return;
                    } else {
                        setIsABKeyRuning(false);
                    }
                    renameDevice(dialog.getInputText());
                }else if(id == CommonDialog.BUTTON_ONE){
                    dialog.dismiss();
                    if (finishIfAKeyMissing()) {
                        return;
                    } else {
                        setIsABKeyRuning(false);
                    }
                }
            }
        });
        dialog.setMaxInputLength(8);
        dialog.setMaxInputLines(1);
        if (!isFinishing()) {
            trackDialog(dialog);
            dialog.show();
        }
    }

    /**
     * Shown by renameDevice when the name is over 8 bytes. Its single button only closes it.
     */
    private void showRenameErrorDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(R.string.abkey_modifydevicename);
        dialog.setContent(R.string.abkey_modifydevicename_error_1);
        dialog.setButtons(new int[]{ R.string.ok}, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == CommonDialog.BUTTON_ONE) {
                    dialog.dismiss();
                }
            }
        });
        trackDialog(dialog);
        dialog.show();
    }

    /**
     * The label offers binding and all device fields are blanked.
     */
    private void showUnboundState() {
        bindNameView.setText(ResourceUtils.getString(context, R.string.akey_bind));
        isBindView.setText(ResourceUtils.getString(context, R.string.not_bind));
        clearInfoViews();
    }

    //解绑对话框
    private synchronized void showUnbindDialog(final String verifyPasscode) {
        if (unbindDialog != null && unbindDialog.isShowing()) {
            unbindDialog.dismiss();
        }

        unbindDialog = AKeyManager.getInstance().showUnbindingAlertDialog(
                ABKeySettingActivity.this,
                verifyPasscode, new ABKeyResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            refreshView();
                        }
                        finishIfAKeyMissing();
                        setIsABKeyRuning(false);
                    }
                },256);
    }

    /**
     * Creates a thread only when none exists and starts it only while its state is NEW. Repeated
     * calls, such as after binding and from startBatteryIfBound, therefore never start the same
     * thread twice, which would throw IllegalThreadStateException.
     */
    private void startBatteryThread() {

        if (batteryThread == null) {
            batteryThread = new BatteryUpdateThread();
        }

        if (batteryThread != null && Thread.State.NEW.equals(batteryThread.getState())) {
            batteryThread.start();
        }
    }

    /**
     * When not bound, the poller is stopped as well, so a later startBatteryIfBound begins with a
     * fresh thread.
     */
    private void refreshView() {
        if (isBoundToSameAKey()) {
            showBoundState();
        } else {
            stopBatteryThread();
            showUnboundState();
        }

        updateTitleColor();
    }

    /**
     * 用户取消操作
     */
    private void cancelVersionCheck() {

        if (versionCheckTask != null) {
            versionCheckTask.destroy();
        }
    }

    /**
     * The type goes into the verify_type_key extra. The activity's result comes back to
     * onActivityResult under requestCode, with the passcode in the passcode extra.
     */
    private void showPasscodeInputView(final int requestCode,int type) {
        Intent intent = new Intent();
        intent.setClass(this,PasscodeActivity.class);
        intent.putExtra("verify_type_key",type);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Calls Toast directly, so it must run on the UI thread, unlike showToastMessage below.
     */
    private void showToastResource(final int resourceId) {
        Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
    }

    private void showToastMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void unregisterActionReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Swaps in the manager's current instance for this path when it is an ABKey; a missing entry,
     * or one of another type, keeps the old reference. Called by the poller each cycle and by the
     * init-update broadcast.
     */
    private void refreshAKeyReference() {
        AKey akey = AKeyManager.getInstance().getAKey(abKey.getPath());
        if (akey != null && akey instanceof ABKey) {
            abKey = (ABKey)akey;
        }
    }

    /**
     * The lock and condition pair lets notifyThread wake the poller early through LockUtils, and
     * the timed waits sleep on the same pair.
     */
    private class BatteryUpdateThread extends Thread {

        private Lock lock = new ReentrantLock();
        private Condition condition = lock.newCondition();
        private boolean stopped = false;

        public BatteryUpdateThread() {
            super("UpdateBatteryThread");
        }

        /**
         * Runs on the caller's thread. It sets stopped, interrupts, sleeps 5 ms, then interrupts
         * again, so a UI-thread caller such as onDestroy blocks for about 5 ms.
         */
        public void destroy() {
            stopped = true;

            try {
                this.interrupt();//如果线程正在sleep,则停止sleep
            } catch (Exception e) {
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                this.interrupt();//如果线程正在wait()，则停止等待
            } catch (Exception e) {
            }
        }

        public void notifyThread() {//通知 只解决和自己锁正在等待的线程
            LockUtils.notifyThread(lock, condition);
        }

        @Override
        public void run() {

            do{
                try {
                    refreshAKeyReference();

                    if (!isBoundToSameAKey() || !abKey.isBindingBeforeInit() || !abKey.isConnected()) {
                        LockUtils.waitThread(lock, condition, 20*1000);
                        // In a do-while, continue jumps to the while condition. The trailing wait
                        // is skipped, and a stop requested during this wait still ends the loop.
                        continue;
                    }

                    if (!abKey.lookBatteryLevel()) {
                        LockUtils.waitThread(lock, condition, 20*1000);
                        continue;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDeviceInfo();
                        }
                    });

                } catch (BaseABKey.NotAccessException e) {
                    e.printStackTrace();
                }

                LockUtils.waitThread(lock, condition, 20*1000);

            } while (!stopped);
            Log.i("ABKeySettingActivity","mUpdateBatteryLevelThread destroy");
        }
    }

    /**
     * Synchronized with setIsABKeyRuning so the flag is read and written under the activity's
     * monitor.
     */
    public synchronized boolean isABKeyRuning() {
        return this.running;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      Log.e("ABKeySettingActivity","requestCode"+requestCode+"resultCode "+resultCode);

        String input="";
        if(data==null){
            input="";
        }else{
            input = data.getStringExtra("passcode");
        }

        if (RESULT_OK == resultCode) {
            switch (requestCode){
                case 40: {
                    Log.i("ABKeySettingActivity", "verify this verify passcode");
                    final String verifiedPasscode = input;
                    new ActivateAKeyPasscodeTask(context, "akey.passcode.binding", new ResultCodeCallback() {
                        @Override
                        public void onResult(final int result) {
                            if (finishIfAKeyMissing()) {
                                // The flag is cleared before returning even though
                                // finishIfAKeyMissing has already finished the screen.
                                setIsABKeyRuning(false);
                                return;
                            }
                            switch (result) {
                                case 3:
                                    ABKeyKeyInputActivity.startABKeyKeyInputActiviy(ABKeySettingActivity.this, 80, verifiedPasscode,abKey);
                                    break;
                                case 1:
                                    getIBaseActivity().showToast(getResources().getString(R.string.setup_passcode_failed));
                                    break;
                                case 2:
                                    getIBaseActivity().showToast(getResources().getString(R.string.varified_passcode_fail_failedconnection));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).exec(input);
                    break;
                }
                case 43: {
                    Log.i("ABKeySettingActivity", "verify passcode in result2");
                    new UnbindAKeyTask2(ABKeySettingActivity.this,
                            new ABKeyResultCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    refreshView();
                                    finishIfAKeyMissing();
                                    setIsABKeyRuning(false);
                                }
                            }).exec(input);
                    break;
                }
                case 80://输入解绑密码以后的解绑对话框的显示
                    Log.d("ABKeySettingActivity", "unbind dialog in list else branch.");
                    showUnbindDialog(input);
                    break;
                case 78://输入绑定密码以后的绑定
                    Log.d("ABKeySettingActivity", "not bind.");
                    AKeyManager.getInstance().showBindingAlertDialog(ABKeySettingActivity.this, abKey, new ABKeyResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                startBatteryThread();
                                refreshView();
                            } else {
                                Log.e("BluetoothBleService","ABKeySettingActivity disconnectABKey");
                                abKey.disconnectABKey(false);
                            }
                            finishIfAKeyMissing();
                            setIsABKeyRuning(false);
                        }
                    });
                    break;
                default:
                    break;

            }
        } else {
            if (RESULT_CANCELED == resultCode) {
                // A cancelled bind (request 78) on a key that is still not bound disconnects the
                // device. Every cancel finishes if the key is gone and clears running.
                if(requestCode == 78 && isBoundToSameAKey() == false){//取消了绑定就关闭连接
                    Log.e("BluetoothBleService","ABKeySettingActivitydisconnectABKey");
                    abKey.disconnectABKey(false);
                }
                finishIfAKeyMissing();
                setIsABKeyRuning(false);
                Log.i("ABKeySettingActivity", "no on key");
            }
            Log.i("ABKeySettingActivity", "other the resultcode is " + resultCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.abkey_settings);

        String path = getIntent().getExtras().getString("abkey_key", "");
        AKey akey = AKeyManager.getInstance().getAKey(path);
        if (isValidAKey(akey)) {
            abKey = (ABKey) akey;
            Log.d("ABKeySettingActivity", "ABKey path is " + path);
            setIsABKeyRuning(true);

            init();
            firmwareRequest = new FirmwareVersionRequest();
            firmwareRequest.setModule("mcu");

            dialogs = new SparseArray<>();
            registerActionReceiver();
            registerKeyListeners();
            startBatteryIfBound();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        clearBatteryLevel();
        stopBatteryThread();
        unregisterActionReceiver();
        dismissAllDialogs();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshView();
        finishIfAKeyMissing();
        setIsABKeyRuning(false);
    }

    public synchronized void setIsABKeyRuning(boolean running) {
        this.running = running;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * broadcast receiver
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // The init-update action re-reads the key and repaints. The Bluetooth-close action
        // finishes the screen, and any other action is only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_UPDATE_BINDED_INIT.equals(action)) {
                Log.i("ABKeySettingActivity","ACTION_UPDATE_BINDED_INIT");
                refreshAKeyReference();
                refreshView();
            } else if (ActionConstants.abkeyBluetoothCloseAction.equals(action)) {
                finish();
            } else {
                Log.i("ABKeySettingActivity","rec other broadcast action :"+action);
            }
        }
    };

    /**
     * Maps a reconnection exception to handleDisconnect type 0 and a disconnect to type 1.
     */
    private class ABKeyListener extends BaseABKey.ABKeyListener {

        @Override
        public void onException() {
            handleDisconnect(0);
        }

        @Override
        public void onDisconnected() {
            handleDisconnect(1);
        }
    }
}
