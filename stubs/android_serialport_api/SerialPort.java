/*
 * STAND-IN: the serial driver of the card reader's device, which can't be had here. Instead of a
 * tty it holds a simulated reader that answers each telegram written to it, computed from the bytes
 * it gets:
 * - plain mutual authentication (bytes 6-7 = 0C 01): index 0 takes Rp, picks a random Rs and sends
 *   both back encrypted; index 1 answers status 00 when the host proved it knows Rs, else F0;
 * - encrypted telegrams: decrypted with Rp and echoed with status 00 after header and sequence
 *   number, encrypted with Rs.
 * Frames with a wrong DLE or BCC get no answer. The shared key seeds are empty (all-zero keys).
 * Reads never block: with nothing waiting, read gives -1. Once closed, every call throws.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SerialPort {

    private static final byte[] SEED = new byte[8];

    private final ArrayDeque<Byte> toHost = new ArrayDeque<Byte>();
    private volatile boolean closed;
    private byte[] rp;
    private byte[] rs;

    private final InputStream input = new InputStream() {
        @Override
        public int available() throws IOException {
            synchronized (toHost) {
                checkOpen();
                return toHost.size();
            }
        }

        @Override
        public int read() throws IOException {
            synchronized (toHost) {
                checkOpen();
                Byte b = toHost.poll();
                return b == null ? -1 : b & 0xFF;
            }
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            checkOpen();
            byte[] telegram = Arrays.copyOfRange(b, off, off + len);
            if (len < 5 || telegram[0] != (byte) 0xA5 || bcc(telegram, len - 1) != telegram[len - 1]) {
                return;
            }
            byte[] reply;
            try {
                reply = answer(telegram);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            synchronized (toHost) {
                for (byte x : reply) {
                    toHost.add(x);
                }
            }
        }
    };

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        closed = true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("port closed");
        }
    }

    private byte[] answer(byte[] t) throws GeneralSecurityException {
        if (t[1] == 0x02 && t[6] == 0x0C && t[7] == 0x01) {
            byte[] data = Arrays.copyOfRange(t, 11, 19);
            if (t[10] == 0) {
                rp = tdesDecrypt(SEED, SEED, SEED, data);
                rs = new byte[8];
                new SecureRandom().nextBytes(rs);
                return frame(0x02, ByteBuffer.allocate(23).put(new byte[]{0x00, 0x15, 0x0C, 0x01, t[8], t[9], 0x00})
                        .put(tdesEncrypt(SEED, SEED, rs, rp)).put(tdesEncrypt(SEED, SEED, SEED, rs)).array());
            }
            byte status = Arrays.equals(tdesDecrypt(SEED, SEED, rp, data), rs) ? (byte) 0x00 : (byte) 0xF0;
            return frame(0x02, new byte[]{0x00, 0x05, 0x0C, 0x01, t[8], t[9], status, 0x00});
        }
        byte[] plain = des(Cipher.DECRYPT_MODE, rp, Arrays.copyOfRange(t, 4, t.length - 1));
        int n = ((plain[0] & 0xFF) << 8) | (plain[1] & 0xFF);
        ByteBuffer reply = ByteBuffer.allocate((n + 3 + 7) / 8 * 8);
        reply.putShort((short) (n + 1)).put(plain, 2, 4).put((byte) 0x00).put(plain, 6, n - 4);
        return frame(0x82, des(Cipher.ENCRYPT_MODE, rs, reply.array()));
    }

    private static byte[] frame(int stx, byte[] body) {
        ByteBuffer f = ByteBuffer.allocate(body.length + 5);
        f.put((byte) 0xA5).put((byte) stx).putShort((short) body.length).put(body);
        return f.put(bcc(f.array(), body.length + 4)).array();
    }

    /** XOR of the bytes from index 2 up to end (exclusive). */
    private static byte bcc(byte[] f, int end) {
        byte bcc = 0;
        for (int i = 2; i < end; i++) {
            bcc ^= f[i];
        }
        return bcc;
    }

    private static byte[] tdesEncrypt(byte[] k1, byte[] k2, byte[] k3, byte[] x) throws GeneralSecurityException {
        return des(Cipher.ENCRYPT_MODE, k3, des(Cipher.DECRYPT_MODE, k2, des(Cipher.ENCRYPT_MODE, k1, x)));
    }

    private static byte[] tdesDecrypt(byte[] k1, byte[] k2, byte[] k3, byte[] x) throws GeneralSecurityException {
        return des(Cipher.DECRYPT_MODE, k1, des(Cipher.ENCRYPT_MODE, k2, des(Cipher.DECRYPT_MODE, k3, x)));
    }

    private static byte[] des(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DES"));
        return cipher.doFinal(data);
    }
}
