/*
 * Reads bytes from a serial input stream on its own thread and forwards each chunk to the shared
 * channel. The loop checks available(). When data is waiting, it reads up to 1024 bytes, copies
 * exactly the bytes read into a new array and pushes that array to Property.channel. Otherwise it
 * sleeps 10 ms. An IOException or an interrupt ends the loop, and close shuts the stream, clears
 * the running flag and waits for the loop to finish.
 */
package sg.talvora;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import sg.brisarex.Log;
import sg.brisarex.Property;

public class SerialReadThread extends Thread {

    private BufferedInputStream mInputStream = null;

    private final AtomicBoolean running = new AtomicBoolean(false);

    SerialReadThread(InputStream is){
        this.mInputStream = new BufferedInputStream(is);
        running.set(true);
    }

    @Override
    public void run() {
        byte[] read_buf = new byte[1024];
        int length;
        Log.logger.info("読み込みスレッド起動");
        while(this.running.get()) {
            try {
                if (mInputStream.available() > 0) {
                    length = mInputStream.read(read_buf);
                    if(length > 0) {
                        onDataReceive(read_buf, length);
                    }
                } else {
                    Thread.sleep(10);
                }
            } catch (IOException e) {
                Log.logger.error("データ読み込み失敗");
                break;
            } catch (InterruptedException e) {
                Log.logger.error("sleep中に割り込み発生");
                break;
            }
        }
        Log.logger.info("SerialReadThread無限ループ停止");
    }

    /* データ受信時のコールバック */
    private void onDataReceive(byte[] buf, int len) {

        // Only len bytes are copied, and into a new array, because read_buf is reused and the next
        // read would overwrite what was handed to the channel.
        byte[] copy = new byte[len];
        for(int i=0; i<len; i++) {
            copy[i] = buf[i];
        }
        Property.channel.pushTelegram(copy);
    }


    void close() {
        try {
            this.mInputStream.close();
        }
        catch (java.io.IOException e) {
            Log.logger.error(e.getMessage());
        }
        finally {
            Log.logger.info("SerialReadThread停止します");
            this.running.set(false);
            try {
                // Waits at most 30000 ms; if the loop has not ended by then, close returns anyway
                // and still logs success.
                super.join(30000);
                Log.logger.info("SerialReadThread停止成功");
            } catch (Exception e) {
                Log.logger.error("SerialReadThread停止待ちのjoinで例外発生");
                Log.logger.error(e.getMessage());
            }
        }
    }

}
