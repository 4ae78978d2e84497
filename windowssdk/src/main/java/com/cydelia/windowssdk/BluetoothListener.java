/*
 * Callback for each chunk of text the Bluetooth server reads from a client.
 */
package com.cydelia.windowssdk;

public interface BluetoothListener {
       void onBluetoothDataReceived(String data);
}
