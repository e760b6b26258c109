/*
 * Numbers each assembled telegram and turns it back into plain body data. decryptSendData decrypts
 * the telegram when CommonFunc marks it as encrypted, cuts off the first four bytes and the last
 * byte, and then trims trailing bytes by the difference of two length fields.
 */
package sg.brisarex;

import java.util.Arrays;

import sg.jalrinor.InvalidTelegramException;

public class Request {
    private final int requestNo;
    private byte[] data;
    Request(final byte[] data) {
        // requestNo comes from the shared Property.eventCount, so the first Request gets 0 and the
        // next 1.
        this.requestNo = Property.eventCount;
        Property.eventCount++;
        this.data = data;
    }

    byte[] getData() {
        return this.data;
    }

    int getRequestNo() {
        return this.requestNo;
    }

    /**
     * 暗号化された電文を復号化
     *
     * @exception InvalidTelegramException
     *                不正な電文
     */
    byte[] decryptSendData() throws InvalidTelegramException {
        byte[] decodedData;
        // 暗号化している場合復号化
        if (CommonFunc.isEncryptedTelegram(data)) {
            // ヘッダー以外を復号化
            decodedData = CommonFunc.decryptTelegram(data, true);
        } else {
            decodedData = data;
        }

        // ETX・DLEコードをのぞく暗号化電文本体データをコピー
        byte[] telegramData = Arrays.copyOfRange(decodedData, 4, decodedData.length - 1);

        // 電文からDLEのパロットコードを削除するためdata(電文)のサイズ-暗号化した電文本体部分↑のサイズ(パロットコードあり)でDLE数を求める
        byte[] keta = { data[2], data[3] };
        byte[] dKeta = { telegramData[0], telegramData[1] };
        // The outer header length (bytes 2 and 3 of data) minus the length at the start of the
        // decrypted body, minus 2, gives the number of trailing bytes trimmed; for example, 20 and
        // 16 trim 2 bytes.
        int dleCount =
                (int) CommonFunc.calcHextoInt(keta)
                        - (int) CommonFunc.calcHextoInt(dKeta) - 2;

        // DLEのパロットコードを削除する.
        byte[] strippedData =
                Arrays.copyOfRange(telegramData, 0, telegramData.length - dleCount);
        CommonFunc.dumpHEXArray("", strippedData, true);
        // 復号化後の電文が元の電文より長い場合はエラー
        if (data.length < strippedData.length) {
            Log.logger.error(String.format("復号化後電文長異常: %d[Byte]", strippedData.length));
            throw new InvalidTelegramException("復号化後電文長異常");
        }

        return strippedData;
    }

    public String toString() {
        return "requestNo : " + requestNo + " data: " + new String(data);
    }

}
