/*
 * Runs the mutual authentication that sets up two 8-byte DES session keys, performs the clock and
 * URL setting exchanges, and offers DES encryption and decryption with those keys. The keys live
 * in static fields, so every instance and the static encryptDES/decryptDES use whatever the last
 * authentication produced. authentication generates keyRp and sends it under 3DES with the seed
 * keys. It then reads the server's encrypted Rs and Rp, sends Rs back re-encrypted, and checks the
 * result telegram; doAuthentication retries this sequence. doClockSetting and doURLSetting re-run
 * authentication (and, for URL, clock setting) when their response check throws
 * InitializeException.
 */
package sg.brisarex;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import sg.jalrinor.COMException;
import sg.jalrinor.InitializeException;
import sg.jalrinor.InvalidTelegramException;

class Encryption {

    /**
     * Length in bytes of each DES session key and of each key block cut out of the authentication
     * response by separateKey.
     */
    private static final int BYTE_SIZE = 8; // byte配列の要素数

    // リアルタイム通信用共通鍵
    // DESアルゴリズムの共通鍵長さ8Byteのため8桁を定義
    private static byte[] keyRp = new byte[BYTE_SIZE];
    // DESアルゴリズムの共通鍵長さ8Byteのため8桁を定義
    private static byte[] keyRs = new byte[BYTE_SIZE];

    // リアルタイム通信用共通鍵生成に使用するシード
    private byte[] key1Seed = {};
    // リアルタイム通信用共通鍵生成に使用するシード
    private byte[] key2Seed = {};
    // リアルタイム通信用共通鍵生成に使用するシード
    private byte[] key3Seed = null;

    /**
     * コンストラクタ
     * <p>共通鍵生成に使用するシードからシード配列を生成</p>
     */
    Encryption() {
        try {
            // Derives key3Seed by DES-encrypting key1Seed under key2Seed, the same key-first
            // argument order encryptDES uses; if that throws, the error is only logged and
            // key3Seed stays null for the later 3DES calls.
            key3Seed = DesEnc.DES_Encryption(key2Seed, key1Seed, key1Seed.length);
        } catch (InvalidTelegramException e) {
            Log.logger.error(e.getMessage());
        }
    }

    /**
     * 共通鍵生成による3DES暗号化<br>
     * <li>平文・暗号・復号化に使用するシード1,2,3を引数に、テレグラムを暗号化</li>
     *
     * @param obj    暗号化したいテレグラム
     * @param key1Sd シード1
     * @param key2Sd シード2
     * @param key3Sd シード3
     * @return 暗号化したデータ
     */
    private static byte[] encrypt3DES(byte[] obj, byte[] key1Sd, byte[] key2Sd, byte[] key3Sd) throws InvalidTelegramException {
        return DesEnc.TDES_Encryption(key1Sd, key2Sd, key3Sd, obj);
    }

    /**
     * 共通鍵生成による3DES復号化<br>
     * <li>暗号・復号化に使用するシード1,2,3を引数に、暗号化して受け取った配列を復号化</li>
     *
     * @param obj    復号化したい暗号テレグラム
     * @param key1Sd シード1
     * @param key2Sd シード2
     * @param key3Sd シード3
     * @return array 暗号テレグラムを復号化した平文テレグラムのデータ本体
     */
    private static byte[] decrypt3DES(byte[] obj, byte[] key1Sd, byte[] key2Sd, byte[] key3Sd) throws InvalidTelegramException {
        // Takes the three keys in the same order as encrypt3DES, so authentication can undo a
        // block by passing the same triple.
        return DesDec.TDES_Decryption(key1Sd, key2Sd, key3Sd, obj);
    }

    /**
     * リアルタイム通信用共通鍵生成による単純DES暗号化<br>
     * <li>平文・暗号・復号化に使用する共通鍵を引数に、テレグラムを暗号化</li>
     *
     * @param obj 暗号化したいテレグラム
     */
    static byte[] encryptDES(byte[] obj) throws InvalidTelegramException {
        // Outgoing data is always encrypted with keyRp, the client key from makeSecretKey, so it
        // uses whatever keyRp the last authentication left.
        return DesEnc.DES_Encryption(keyRp, obj, obj.length);
    }


    /**
     * リアルタイム通信用共通鍵生成によるDES復号化<br>
     * <li>暗号・復号化に使用する共通鍵を引数に、暗号化して受け取った配列を復号化</li>
     *
     * @param obj    復号化したい暗号テレグラム
     * @param useKeyRs true:keyRsで復号化 false:keyRpで復号化
     * @return array 暗号テレグラムを復号化した平文テレグラムのデータ本体
     */
    static byte[] decryptDES(byte[] obj, boolean useKeyRs) throws InvalidTelegramException {
        // The caller picks the key: keyRs, decrypted from the server's response, or keyRp, the
        // client's own key.
        return DesDec.DES_Decryption(useKeyRs ? keyRs : keyRp, obj, obj.length);
    }

    /**
     * リアルタイム通信用共通鍵生成メソッド
     * <p>リアルタイム通信用共通鍵(8byte)生成</p>
     */
    private void makeSecretKey() {
        Log.logger.debug("ランダム値からキーを生成");
        // Fills the current keyRp array in place with 8 random bytes; authentication calls this
        // first so each attempt sends a fresh key.
        new SecureRandom().nextBytes(keyRp);
    }

    /**
     * 相互認証実行
     * <p>連続した認証失敗時はリトライをする</p>
     *
     * @throws COMException 相互認証不一致(リトライMax実行)
     */
    void doAuthentication() throws COMException {
        Log.logger.info("******相互認証開始******");
        // 相互認証失敗時の再実行回数(5回)
        int i = 0;
        // Each round resets both keys and runs one full authentication; success breaks out. With
        // CERTIFICATION_RETRY at 5, a failure with i at 0 to 3 logs and increments, and the fifth
        // failure (i == 4) throws COMException, so there are at most five attempts.
        while (i < Property.CERTIFICATION_RETRY) {
            // 相互認証処理で使用するKeyReset
            resetKeys();
            try {
                authentication();
                // 相互認証成功
                break;
            } catch (COMException exception) {
                Log.logger.error(exception.getMessage());
            } catch (InitializeException exception) {
                Log.logger.error(exception.getMessage());
            } catch (InvalidTelegramException e) {
                Log.logger.error(e.getMessage());
            }

            // 連続失敗時の処理
            if (i == 4) {
                throw new COMException("");
            }
            // Reached only after a failed attempt; the pre-increment logs how many attempts have
            // failed so far.
            Log.logger.info("" + ++i + ")**");
        }
        Log.logger.info("******相互認証成功******");
    }

    /**
     * 相互認証処理
     * <p>最初の認証とリアルタイム暗号化用の共通鍵を生成・交換する</p>
     * <p>共通鍵は<strong>KeyRs</strong>(サーバー側の乱数生成した共通鍵)と
     * <strong>KeyRp</strong>(クライアント側の乱数生成した共通鍵)の2種類</p>
     *
     * @throws InitializeException 相互認証の受信失敗、認証失敗
     */
    private void authentication() throws InitializeException, InvalidTelegramException, COMException {
        // Step one sends keyRp encrypted under the seed triple, behind index byte 0x00, in an
        // unauthenticated telegram built with the fixed byte pairs {0,16}, {0,13} and {12,1}.
        Log.logger.debug("相互認証開始");
        // 相互認証要求コマンドの送信用テレグラム作成
        byte[] sendData;
        // 3DES暗号化した共通鍵(8Byte)
        byte[] encryptedKey;

        // 暗号化用共通鍵(リアルタイム処理用)(8Byte乱数)生成
        makeSecretKey();
        // 共通鍵の3DES暗号化
        encryptedKey = encrypt3DES(keyRp, key1Seed, key2Seed, key3Seed);
        // 送信電文作成(暗号化された共通鍵付き)
        sendData = CommonFunc.makeNotCertificationTelegram(new byte[]{0, 16},
                new byte[]{0, 13}, new byte[]{12, 1}, makeAuthenticationData(encryptedKey, true));

        Log.logger.debug("");
        CommonFunc.dumpHEXArray("", sendData, true);
        // 送信
        CommonFunc.sendTelegram(sendData, false);
        byte[] receiveData = null;
        Request requestBuffer;
        // 受信完了フラグ(受信完了true)
        boolean receiveFlag = false;
        // 受信処理
        for (int i = 0; i < Property.CHECK_RESPONSE_RETRY; i++) {
            try {
                // Each pop yields the next queued Request; if popRequest throws, the whole attempt
                // fails with InitializeException instead of trying the remaining rounds.
                requestBuffer = Property.channel.popRequest();
                receiveData = requestBuffer.getData();
            } catch (InvalidTelegramException e) {
                // 受信できない場合例外処理
                throw new InitializeException("");
            }
            // サーバからの応答をチェック
            if (CommonFunc.checkResponse(receiveData)) {
                // A valid response longer than 8 bytes whose bytes 6 and 7 are not 12 and 1, the
                // pair the request carried, belongs to another command and is skipped.
                if (receiveData.length > 8
                        && (receiveData[6] != 12 || receiveData[7] != 1)) {
                    continue;
                }
                // Only a 28-byte response is accepted; a valid response of any other length just
                // uses up one of the CHECK_RESPONSE_RETRY rounds.
                if (receiveData.length == 28) {
                    // 受信完了
                    receiveFlag = true;
                    break;
                }
            }
        }

        if (!receiveFlag) {
            // Reached when all rounds (5 with the shown Property value) end without an accepted
            // response.
            throw new COMException("相互認証コマレス不一致(リトライ最大値まで実行)");
        }

        CommonFunc.dumpHEXArray("", receiveData, true);

        // Rp,Rs暗号共通鍵抽出
        byte[] encodedRs;
        // 暗号化したRs取得
        encodedRs = separateKey(receiveData, false);
        byte[] encodedRp;
        // 暗号化したRp取得
        encodedRp = separateKey(receiveData, true);

        // Rs復号化
        byte[] decryptedRsKey;
        // Rs is decrypted first with the seed triple and becomes keyRs; the next step needs it as
        // its third key, so the order cannot be swapped.
        decryptedRsKey = decrypt3DES(encodedRs, key1Seed, key2Seed, key3Seed);
        keyRs = decryptedRsKey;
        // Rp復号化
        byte[] decryptedRpKeyCode;
        // Rp is decrypted with the seeds and the decrypted Rs; the result then serves as the third
        // key for re-encrypting keyRs, which is sent back behind index byte 0x01.
        decryptedRpKeyCode = decrypt3DES(encodedRp, key1Seed, key2Seed, decryptedRsKey);

        // Key-Rs Rp-Code再暗号化
        byte[] sendData2 = encrypt3DES(keyRs, key1Seed, key2Seed, decryptedRpKeyCode);
        // 送信電文作成
        byte[] transData = CommonFunc.makeNotCertificationTelegram(new byte[]{0, 16},
                new byte[]{0, 13}, new byte[]{12, 1}, makeAuthenticationData(sendData2, false));

        Log.logger.debug("");
        CommonFunc.dumpHEXArray("", transData, true);
        CommonFunc.sendTelegram(transData, false);

        byte[] receiveData2 = null;
        // 受信処理
        for (int i = 0; i < Property.CHECK_RESPONSE_RETRY; i++) {
            // Stops at the first response passing checkResponse; if none passes, the last popped
            // telegram still goes to isCertificationSuccessed, which rejects it unless it is 13
            // bytes with 0 at index 10.
            try {
                requestBuffer = Property.channel.popRequest();
                receiveData2 = requestBuffer.getData();
            } catch (InvalidTelegramException e) {
                throw new InitializeException("相互認証受信待ちで2秒以上経過");
            }

            // サーバーからの応答をチェック
            if (CommonFunc.checkResponse(receiveData2)) {
                break;
            }
        }

        // 認証結果が不成功の場合例外
        isCertificationSuccessed(receiveData2);
    }

    /**
     * 要求電文のデータ部にIndex値を付加するメソッド
     *
     * @param data      データ部
     * @param isPlainTx true:Index値00h false:Index値01h
     */
    private byte[] makeAuthenticationData(byte[] data, boolean isPlainTx) {
        // One extra byte holds the index prefix; an 8-byte key becomes 9 bytes, 0x00 or 0x01
        // followed by the key.
        ByteBuffer buf = ByteBuffer.allocate(data.length + 1);
        // Index値追加
        if (isPlainTx) {
            buf.put((byte) 0x0);
        } else {
            buf.put((byte) 0x01);
        }
        buf.put(data);

        return buf.array();
    }

    /**
     * サーバーから相互認証応答時に電文からRp,Rsを取り出す。
     *
     * @param obj サーバからの応答電文
     * @param rp  true:RP false:RS
     * @return 抽出したRp,Rsのbyte配列
     * @throws COMException 返送された電文に不正(認証電文長が不正です)
     */
    private static byte[] separateKey(final byte[] obj, final boolean rp) throws COMException {

        ByteBuffer buffer = ByteBuffer.allocate(BYTE_SIZE);
        int pos;
        // 再暗号化したRpを取得
        if (rp) {
            Log.logger.debug("");
            // In a 28-byte response, Rp is bytes 11 to 18 and Rs bytes 19 to 26.
            pos = 11;
        }
        // 再暗号化したRsを取得
        else {
            Log.logger.debug("");
            pos = 19;
        }

        if (obj.length < pos) {
            // 相互認証テレグラムサイズ異常
            throw new COMException("" + pos + "");
        }

        for (int i = 0; i < BYTE_SIZE; i++) {
            // Copies BYTE_SIZE bytes starting at pos into a fresh array, so the result does not
            // share storage with obj.
            buffer.put(obj[pos + i]);
        }
        return buffer.array();
    }

    /**
     * リアルタイム通信用共通鍵生成のための相互認証成功電文かのチェック
     * <p>成功⇒戻りなし(10バイト目00h)
     * <p>失敗⇒例外(10バイト目A0h、F0h、その他)
     *
     * @param rcvBuffer サーバーから受信したテレグラム
     * @throws InitializeException 認証失敗(受信電文異常。受付不可)
     */
    private void isCertificationSuccessed(final byte[] rcvBuffer) throws InitializeException {

        // 電文長さが13Byteでない場合エラー
        if (rcvBuffer.length != 13) {
            // 相互認証結果電文の電文長異常
            throw new InitializeException("相互認証結果電文の電文長異常");
        }

        // Byte 10 of the 13-byte result telegram decides the outcome: 0 returns normally, while
        // 0xA0, 0xF0 and any other value throw InitializeException.
        if (rcvBuffer[10] == (byte) 0xA0) {
            throw new InitializeException("");
        } else if (rcvBuffer[10] == (byte) 0xF0) {
            throw new InitializeException("相互認証失敗（受付不可）");
        } else if (rcvBuffer[10] == 0) {
            Log.logger.info("相互認証成功");
        } else {
            throw new InitializeException("isCertificationSuccessed到達不能領域");
        }
    }

    /**
     * 時刻設定メソッド
     * <p>時刻をサーバーに設定する</p>
     * <p>正常に処理が終了の場合サーバーが時刻設定応答を返す。それ以外はエラー応答を返す</p>
     * <p>
     * 3回まで再送する。
     * <p>3回とも時刻設定失敗したら例外処理
     *
     * @throws COMException 時刻設定失敗(リトライMax実行)
     */
    void doClockSetting() throws COMException {
        Log.logger.info("******時刻設定開始******");

        // 時刻設定電文
        byte[] transBuffer;
        int i = 0;
        // Each round builds a fresh clock telegram, sends it and checks the reply. A false result
        // and an InitializeException both count as a failed round; with CLOCK_URL_RETRY at 3, the
        // third failure (i == 2) throws COMException.
        while (i < Property.CLOCK_URL_RETRY) {
            try {
                transBuffer = CommonFunc.makeClockTelegram();
            } catch (InvalidTelegramException e) {
                // A failure to build the telegram aborts at once as COMException, without
                // retrying.
                throw new COMException(e.getMessage());
            }
            Log.logger.debug("時刻電文送信");
            // 送信電文の時刻設定と応答チェック
            CommonFunc.sendTelegram(transBuffer, false);

            try {
                boolean flag = CommonFunc.isClockSettingSuccessed();
                if (flag) {
                    break;
                }
            } catch (InitializeException e) {
                // 相互認証実行
                Log.logger.info("相互認証再実行");
                // An InitializeException from the reply check re-runs full authentication before
                // the next round; if that gives up, its COMException ends clock setting too.
                doAuthentication();
            }

            if (i == 2) {
                // 時刻設定失敗
                throw new COMException("時刻設定失敗");
            }

            Log.logger.info("**時刻再設定実施(" + ++i + ")**");
        }
        Log.logger.info("******時刻設定成功******");
    }

    /**
     * 接続先URL設定<br>
     * <li>サーバ接続先のURLの登録・変更(サーバーとの接続先URLを登録する電文)</li>
     *
     * @throws COMException URL設定失敗(リトライMax実行)
     */
    void doURLSetting() throws COMException {
        Log.logger.info("");

        // URL設定電文
        byte[] sendData;
        int i = 0;
        // Same three-round scheme as doClockSetting, with the URL telegram from
        // CommonFunc.makeURLTelegram.
        while (i < Property.CLOCK_URL_RETRY) {
            try {
                sendData = CommonFunc.makeURLTelegram();
            } catch (InvalidTelegramException e) {
                throw new COMException(e.getMessage());
            }
            Log.logger.debug("URL設定電文送信");
            // 送信電文送信とURL設定応答チェック
            CommonFunc.sendTelegram(sendData, false);

            try {
                boolean flag = CommonFunc.isURLSettingSuccessed();
                if (flag) {
                    break;
                }
            } catch (InitializeException exception) {
                // 相互認証実行
                doAuthentication();
                // 時刻設定実行
                doClockSetting();
            }

            if (i == 2) {
                // URL設定失敗
                throw new COMException("");
            }
            Log.logger.info("" + ++i + ")******");
        }
        Log.logger.info("");
    }

    /**
     * KeyReset<br>
     * <p>共通鍵の初期化
     */
    void resetKeys() {
        // Replaces both static key arrays with new 8-byte arrays; doAuthentication calls this
        // before every attempt, so no key from a failed attempt carries over.
        keyRp = new byte[BYTE_SIZE];
        keyRs = new byte[BYTE_SIZE];
    }

}
