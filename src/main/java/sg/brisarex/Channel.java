/*
 * Buffers data in two queues: raw telegram byte arrays, capped at 1000, and Request objects,
 * capped at 100. A format thread and a worker thread are started by startThread and stopped by
 * closeThread. pushTelegram and popTelegram block through wait and notifyAll on the Channel
 * monitor. pushRequest drops any request whose bytes match a queued request or processingRequest.
 * popRequest polls until a request arrives or 2000 ms pass, and each successful pop turns
 * receiveEventEnabled off.
 */
package sg.brisarex;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import sg.jalrinor.InvalidTelegramException;

public class Channel {
	// テレグラムキューのサイズ上限
	private static final int MAX_TELEGRAM = 1000;
	// リクエストキューのサイズ上限
	private static final int MAX_REQUEST = 100;
	// popRequestの待ち状態時間（ms）
	private static final int POP_REQUEST_TIMEOUT = 2000;

	/**
	 * This lock guards only the poll and flag reset in popRequest. It is separate from the Channel
	 * monitor that the synchronized methods use.
	 */
	private final Object lockObj = new Object();
	// リクエストキュー（スレッドセーフ版）
	private final ConcurrentLinkedQueue<Request> requestQueue = new ConcurrentLinkedQueue<Request>();
	// テレグラムキュー（スレッドセーフ版）
	private final ConcurrentLinkedQueue<byte[]> telegramQueue = new ConcurrentLinkedQueue<byte[]>();
	// テレグラムフォーマットスレッド
	private final TelegramFormatThread telegramFormatThread = new TelegramFormatThread();
	// ワーカースレッド
	private final WorkerThread workerThread = new WorkerThread();

	/**
	 * Static, so it is shared by every Channel. duplicateCheck treats null as no request in
	 * progress.
	 */
	static Request processingRequest;

	Channel() {
	}

	// スレッド起動
	void startThread() {
		// The format thread starts first, then the worker thread.
		Log.logger.debug("TelegramFormatThread起動");
		telegramFormatThread.start();
		Log.logger.debug("WorkerThread起動");
		workerThread.start();
	}

	// テレグラムキューにvalue追加
	public synchronized void pushTelegram(byte[] value) {
		// The loop rechecks the size after each wakeup. An interrupt is only logged, and the wait
		// continues.
		while (telegramQueue.size() >= MAX_TELEGRAM) {
			Log.logger.error("電文キューの最大容量をオーバーしています");
			try {
				wait();
			} catch (InterruptedException e) {
				Log.logger.error("pushTelegramのwait中に例外発生");
				Log.logger.error(e.getMessage());
			}
		}
		Log.logger.debug("電文キューに電文を入れます(" + (telegramQueue.size() + 1) + ")");
		telegramQueue.add(value);
		// Wakes popTelegram callers that are waiting on an empty queue.
		notifyAll();
	}

	// テレグラムキューからvalueを取り出し
	synchronized byte[] popTelegram() {
		while (telegramQueue.isEmpty()) {
			Log.logger.debug("電文キューに電文がありません");
			try {
				wait();
			} catch (InterruptedException e) {
				Log.logger.error("popTelegramのwait中に例外発生");
				Log.logger.error(e.getMessage());
			}
		}
		byte[] value = telegramQueue.poll();
		// Wakes pushTelegram callers that are blocked on a full queue, since both wait on this
		// same monitor.
		notifyAll();
		return value;
	}

	// リクエストキューにvalue追加
	synchronized void pushRequest(Request value) {
		Log.logger.debug("Called pushRequest");
		// A duplicate is discarded without an exception, so the caller cannot tell it was dropped.
		if (!duplicateCheck(value)) {
			Log.logger.info("電文を破棄します");
			CommonFunc.dumpHEXArray("破棄電文", value.getData(), false);
			return;
		}
		// Blocks while 100 requests are queued and waits for a notifyAll on the Channel monitor.
		while (requestQueue.size() >= MAX_REQUEST) {
			try {
				Log.logger.error("リクエストキューの最大サイズを超えています");
				wait();
			} catch (InterruptedException e) {
				Log.logger.error(e.getMessage());
			}
		}
		Log.logger.debug("リクエストをキューに追加します(" + (requestQueue.size() + 1) + ")");
		CommonFunc.dumpHEXArray(String.format("受信電文(Request No: " + value.getRequestNo() + ")"), value.getData(), false);
		requestQueue.add(value);
		notifyAll();
	}

	// リクエストキューからvalueを取り出し
	Request popRequest() throws InvalidTelegramException {
		// The timeout is checked only after each 50 ms sleep. An empty queue therefore throws once
		// more than 2000 ms have passed, after about 41 sleeps.
		long time = System.currentTimeMillis();
		// リクエストキューが空だとループ
		while (requestQueue.isEmpty()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Log.logger.error(e.getMessage());
			}
			if (System.currentTimeMillis() - time > POP_REQUEST_TIMEOUT) {
				throw new InvalidTelegramException("pop待ち状態で" + POP_REQUEST_TIMEOUT + "ms経過");
			}
		}
		Request value;
		synchronized (lockObj) {
			value = requestQueue.poll();
			Log.logger.debug("リクエストキューから取得しました(" + requestQueue.size() + ")");
			Log.logger.info("Change ReceiveEventEnabled(True->False)");
			// The flag is cleared in the same locked step as the poll, so every request taken
			// disables receive events.
			Property.receiveEventEnabled = false;
		}
		try {
			// Adds a fixed 50 ms pause after each pop before the request is returned.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Log.logger.error("popRequestスリープ中に例外発生");
			Log.logger.error(e.getMessage());
		}
		return value;
	}

	// 処理中リクエスト、リクエストキュー内の重複チェック
	private boolean duplicateCheck(Request value) {
		// リクエストキューが空で処理中リクエストも無ければ重複は無い
		if (requestQueue.isEmpty() && processingRequest == null)
			return true;
		// Arrays.equals compares contents, so a new array holding the same bytes as a queued one
		// counts as a duplicate.
		for (Request req : requestQueue) {
			// リクエストキューに重複アリ
			if (Arrays.equals(req.getData(), value.getData())) {
				Log.logger.debug(String.format("リクエストキュー内に同じ電文が存在: Request No " + req.getRequestNo()));
				return false;
			}
		}
		// 処理中リクエストとの重複を確認
		if (processingRequest == null)
			return true;
		// 処理中リクエストと重複アリ
		if (Arrays.equals(processingRequest.getData(), value.getData())) {
			Log.logger.debug(String.format("上位アプリで同じ電文を処理中: Request No " + processingRequest.getRequestNo()));
		}
		// Returning true means the request is accepted.
		return !Arrays.equals(processingRequest.getData(), value.getData());
	}

	boolean isTelegramQueueEmpty() {
		return telegramQueue.isEmpty();
	}

	// 各スレッドを終了する
	void closeThread() {
		Log.logger.info("TelegramFormatThread停止します");
		if (telegramFormatThread != null) {
			telegramFormatThread.stopThread();
			try {
				// join returns after at most THREAD_CLOSE_TIMEOUT ms whether or not the thread has
				// ended, and the success line is logged in both cases.
				telegramFormatThread.join(Property.THREAD_CLOSE_TIMEOUT);
				Log.logger.info("TelegramFormatThread停止成功");
			} catch (Exception e) {
				Log.logger.error("TelegramFormatThread停止待ちのjoinで例外発生");
				Log.logger.error(e.getMessage());
			}
		}
		if (workerThread != null) {
			Log.logger.info("WorkerThread停止します");
			workerThread.stopThread();
			try {
				workerThread.join(Property.THREAD_CLOSE_TIMEOUT);
				Log.logger.info("WorkerThread停止成功");
			} catch (Exception e) {
				Log.logger.error("WorkerThread停止待ちのjoinで例外発生");
				Log.logger.error(e.getMessage());
			}
		}
	}

}
