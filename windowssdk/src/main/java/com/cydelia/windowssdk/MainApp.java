/*
 * Entry point; it only opens the Bluetooth and WebSocket control window.
 */
package com.cydelia.windowssdk;

public class MainApp {
    public static void main(String[] args) {
        // Launch the UI
        BluetoothChatUI.launchUI();
    }
}
