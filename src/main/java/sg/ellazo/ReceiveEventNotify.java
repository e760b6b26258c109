/*
 * Callers register a ReceiveEventListener with setListener and drop it with removeListener.
 */
package sg.ellazo;

public interface ReceiveEventNotify {
	
	void setListener(ReceiveEventListener listener);
	
	void removeListener();
	
}
