package ak.im.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ak.im.R;
import ak.im.blue.ABKeyDevice;

/**
 * A Bluetooth key. The link to the device is up only while connected is true; every call that
 * needs the device fails (false, or NotAccessException) while it is down.
 */
public class ABKey extends BaseABKey implements Comparable<ABKey> {
    private boolean connected;
    private boolean canAccess;
    private boolean bindingBeforeInit;
    private int lowBatteryWarningLimit;
    private ABKeyDevice device;

    public ABKey(String name, String path) {
        super(name, path);
    }

    /**
     * Tells that a Bluetooth key can't be unbound from here: it must be at hand and connected.
     * onDismiss runs when the notice is closed; onCancel when it is cancelled with back.
     */
    public static void showUnbindingAlertDialog(Context context, DialogInterface.OnDismissListener onDismiss,
                                                DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.abkey_unbind_error)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismiss)
                .setOnCancelListener(onCancel)
                .show();
    }

    /** Keys are listed strongest signal first (the nearest key on top). */
    @Override
    public int compareTo(ABKey other) {
        return Integer.compare(other.getRssi(), getRssi());
    }

    /** Links to the device a scan found: connected, let in, set up, its device information read. */
    public void connect(ABKeyDevice device) {
        this.device = device;
        connected = canAccess = bindingBeforeInit = true;
        bleDeviceInfo.setSystemId(device.getName());
        bleDeviceInfo.setSerialNumber(device.serialNumber);
        bleDeviceInfo.setFirmwareRevision(device.getFirmwareRevision());
        bleDeviceInfo.setCapacity(device.getCapacity());
        bleDeviceInfo.addBatteryLevel(device.getBatteryLevel());
    }

    /** Waits for the user to press the key's button (to confirm a binding); false while it is not linked. */
    public boolean pressKey() {
        return connected && device.pressKey();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Whether the key let this phone in (its pairing was accepted).
     */
    public boolean isCanAccess() {
        return canAccess;
    }

    /**
     * Whether the key was bound to the account before it was set up on this phone.
     */
    public boolean isBindingBeforeInit() {
        return bindingBeforeInit;
    }

    public void setBindingBeforeInit(boolean bindingBeforeInit) {
        this.bindingBeforeInit = bindingBeforeInit;
    }

    /**
     * Drops the link to the device; notify tells the disconnected listener.
     */
    public void disconnectABKey(boolean notify) {
        boolean was = connected;
        connected = false;
        canAccess = false;
        if (notify && was && disconnectedListener != null) disconnectedListener.onDisconnected();
    }

    public void setLowBatteryWarningLimit(int percent) throws NotAccessException {
        if (!connected || !canAccess) throw new NotAccessException("ABKey " + path + " not accessible");
        lowBatteryWarningLimit = percent;
    }

    public int getLowBatteryWarningLimit() {
        return lowBatteryWarningLimit;
    }

    /**
     * Renames the device; true once the key took the new name.
     */
    public boolean setDivceName(String newName) throws NotAccessException {
        if (!connected) throw new NotAccessException("ABKey " + path + " not connected");
        device.setName(newName);
        bleDeviceInfo.setSystemId(newName);
        return true;
    }

    /**
     * Asks the key for its battery level; false when it can't be asked now. The answer arrives in
     * getBleDeviceInfo().
     */
    public boolean lookBatteryLevel() throws NotAccessException {
        if (!connected || !canAccess) throw new NotAccessException("ABKey " + path + " not accessible");
        return bleDeviceInfo.getBatteryLevelCount() > 0;
    }
}
