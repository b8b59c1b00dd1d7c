/*
 * Wraps one Android BluetoothDevice reference in a read-only property; no logic of its own.
 */
package ak.im.event

import android.bluetooth.BluetoothDevice

class DeviceHolder(val device: BluetoothDevice)
