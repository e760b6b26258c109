/*
 * Single-block DES in ECB mode without padding, run by one shared helper for both directions, with
 * triple DES built from three chained single-DES passes. Every cipher failure reaches callers as
 * InvalidTelegramException.
 */
package sg.brisarex;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import sg.jalrinor.InvalidTelegramException;

/**
 * DES暗号化 (DES/ECB/NoPadding)
 */
class DesEnc {

    /**
     * DES暗号化
     *
     * @param key    鍵: 先頭8バイト、不足分は0で埋める
     * @param data   暗号化対象
     * @param length 先頭から暗号化するバイト数(8の倍数)
     */
    static byte[] DES_Encryption(byte[] key, byte[] data, int length) throws InvalidTelegramException {
        return des(Cipher.ENCRYPT_MODE, key, data, length);
    }

    /**
     * 3DES暗号化: E(k3, D(k2, E(k1, data)))
     */
    static byte[] TDES_Encryption(byte[] key1, byte[] key2, byte[] key3, byte[] data) throws InvalidTelegramException {
        // Each pass covers the full array, so data must be a multiple of 8 bytes; for example, 16
        // bytes pass through all three steps as two independent blocks.
        byte[] step = DES_Encryption(key1, data, data.length);
        step = DesDec.DES_Decryption(key2, step, step.length);
        return DES_Encryption(key3, step, step.length);
    }

    /** DesDecと共用のDES処理。暗号エラーはInvalidTelegramExceptionにする */
    static byte[] des(int mode, byte[] key, byte[] data, int length) throws InvalidTelegramException {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // Arrays.copyOf cuts longer keys to 8 bytes and pads shorter ones with zero bytes.
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
            // Only the first length bytes are processed; a length that is not a multiple of 8
            // fails here and is caught below.
            return cipher.doFinal(data, 0, length);
        } catch (GeneralSecurityException e) {
            throw new InvalidTelegramException("DES処理に失敗: " + e.getMessage());
        }
    }
}
