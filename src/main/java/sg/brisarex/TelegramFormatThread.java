/*
 * Background consumer that reassembles frames from the raw byte chunks queued in Property.channel
 * and pushes each complete frame passing the BCC check back onto the channel as a Request. A frame
 * is DLE, then STX or eSTX, two length bytes and the rest. A partial frame older than 500 ms is
 * dropped. The loop runs until stopThread clears the running flag or the thread is interrupted
 * while idle.
 */
package sg.brisarex;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class TelegramFormatThread extends Thread {

    /*** 受信タイムアウト(500ms) 分割された送られて来た電文を修復する待ち時間 */
    private static final long RECEIVE_TIMEOUT = 500;
    private long start = System.currentTimeMillis();
    private long end = System.currentTimeMillis();
    /**
     * Set in the constructor so the loop runs once the thread starts; atomic because stopThread is
     * called from another thread.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    TelegramFormatThread() {
        running.set(true);
    }

    public void stopThread() {
        running.set(false);
    }

    /**
     * 無限ループで送られて来たデータを電文に整形してRequestとして格納する。
     */
    @Override
    public void run() {
        // 作った電文を格納する
        byte[] data = new byte[65535];
        // 受け取った電文を貯める
        Queue<Byte> queue = new ArrayDeque<Byte>();

        // 制御変数
        boolean formatFlag = false;
        int index = 0;
        // Kept far above any reachable index so the completion test cannot fire before the real
        // length is read at index 3; it is reset to another such value after each frame. The real
        // value is the two length bytes' value plus 5: if they give 10, the frame completes once
        // its 15th byte is stored.
        long telegramLength = 1000000000L;

        // 受信開始
        start = System.currentTimeMillis();

        while (running.get()) {
            // キューが空でなければ以下の処理
            if (!queue.isEmpty()) {
                while (!queue.isEmpty()) {
                    // 受信タイムアウト判定
                    end = System.currentTimeMillis();
                    // Applies only while a frame is open, which is after DLE and STX have been
                    // seen; the partial bytes are dumped and discarded, and the byte polled next
                    // starts a new frame.
                    if (formatFlag && (end - start) > RECEIVE_TIMEOUT) {
                        Log.logger.warn("電文整形タイムアウト発生");
                        index++;

                        CommonFunc.dumpHEXArray("", formatTelegram(data, index), false);

                        index = 0;
                        formatFlag = false;
                        telegramLength = 10000000L;
                    }
                    // 電文長が上限を超えた場合
                    if (index >= 65535) {
                        Log.logger.warn("電文長が65535バイト超過");
                        continue;
                    }

                    // 電文構成(再構成用)
                    data[index] = queue.poll();
                    // 最初の制御は「正常な電文は必ず DLE STXから始まる」と信じて制御をする。

                    // 先頭がDLEでない場合破棄する。

                    if (index == 0) {
                        // The first byte of a frame must be DLE; anything else is dropped and
                        // index stays 0.
                        if (data[0] != Property.DLE) {
                            Log.logger.warn("DLEが不正のため破棄：" + String.format("%02X", data[index]));
                            index = 0;
                            formatFlag = false;
                            continue;
                        }
                    } else if(index == 1) {
                        // 2つ目のデータがSTXでなければ破棄
                        // eSTX対応
                        if (!(data[1] == Property.STX || data[1] == Property.eSTX)) {
                            // DLEが2つ続いた場合
                            if (data[1] == Property.DLE) {
                                // 1つ目のデータにDLE代入し、インデックスを1にする
                                data[0] = Property.DLE;
                                // For DLE DLE, the second DLE is kept as the start of a new frame,
                                // so the next byte is tested as STX.
                                index = 1;
                                formatFlag = false;
                                continue;
                            }
                            Log.logger.warn("STXが不正のため破棄：" + String.format("%02X", data[index]));
                            index = 0;
                            formatFlag = false;
                            continue;
                        }
                        // Start of frame: the timeout clock starts here, and continue skips the
                        // shared increment below since index is already advanced.
                        index++;

                        //電文開始カウンタ
                        start = System.currentTimeMillis();
                        formatFlag = true;
                        continue;
                    } else if (index == 3) {
                        // 電文長を設定
                        telegramLength = CommonFunc.calcHextoInt(new byte[] { data[2],
                                data[3] }) + 5L;

                    }

                    // index++
                    index++;

                    // 成型処理を行う(電文の型が正しくなければテレグラムプールに格納しない
                    // 電文の長さが成型された長さになったときにキューに格納する。=格納後初期化
                    if (index == telegramLength) {
                        // 電文フォーマット
                        byte[] telegram = formatTelegram(data, index);

                        // BCCチェックを行う。
                        if (CommonFunc.checkBCC(telegram)) {
                            // Passing frames get the next request number and go onto the channel
                            // for popRequest callers such as Encryption; failing frames are only
                            // logged.
                            Request request = new Request(telegram);
                            Property.channel.pushRequest(request);
                        }
                        else {
                            Log.logger.warn("BCCの値が一致しないため破棄");
                            CommonFunc.dumpHEXArray("", formatTelegram(data, index), false);
                        }

                        // index等初期化
                        index = 0;
                        // Reset so the next byte must again be a DLE.
                        formatFlag = false;
                        telegramLength = 10000000L;
                    }
                }
            }
            // キューが空の場合
            else {
                // 受信した電文があれば取り出す
                if (!Property.channel.isTelegramQueueEmpty()) {
                    // データを取り出す。
                    byte[] telegram = Property.channel.popTelegram();
                    // byteで持っているtelegramをbyte宣言のキューに入れる。
                    for (byte val : telegram) {
                        // Chunks are unpacked only when the byte queue is empty, so one chunk is
                        // fully processed before the next is taken.
                        queue.add(val);
                    }
                }
                // データがない場合ちょっと待つ
                else {
                    try {
                        // Polls the channel every 50 ms when there is nothing to process.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Log.logger.error(e.getMessage());
                        // An interrupt during the idle wait ends the thread, just as stopThread
                        // does.
                        break;
                    }
                }
            }
        }
        Log.logger.info("TelegramFormatThread無限ループ停止");
    }


    /**
     * 送られてきた電文をキューにいれる前に成型する。
     */
    private byte[] formatTelegram(byte[] data, int index) {
        // Returns a copy of the first index bytes, so data can be reused for the next frame.
        byte[] telegram = new byte[index];
        System.arraycopy(data, 0, telegram, 0, index);
        return telegram;
    }


}
