/*
 * Stand-in for RxBluetooth (com.github.ivbaranov.rxbluetooth, not served on Maven Central): the
 * device's Bluetooth adapter. Written from the callers in this project.
 */
package com.github.ivbaranov.rxbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class RxBluetooth {
    private final BluetoothAdapter adapter;

    public RxBluetooth(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** False when the device has no Bluetooth. */
    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean cancelDiscovery() {
        return adapter != null && adapter.cancelDiscovery();
    }
}
