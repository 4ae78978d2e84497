/*
 * Checks the shared IrcSdk's WebSocket side with a real client on port 8890. The server reports
 * its start and stop, echoes what a client sends and broadcasts to every client. Sends fail when
 * no peer is connected.
 */
package com.cydelia.windowssdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class IrcSdkWebSocketTest {
    private final IrcSdk sdk = IrcSdk.getInstance();

    @Test
    void serverOnTheSetUrlEchoesReachesTheListenerAndReportsItsStop() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        sdk.setWebSocketListener(Peers.recorder(WebSocketListener.class, heard));
        sdk.setSocketUrl("ws://localhost:8890");
        sdk.startWebSocketServer();
        // Listener calls without arguments are recorded as the bare method name, so these strings
        // must match the interface's method names exactly, case included.
        assertEquals("webServerStarted", heard.poll(5, SECONDS));

        Peers.Client client = Peers.client(8890);
        assertTrue(heard.poll(5, SECONDS).startsWith("onWebSocketConnected /127.0.0.1:"));
        client.send("hello");
        assertEquals("onWebSocketDataReceived hello", heard.poll(5, SECONDS));
        assertEquals("Echo: hello", client.received.poll(5, SECONDS));
        assertTrue(sdk.sendMessageToWebSocketClients("to all"));
        assertEquals("to all", client.received.poll(5, SECONDS));

        client.closeBlocking();
        assertTrue(heard.poll(5, SECONDS).startsWith("onWebSocketDisconnected /127.0.0.1:"));
        sdk.stopWebSocketServer();
        assertEquals("webserverStopped", heard.poll(5, SECONDS));
    }

    @Test
    void sendsFailWhenNothingIsConnected() {
        // Both sends report false, rather than throwing, when nobody would receive the text.
        assertFalse(sdk.sendMessageToWebSocketClients("nobody"));
        assertFalse(sdk.sendMessageToBluetooth("nobody"));
    }
}
