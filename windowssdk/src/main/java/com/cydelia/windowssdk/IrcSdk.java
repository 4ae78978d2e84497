/*
 * Bridges one Bluetooth serial-port (btspp) client and any number of WebSocket clients through a
 * process-wide singleton. A background thread accepts Bluetooth connections in a loop, reads text
 * chunks from them, and passes each chunk to a listener and to every WebSocket client. The inner
 * WebSocket server passes incoming messages to its listener, writes them to the current Bluetooth
 * output stream and echoes them back. The threads share state through fields: the current
 * Bluetooth streams, the server instance, the forwarding flags and the listeners. The UUID and
 * host/port should be set before the matching server is started.
 */
package com.cydelia.windowssdk;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.java_websocket.WebSocket;

public class IrcSdk {
    private BluetoothListener bluetoothListener;


    private static IrcSdk instance = null;

     /**
      * Lazy creation under the class lock, so concurrent first calls still get a single instance.
      */
     public static synchronized IrcSdk getInstance() {
        if (instance == null) {
            instance = new IrcSdk();
        }
        return instance;
    }
    private IrcSdk() {}

    /**
     * Returns true if at least one send did not throw. For example, with three clients where one
     * send throws, it logs that failure and returns true. It returns false when there is no server
     * or no connected client.
     */
    public boolean sendMessageToWebSocketClients(String message) {
        if (wsServer != null && !wsServer.getConnections().isEmpty()) {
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
        } else {
            System.out.println("No WebSocket clients connected or server not running.");
            return false;
        }
    }
    /**
     * Writes to the stream of the most recently accepted Bluetooth client and encodes the text
     * with the platform default charset. Returns false until a client has connected.
     */
    public boolean sendMessageToBluetooth(String message) {
        if (btOutputStream != null) {
            try {
                btOutputStream.write(message.getBytes());
                btOutputStream.flush();
                return true;
            } catch (IOException e) {
                System.out.println("Failed to send to Bluetooth: " + e.getMessage());
                return false;
            }
        } else {
            System.out.println("Bluetooth is not connected.");
            return false;
        }
    }

    public void setBluetoothListener(BluetoothListener listener) {
        this.bluetoothListener = listener;
    }
    private StreamConnectionNotifier btNotifier;
    private OutputStream btOutputStream = null;
    private InputStream btInputStream;
    private StreamConnection btConnection;
    private boolean forwardBluetoothToSocket = true;
    private boolean forwardSocketToBluetooth = true;
    /**
     * Volatile so that stopBluetoothServer, called on another thread, is seen by the accept loop's
     * condition.
     */
    private volatile boolean keepBluetoothRunning = true;
    private WebSocketListener webSocketListener;
    /**
     * Read again each time the accept loop builds its URL, so a change applies to the next service
     * that is opened.
     */
    UUID bluetoothUuid = new UUID("134acf506bc840df83ba41cff4835831", false);
    private IrcWebSocketServer wsServer;
    private String wsUrl = "localhost";
    private int wsPort = 8887;

    public void setBluetoothUuid(String uuid) {
        this.bluetoothUuid = new UUID(uuid, false);
    }

    public void setWebSocketListener(WebSocketListener listener) {
        this.webSocketListener = listener;
    }

    public void setSocketUrl(String url) {

       // Drop a scheme such as "ws://" so only host:port remains
       if (url.contains("://")) {
           url = url.substring(url.indexOf("://") + 3);
       }
       if (url.contains(":")) {
           String[] parts = url.split(":");
           wsUrl = parts[0];
               wsPort = Integer.parseInt(parts[1].split("/")[0]); // drops any path after the port
       }
   }
    /**
     * Both flags default to true. btToSocket gates the Bluetooth-to-WebSocket relay in the accept
     * loop, and socketToBt gates the relay in onMessage.
     */
    public void setForwardingOptions(boolean btToSocket, boolean socketToBt) {
        forwardBluetoothToSocket = btToSocket;
        forwardSocketToBluetooth = socketToBt;
    }
    public boolean checkBluetoothStatus() {
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            // getLocalDevice throws BluetoothStateException when the stack cannot start, and that
            // case is reported as false.
            return local != null;
        } catch (BluetoothStateException e) {
            return false;
        }
    }
    public String getBluetoothAddress() {
       try {
           LocalDevice local = LocalDevice.getLocalDevice();
           return local.getBluetoothAddress();
       } catch (BluetoothStateException e) {
           return null;
       }
   }
    /**
     * Each call sets the flag and starts a new accept thread. Only the loop condition ends a
     * thread, so it keeps running until stopBluetoothServer clears the flag.
     */
    public void startBluetoothServer() {
        keepBluetoothRunning = true;

        new Thread(() -> {
            while (keepBluetoothRunning) {
                try {
                    LocalDevice local = LocalDevice.getLocalDevice();
                    // GIAC makes the device generally discoverable, so clients can find it without
                    // pairing mode.
                    local.setDiscoverable(DiscoveryAgent.GIAC);

                    String url = "btspp://localhost:" + bluetoothUuid +
                            ";name=DesktopServer;authenticate=true;encrypt=true;";

                    if (btNotifier != null) btNotifier.close(); // the last session's service
                    btNotifier = (StreamConnectionNotifier) Connector.open(url);

                    System.out.println("Bluetooth Server started. Waiting for client...");
                    // Blocks until a client connects or the notifier is closed. The connection and
                    // streams are then stored in fields so the send methods, onMessage and stop
                    // can reach them.
                    StreamConnection conn = btNotifier.acceptAndOpen(); // blocking call
                    btConnection = conn;

                    InputStream in = conn.openInputStream();
                    btInputStream = in;
                    btOutputStream = conn.openOutputStream();

                    byte[] buffer = new byte[1024];
                    int len;
                    // Each read returns whatever bytes have arrived, up to 1024. One chunk may
                    // hold part of a sender's write or several writes, and a multi-byte character
                    // split across chunks decodes wrongly. A return of -1 means the client closed,
                    // and the outer loop then waits for a new client.
                    while ((len = in.read(buffer)) != -1) {
                        String msg = new String(buffer, 0, len);
                        System.out.println("Bluetooth Received: " + msg);
                        if (bluetoothListener != null) {
                            bluetoothListener.onBluetoothDataReceived(msg);
                        }

                        if (forwardBluetoothToSocket && wsServer != null && wsServer.getConnections().size() > 0) {
                            for (WebSocket socket : wsServer.getConnections()) {
                                // Chunks are sent with a prefix to every connected WebSocket
                                // client only while forwarding is enabled.
                                socket.send("[From Bluetooth] " + msg);
                            }
                        } else {
                            System.out.println("WebSocket not running or disabled.");
                        }
                    }

                    in.close();
                    btOutputStream.close();
                    conn.close();
                    System.out.println("Bluetooth disconnected. Restarting...");

                } catch (Exception e) {
                    System.out.println("Bluetooth Error: " + e.getMessage());
                    try {
                        if (btInputStream != null) btInputStream.close();
                        if (btOutputStream != null) btOutputStream.close();
                        if (btConnection != null) btConnection.close();
                    } catch (IOException ignored) {}
                    // Waits two seconds before retrying, so an unavailable stack or a failed open
                    // does not spin the loop.
                    try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                }
            }
        }).start();
    }

    /**
     * Clears the flag first, then closes everything. This unblocks a pending acceptAndOpen or
     * read, so the thread reaches its catch and ends at the next loop check.
     */
    public void stopBluetoothServer() {
        keepBluetoothRunning = false;
        try {
            if (btNotifier != null) btNotifier.close();
            if (btOutputStream != null) btOutputStream.close();
            if (btInputStream != null) btInputStream.close(); // drops a connected device
            if (btConnection != null) btConnection.close();
            System.out.println("Bluetooth Server stopped.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startWebSocketServer() {
        // Each call builds a new server on the current wsUrl and wsPort.
        wsServer = new IrcWebSocketServer(new InetSocketAddress(wsUrl, wsPort));
        wsServer.setReuseAddr(true); // a restart on the same port must not wait out the last connections
        // start() runs the server on its own thread; onStart is called once it is listening.
        wsServer.start();
        System.out.println("WebSocket server started on ws://" + wsUrl + ":" + wsPort);
    }

    /**
     * The webserverStopped callback is called here after stop() returns, not by the library.
     */
    public void stopWebSocketServer() {
        if (wsServer != null) {
            try {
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
            // The QR code encodes only the adapter's address string. When it is null, encode
            // fails, and the catch just prints the trace.
            String data = getBluetoothAddress();
            BitMatrix matrix = new MultiFormatWriter().encode(data, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage qrImage = MatrixToImageWriter.toBufferedImage(matrix);

            ImageIcon icon = new ImageIcon(qrImage);
            JOptionPane.showMessageDialog(null, icon, "QR Code", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- Inner WebSocket Server Class ---
    private class IrcWebSocketServer extends org.java_websocket.server.WebSocketServer {

        public IrcWebSocketServer(InetSocketAddress addr) {
            super(addr);
        }

        /**
         * The class is inner rather than static, so its callbacks read the outer class's listener,
         * forwarding flag and Bluetooth stream directly.
         */
        @Override
        public void onOpen(WebSocket conn, org.java_websocket.handshake.ClientHandshake handshake) {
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
            System.out.println("WebSocket Received: " + message);

            if (webSocketListener != null) {
                webSocketListener.onWebSocketDataReceived(message);
            }

            // Forwarded only when enabled and a Bluetooth client has connected; a write failure is
            // printed and the echo below still happens.
            if (forwardSocketToBluetooth && btOutputStream != null) {
                try {
                    btOutputStream.write(("[From WebSocket] " + message).getBytes());
                    btOutputStream.flush();
                } catch (IOException e) {
                    System.out.println("Send to Bluetooth failed: " + e.getMessage());
                }
            }
            // Every message is echoed to its sender, whether or not it was forwarded.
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
            if (webSocketListener != null) {
                webSocketListener.webServerStarted();
            }
            System.out.println("WebSocket Server started successfully.");
        }
    }
}
