package sg.brisarex;

/**
 * サーバーから受け取ったデータを保持する。
 * <p>
 * 受信データ取得メソッドで引数はバイナリデータ
 */
public class ReceiveEvent {

    /** 受信したデータ */
	private byte[] receiveData;

	ReceiveEvent(final byte[] data){
		this.receiveData = data;
	}
	/**
	 * 受信データの文字列化メソッド
	 */
	public String toString() {
        /* バイト配列を文字列に変換 */
		return new String(receiveData);
	}

    /**
     * 受信したデータ
     * @return 受信データ
     */
	public byte[] getReceiveData(){
		return receiveData;
	}
}
