/*
 * Writes log events through log4j's daily rolling file appender and, at most once every 24 hours,
 * deletes rolled log files in Property.logFileDir that are at least 30 days old. The cleanup runs
 * inside subAppend, so it happens on whichever thread logs, right after the event is written.
 */
package sg.brisarex;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 30日より前のログファイルの定期削除を行う
 */
public class LimitedDailyRollingFileAppender extends DailyRollingFileAppender {

    /** 前回のログ削除処理を実行したタイミング:UNIX時間(ミリ秒) */
    private long lastDeleteTimeMillis = 0;

    public LimitedDailyRollingFileAppender() {
    }

    /**
     * コンストラクタ
     * @param layout ログフォーマット
     * @param fileName ファイル名
     * @param datePattern ログパターン
     * @throws java.io.IOException IO例外
     */
    public LimitedDailyRollingFileAppender(Layout layout, String fileName,
            String datePattern) throws IOException {
        super(layout, fileName, datePattern);
    }

    /**
     * ログ出力と同時に24時間に一度、30日より前のログを削除する処理を実行する
     * @param event ログイベント
     */
    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(event);
        deleteOlderLog();
    }

    /**
     * 30日より前の古いログを削除する。
     * ログ出力の判定を実行すると同時に実行されるため、
     * loggingが実行されるたびにこの処理が実行されることを防ぐため
     * 一度処理を行った後24時間は処理をスキップする。
     */
    void deleteOlderLog() {
        long currentTime = System.currentTimeMillis();
        // The first call always cleans because lastDeleteTimeMillis starts at 0; after that, a run
        // at time T skips every call before T + 86,400,000 ms.
        if (lastDeleteTimeMillis != 0 &&
                currentTime < lastDeleteTimeMillis + (1000 * 60 * 60 * 24)) {
            return;
        }
        lastDeleteTimeMillis = currentTime;

        // フォルダでなければエラー通知
        File logDir = new File(Property.logFileDir);
        if (!logDir.isDirectory()) {
            // The timestamp was already updated, so a bad directory is reported at most once per
            // 24 hours.
            errorHandler.error("指定されたパスがディレクトリではありません");
            return;
        }

        // Only paths starting with the appender's file name plus a dot, the form rolled files get,
        // are candidates, so the active log is never deleted; the test compares against the
        // absolute path.
        for (File logfile : logDir.listFiles()) {
            if (logfile.getAbsolutePath()
                    .startsWith(this.fileName + ".")
                    && currentTime - logfile.lastModified() >= (long) (1000
                    * 60 * 60 * 24) * 30) {
                logfile.delete();
            }
        }
    }

}
