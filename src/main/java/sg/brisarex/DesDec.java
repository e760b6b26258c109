package sg.brisarex;

import javax.crypto.Cipher;

import sg.jalrinor.InvalidTelegramException;

/**
 * DES復号化 (DES/ECB/NoPadding)
 */
class DesDec {

    /**
     * DES復号化
     *
     * @param key    鍵: 先頭8バイト、不足分は0で埋める
     * @param data   復号化対象
     * @param length 先頭から復号化するバイト数(8の倍数)
     */
    static byte[] DES_Decryption(byte[] key, byte[] data, int length) throws InvalidTelegramException {
        return DesEnc.des(Cipher.DECRYPT_MODE, key, data, length);
    }

    /**
     * 3DES復号化: D(k1, E(k2, D(k3, data)))
     */
    static byte[] TDES_Decryption(byte[] key1, byte[] key2, byte[] key3, byte[] data) throws InvalidTelegramException {
        byte[] step = DES_Decryption(key3, data, data.length);
        step = DesEnc.DES_Encryption(key2, step, step.length);
        return DES_Decryption(key1, step, step.length);
    }
}
