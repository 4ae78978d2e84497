/*
 * Bridges one Bluetooth serial (btspp) link and a local WebSocket server, passing text lines
 * between them and reporting events to optional listeners. One shared instance holds all the
 * state: the Bluetooth UUID, the WebSocket host and port, the current Bluetooth streams, the
 * server object and the two forwarding flags. startBluetoothServer runs an accept-and-read loop on
 * its own thread and sends each line it reads to every WebSocket client. The inner server class
 * writes each WebSocket message to the Bluetooth output stream and echoes it to its sender. The
 * host and port apply from the next WebSocket start, and the UUID from the next accept cycle.
 */
package com.cydelia.windowssdk;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class IrcSdk {
    private BluetoothListener bluetoothListener;
    // Singleton pattern for easy usage
    private static IrcSdk instance;
    private StreamConnectionNotifier btNotifier;
    /**
     * Sends to each open client and returns true if at least one send did not throw. It returns
     * false when no server was started or no client is connected, and a failure on a single client
     * is printed and skipped.
     */
    public boolean sendMessageToWebSocketClients(String message) {
        if (wsServer == null || wsServer.getConnections().isEmpty()) {
            System.out.println("No WebSocket clients connected or server not running.");
            return false;
        }

        boolean atLeastOneSuccess = false;
        for (WebSocket socket : wsServer.getConnections()) {
            try {
                socket.send(message);
                atLeastOneSuccess = true;
            } catch (Exception e) {
                System.out.println("Failed to send to WebSocket: " + e.getMessage());
            }
        }
        return atLeastOneSuccess;
    }
    public boolean sendMessageToBluetooth(String message) {
        // Null until the server loop opens the output stream of an accepted client.
        if (btOutputStream == null) {
            System.out.println("Bluetooth is not connected.");
            return false;
        }

        try {
            // The newline ends the message, matching the line-by-line reading this class's receive
            // loop uses; getBytes uses the platform default charset.
            btOutputStream.write((message + "\n").getBytes());
            btOutputStream.flush();
            return true;
        } catch (IOException e) {
            System.out.println("Failed to send to Bluetooth: " + e.getMessage());
            return false;
        }
    }

    public void setBluetoothListener(BluetoothListener listener) {
        this.bluetoothListener = listener;
    }
    /**
     * Shared by the Bluetooth thread, the WebSocket server's thread and callers of
     * sendMessageToBluetooth, which all write to the same stream.
     */
    private OutputStream btOutputStream = null;
    private InputStream btInputStream;
    private StreamConnection btConnection;

    /**
     * Both forwarding directions start on; setForwardingOptions changes them.
     */
    private boolean forwardBluetoothToSocket = true;
    private boolean forwardSocketToBluetooth = true;

    /**
     * This is volatile because the background Bluetooth thread reads it on each pass while start
     * and stop write it from other threads.
     */
    private volatile boolean keepBluetoothRunning = true;
    private WebSocketListener webSocketListener;
    private IrcSdk() {
        // Private constructor
    }

    /**
     * Creates the single instance on first use; synchronized so two first calls from different
     * threads cannot each create one.
     */
    public static synchronized IrcSdk getInstance() {
        if (instance == null) {
            instance = new IrcSdk();
        }
        return instance;
    }

    /**
     * false marks a full-length UUID rather than a short one. The server loop puts this value into
     * its btspp URL.
     */
    UUID bluetoothUuid = new UUID("134acf506bc840df83ba41cff4835831", false); // Default
    private IrcWebSocketServer wsServer;

    /**
     * Host and port the WebSocket server binds to, both changed by setSocketUrl.
     */
    private String wsUrl = "localhost";
    private int wsPort = 8887;

    // Optionally let user set Bluetooth UUID manually
    public void setBluetoothUuid(String uuid) {
        // Throws if the text is not a valid UUID string.
        bluetoothUuid = new UUID(uuid, false);
    }
    public void setWebSocketListener(WebSocketListener listener) {
        this.webSocketListener = listener;
    }
    public void setSocketUrl(String url) {
        // url like "ws://localhost:8887"
        if (url.startsWith("ws://")) {
            url = url.substring("ws://".length());
        }
        if (url.contains(":")) {
            String[] parts = url.split("\\:");
            this.wsUrl = parts[0];
            this.wsPort = Integer.parseInt(parts[1].split("/")[0]); // drops any path after the port
        }
    }
    public void setForwardingOptions(boolean btToSocket, boolean socketToBt) {
        this.forwardBluetoothToSocket = btToSocket;
        this.forwardSocketToBluetooth = socketToBt;
    }
    /**
     * Checks if Bluetooth service is available and running.
     * @return true if Bluetooth is enabled, false otherwise.
     */
    public boolean checkBluetoothStatus() {
        try {
            LocalDevice local = LocalDevice.getLocalDevice(); // Throws exception if Bluetooth is off
            return local != null;
        } catch (BluetoothStateException e) {
            return false;
        }
    }
    /**
     * Gets the local Bluetooth device's MAC address.
     * @return Bluetooth MAC address as a String.
     */
    public String getBluetoothAddress() {
        try {
            // Returns null instead of throwing when the local stack is unavailable; showQrCode
            // encodes whatever this returns.
            LocalDevice local = LocalDevice.getLocalDevice();
            return local.getBluetoothAddress();
        } catch (BluetoothStateException e) {
            return null;
        }
    }
    public void startBluetoothServer() {
        // Each call clears the stop flag and starts a new thread. That thread serves one client at
        // a time, then advertises again, until the flag is cleared.
        keepBluetoothRunning = true;

        Thread btThread = new Thread(() -> {
            while (keepBluetoothRunning) {
                try {
                    // Throws BluetoothStateException when the stack is unavailable, which sends
                    // this pass to the catch to wait two seconds and retry.
                    LocalDevice.getLocalDevice();

                    // Close previous connections
                    if (btOutputStream != null) {
                        // Streams and the notifier left from the previous client are closed first,
                        // so each pass starts with one fresh notifier.
                        try { btOutputStream.close(); } catch (IOException ignore) {}
                        btOutputStream = null;
                    }

                    if (btNotifier != null) {
                        try { btNotifier.close(); } catch (IOException ignore) {}
                        btNotifier = null;
                    }

                    // Create new connection
                    String url = "btspp://localhost:" + bluetoothUuid + ";name=DesktopServer;authenticate=true;encrypt=true;";
                    // A server-form btspp URL with this UUID, requiring authentication and
                    // encryption, opens a StreamConnectionNotifier, which is why the cast holds.
                    btNotifier = (StreamConnectionNotifier) Connector.open(url);

                    System.out.println("Bluetooth Server started. Waiting for client...");
                    // Blocks until a client connects or the notifier is closed; closing it is how
                    // stopBluetoothServer breaks this wait.
                    StreamConnection conn = btNotifier.acceptAndOpen();
                    btConnection = conn;

                    RemoteDevice remoteDevice = RemoteDevice.getRemoteDevice(conn);
                    // false asks for the cached friendly name instead of querying the remote
                    // device again.
                    String deviceName = remoteDevice.getFriendlyName(false);
                    System.out.println("Connected to: " + deviceName);

                    // 🔔 Notify Bluetooth connected
                    if (bluetoothListener != null) {
                        bluetoothListener.onBluetoothConnected(deviceName);
                    }

                    InputStream in = conn.openInputStream();
                    btInputStream = in;
                    // Stored in the field only after the connected callback, and from then on
                    // sendMessageToBluetooth and socket forwarding can write to this client.
                    btOutputStream = conn.openOutputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String receivedMessage;

                    // readLine returns null when the client closes the link, which ends this inner
                    // loop; a broken link throws instead and goes to the catch.
                    while ((receivedMessage = reader.readLine()) != null) {
                        LogWindow.getInstance().appendLog("Received from Bluetooth startListening: " + receivedMessage);

                        // 🔔 Message callback
                        if (bluetoothListener != null) {
                            bluetoothListener.onBluetoothDataReceived(receivedMessage);
                        }

                        // Each line goes to every connected WebSocket client with a prefix marking
                        // its source. With forwarding off or no clients it is only passed to the
                        // listener and printed.
                        if (forwardBluetoothToSocket && wsServer != null && !wsServer.getConnections().isEmpty()) {
                            for (WebSocket socket : wsServer.getConnections()) {
                                socket.send("[From Bluetooth] " + receivedMessage);
                            }
                        } else {
                            System.out.println("WebSocket not running or disabled.");
                        }
                    }

                    // Client disconnected
                    if (bluetoothListener != null) {
                        bluetoothListener.onBluetoothDisconnected(deviceName);
                    }

                    // After a clean disconnect the streams and connection are closed here, and the
                    // outer loop then opens a new notifier for the next client.
                    in.close();
                    btOutputStream.close();
                    conn.close();

                    System.out.println("Bluetooth disconnected. Restarting...");
                } catch (Exception e) {
                    // On any failure the notifier, input and connection are closed best-effort
                    // before the two-second pause and retry.
                    try { if (btNotifier != null) btNotifier.close(); } catch (IOException ignore) {}
                    try {
                        if (btInputStream != null) btInputStream.close();
                        if (btConnection != null) btConnection.close();
                    } catch (IOException ignore) {}
                    System.out.println("Bluetooth Error: " + e.getMessage());

                    // Retry after error
                    try { Thread.sleep(2000); } catch (InterruptedException ignore) {}
                }
            }
        });

        btThread.start();
    }
    public void stopBluetoothServer() {
        // Clearing the flag alone would not end a thread blocked in acceptAndOpen or readLine.
        // Closing the notifier and streams makes those calls fail, so the loop reaches its flag
        // check.
        keepBluetoothRunning = false;

        try {
            if (btNotifier != null) {
                btNotifier.close(); // This will stop accepting new connections
            }

            if (btOutputStream != null) {
                btOutputStream.close(); // Just in case it's still open
            }

            if (btInputStream != null) {
                btInputStream.close(); // With the connection, drops a connected device
            }

            if (btConnection != null) {
                btConnection.close();
            }

            System.out.println("Bluetooth Server stopped.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void startWebSocketServer() {
        // Each call builds a new server with the current host and port and replaces the reference
        // to any earlier one. start runs the server on its own thread and returns at once.
        wsServer = new IrcWebSocketServer(new InetSocketAddress(wsUrl, wsPort));
        wsServer.setReuseAddr(true); // a restart on the same port must not wait out the last connections
        wsServer.start();
        System.out.println("WebSocket server started on ws://"+ wsUrl +":"+ wsPort);
    }
    public void stopWebSocketServer() {
        if (wsServer != null) {
            try {
                // The stopped callback is called here after stop returns, not by the server, and
                // it is skipped if stop throws.
                wsServer.stop();
                System.out.println("WebSocket server stopped.");
                if (webSocketListener != null) {
                    webSocketListener.webserverStopped();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void showQrCode() {
        try {
            String data = getBluetoothAddress();
            // Encodes the local address string as a 200 by 200 pixel QR matrix; any exception is
            // only printed.
            BitMatrix matrix = new MultiFormatWriter().encode(data, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage qrImage = MatrixToImageWriter.toBufferedImage(matrix);

            // Show QR Code in a dialog
            ImageIcon icon = new ImageIcon(qrImage);
            // The dialog is modal with no parent, so the calling thread waits until the user
            // closes it.
            JOptionPane.showMessageDialog(null, icon, "QR Code", JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * This is an inner class, not static, so its callbacks can reach the SDK's listener, flags and
     * Bluetooth stream directly.
     */
    private class IrcWebSocketServer extends WebSocketServer {
        public IrcWebSocketServer(InetSocketAddress addr) {
            super(addr);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            System.out.println("WebSocket Client connected: " + conn.getRemoteSocketAddress());
            if (webSocketListener != null) {
                webSocketListener.onWebSocketConnected(conn.getRemoteSocketAddress().toString());
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            System.out.println("WebSocket Client disconnected: " + conn.getRemoteSocketAddress());
            if (webSocketListener != null) {
                webSocketListener.onWebSocketDisconnected(conn.getRemoteSocketAddress().toString());
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // For each message the listener runs first, then the message is forwarded to Bluetooth
            // if forwarding is on and a stream exists, then it is echoed to the sending client
            // only.
            System.out.println("WebSocket Received: " + message);

            if (webSocketListener != null) {
                webSocketListener.onWebSocketDataReceived(message);
            }

            if (forwardSocketToBluetooth && btOutputStream != null) {
                try {
                    // Uses the same line framing as the other direction: a source prefix, the text
                    // and a newline.
                    btOutputStream.write(("[From WebSocket] " + message + "\n").getBytes());
                    btOutputStream.flush();
                } catch (IOException e) {
                    System.out.println("Send to Bluetooth failed: " + e.getMessage());
                }
            }

            // Echo back to sender
            conn.send("Echo: " + message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.out.println("WebSocket Error: " + ex.getMessage());
            if (webSocketListener != null) {
                webSocketListener.onError(ex.getMessage());
            }
        }

        @Override
        public void onStart() {
            // Runs on the server's thread once it is listening, so webServerStarted signals that
            // binding succeeded.
            if (webSocketListener != null) {
                webSocketListener.webServerStarted();
            }
            System.out.println("WebSocket Server started successfully.");
        }
    }

}
