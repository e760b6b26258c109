/*
 * Wraps each received telegram in a ReceiveEvent, dumps it in hex and passes it to the registered
 * listener. The listener is static, so setting or removing it through any instance affects all of
 * them.
 */
package sg.brisarex;

import sg.ellazo.ReceiveEventListener;
import sg.ellazo.ReceiveEventNotify;

/**
 * サーバからの受信をイベントリスナに通知する
 */
public class ReceiveEventNotifyImpl implements ReceiveEventNotify {

	private static ReceiveEventListener listener;

	/**
	 * 受信データをイベントリスナに通知するメソッド
	 * <p>
	 * バイナリデータでFireEventからイベント処理
	 *
	 * @param data
	 *            電文種類は問わず
	 */
	void fireEvent(byte[] data) {
		ReceiveEvent receiveEvent = new ReceiveEvent(data);

		// 受信データのダンプログ出力
		CommonFunc.dumpHEXArray("", receiveEvent.getReceiveData(), false);

		// With no listener registered, the data is dropped after an error is logged.
		if (listener == null) {
			Log.logger.error("イベントリスナがnullです");
			return;
		}
		listener.dataReceived(receiveEvent);
		Log.logger.debug("");
	}

	/**
	 * イベントリスナ登録
	 * 
	 * @param e
	 *            受信時に通知するイベントリスナ
	 */
	public void setListener(final ReceiveEventListener e) {
		Log.logger.debug("イベントリスナセットします");
		listener = e;
	}

	/**
	 * イベントリスナ削除
	 */
	public void removeListener() {
		Log.logger.debug("イベントリスナ削除します");
		listener = null;
	}

}
