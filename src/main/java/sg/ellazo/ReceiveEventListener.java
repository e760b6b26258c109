/*
 * Callback: implementations receive reader data through dataReceived as a ReceiveEvent.
 */
package sg.ellazo;

import java.util.EventListener;

import sg.brisarex.ReceiveEvent;

public interface  ReceiveEventListener extends EventListener {
	
	void dataReceived(ReceiveEvent e);
	
}
