package ak.im.module

/**
 * A device kind a protected file may be opened on: the name shown and the device's name.
 */
class DLPDevicesInfo(val showName: String, val deviceName: String)
