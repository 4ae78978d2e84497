package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Stand-in for the phone that talks to the desktop program over Bluetooth; not the real app.
 * On BlueCove's emulator it finds the SPP service by its UUID (-Dphone.uuid, else the program's
 * default), connects, sends each argument as a line, prints every text it gets back for
 * -Dphone.seconds (10) seconds, and disconnects.
 */
public class Phone {
    public static void main(String[] args) throws Exception {
        String uuid = System.getProperty("phone.uuid", "134acf506bc840df83ba41cff4835831");
        String url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                .selectService(new UUID(uuid, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        if (url == null) {
            throw new IOException("No service found with UUID " + uuid);
        }
        StreamConnection conn = (StreamConnection) Connector.open(url);
        System.out.println("Connected to " + url);
        InputStream in = conn.openInputStream();
        OutputStream out = conn.openOutputStream();

        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            int len;
            try {
                while ((len = in.read(buffer)) != -1) {
                    System.out.println("Received: " + new String(buffer, 0, len));
                }
            } catch (IOException e) {
                System.out.println("Read ended: " + e.getMessage());
            }
        });
        reader.setDaemon(true);
        reader.start();

        for (String line : args) {
            out.write((line + "\n").getBytes());
            out.flush();
            System.out.println("Sent: " + line);
        }
        Thread.sleep(Long.getLong("phone.seconds", 10) * 1000);
        out.close();
        in.close();
        conn.close();
        System.out.println("Disconnected.");
    }
}
