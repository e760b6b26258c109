/*
 * Runs a polling loop that, while receive events are enabled and the connection is opened, pops
 * requests from the shared channel, decrypts each one's send data and fires it to the
 * receive-event notifier. Channel.processingRequest is set to the request before the event fires.
 * In any other state it sleeps 100 ms per pass, and stopThread ends the loop after the current
 * pass.
 */
package sg.brisarex;

import java.util.concurrent.atomic.AtomicBoolean;

import sg.jalrinor.InvalidTelegramException;

public class WorkerThread extends Thread {

    /**
     * Set true in the constructor, so the loop runs as soon as start is called; only stopThread
     * clears it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    WorkerThread() {
        this.running.set(true);
    }

    public void stopThread() {
        this.running.set(false);
    }

    @Override
    public void run() {

        while(this.running.get()) {

            if(Property.receiveEventEnabled && Property.opened) {

                Request request;
                byte[] data;


                try {
                    request = Property.channel.popRequest();
                    // A null request is skipped and the flags are checked again on the next pass.
                    if(request == null) {
                        continue;
                    }
                } catch (InvalidTelegramException e) {
                    Log.logger.info("Requestのpop待ちで2秒以上経過");
                    continue;
                }

                try {
                    data = request.decryptSendData();
                } catch (InvalidTelegramException e) {
                    Log.logger.error("Event通知電文フォーマット中に例外発生");
                    Log.logger.error(e.getMessage());
                    continue;
                }
                // Assigned before fireEvent, so it is already in place while the event is
                // delivered.
                Channel.processingRequest = request;

                Log.logger.info(String.format("送信EventのRequest No: " + request.getRequestNo()));
                Property.receiveEventNotify.fireEvent(data);
            } else {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.logger.error(e.getMessage());
                    // An interrupt ends the loop instead of retrying.
                    break;
                }
            }
        }

        Log.logger.info("WorkerThread無限ループ停止");
    }
}
