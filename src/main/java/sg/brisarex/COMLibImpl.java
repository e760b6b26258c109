/*
 * Builds the serial reader library from a property bundle on external storage and then runs open,
 * write and close against one serial port. The constructor first tries the 64-bit property
 * directory and falls back to the 32-bit one. It copies the URL and logging settings into the
 * static Property fields and then creates the logger, the receive-event notifier and the
 * encryption helper. open starts the Channel threads and runs authentication, clock setting and
 * URL setting. All state lives in static Property fields, so a second open is refused until close
 * succeeds.
 */
package sg.brisarex;

import android.os.Environment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import sg.ellazo.COMLib;
import sg.jalrinor.COMException;
import sg.jalrinor.InvalidTelegramException;
import sg.talvora.SerialPortManager;

public class COMLibImpl implements COMLib {
	/**
	 * Static, so every COMLibImpl shares one helper, and each construction replaces it.
	 */
	private static Encryption encryption;

	public COMLibImpl() throws COMException {
		ResourceBundle mResource = null;
		// 64bit版ファイルパスでプロパティ読み込み
		try {
			String clazzPath = Environment.getExternalStorageDirectory().toString() + Property.PROPERTY_DIR_X64;
			URL[] clazzUrl = { new File(clazzPath).toURI().toURL() };
			ClassLoader classLoader = new URLClassLoader(clazzUrl);
			// The class loader is rooted at that directory, so getBundle looks there for
			// PROPERTY_FILE_NAME and its locale variants.
			mResource = ResourceBundle.getBundle(Property.PROPERTY_FILE_NAME, Locale.getDefault(), classLoader);
		} catch (MissingResourceException mre) {
			// A failure on the 64-bit path is only printed and leaves mResource null, which sends
			// control to the 32-bit attempt below.
			System.out.println("■COMLibImpl 例外：64bit版ファイルパスでpropertyファイルの読み込みに失敗");
			mResource = null;
		} catch (MalformedURLException mue) {
			System.out.println("■COMLibImpl 例外：64bit版ファイルパスでURLの生成に失敗");
			mResource = null;
		}
		// 32bit版ファイルパスでプロパティ読み込み
		if (mResource == null) {
			try {
				String clazzPath = Environment.getExternalStorageDirectory().toString() + Property.PROPERTY_DIR;
				URL[] clazzUrl = { new File(clazzPath).toURI().toURL() };
				ClassLoader classLoader = new URLClassLoader(clazzUrl);
				mResource = ResourceBundle.getBundle(Property.PROPERTY_FILE_NAME, Locale.getDefault(), classLoader);
			} catch (MissingResourceException mre) {
				System.out.println("■COMLibImpl 例外：32bit版ファイルパスでpropertyファイルの読み込みに失敗");
				// Only a failure on this second path aborts construction.
				throw new COMException("propertyファイルの読み込みに失敗");
			} catch (MalformedURLException mue) {
				System.out.println("■COMLibImpl 例外：32bit版ファイルパスでURLの生成に失敗");
				throw new COMException("URLの生成に失敗");
			}
		}
		// All four keys must exist and the log level must parse as an int. Any Property fields
		// assigned before the failing key keep their new values.
		try {
			Property.url = mResource.getString(Property.KEYNAME_URL);
			Property.logLevel = Integer.parseInt(mResource.getString(Property.KEYNAME_LOGLEVEL));
			// The property value is appended directly to the storage root, so it needs its own
			// leading separator: "/storage/emulated/0" + "/log" gives "/storage/emulated/0/log".
			Property.logFileDir = Environment.getExternalStorageDirectory().toString() +mResource.getString(Property.KEYNAME_LOGFILEDIR);
			Property.logFileName = mResource.getString(Property.KEYNAME_LOGFILENAME);
		} catch (NumberFormatException nfe) {
			System.out.println("■COMLibImpl 例外：プロパティの型が不正");
			throw new COMException("プロパティの型が不正");
		} catch (MissingResourceException mre) {
			System.out.println("■COMLibImpl 例外：propertyファイルの読み込みに失敗");
			throw new COMException("propertyファイルの読み込みに失敗");
		}

		// Logger初期化
		new Log();
		Log.logger.info("■COMLibImpl()");
		Log.logger.info("ライブラリバージョン: " + Property.VERSION);
		Log.logger.info("***Propertyファイル読み込み結果***");
		Log.logger.info("URL: " + Property.url);
		Log.logger.info("LogLevel: " + Property.logLevel);
		Log.logger.info("LogFileDir: " + Property.logFileDir);
		Log.logger.info("LogFileName: " + Property.logFileName);
		Log.logger.info("**********************************");
		Property.receiveEventNotify = new ReceiveEventNotifyImpl();
		Log.logger.debug("EventNotifyクラス生成");
		encryption = new Encryption();
		Log.logger.debug("暗号化インスタンス生成");
		// Resets the shared flag, so a new instance always starts in the closed state.
		Property.opened = false;
		Log.logger.info("■COMLibImpl 成功");
	}

	@Override
	public void open(String portName) throws COMException {
		Log.logger.info("■open(" + portName + ")");
		if (Property.opened) {
			throw new COMException("■open 例外：既にOpenが実行されています");
		}
		// Receive events stay off after open until the caller turns them on with
		// setReceiveEventEnable.
		Property.receiveEventEnabled = false;
		// A port left in Property by an earlier instance is also refused, even when opened is
		// false.
		if (Property.serialPort != null) {
			throw new COMException("■open 例外：シリアルポートのインスタンスが生成済みです");
		}
		Property.serialPort = SerialPortManager.instance().open(portName, Property.BAUDRATE);
		Property.channel = new Channel();
		Log.logger.debug("Channelスレッド生成");
		Property.channel.startThread();
		// The three setup steps run in this order. Any failure stops the channel threads, closes
		// the port and clears serialPort so open can be retried, and opened stays false.
		try {
			encryption.doAuthentication();
			encryption.doClockSetting();
			encryption.doURLSetting();
		} catch (COMException e) {
			Log.logger.error("■open 例外：" + e.getMessage());
			Property.channel.closeThread();
			SerialPortManager.instance().close();
			Property.serialPort = null;
			throw e;
		}
		Property.opened = true;
		Log.logger.info("■open 成功");
	}

	@Override
	public void write(byte[] writeData) throws COMException {
		Log.logger.info("■write()");
		// The dump runs before the null check, so it can receive a null array.
		CommonFunc.dumpHEXArray("write引数", writeData, false);
		if (writeData == null) {
			Log.logger.error("■write 例外：writeの引数が空です");
			throw new COMException("writeの引数が空です");
		}
		if (writeData.length == 0) {
			Log.logger.error("■write 例外：writeの電文長が0です");
			throw new COMException("writeの電文長が0です");
		}
		// This checks serialPort, not opened, so a write is accepted once the port is assigned,
		// even while open is still running its setup steps.
		if (Property.serialPort == null) {
			Log.logger.error("■write 例外：未open状態でwriteが呼ばれました");
			throw new COMException("未open状態でwriteが呼ばれました");
		}
		byte[] makedData;
		try {
			// makeTelegram frames the payload. Its InvalidTelegramException is rethrown as a
			// COMException with the same message.
			makedData = CommonFunc.makeTelegram(writeData);
		} catch (InvalidTelegramException ite) {
			Log.logger.error("■write 例外：" + ite.getMessage());
			throw new COMException(ite.getMessage());
		}
		SerialPortManager.instance().sendCommand(makedData);
		Log.logger.info("■write 成功");
	}

	@Override
	public void close() throws COMException {
		Log.logger.info("■close()");
		try {
			if (Property.opened == false) {
				throw new COMException("未オープン状態でクローズが呼ばれました");
			}
			Log.logger.info("SerialPortクローズします");
			// The port is closed and cleared before the threads stop. opened becomes false only if
			// both steps finish without an exception.
			SerialPortManager.instance().close();
			Property.serialPort = null;
			Log.logger.info("Threadクローズします");
			Property.channel.closeThread();
		} catch (Exception e) {
			Log.logger.error("■close 例外：" + e.getMessage());
			throw e;
		}
		Property.opened = false;
		Log.logger.info("■close 成功");
	}

	@Override
	public void setReceiveEventEnable(boolean receiveEventEnabled) {
		Log.logger.info(String.format("■setReceiveEventEnable(" + (receiveEventEnabled ? "True" : "False") + ")"));
		// Channel.popRequest sets this flag back to false each time it takes a request.
		Property.receiveEventEnabled = receiveEventEnabled;
		Log.logger.info("■setReceiveEventEnable 成功");
	}

}
