/*
 * Checked exception holding an optional message; no extra fields or behavior.
 */
package sg.jalrinor;

public class InitializeException extends Exception {
    public InitializeException() {
        super();
    }
    public InitializeException(String msg) {
        super(msg);
    }
}
