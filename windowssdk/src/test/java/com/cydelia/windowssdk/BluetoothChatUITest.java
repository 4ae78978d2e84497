/*
 * Checks that this window's Set UUID button logs a rejection for text that is not a hex UUID.
 */
package com.cydelia.windowssdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BluetoothChatUITest {

    @Test
    void setUuidRejectsNonHex() throws Exception {
        // A one-element array lets the event-thread lambda hand the new window back to the test.
        BluetoothChatUI[] ui = new BluetoothChatUI[1];
        SwingUtilities.invokeAndWait(() -> ui[0] = new BluetoothChatUI());
        Peers.find(ui[0], JTextField.class).get(0).setText("not-a-uuid");
        assertEquals("Invalid UUID format.\n", Peers.press(ui[0], "Set UUID"));
        ui[0].dispose();
    }
}
