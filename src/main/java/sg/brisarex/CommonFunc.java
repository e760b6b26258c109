/*
 * Builds, sends and checks serial telegrams for a device. The URL and clock builders add a
 * sequence number from the shared Property.sequenceNo, and makeTelegram pads the payload to eight
 * bytes and encrypts it with Encryption.encryptDES. It then frames the result as DLE, eSTX, a
 * two-byte length, the body and an XOR BCC; makeNotCertificationTelegram builds a plain DLE/STX
 * frame instead. sendTelegram writes a frame to the serial port and keeps it in
 * Property.telegramBuffer, which must happen before a response is awaited. The is*SettingSuccessed
 * loops pop responses from Property.channel, decrypt encrypted ones, and let checkResponse match
 * their header and sequence bytes against the kept frame before reading status byte 10.
 */
package sg.brisarex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

import sg.jalrinor.COMException;
import sg.jalrinor.InitializeException;
import sg.jalrinor.InvalidTelegramException;
import sg.talvora.SerialPortManager;

public class CommonFunc {

	/**
	 * URL設定電文を生成
	 *
	 * @return
	 */
	static byte[] makeURLTelegram() throws InvalidTelegramException {

		Log.logger.info("URL: " + Property.url);

		byte[] byteCOM = Property.url.getBytes(StandardCharsets.UTF_8);

		// Length
		int i = byteCOM.length + 5;
		// The length value is the URL byte count plus 5, stored big-endian; for a 20-byte URL it
		// is 25, sent as 0x00 0x19.
		byte[] tempLen = new byte[]{(byte) (i >> 8), (byte) (i & 0x00FF)};

		// The buffer is the length value plus 2 bytes: for a 20-byte URL that is 27 bytes, holding
		// 2 length, 2 sequence, 1 version and 20 URL bytes, with the last two bytes left zero.
		ByteBuffer bufCOM = ByteBuffer.allocate(byteCOM.length + 7);

		bufCOM.put(tempLen);
		bufCOM.put(new byte[]{});
		// Each call takes a new number from the shared counter.
		bufCOM.put(getSequenceNo());
		bufCOM.put((byte) 0x01); // プロトコルVer.
		bufCOM.put(byteCOM);

		byte[] packet = makeTelegram(bufCOM.array());

		dumpHEXArray("", packet, true);

		return packet;
	}

	
	/**
	 * 時刻設定電文を生成
	 * @return
	 * @throws InvalidTelegramException 
	 */
	static byte[] makeClockTelegram() throws InvalidTelegramException {

		Log.logger.debug("");

		// システム時刻を取得
		Calendar cal = Calendar.getInstance();
		Log.logger.debug(cal.getTime());

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);

		// A length of 11 gives a 13-byte buffer: 2 length bytes, 2 sequence bytes and 7 date-time
		// bytes, with the final two bytes left zero.
		byte[] length = new byte[]{0x00, 0x0B};
		byte[] seqNo = getSequenceNo();
		ByteBuffer bufCOM = ByteBuffer.allocate((int) calcHextoInt(length) + 2);

		bufCOM.put(length);
		bufCOM.put(new byte[]{});
		bufCOM.put(seqNo);

		// year / 0x100 and year % 0x100 give its high and low byte, so the year goes out
		// big-endian.
		bufCOM.put((byte) (year / 0x100)); // 年 1バイト目
		bufCOM.put((byte) (year % 0x100)); // 年 2バイト目
		// Calendar.MONTH counts from zero, so adding 1 sends 1 to 12.
		bufCOM.put((byte) (month + 1));
		bufCOM.put((byte) day);
		bufCOM.put((byte) hour);
		bufCOM.put((byte) min);
		bufCOM.put((byte) sec);

		dumpHEXArray("暗号化前電文", bufCOM.array(), true);

		byte[] packet = makeTelegram(bufCOM.array());

		dumpHEXArray("", packet, true);

		return packet;
	}

	
	/**
	 * 送信電文を生成する
	 * @return
	 * @param bufCOM
	 * @throws InvalidTelegramException 
	 */
	static byte[] makeTelegram(byte[] bufCOM) throws InvalidTelegramException {

		// 4.トランスポート層の処理
		// （1）暗号化
		// （1）-1 パディング
		int p = ((bufCOM.length + 7) / 8) * 8;

		// p rounds the input length up to a multiple of 8 (DES block size): 13 gives 16, and 16
		// stays 16.
		ByteBuffer bufPadding = ByteBuffer.allocate(p);
		bufPadding.put(bufCOM);

		// COMヘッダ分（2byte）を除く電文長から実際の電文長を引く。
		int dataCount = (bufCOM.length - 2);
		// The padding size works out to p minus the input length, e.g. 16 - 11 - 2 = 3 zero bytes;
		// it is zero when the input is already a multiple of 8.
		byte[] paddingData = new byte[p - dataCount - 2];
		bufPadding.put(paddingData);

		// （1）-2 暗号化
		byte[] bufEncrypt = Encryption.encryptDES(bufPadding.array()); // 暗号化後

		// 5.リンク層の処理
		int u = p + 5;

		// The frame holds DLE, eSTX, the two-byte p, p encrypted bytes and one BCC byte, so
		// encryptDES must return exactly p bytes or put throws BufferOverflowException.
		ByteBuffer bufLinkData = ByteBuffer.allocate(u);

		// データリンク用ヘッダ
		bufLinkData.put(Property.DLE);
		bufLinkData.put(Property.eSTX);

		// パディング後の電文長
		bufLinkData.put((byte) (p >> 8));
		// This sends the padded length p, not the length field inside the plaintext.
		bufLinkData.put((byte) (p & 0x00FF));

		// 暗号化後のコマンド本体
		bufLinkData.put(Objects.requireNonNull(bufEncrypt));

		// ブロックチェック文字（BCC）
		byte bcc = getBCC(bufLinkData.array());

		// The BCC slot is still zero when getBCC runs, so the XOR covers only the length bytes and
		// the ciphertext.
		bufLinkData.put(bcc);

		return bufLinkData.array();
	}

	
	/**
	 * 暗号化しない電文を生成する
	 *
	 * @param length
	 * @param commandCode
	 * @param subCommandCode
	 * @param status
	 * @return
	 */
	static byte[] makeNotCertificationTelegram(byte[] length, byte[] commandCode, byte[] subCommandCode, byte[] status) {

		// Capacity is the length value plus 5: DLE, STX, the given fields and sequence number,
		// zero fill, and a final BCC byte.
		ByteBuffer bufLinkData = ByteBuffer.allocate((int) calcHextoInt(length) + 5);

		bufLinkData.put(Property.DLE);
		bufLinkData.put(Property.STX);

		// 電文長
		bufLinkData.put(length);	
		
		// コマンドコード
		bufLinkData.put(commandCode);
		
		// サブコマンドコード
		bufLinkData.put(subCommandCode);
		
		// シーケンス番号
		byte[] seqNo = getSequenceNo();
		bufLinkData.put(seqNo);
		
		// 動作ステータス
		bufLinkData.put(status);
	
		// 以降0で埋める
		int a = bufLinkData.remaining() - 1;
		// remaining() minus one leaves the last byte free for the BCC.
		for(int i = 0; i < a ; i++) {
			bufLinkData.put((byte) 0x00);
		}
		
		// ブロックチェック文字（BCC）
		byte bcc = getBCC(bufLinkData.array());

		bufLinkData.put(bcc);
		
		return bufLinkData.array();
	}

	
	/**
	 * BCC文字を取得する。
	 *
	 * @param byteData
	 * @return bcc
	 */
	private static byte getBCC(byte[] byteData) {

		// XOR starts at index 2 so DLE and the STX byte are excluded.
		byte ret = 0x00;
		for (int i = 2; i < byteData.length; i++) {
			ret ^= byteData[i];
		}
		return ret;
	}

	
	/**
	 * BCC文字をチェックする
	 *
	 * @param byteData
	 * @return ret Bool
	 */
	static boolean checkBCC(byte[] byteData) {

		boolean ret = false;
		byte res = 0x00;
		// The same range as getBCC, minus the last byte, is compared with that last byte, so
		// frames built here pass; an empty array throws ArrayIndexOutOfBoundsException.
		for (int i = 2; i < byteData.length - 1; i++) {
			res ^= byteData[i];
		}

		if (res == byteData[byteData.length - 1]) {
			ret = true;
		}

		return ret;
	}

	
	/**
	 * 16進数⇒10進数への変換
	 *
	 * @param byteData
	 * @return
	 */
	static long calcHextoInt(byte[] byteData) {

		long ret = 0;

		int intCnt = byteData.length;
		for (int i = 0; i < intCnt; i++) {
			// Bytes are read big-endian and unsigned (& 0xff stops sign extension): {0x00,0x0B}
			// gives 11 and {0xFF,0xFF} gives 65535; beyond 8 bytes the high bytes shift out.
			ret = (ret << 8) + (byteData[i] & 0xff);
		}
		return ret;
	}

	
	/**
	 * 16進数の値の表示
	 *
	 * @param caption
	 * @param byteData
	 * @param isDebug
	 */
	public static void dumpHEXArray(String caption, byte[] byteData, boolean isDebug) {

		if (byteData == null) {

			Log.logger.debug("ダンプ対象電文が空です");
			return;
		}

		StringBuilder stringBuilder = new StringBuilder("**<" + caption + ">**\n");
		stringBuilder.append("");
		StringBuffer stringBuffer = null;

		for (int i = 0; i < byteData.length; i++) {

			// r is the 1-based position of the byte in its 16-byte row.
			int r = 1 + i % 16;
			if (r == 1) {
				int rowNum = i / 16;
				stringBuffer = new StringBuffer();
				// Each row starts with its row index in hex; the byte cast makes it wrap to 00
				// after FF.
				stringBuffer.append(String.format("%02X: ", (byte) rowNum));
			}

			stringBuffer.append(String.format("%02X ", byteData[i]));
			if (r == 16) {
				stringBuilder.append(stringBuffer.toString()).append("\n");
				stringBuffer = new StringBuffer();
			}
		}

		// Appends a last row that has fewer than 16 bytes; an empty array leaves only the caption
		// line.
		if (stringBuffer != null && stringBuffer.length() > 0) {
			stringBuilder.append(stringBuffer.toString()).append("\n");
		}

		stringBuilder.append("");

		if (isDebug) {
			Log.logger.debug(stringBuilder.toString());
		} else {
			Log.logger.info(stringBuilder.toString());
		}
	}

	
	/**
	 * シーケンス番号をセットする
	 *
	 * @return
	 */
	private static byte[] getSequenceNo() {

		// 0xFFFF is reset to 0x8000 before use, so it is never sent; after the first wrap, numbers
		// cycle from 0x8000 to 0xFFFE.
		if (Property.sequenceNo == calcHextoInt(new byte[]{(byte) 0xFF, (byte) 0xFF})) {
			Property.sequenceNo = 0x8000;
		}

		int seq = Property.sequenceNo;
		// Returns the current value and then advances the shared counter.
		Property.sequenceNo++;

		return new byte[]{(byte) (seq >> 8), (byte) (seq & 0x00FF)};
	}

	
	/**
	 * 電文復号メイン処理 (BCC検査)
	 *
	 * @param received
	 * @param useKeyRs
	 * @return
	 */
	static byte[] decryptTelegram(byte[] received, boolean useKeyRs) throws InvalidTelegramException {

		if (received == null) {
			throw new InvalidTelegramException("");
		}

		// The BCC is checked on the frame as received, before decryption.
		if (!checkBCC(received)) {
			throw new InvalidTelegramException("BCCが一致しません");
		}

		// コム系ヘッダ＋暗号化データより抽出
		byte[] decrypted = Encryption.decryptDES(splitDecryptTelegram(received), useKeyRs);

		// ヘッダ付きデータの生成
		byte[] seg = Arrays.copyOf(received, received.length);

		// Plaintext overwrites the body from index 4, keeping the link header and the original
		// BCC; a 21-byte frame has its body at 4..19 and its BCC at 20.
		for (int i = 0; i < decrypted.length; i++) {
			// コムヘッダ（4byte）分を開けて復号化データ貼り付け
			seg[i + 4] = decrypted[i];
		}

		return seg;
	}

	
	

	/**
	 * 復号できる形に、暗号化済み電文を変形
	 *
	 * @param received
	 * @return
	 */
	private static byte[] splitDecryptTelegram(byte[] received) throws InvalidTelegramException {

		if (received == null) {
			throw new InvalidTelegramException("");
		}

		if (received.length < 5) {
			throw new InvalidTelegramException("暗号化対象部分の切り出しに失敗（バイト列長さ不足）");
		}

		byte[] segment = new byte[received.length - 5];
		// Copies the bytes between the 4-byte link header and the trailing BCC.
		for (int i = 4; i < received.length - 1; i++) {
			segment[i - 4] = received[i];
		}

		return segment;
	}

	
	/**
	 * 時刻設定チェック
	 *
	 * @return
	 */
	static boolean isClockSettingSuccessed() throws COMException, InitializeException {

		byte[] received = null;
		long start = System.currentTimeMillis();
		int retryCount = 0;

		while (true) {
			try {
				received = Property.channel.popRequest().getData();

				if (isEncryptedTelegram(received)) {
					received = decryptTelegram(received, true);
				}
			} catch (InvalidTelegramException e) {
				// A frame that fails the BCC or length checks ends the wait with false instead of
				// going on to read.
				return false;
			}

			// レスポンスチェック
			if (checkResponse(received)) {
				break;
			}

			long end = System.currentTimeMillis();
			// Elapsed time is checked only after a popped response is rejected; each timeout
			// restarts the timer and counts once, and nothing is resent here.
			if ((end - start) > Property.CHECK_RESPONSE_TIMEOUT) {// 5秒以上レスポンスがなければ、リトライ
				if (retryCount >= Property.CHECK_RESPONSE_RETRY) {
					Log.logger.info("リトライ回数上限に達しました");
					Log.logger.info("時刻設定に失敗しました");
					throw new COMException("CheckResponseリトライ上限");
				} else {
					Log.logger.info("CheckResponseタイムアウト時間超過");
					start = System.currentTimeMillis();
					retryCount++;
				}
			}
		}

		dumpHEXArray("時刻設定レスポンス(復号化後)", received, true);

		// Status byte 10: 0x00 means success, 0x01 or 0x02 give false for the caller to retry, and
		// any other value throws.
		if (received[10] == 0x00) {
			return true;
		} else if (received[10] == 0x01 || received[10] == 0x02) {
			Log.logger.info("時刻設定失敗(リトライ可)");
			return false;
		}

		Log.logger.info("時刻設定失敗(リトライ不可)");
		throw new COMException("時刻設定失敗(リトライ不可");
	}

	
	 /**
	 * URL設定チェック
     *
     * @return
     * @throws InitializeException
	 * @throws COMException
     */
	static boolean isURLSettingSuccessed() throws COMException, InitializeException
    {
        byte[] received = null;
        long start = System.currentTimeMillis();
        int retryCount = 0;

        while (true)
        {
        	try {
        		// Follows the same loop as isClockSettingSuccessed, with the same timeout, retry
        		// and status rules.
        		received = Property.channel.popRequest().getData();
        		
        		if (isEncryptedTelegram(received)){
        			received = decryptTelegram(received, true);
        		}
        	} catch (InvalidTelegramException e) {
        		return false;
        	}
	        

            // レスポンスチェック
            if (checkResponse(received))
            {
            	break;
            }

            long end = System.currentTimeMillis();

        	if((end - start) > Property.CHECK_RESPONSE_TIMEOUT)
        	{// 5秒以上レスポンスがなければ、リトライ
        		if(retryCount >= Property.CHECK_RESPONSE_RETRY)
        		{
        			Log.logger.info("リトライ回数上限に達しました");
        			Log.logger.info("URL設定に失敗しました");
        			throw new COMException("CheckResponseリトライ上限");
        		}
        		else
        		{
        			Log.logger.info("CheckResponseタイムアウト時間超過");
        			start = System.currentTimeMillis();
        			retryCount += 1;
        		}
        	}
        }

        dumpHEXArray("URL設定レスポンス(復号化後)", received, true);

        if (received[10] == 0x00){
            return true;
        } else if (received[10] == 0x01 || received[10] == 0x02){
        	Log.logger.info("URL設定失敗(リトライ可)");
            return false;
        }

        Log.logger.info("URL設定失敗(リトライ不可)");
        throw new COMException("URL設定失敗(リトライ不可)");
    }

	 /**
     * 受信電文をチェックする
     *
     * @param received
     * @return
     * @throws InitializeException
     * @throws COMException
     */
	static boolean checkResponse(byte[] received) throws COMException, InitializeException {

		// 空の電文は対象外
		if (received.length == 0) {
			// An empty array is rejected before judgeNAK reads index 10.
			return false;
		}

		// Only 12-byte frames can be NAKs; any other length gives 0 and goes on to the header
		// checks.
		int n = judgeNAK(received);

		switch (n) {
			case 1: // NAK1の場合
				Log.logger.info("");
				return false;

			case 2: // NAK2の場合
				return false;

			case 3: // NAK3の場合
				// スタンバイ未実施として例外を投げる
				Log.logger.info("NAK3(スタンバイ未実施)受信");
				throw new InitializeException("スタンバイ未実施");

			default: // 該当なし

				// bufferと送られてきたデータのヘッダに相違があれば
				// エラーとして返す
				byte[] seqNo;
				byte[] header;
				byte[] buf;
				// 復号化されているかどうかチェック
				try {
					seqNo = getSeqNo(received);
					header = getHeader(received);

					// Property.telegramBuffer must hold the last frame stored by sendTelegram; it
					// is decrypted with useKeyRs false, while responses use true.
					if (isEncryptedTelegram(Property.telegramBuffer)) {
						buf = decryptTelegram(Property.telegramBuffer, false);
					} else {
						buf = Property.telegramBuffer;
					}
				} catch (InvalidTelegramException e) {
					return false;
				}

				dumpHEXArray("buf", buf, true);

				// ヘッダのチェック、シーケンス番号のチェック
				try {
					// ヘッダ（トランスポートヘッダ）
					if (!Arrays.equals(getHeader(buf), header)) {
						// A response must echo bytes 6–7 of the sent frame and then its bytes 8–9.
						dumpHEXArray("bufferHeader", getHeader(buf), true);
						dumpHEXArray("receive", received, true);
						dumpHEXArray("receiveHeader", header, true);
						Log.logger.info("Headerが異なります");
						return false;
					}

					// シーケンス番号
					if (!Arrays.equals(getSeqNo(buf), seqNo)) {
						Log.logger.info("シーケンス番号が異なります");
						return false;
					}
				} catch (InvalidTelegramException e) {
					return false;
				}

				// 釣銭機がBUSY状態の場合、もう1度投入
				if (isCashChangerBusy(received)) {
					// A busy status makes the callers keep waiting for another response.
					Log.logger.info("釣銭機がBUSY状態です");
					return false;
				}
		}

		return true;
	}

	
	/**
	 * Headerの取得
	 * @param received
	 * @return
	 */
	private static byte[] getHeader(byte[] received) throws InvalidTelegramException {
		
		if (received.length < 8) {
			Log.logger.error("電文長異常(Headerの取得ができません)");
			throw new InvalidTelegramException("電文長が8未満でHeaderの取得ができません");
		}
		
		// Bytes 6–7 are compared as the header, from the decrypted form when the frame was
		// encrypted.
		return new byte[] {received[6], received[7]};
	}

	/**
	 * シーケンス番号の取得
	 * @param received
	 * @return
	 */
	private static byte[] getSeqNo(byte[] received) throws InvalidTelegramException {
		
		if (received.length < 10) {
			Log.logger.error("電文長異常(SeqNoの取得ができません)");
			throw new InvalidTelegramException("電文長が10未満でSeqNoの取得ができません");
		}
		
		// Bytes 8–9 hold the sequence number that countUpSeqNo overwrites.
		return new byte[] {received[8], received[9]};
	}
	
	
	/**
	 * 釣銭機がBusyか否かの判定をする
	 *
	 * @param received
	 * @return
	 */
	private static boolean isCashChangerBusy(byte[] received) {
		if (received.length < 12) {
			return false;
		}
		// Status 0xA0 with byte 11 equal to 1 or 2 counts as busy; frames shorter than 12 bytes
		// never do.
		if (received[10] == (byte) 0xA0 && (received[11] == 0x01 || received[11] == 0x02)) {
			// 動作ステータスが「A0」、ステータス1、2ならば、釣銭機がBUSY状態のはずなので
			// エラー
			return true;
		}

		return false;
	}

	
	/**
	 * OCMPの電文であるか
	 *
	 * @param received
	 * @return 0：OCMPの電文ではない 1：NAK1⇒スタンバイ後の司令を送信する 2：下段にフローチャートを参照 3：NAK3⇒スタンバ
	 * イ未実施としてエラーエンド
	 */
	private static int judgeNAK(byte[] received) {
		int ret = 0;

		// NAK系の電文はいずれも12バイト
		if (received.length != 12) {
			return ret;
		}

		// The signed status byte minus 0x14 maps 0x15, 0x16 and 0x17 to 1, 2 and 3; 0x14 gives 0
		// and 0xA0 gives -116, and both go to the default branch.
		ret = received[10] - 0x14;

		return ret;
	}

	
	/**
	 * シーケンス番号をカウントアップする
	 * @throws InvalidTelegramException 
	 */
	static void countUpSeqNo(byte[] received) throws InvalidTelegramException {
		byte[] seqNo = getSequenceNo();
		// Writes a fresh sequence number into the caller's array in place, taking one from the
		// shared counter.
		received[8] = seqNo[0];
		received[9] = seqNo[1];
	}
	
	/**
	 * 暗号化電文かどうかを判定する
	 * @param received
	 * @return
	 */
	static boolean isEncryptedTelegram(byte[] received) throws InvalidTelegramException {
		if (received.length < 2) {
			Log.logger.error("");
			throw new InvalidTelegramException("");
		}
		
		// Byte 1 of the frame is compared with eSTX, the marker makeTelegram writes.
		return received[1] == Property.eSTX;
	}
	
	/**
	 * 指定された電文を送信する
	 * 
	 * @param tel 送信電文
	 * @param noStore trueの場合、telegramBufferに保持しない
	 */
	static void sendTelegram(byte[] tel, boolean noStore) throws COMException{
        // 送信
		if (tel != null) {
			// A null frame throws before anything is sent or stored.
			SerialPortManager.instance().sendCommand(tel);
		} else {
			throw new COMException("送信データがnull");
		}
		// バッファに保持
		if (!noStore) {
			// The array reference itself is stored, so later in-place changes such as countUpSeqNo
			// are seen by checkResponse.
			Property.telegramBuffer = tel;
		}
	}
}
