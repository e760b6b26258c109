/*
 * Sets up the shared static logger. log4j is configured through LogConfigurator with a root level
 * from Property.logLevel and with its file and logcat appenders turned off. A
 * LimitedDailyRollingFileAppender writing to Property.logFileDir plus Property.logFileName is then
 * attached to the logger named after Application. Property's log settings must be filled in before
 * a Log is constructed, since init reads them.
 */
package sg.brisarex;

import android.app.Application;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import sg.jalrinor.COMException;

/**
 * ロガーフレームワークの初期化とロガーの取得
 */
public class Log {
    public static Logger logger;

    Log() {
        try {
            // If the appender cannot be created, logger has already been assigned but has no file
            // appender attached.
            init();
        } catch (COMException e) {
            e.printStackTrace();
        }
    }

    /**
     * ロガーの初期設定
     * <p>
     * ロガーとファイルアペンダーを生成する。
     *
     * @exception COMException ロガーの初期化に失敗
     */
    static private void init() throws COMException {
        // ログファイルサフィックス
        final String FILE_SUFFIX = "";
        // ログファイル名
        String logFile = Property.logFileDir + FILE_SUFFIX + Property.logFileName;

        LogConfigurator logConfigurator = new LogConfigurator();
        // Maps 0 to OFF, 2 to ALL, and 1 or any other value to INFO.
        switch (Property.logLevel) {
            case 0:
                // OFF
                logConfigurator.setRootLevel(Level.OFF);
                break;
            case 1:
                // 通信記録無し
                logConfigurator.setRootLevel(Level.INFO);
                break;
            case 2:
                // 全ログ記録
                logConfigurator.setRootLevel(Level.ALL);
                break;
            default:
                // 通信記録無し
                logConfigurator.setRootLevel(Level.INFO);
                break;
        }
        // ファイルパターン
        logConfigurator.setFilePattern("");
        // ファイル上限5K(Byte)
        logConfigurator.setMaxFileSize(1024 * 5);
        // ログのフラッシュを遅延しない設定
        logConfigurator.setImmediateFlush(true);
        // ファイルログの無効設定
        logConfigurator.setUseFileAppender(false);
        // ログキャットの無効設定
        logConfigurator.setUseLogCatAppender(false);
        logConfigurator.configure();

        // argumentにアプリケーションクラスを指定する
        logger = LogManager.getLogger(Application.class);

        /*
         *  ファイル名を指定したうえで初期化する必要があるためDailyRollingFileAppenderの初期化時にtry-catch
         */
        LimitedDailyRollingFileAppender rollingFileAppender;
        try {
            // The pattern '.'yyyy-MM-dd rolls the file daily and names old files with a dot and
            // the date, the prefix form LimitedDailyRollingFileAppender looks for when deleting.
            rollingFileAppender = new LimitedDailyRollingFileAppender(
                    new PatternLayout("%d %-5p %m%n"),
                    logFile,
                    "'.'yyyy-MM-dd");
        } catch (IOException e) {
            // ログファイルの作成に失敗
            e.printStackTrace();
            throw new COMException("ロガーの初期化に失敗");
        }

        // An appender built in code must have activateOptions called so it opens its file before
        // events are appended.
        rollingFileAppender.activateOptions();
        logger.addAppender(rollingFileAppender);

    }

}
