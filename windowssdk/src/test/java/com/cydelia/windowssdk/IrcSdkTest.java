/*
 * Starts an IrcSdk WebSocket server on port 8893 before each test and stops it after, with a
 * client that stays connected. Bluetooth text can then be checked as it reaches that client.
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Only what this older copy does apart from cydelia's. */
class IrcSdkTest {
    private final IrcSdk sdk = IrcSdk.getInstance();
    /**
     * heard is a fresh queue for each test, since JUnit makes a new instance per test method.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private Peers.Client client;

    @BeforeEach
    void startWebSocket() throws Exception {
        sdk.setWebSocketListener(Peers.recorder(WebSocketListener.class, heard));
        sdk.setSocketUrl("http://localhost:8893"); // any scheme is dropped
        sdk.startWebSocketServer();
        assertEquals("webServerStarted", heard.poll(5, SECONDS));
        client = Peers.client(8893);
    }

    @AfterEach
    void stopWebSocket() throws Exception {
        client.closeBlocking();
        sdk.stopWebSocketServer();
    }

    @Test
    void webSocketServerEchoesAndReachesTheListener() throws Exception {
        client.send("hello");
        assertEquals("Echo: hello", client.received.poll(5, SECONDS));
        assertTrue(heard.poll(5, SECONDS).startsWith("onWebSocketConnected"));
        // Listener calls queue in order, so the connect event comes out before the text.
        assertEquals("onWebSocketDataReceived hello", heard.poll(5, SECONDS));
    }

    @Test
    void textFromThePhoneReachesTheListenerAndWebSocketClientsUntilTheServerStops() throws Exception {
        // Only this test needs the emulated adapter; emulateAdapter starts it at most once per
        // run.
        Peers.emulateAdapter();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The listener is a lambda here and gets the text as read, newline included.
        sdk.setBluetoothListener(received::add);
        sdk.setBluetoothUuid("5a1e0000000000000000000000000003");
        sdk.startBluetoothServer();

        StreamConnection phone = Peers.phone("5a1e0000000000000000000000000003");
        RemoteDevice server = RemoteDevice.getRemoteDevice(phone);
        // The link reports authentication and encryption although the phone asked for neither.
        assertTrue(server.isAuthenticated() && server.isEncrypted());
        OutputStream out = phone.openOutputStream();
        out.write("hello\n".getBytes());
        out.flush();
        assertEquals("hello\n", received.poll(5, SECONDS));
        // Forwarded text keeps its newline after the prefix.
        assertEquals("[From Bluetooth] hello\n", client.received.poll(5, SECONDS));

        out.close();
        phone.close();

        // after a reconnect, a stop drops the phone and leaves no service behind
        Peers.awaitCall("acceptAndOpen");
        phone = Peers.phone("5a1e0000000000000000000000000003");
        InputStream in = phone.openInputStream();
        out = phone.openOutputStream();
        // Sent without a newline and still delivered as "again", so the text is passed on as read
        // rather than cut into lines.
        out.write("again".getBytes());
        out.flush();
        assertEquals("again", received.poll(5, SECONDS));
        sdk.stopBluetoothServer();
        // A single-byte read that returns -1 within five seconds means the stop closed the phone's
        // link.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(-1, in.read()));
        in.close();
        out.close();
        phone.close();
        // No device offers the service once the server has stopped.
        assertNull(Peers.phone("5a1e0000000000000000000000000003"));
    }
}
