/*
 * Robolectric tests for NetworkUploadChecker and LogManager against a stub Logger, and for
 * ConsoleFileLogger's level filtering into a file sink and the console. logLines turns
 * Robolectric's captured log for a tag into "priority message" strings.
 */
package app.openid.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oplus.log.Logger;
import com.usertrace.cdo.usertrace.domain.dto.UserTraceConfigDto;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import sink.FileLogSink;
import util.ConsoleFileLogger;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogUploadTest {
    static List<String> logLines(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.type + " " + item.msg);
        }
        return lines;
    }

    @Test
    public void neededUploadGoesThroughTheLogger() {
        LogManager manager = new LogManager();
        manager.logger = new Logger();
        new NetworkUploadChecker(manager).onNeedUpload(new UserTraceConfigDto(7, 100, 200, 1));
        // The DTO's fields end up in a single upload entry, and an info line is logged under tag
        // "g".
        assertEquals("[Linkboost 7 100-200 force=true ]", manager.logger.uploads.toString());
        assertTrue(logLines("g").contains(android.util.Log.INFO + " network onUploaderSuccess"));
        // A null DTO logs an error and a "don't need" answer logs a warning; neither adds an
        // upload.
        new NetworkUploadChecker(manager).onNeedUpload(null);
        new NetworkUploadChecker(manager).onDontNeedUpload("quiet");
        assertEquals(1, manager.logger.uploads.size());
        assertTrue(logLines("g").contains(android.util.Log.ERROR + " traceDto == null"));
        assertTrue(logLines("g").contains(android.util.Log.WARN + " networkonDontNeedUpload."));
    }

    @Test
    public void withoutLoggerNothingIsUploadedAndErrorsReportTrue() {
        LogManager manager = new LogManager();
        // With no logger set, onNeedUpload still returns normally.
        new NetworkUploadChecker(manager).onNeedUpload(new UserTraceConfigDto(7, 1, 2, 0));
        // logError returns true when there is no logger or getSimpleLog throws, and false when
        // logging goes through.
        assertTrue(manager.logError("t", "m"));
        manager.logger = new Logger();
        assertFalse(manager.logError("t", "m"));
        manager.logger = new Logger() {
            public SimpleLog getSimpleLog() {
                throw new IllegalStateException();
            }
        };
        assertTrue(manager.logError("t", "m"));
    }

    @Test
    public void consoleFileLoggerFollowsItsLevels() throws Exception {
        File file = File.createTempFile("log", ".txt");
        ConsoleFileLogger logger = new ConsoleFileLogger(new FileLogSink(file));
        // Before any level is set, a level-5 call reaches neither output.
        logger.checkAndLog("T", "off", true, (byte) 5);
        logger.setFileLogLevel(3);
        logger.setConsoleLogLevel(2);
        // The byte is the message level: 2 passes console level 2 but not file level 3, while 4
        // passes both; passing false keeps "quiet" off the console, and the empty-tag call writes
        // no file line.
        logger.checkAndLog("T", "low", true, (byte) 2);
        logger.checkAndLog("T", "high", true, (byte) 4);
        logger.checkAndLog("T", "quiet", false, (byte) 5);
        logger.checkAndLog("", "no tag", true, (byte) 5);
        assertEquals("[0 4 T: high, 0 5 T: quiet]", Files.readAllLines(file.toPath()).toString());
        // Console priorities come out one above the level byte: 2 logs as 3 and 4 as 5.
        assertEquals("[3 low, 5 high]", logLines("T").toString());
    }
}
