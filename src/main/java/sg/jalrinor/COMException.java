/*
 * Checked exception that only carries an optional message, adding nothing else.
 */
package sg.jalrinor;

public class COMException extends Exception {
    public COMException() {
        super();
    }
    public COMException(String msg) {
        super(msg);
    }
}
