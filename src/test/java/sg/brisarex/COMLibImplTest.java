/*
 * Robolectric tests that drive COMLibImpl end to end: settings lookup, logging and log retention,
 * the open-write-receive-close session, and how incoming frames are reassembled, checked and
 * deduplicated. Each test writes Setting.properties under external storage before constructing
 * COMLibImpl, because the constructor reads it. A listener copies each received payload into
 * events, and assertions poll that queue with timeouts, where null means nothing arrived in time.
 * The removal test relies on listener state being shared across ReceiveEventNotifyImpl instances.
 */
package sg.brisarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.jalrinor.COMException;
import sg.jalrinor.InitializeException;

@RunWith(RobolectricTestRunner.class)
public class COMLibImplTest {

    private static final String PORT = "/dev/ttyS1";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final LinkedBlockingQueue<byte[]> events = new LinkedBlockingQueue<byte[]>();

    private static void writeSettings(String dir, String url, String logLevel) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/Setting.properties");
        file.getParentFile().mkdirs();
        String text = "URL=" + url + "\nLogLevel=" + logLevel + "\nLogFileDir=/log\nLogFileName=/comlib.log\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Settings are written first because the constructor reads them, and the listener is in place
     * before open.
     */
    private COMLibImpl openSession() throws Exception {
        writeSettings("Comlib", "http://localhost:8080/", "2");
        COMLibImpl comLib = new COMLibImpl();
        new ReceiveEventNotifyImpl().setListener(e -> events.add(e.getReceiveData()));
        comLib.open(PORT);
        return comLib;
    }

    /**
     * Builds A5 02, then a two-byte length whose high byte stays zero, then the body and a BCC.
     * The BCC is the XOR of the bytes from index 2 up to the last byte. Example: body 00 02 04 05
     * gives A5 02 00 04 00 02 04 05 07.
     */
    private static byte[] plainFrame(byte... body) {
        byte[] frame = new byte[body.length + 5];
        frame[0] = (byte) 0xA5;
        frame[1] = 0x02;
        frame[3] = (byte) body.length;
        System.arraycopy(body, 0, frame, 4, body.length);
        for (int i = 2; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    @Test
    public void settingsAreReadFromEitherPlaceAndChecked() throws Exception {
        assertThrows(COMException.class, COMLibImpl::new);

        // Only the fallback directory has settings here, and they are still used. Once both files
        // exist, the Comlib one wins.
        writeSettings("Android/data/comlib", "http://fallback/", "1");
        new COMLibImpl();
        assertEquals("http://fallback/", Property.url);

        writeSettings("Comlib", "http://first/", "2");
        new COMLibImpl();
        assertEquals("http://first/", Property.url);
        assertEquals(2, Property.logLevel);
        // The relative LogFileDir is resolved under external storage.
        assertEquals(Environment.getExternalStorageDirectory() + "/log", Property.logFileDir);

        writeSettings("Comlib", "http://first/", "x");
        assertThrows(COMException.class, COMLibImpl::new);
    }

    @Test
    public void logFileHoldsTimedLinesAndTelegramsInHexAndDropsOldRolledFiles() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "log");
        dir.mkdirs();
        File old = new File(dir, "comlib.log.2026-01-01");
        File recent = new File(dir, "comlib.log.2026-12-01");
        old.createNewFile();
        recent.createNewFile();
        // Only the 31-day-old rolled file should be removed at construction, so the test pins the
        // retention cutoff between 29 and 31 days.
        old.setLastModified(System.currentTimeMillis() - 31 * DAY);
        recent.setLastModified(System.currentTimeMillis() - 29 * DAY);
        writeSettings("Comlib", "http://localhost:8080/", "2");

        COMLibImpl comLib = new COMLibImpl();
        byte[] command = new byte[256];
        command[0] = 0x00;
        // 00 FE is the length 254, which is the count of bytes after the two length bytes.
        command[1] = (byte) 0xFE;
        Arrays.fill(command, 2, 256, (byte) 0xAB);
        // No port is open, so write fails, yet the log checks below show the command was dumped
        // first.
        assertThrows(COMException.class, () -> comLib.write(command));

        String log = new String(Files.readAllBytes(new File(dir, "comlib.log").toPath()), StandardCharsets.UTF_8);
        // (?s) lets .* cross newlines; the file must begin with a timestamped INFO line for the
        // constructor.
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} INFO  ■COMLibImpl\\(\\)\n.*"));
        assertTrue(log, log.contains("\n00: 00 FE AB AB "));
        assertTrue(log, log.contains("\n0F: AB AB "));
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void sessionOpensWritesDeliversOneReplyPerEnableAndCloses() throws Exception {
        COMLibImpl comLib = openSession();
        try {
            assertEquals(21, CommonFunc.makeNotCertificationTelegram(new byte[]{0, 16}, new byte[]{0, 1},
                    new byte[]{12, 1}, new byte[9]).length);
            assertThrows(COMException.class, () -> comLib.open(PORT));
            assertThrows(COMException.class, () -> comLib.write(new byte[0]));

            // While receive events are disabled, replies are held rather than dropped.
            comLib.write(new byte[]{0x00, 0x06, 0x10, 0x01, 0x00, 0x01, (byte) 0xAB, (byte) 0xCD});
            comLib.write(new byte[]{0x00, 0x04, 0x10, 0x02, 0x00, 0x02});
            assertNull(events.poll(1, TimeUnit.SECONDS));
            comLib.setReceiveEventEnable(true);
            // The reply equals the command with a status byte 00 inserted after the command code
            // and sequence number, so length 6 becomes 7.
            assertArrayEquals(new byte[]{0x00, 0x07, 0x10, 0x01, 0x00, 0x01, 0x00, (byte) 0xAB, (byte) 0xCD},
                    events.poll(5, TimeUnit.SECONDS));
            // Each enable lets one reply through; the second reply waits for the next enable.
            assertNull(events.poll(1, TimeUnit.SECONDS));
            comLib.setReceiveEventEnable(true);
            assertArrayEquals(new byte[]{0x00, 0x05, 0x10, 0x02, 0x00, 0x02, 0x00}, events.poll(5, TimeUnit.SECONDS));
        } finally {
            comLib.close();
        }
        // After close, the session refuses both close and write, yet the same instance can open
        // again.
        assertThrows(COMException.class, comLib::close);
        assertThrows(COMException.class, () -> comLib.write(new byte[]{0x00, 0x04, 0x10, 0x02, 0x00, 0x02}));

        comLib.open(PORT);
        try {
            // With the listener removed, the enabled reply reaches no one.
            new ReceiveEventNotifyImpl().removeListener();
            comLib.setReceiveEventEnable(true);
            comLib.write(new byte[]{0x00, 0x04, 0x10, 0x03, 0x00, 0x03});
            assertNull(events.poll(1, TimeUnit.SECONDS));
        } finally {
            comLib.close();
        }
    }

    @Test
    public void readerTelegramsAreReassembledCheckedAndDeduplicated() throws Exception {
        COMLibImpl comLib = openSession();
        try {
            byte[] nak3 = new byte[12];
            nak3[10] = 0x17;
            // A response with 0x17 at index 10 is rejected with InitializeException.
            assertThrows(InitializeException.class, () -> CommonFunc.checkResponse(nak3));

            byte[] wrongBcc = plainFrame((byte) 0x00, (byte) 0x03, (byte) 0x09, (byte) 0x09, (byte) 0x09);
            // Flipping one BCC bit makes this frame invalid, so it must never be delivered.
            wrongBcc[wrongBcc.length - 1] ^= 0x01;
            byte[] split = plainFrame((byte) 0x00, (byte) 0x03, (byte) 0x01, (byte) 0x02, (byte) 0x03);
            byte[] twice = plainFrame((byte) 0x00, (byte) 0x02, (byte) 0x04, (byte) 0x05);
            Property.channel.pushTelegram(wrongBcc);
            // The frame arrives in two chunks split inside the length field, and the chunks must
            // be joined.
            Property.channel.pushTelegram(Arrays.copyOfRange(split, 0, 3));
            Property.channel.pushTelegram(Arrays.copyOfRange(split, 3, split.length));
            // The same frame pushed twice should be delivered once.
            Property.channel.pushTelegram(twice);
            Property.channel.pushTelegram(twice);
            Thread.sleep(1000);

            Channel full = new Channel();
            for (int i = 0; i < 1000; i++) {
                // With 1000 telegrams queued, a further push waits until a pop frees room.
                full.pushTelegram(new byte[1]);
            }
            byte[] last = {1};
            Thread pusher = new Thread(() -> full.pushTelegram(last));
            pusher.start();
            while (pusher.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
            full.popTelegram();
            pusher.join();
            for (int i = 0; i < 999; i++) {
                full.popTelegram();
            }
            // 1001 pushed and 1000 popped leaves one, so the blocked push was kept and not
            // dropped.
            assertFalse(full.isTelegramQueueEmpty());

            comLib.setReceiveEventEnable(true);
            // Events carry only the body, without the A5 02 prefix, length field and BCC; the
            // bad-BCC frame produced no event.
            assertArrayEquals(Arrays.copyOfRange(split, 4, split.length - 1), events.poll(5, TimeUnit.SECONDS));
            comLib.setReceiveEventEnable(true);
            assertArrayEquals(Arrays.copyOfRange(twice, 4, twice.length - 1), events.poll(5, TimeUnit.SECONDS));
            // A later third copy is still suppressed.
            Property.channel.pushTelegram(twice);
            Thread.sleep(1000);
            comLib.setReceiveEventEnable(true);
            assertNull(events.poll(1, TimeUnit.SECONDS));
        } finally {
            comLib.close();
        }
    }
}
