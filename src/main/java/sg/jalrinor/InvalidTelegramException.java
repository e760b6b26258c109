/*
 * Checked exception that WorkerThread catches from popRequest and decryptSendData.
 */
package sg.jalrinor;

public class InvalidTelegramException extends Exception {
    public InvalidTelegramException() {
        super();
    }
    public InvalidTelegramException(String msg) {
        super(msg);
    }
}
