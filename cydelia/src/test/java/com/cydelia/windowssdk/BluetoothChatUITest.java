/*
 * Drives a fresh BluetoothChatUI per test through its buttons on an emulated Bluetooth adapter.
 * Each test checks the text a press adds to the window's log, the UUID the SDK ends up with, the
 * address a QR dialog encodes, or the system tray's icon count.
 */
package com.cydelia.windowssdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.SystemTray;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.bluetooth.LocalDevice;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

class BluetoothChatUITest {
    private BluetoothChatUI ui;

    @BeforeAll
    static void adapter() throws Exception {
        // Set up once for the class, before any window touches Bluetooth; Peers starts the
        // emulator only on its first call.
        Peers.emulateAdapter();
    }

    @BeforeEach
    void open() throws Exception {
        // Built on the event thread and awaited, so ui is assigned before each test runs.
        SwingUtilities.invokeAndWait(() -> ui = new BluetoothChatUI());
    }

    @AfterEach
    void close() {
        ui.dispose();
    }

    @Test
    void setUuidTakesOnlyHex() throws Exception {
        JTextField uuidField = Peers.find(ui, JTextField.class).get(0);
        uuidField.setText("not-a-uuid");
        // A new window's log is empty, so the whole text is just this one line.
        assertEquals("Invalid UUID format.\n", press("Set UUID"));
        uuidField.setText("1111aaaa2222bbbb3333cccc4444dddd");
        // endsWith because the rejection line from the first press stays above this one.
        assertTrue(press("Set UUID").endsWith("UUID set to: 1111aaaa2222bbbb3333cccc4444dddd\n"));
        assertEquals("1111aaaa2222bbbb3333cccc4444dddd", ui.ircSdk.bluetoothUuid.toString());
    }

    @Test
    void checkBluetoothAndAddressReadTheLocalDevice() throws Exception {
        assertEquals("Bluetooth available: true\n", press("Check Bluetooth on/off"));
        assertTrue(press("Show bluetooth macaddress")
                .endsWith("QR Code displayed." + LocalDevice.getLocalDevice().getBluetoothAddress() + "\n"));
    }

    @Test
    void qrCodeHoldsTheAddress() throws Exception {
        // The click is queued rather than awaited, leaving the test thread free to look for the
        // dialog it opens.
        SwingUtilities.invokeLater(() -> Peers.button(ui, "Show bluetooth QrCode").doClick());
        JDialog dialog = null;
        // Polls for any showing JDialog up to 50 times, 100 ms apart, about five seconds in all.
        for (int i = 0; dialog == null && i < 50; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    dialog = (JDialog) window;
                }
            }
        }
        ImageIcon qr = null;
        for (JLabel label : Peers.find(dialog, JLabel.class)) {
            // The QR code is told apart from the other labels by an image icon exactly 200 pixels
            // wide.
            if (label.getIcon() instanceof ImageIcon && label.getIcon().getIconWidth() == 200) {
                qr = (ImageIcon) label.getIcon();
            }
        }
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource((BufferedImage) qr.getImage())))).getText();
        // Closed before the assertion so a mismatch still leaves no dialog on screen.
        dialog.dispose();
        assertEquals(LocalDevice.getLocalDevice().getBluetoothAddress(), text);
    }

    @Test
    void trayButtonShowsThenHidesTheIcon() throws Exception {
        assertEquals("Tray icon shown.\n", press("Show/Hide Tray Icon"));
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        assertTrue(press("Show/Hide Tray Icon").endsWith("Tray icon hidden.\n"));
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
    }

    private String press(String label) throws Exception {
        return Peers.press(ui, label);
    }
}
