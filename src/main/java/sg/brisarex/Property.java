/*
 * Holds the library's process-wide state and settings as static fields. These include the serial
 * port and open flags, the frame marker bytes, and the Channel shared between the receiving side
 * and its consumers. They also hold the request counter, retry counts and timeouts, the
 * property-file keys and the log settings.
 */
package sg.brisarex;

import android_serialport_api.SerialPort;

public class Property {

    /** バージョン */
    static final String VERSION = "2.1";

    /** シリアルポート */
    static SerialPort serialPort;

    /** 生成Seq */
    static int sequenceNo = 32768;

    /** オープン状態フラグ */
    static boolean opened = false;
    static boolean receiveEventEnabled = false;
    /**
     * A frame must start with DLE followed by STX or eSTX; TelegramFormatThread discards bytes
     * until it sees that pair.
     */
    static byte STX = (byte) 0x02;
    static byte eSTX = (byte) 0x82;
    static byte DLE = (byte)0xA5;

    /** 送受信バッファ */
    public static byte[] telegramBuffer;
    /**
     * Shared queue: TelegramFormatThread pops raw chunks from it and pushes assembled Requests
     * onto it, and Encryption pops those Requests.
     */
    public static Channel channel;
    static ReceiveEventNotifyImpl receiveEventNotify;

    /**
     * Next number handed to a Request; each Request constructor takes the current value and then
     * increments it.
     */
    static int eventCount = 0;

    /** 通信速度:38400 */
    static final int BAUDRATE = 38400;

    /** スレッド終了待ち(30000ms) */
    static final int THREAD_CLOSE_TIMEOUT = 30000;

    /** レスポンスチェックタイムアウト(5000ms) */
    static final int CHECK_RESPONSE_TIMEOUT = 5000;

    /** レスポンスチェック(回数) */
    static final int CHECK_RESPONSE_RETRY = 5;

    /** 時刻設定・接続先URL設定リトライ回数 */
    static final int CLOCK_URL_RETRY = 3;

    /** 相互認証リトライ回数*/
    static final int CERTIFICATION_RETRY = 5;

    static final String KEYNAME_URL = "URL";
    /** プロパティーファイル存在ディレクトリ */
    static final String PROPERTY_DIR = "/Android/data/comlib";
    /** プロパティーファイル存在ディレクトリ */
    static final String PROPERTY_DIR_X64 = "/Comlib";

    /** プロパティーファイル名 */
    static final String PROPERTY_FILE_NAME = "Setting";

    /** ログファイル格納場所設定キー(Property設定値) */
    static final String KEYNAME_LOGFILEDIR = "LogFileDir";
    /** ログファイル名設定キー */
    static final String KEYNAME_LOGFILENAME = "LogFileName";
    /** ログレベル設定キー */
    static final String KEYNAME_LOGLEVEL = "LogLevel";
    /** ログファイル格納場所 */
    static String logFileDir;
    /** ログファイル名 */
    static String logFileName;
    /** ログレベル */
    static int logLevel;
    static String url;
}
