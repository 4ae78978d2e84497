package com.cydelia.windowssdk;

public interface BluetoothListener {
    /**
     * Called with data received over the Bluetooth connection, passed as a string.
     */
    void onBluetoothDataReceived(String data);

    /**
     * Called when a Bluetooth device is connected.
     * @param deviceName Name of the connected device.
     */
    void onBluetoothConnected(String deviceName);

    /**
     * Called when a Bluetooth device is disconnected.
     * @param deviceName Name of the disconnected device.
     */
    void onBluetoothDisconnected(String deviceName);
}
