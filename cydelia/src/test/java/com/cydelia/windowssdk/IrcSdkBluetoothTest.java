/*
 * Runs one scenario against the shared IrcSdk: a WebSocket server on port 8891, a Bluetooth server
 * on an emulated adapter, a phone on a second emulated device and a WebSocket client. It checks
 * what each side and the recording listeners receive with forwarding on, then off, and how a stop
 * during a read ends the phone's link.
 */
package com.cydelia.windowssdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.StreamConnection;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IrcSdkBluetoothTest {
    private static final String UUID = "5a1e0000000000000000000000000002";
    /**
     * IrcSdk is a singleton, so listeners and forwarding options set here outlive this test;
     * forwarding is turned back on at the end.
     */
    private final IrcSdk sdk = IrcSdk.getInstance();
    private final byte[] buffer = new byte[1024];

    @BeforeAll
    static void adapter() throws Exception {
        Peers.emulateAdapter();
    }

    @Test
    void textFlowsBothWaysUntilForwardingIsOffAndTheServerStops() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        BlockingQueue<String> socketHeard = new LinkedBlockingQueue<>();
        sdk.setBluetoothListener(Peers.recorder(BluetoothListener.class, heard));
        sdk.setWebSocketListener(Peers.recorder(WebSocketListener.class, socketHeard));
        sdk.setSocketUrl("ws://localhost:8891");
        sdk.startWebSocketServer();
        assertEquals("webServerStarted", socketHeard.poll(5, SECONDS));
        Peers.Client client = Peers.client(8891);
        sdk.setBluetoothUuid(UUID);
        sdk.startBluetoothServer();

        StreamConnection phone = Peers.phone(UUID);
        RemoteDevice server = RemoteDevice.getRemoteDevice(phone);
        // The phone asked for neither authentication nor encryption, yet the link must report
        // both.
        assertTrue(server.isAuthenticated() && server.isEncrypted());
        InputStream in = phone.openInputStream();
        OutputStream out = phone.openOutputStream();
        assertTrue(heard.poll(10, SECONDS).startsWith("onBluetoothConnected EmuDevice"));
        out.write("hello\n".getBytes());
        out.flush();
        assertEquals("onBluetoothDataReceived hello", heard.poll(5, SECONDS));
        assertEquals("[From Bluetooth] hello", client.received.poll(5, SECONDS));
        // An empty task run through invokeAndWait lets the log line that LogWindow queued with
        // invokeLater land first.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("Received from Bluetooth startListening: hello\n",
                Peers.find(LogWindow.getInstance(), JTextArea.class).get(0).getText());

        client.send("hi");
        // A single read is expected to return the whole prefixed line.
        assertEquals("[From WebSocket] hi\n", new String(buffer, 0, in.read(buffer)));
        assertEquals("Echo: hi", client.received.poll(5, SECONDS));

        // with both forwards off, each side's text stops at the listener
        sdk.setForwardingOptions(false, false);
        client.send("muted");
        assertEquals("Echo: muted", client.received.poll(5, SECONDS));
        assertTrue(sdk.sendMessageToBluetooth("direct"));
        // Reading only "direct" here shows that "muted" never reached the phone.
        assertEquals("direct\n", new String(buffer, 0, in.read(buffer)));
        out.write("quiet\n".getBytes());
        out.flush();
        assertEquals("onBluetoothDataReceived quiet", heard.poll(5, SECONDS));

        // a stop while the server waits for the next line drops the connected phone
        Peers.awaitCall("connectionRfRead");
        sdk.stopBluetoothServer();
        // A preemptive timeout makes a read that never ends fail the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(-1, in.read(buffer)));
        assertTrue(heard.poll(5, SECONDS).startsWith("onBluetoothDisconnected EmuDevice"));
        out.close();
        in.close();
        phone.close();
        client.send("last");
        // This is the next message after the echo of "muted", which shows no forwarded "quiet"
        // reached the client either.
        assertEquals("Echo: last", client.received.poll(5, SECONDS));
        // Null means no emulated device still offers the service after the stop.
        assertNull(Peers.phone(UUID));
        sdk.setForwardingOptions(true, true);
        client.closeBlocking();
        sdk.stopWebSocketServer();
    }
}
