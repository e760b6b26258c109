package sg.ellazo;

import sg.jalrinor.COMException;

/**
 * Interface to the card reader. The implementation rejects a second open, rejects write before a
 * port exists, and rejects close when not open.
 */
public interface COMLib {
	/**
	 * open
	 * リーダ通信I/Fの確立（シリアルポートのオープン、認証、時刻同期、URL設定）
	 * @param portName: デバイスのポートを指定します。
	 * @throws COMException
	 */
	public void open(String portName) throws COMException;

	/**
	 * リーダへのコマンド送信
	 * @param commandByte リーダへ送信するコマンドの送信データを設定します。
	 * @throws COMException
	 */
	public void write(byte[] commandByte) throws COMException;

	/**
	 * リーダ通信I/Fの終了（シリアルポートのクローズ、スレッドの停止）。
	 * @throws COMException
	 */
	public void close() throws COMException;

	/**
	 * リーダからのデータ受信イベントの有効/無効を設定
	 * @param receiveEventEnabled データ受信イベントの有効:true/無効:false
	 */
	public void setReceiveEventEnable(boolean receiveEventEnabled);
}
