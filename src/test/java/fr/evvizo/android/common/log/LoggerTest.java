/*
 * Checks Logger's two outputs: logcat lines, read back through Robolectric's ShadowLog, and a
 * dated line appended to a file under a relative "sdcard" directory. Encrypted lines go under
 * APP_TAG_ENCRYPTED wrapped in "#" and must decrypt with Cipher to the plain "Class: message"
 * text.
 */
package fr.evvizo.android.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * Returns the last message under the tag; it throws if nothing was logged there.
     */
    private static String lastLine(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void anEncryptedLoggerWritesWhatTheCipherReadsBack() {
        // ENCRYPT is static, so the finally block must reset it, or later tests would log
        // encrypted.
        Logger.ENCRYPT = true;
        try {
            Logger.getLogger(LoggerTest.class, true).d("hello");
            String line = lastLine(Logger.APP_TAG_ENCRYPTED);
            assertTrue(line.startsWith("#") && line.endsWith("#"));
            assertEquals("LoggerTest: hello", new Cipher().decrypt(line.substring(1, line.length() - 1)));

            // With the per-logger flag false, output stays plain under APP_TAG even though the
            // static switch is on.
            Logger.getLogger(LoggerTest.class, false).d("plain");
            assertEquals("LoggerTest: plain", lastLine(Logger.APP_TAG));
        } finally {
            Logger.ENCRYPT = false;
        }
    }

    @Test
    public void debugAndAppendLogWritesADatedLineWithSkipControlOnly() throws Exception {
        File dir = new File("sdcard");
        File file = new File(dir, "LoggerTest.log");
        // mkdirs returns false when the directory already exists, so a leftover from an
        // interrupted run fails the test here.
        assertTrue(dir.mkdirs());
        try {
            Logger logger = Logger.getLogger(LoggerTest.class);
            // true is skip_control. Two calls append two lines, each stamped yyyy/MM/dd HH:mm:ss,
            // then level, tag and "Class: text".
            logger.debugAndAppendLog("LoggerTest.log", "first", true);
            logger.debugAndAppendLog("LoggerTest.log", "second", true);
            List<String> lines = Files.readAllLines(file.toPath());
            assertEquals(2, lines.size());
            assertTrue(lines.get(1), lines.get(1).matches(
                    "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d D/CommonLibrary: LoggerTest: second"));

            // a release build (skip_control false) writes nothing
            logger.debugAndAppendLog(RuntimeEnvironment.getApplication(), "third");
            // The context overload would name its file after APP_TAG, so the file's absence shows
            // nothing was written.
            assertFalse(new File(dir, Logger.APP_TAG + ".log").exists());
        } finally {
            file.delete();
            dir.delete();
        }
    }
}
