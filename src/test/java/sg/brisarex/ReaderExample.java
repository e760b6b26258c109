/*
 * Runs the library as an app would. It copies config/Setting.properties to where COMLibImpl reads
 * it and registers a listener that prints and queues each reply. It then opens the port, sends
 * each command and waits up to 10 seconds for its reply, and finally closes and prints the log
 * path.
 */
package sg.brisarex;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.ellazo.COMLib;

/**
 * How an app uses the library, with Robolectric as the Android host and the reader stand-in from
 * stubs/ on the port: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void run() throws Exception {
        File settings = new File(Environment.getExternalStorageDirectory(), "Comlib/Setting.properties");
        settings.getParentFile().mkdirs();
        // REPLACE_EXISTING lets repeated runs overwrite the copy.
        Files.copy(new File("config/Setting.properties").toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);

        COMLib comLib = new COMLibImpl();
        LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
        new ReceiveEventNotifyImpl().setListener(e -> {
            System.out.println("event: " + hex(e.getReceiveData()));
            replies.add(e.getReceiveData());
        });

        comLib.open("/dev/ttyS1");
        System.out.println("opened: authenticated, clock and URL set");
        // length 6: command code 0x1001, sequence number 1, data 0xABCD
        byte[][] commands = {{0x00, 0x06, 0x10, 0x01, 0x00, 0x01, (byte) 0xAB, (byte) 0xCD},
                {0x00, 0x04, 0x10, 0x02, 0x00, 0x02}};
        for (byte[] command : commands) {
            // Receive events are enabled once per command, because each enable lets a single reply
            // through.
            comLib.setReceiveEventEnable(true);
            comLib.write(command);
            System.out.println("reply: " + hex(replies.poll(10, TimeUnit.SECONDS)));
        }
        comLib.close();
        System.out.println("closed; log: " + Property.logFileDir + Property.logFileName);
    }

    /**
     * Formats bytes as uppercase two-digit hex separated by spaces; for example, {0x00, (byte)
     * 0xAB} gives 00 AB.
     */
    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
