/*
 * Builds a Swing window whose left column of fields and buttons drives the shared IrcSdk instance,
 * and whose right pane logs results and incoming traffic. Each button handler calls one or two SDK
 * methods and reports through appendLog. The start handlers also register listeners, so Bluetooth
 * data and WebSocket events that arrive on background threads reach the same log. The UUID and
 * WebSocket address are edited in text fields and reach the SDK only when their Set buttons are
 * pressed. They then apply the next time the SDK opens a server with them.
 */
package com.cydelia.windowssdk;

import java.awt.BorderLayout;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.bluetooth.UUID;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class BluetoothChatUI extends JFrame {
   private JTextArea logArea;
    /**
     * Null means no icon is in the system tray, which lets one button both add and remove it.
     */
    private TrayIcon trayIcon;
    /**
     * The process-wide singleton, so settings made here are also seen by any other caller of
     * IrcSdk.getInstance.
     */
    IrcSdk ircSdk;

    public BluetoothChatUI() {
         this.ircSdk = IrcSdk.getInstance();
        setTitle("Bluetooth + WebSocket UI");
        setSize(800, 500);
        // EXIT_ON_CLOSE ends the JVM through System.exit, which also stops the Bluetooth thread
        // and the WebSocket server.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        // Create log area for output
        logArea = new JTextArea();
        logArea.setEditable(false);
        JScrollPane logScroll = new JScrollPane(logArea);

        // Create control panel
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // UUID input
        JTextField uuidField = new JTextField("134acf506bc840df83ba41cff4835831");
        // Both defaults equal IrcSdk's initial UUID and host/port, so pressing a Set button
        // without editing leaves the SDK unchanged.
        JTextField socketUrlField = new JTextField("ws://localhost:8887");

        // Buttons
        JButton checkBtBtn = new JButton("Check Bluetooth on/off");
        JButton showBtAddress = new JButton("Show bluetooth macaddress");
        JButton showBtQrcode = new JButton("Show bluetooth QrCode");
        JButton setUuidBtn = new JButton("Set UUID");
        JButton startBtBtn = new JButton("Start Bluetooth Server");
        JButton stopBtBtn = new JButton("Stop Bluetooth Server");
        JButton startSocketBtn = new JButton("Start WebSocket");
        JButton stopSocketBtn = new JButton("Stop WebSocket");
        JButton setSocketUrlBtn = new JButton("Set Socket URL");
        JButton toggleTrayBtn = new JButton("Show/Hide Tray Icon");

        // Add components to panel
        controlPanel.add(new JLabel("Bluetooth UUID:"));
        controlPanel.add(uuidField);
        controlPanel.add(setUuidBtn);
        controlPanel.add(Box.createVerticalStrut(10));
        controlPanel.add(checkBtBtn);
        controlPanel.add(showBtAddress);
        controlPanel.add(showBtQrcode);
        controlPanel.add(startBtBtn);
        controlPanel.add(stopBtBtn);
        controlPanel.add(Box.createVerticalStrut(20));
        controlPanel.add(new JLabel("WebSocket URL:"));
        controlPanel.add(socketUrlField);
        controlPanel.add(setSocketUrlBtn);
        controlPanel.add(startSocketBtn);
        controlPanel.add(stopSocketBtn);
        controlPanel.add(toggleTrayBtn);

        // Layout split pane
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, controlPanel, logScroll);
        // Gives the control column an initial width of 300 pixels; the log pane takes the rest of
        // the 800-pixel window.
        splitPane.setDividerLocation(300);
        add(splitPane, BorderLayout.CENTER);

                checkBtBtn.addActionListener((ActionEvent e) ->{
                    // True only when the local Bluetooth stack could be obtained.
                    boolean available = ircSdk.checkBluetoothStatus();
                    appendLog("Bluetooth available: " + available);
                });
         showBtAddress.addActionListener((ActionEvent e) ->{
             // Null when the Bluetooth stack is unavailable, and it is then appended as the text
             // "null".
             String bluetooth = ircSdk.getBluetoothAddress();
             appendLog("QR Code displayed." + bluetooth);
         });
         showBtQrcode.addActionListener((ActionEvent e) ->{
             // Opens a modal dialog with a null parent, so this handler does not return until the
             // dialog is closed.
             ircSdk.showQrCode();
         });
        setUuidBtn.addActionListener((ActionEvent e) ->{
            try {
                // False selects the 128-bit form, so the text must be exactly 32 hex digits with
                // no dashes or "0x". Any other text throws, the catch logs it, and the SDK keeps
                // its previous UUID.
                UUID newUuid =new  UUID(uuidField.getText(), false);
                appendLog("UUID set to: " + uuidField.getText());
                // toString yields the hex digits again, and IrcSdk re-parses them. The running
                // accept loop builds its service URL on each pass, so the new UUID is used after
                // the current client disconnects.
                ircSdk.setBluetoothUuid(newUuid.toString());
            } catch (Exception ex) {
                appendLog("Invalid UUID format.");
            }
        });
        startBtBtn.addActionListener((ActionEvent e) ->{
            try {

                // Only starts the accept loop on a new thread and returns. The log line below
                // therefore means the thread was launched, not that a client connected, and the
                // loop's own errors go to stdout instead of this catch.
                ircSdk.startBluetoothServer();
                // Replaces any earlier listener. The callback runs on the Bluetooth reader thread,
                // which is why logging goes through appendLog.
                ircSdk.setBluetoothListener(new BluetoothListener() {
                    @Override
                    public void onBluetoothDataReceived(String data) {
                       appendLog("onBluetoothDataReceived: " + data);
                    }
                });
                appendLog("Bluetooth server started.");
            } catch (Exception ex) {
                appendLog("Bluetooth error: " + ex.getMessage());
            }
        });
        stopBtBtn.addActionListener((ActionEvent e) ->{
            try {
                // Closing the notifier and streams makes a blocked accept or read throw, so the
                // loop sees its stop flag and ends.
                ircSdk.stopBluetoothServer();

                appendLog("Bluetooth server stopped.");
            } catch (Exception ex) {
                appendLog("Bluetooth error: " + ex.getMessage());
            }
        });

        startSocketBtn.addActionListener((ActionEvent e) ->{
            try {
                    // Each press creates and binds a new server on the host and port currently
                    // stored in the SDK.
                    ircSdk.startWebSocketServer();
                    // Connection, message and error callbacks run on the WebSocket library's
                    // threads. webserverStopped is called from stopWebSocketServer on the caller's
                    // thread.
                    ircSdk.setWebSocketListener(new WebSocketListener() {
                        @Override
                        public void onWebSocketDataReceived(String data) {
                         appendLog("socket bluetooth received:" + data);
                        }

                        @Override
                        public void onError(String errorMessage) {
                         appendLog("socket bluetooth onError:" + errorMessage);
                        }

                        @Override
                        public void onWebSocketConnected(String remoteAddress) {
                         appendLog("socket bluetooth onWebSocketConnected:" + remoteAddress);
                        }

                        @Override
                        public void onWebSocketDisconnected(String remoteAddress) {
                         appendLog("socket bluetooth onWebSocketDisconnected:" + remoteAddress);
                        }

                        @Override
                        public void webServerStarted() {
                          appendLog("socket bluetooth webServerStarted:");
                        }

                        @Override
                        public void webserverStopped() {
                         appendLog("socket bluetooth webserverStopped:");
                        }
                    });
            } catch (Exception ex) {
                appendLog("WebSocket error: " + ex.getMessage());
            }
        });

        stopSocketBtn.addActionListener((ActionEvent e) ->{
            try {

                // On success nothing is logged here; the listener's webserverStopped callback
                // writes the log line.
                ircSdk.stopWebSocketServer();
            } catch (Exception ex) {
              appendLog("Error stopping WebSocket: " + ex.getMessage());
            }
        });

       setSocketUrlBtn.addActionListener((ActionEvent e) -> {
           // Stops the running server so the next Start binds the new address; this handler does
           // not start it again.
           ircSdk.stopWebSocketServer();
           ircSdk.setSocketUrl(socketUrlField.getText());
           appendLog("Manual WebSocket URL set to: " + socketUrlField.getText());
       });

        toggleTrayBtn.addActionListener((ActionEvent e) ->{
            try {
                // Throws UnsupportedOperationException on platforms without a tray, and the catch
                // below logs that.
                SystemTray tray = SystemTray.getSystemTray();
                if (trayIcon == null) {
                    // A fresh TYPE_INT_RGB image has all pixels zero, so the icon is a plain black
                    // 16x16 square labelled with the window title.
                    trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), getTitle());
                    tray.add(trayIcon);
                    appendLog("Tray icon shown.");
                } else {
                    tray.remove(trayIcon);
                    trayIcon = null;
                    appendLog("Tray icon hidden.");
                }
            } catch (Exception ex) {
                appendLog("Tray error: " + ex.getMessage());
            }
        });
    }

    /**
     * Called from the Bluetooth and WebSocket threads as well as the event thread. invokeLater
     * queues each append on the Swing event thread, in the order of the calls.
     */
    private void appendLog(String message) {
        SwingUtilities.invokeLater(() -> logArea.append(message + "\n"));
    }

    /**
     * Creates and shows the window on the Swing event thread and returns without waiting for it.
     */
    public static void launchUI() {
        SwingUtilities.invokeLater(() -> {
            BluetoothChatUI ui = new BluetoothChatUI();

            ui.setVisible(true);

        });
    }
}
