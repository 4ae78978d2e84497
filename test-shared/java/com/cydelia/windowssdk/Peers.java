package com.cydelia.windowssdk;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The other ends for the tests: a phone on a second emulated Bluetooth device, a WebSocket client,
 * a listener that records each call as "method argument", and a hand on the window's buttons.
 */
class Peers {
    /**
     * Guarded by the class lock, so the emulator starts only once per JVM.
     */
    private static boolean emulated;

    /**
     * The program's adapter: an emulated device, with BlueCove's emulator in-process, for this thread
     * and for the threads the program starts. Comes before any other Bluetooth call.
     */
    static synchronized void emulateAdapter() throws BluetoothStateException {
        if (!emulated) {
            EmulatorTestsHelper.startInProcessServer();
            EmulatorTestsHelper.useThreadLocalEmulator();
            // This is read after useThreadLocalEmulator, so the ID taken is the emulator's.
            // Threads started later without a stack of their own use it.
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
            emulated = true;
        }
    }

    /**
     * Finds the SPP service by UUID from a new emulated device, a few tries while it starts, and connects;
     * null when no device offers the service.
     */
    static StreamConnection phone(String uuid) throws Exception {
        CompletableFuture<StreamConnection> conn = new CompletableFuture<>();
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                String url = null;
                // selectService gives null while the other device's service isn't found yet. It
                // tries five times and stops at the first URL.
                for (int i = 0; url == null && i < 5; i++) {
                    url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                            .selectService(new UUID(uuid, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                }
                // When no URL is found, the future completes with null, so callers can assert that
                // a service is gone.
                conn.complete(url == null ? null : (StreamConnection) Connector.open(url));
            } catch (Exception e) {
                conn.completeExceptionally(e);
            }
        });
        // This waits at most 30 seconds. A failure on the emulator thread comes back wrapped in an
        // ExecutionException.
        return conn.get(30, TimeUnit.SECONDS);
    }

    /** Waits until a thread is inside the named method, as the server waiting for its next client or line. */
    static void awaitCall(String method) throws InterruptedException {
        // Polls every 10 ms with no time limit, and the name matches a frame of any thread.
        while (Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.toString(stack).contains(method))) {
            Thread.sleep(10);
        }
    }

    static Client client(int port) throws Exception {
        Client client = new Client(new URI("ws://localhost:" + port));
        if (!client.connectBlocking(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("No WebSocket server on port " + port);
        }
        return client;
    }

    /**
     * Only the first argument is recorded. Every call returns null, so a method with a primitive
     * return type throws NullPointerException.
     */
    static <T> T recorder(Class<T> type, BlockingQueue<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(args == null ? method.getName() : method.getName() + " " + args[0]);
            return null;
        }));
    }

    /** Presses the window's button on the event thread and returns the log once its lines are in. */
    static String press(Container window, String label) throws Exception {
        SwingUtilities.invokeAndWait(button(window, label)::doClick);
        // Runs after any invokeLater the click queued, so appendLog's lines are already in the
        // log.
        SwingUtilities.invokeAndWait(() -> { });
        return find(window, JTextArea.class).get(0).getText();
    }

    static JButton button(Container window, String label) {
        return find(window, JButton.class).stream().filter(b -> b.getText().equals(label)).findFirst().get();
    }

    /**
     * Searches depth first, a container before its children. A matching container is both listed
     * and searched.
     */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    static class Client extends WebSocketClient {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Client(URI uri) {
            super(uri);
        }

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
