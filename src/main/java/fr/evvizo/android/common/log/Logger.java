/*
 * Writes tagged messages to the Android log and, on request, appends them with a timestamp to a
 * file. Each logger has an optional class-name prefix and an encryptable flag. The static ENCRYPT
 * switch and one shared Cipher, created by the first encryptable logger, decide whether getMsg
 * turns the text into Base64 ciphertext between '#' marks. The flag alone picks the tag, so an
 * encryptable logger uses the encrypted tag even while ENCRYPT is off and its text stays plain.
 */
package fr.evvizo.android.common.log;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import fr.evvizo.android.common.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    /**
     * Global switch checked on every message; it has no effect on loggers built without the
     * encryptable flag.
     */
    public static boolean ENCRYPT;
    public static String APP_TAG = "CommonLibrary";
    public static String APP_TAG_ENCRYPTED = "CommonLibraryEncrypt";
    /**
     * Shared by all loggers, and SimpleDateFormat is not thread-safe, hence the lock in
     * writeToFile.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.FRANCE);
    private static Cipher cipher;
    private final String mLogPrefix;
    private boolean mEncryptable = false;

    private Logger() {
        mLogPrefix = null;
    }

    private Logger(final String logPrefix) {
        this.mLogPrefix = logPrefix;
    }

    private Logger(final String logPrefix, final boolean encryptable) {
        this.mLogPrefix = logPrefix;
        this.mEncryptable = encryptable;
        // Only the logger that creates the shared cipher checks its setup result; later
        // encryptable loggers keep the flag as passed.
        if (encryptable && cipher == null) {
            cipher = new Cipher();
            this.mEncryptable = !cipher.isError();
        }
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName() + ": ");
    }

    public static Logger getLogger(Class<?> clazz, boolean encrypted) {
        return new Logger(clazz.getSimpleName() + ": ", encrypted);
    }

    public static Logger getLogger() {
        return new Logger();
    }

    /**
     * Example: prefix 'Foo: ' and message 'ready' give 'Foo: ready'; with ENCRYPT on and an
     * encryptable logger this becomes '#', the Base64 ciphertext, then '#'.
     */
    private String getMsg(final String msg) {
        String ret = msg;
        if (mLogPrefix != null) {
            ret = mLogPrefix + msg;
        }
        if (ENCRYPT && mEncryptable && cipher != null) {
            ret = "#" + cipher.encrypt(ret) + "#";
        }
        return ret;
    }

    public void i(final String msg) {
        Log.i((mEncryptable ? APP_TAG_ENCRYPTED : APP_TAG), getMsg(msg));
    }

    public void i(final String msg, final Throwable throwable) {
        Log.i((mEncryptable ? APP_TAG_ENCRYPTED : APP_TAG), getMsg(msg), throwable);
    }

    public void d(final String msg) {
        Log.d((mEncryptable ? APP_TAG_ENCRYPTED : APP_TAG), getMsg(msg));
    }

    public void logOnDebugModeOnly(final String tag, final String msg) {
    }

    public void d(final String msg, final Throwable throwable) {
        Log.d((mEncryptable ? APP_TAG_ENCRYPTED : APP_TAG), getMsg(msg), throwable);
    }

    public void w(final String msg) {
        Log.w((mEncryptable ? APP_TAG_ENCRYPTED : APP_TAG), getMsg(msg));
    }

    public void w(final String msg, final Throwable throwable) {
        Log.w((mEncryptable ? APP_TAG_ENCRYPTED : APP_TAG), getMsg(msg), throwable);
    }

    public void e(final String msg) {
        Log.e((mEncryptable ? APP_TAG_ENCRYPTED : APP_TAG), getMsg(msg));
    }

    public void e(final String msg, final Throwable throwable) {
        Log.e((mEncryptable ? APP_TAG_ENCRYPTED : APP_TAG), getMsg(msg), throwable);
    }

    public void debugAndAppendLog(Context context, final String msg) {

        String fileName = APP_TAG + ".log";

        // The file is written only when this boolean resource is true; with the default tag the
        // file is CommonLibrary.log.
        boolean skipControl = context.getResources().getBoolean(R.bool.skip_control);

        Log.d(APP_TAG, "fileName=" + fileName);
        Log.d(APP_TAG, "skipControl=" + skipControl);

        debugAndAppendLog(fileName, msg, skipControl);
    }

    public void debugAndAppendLog(final String fileName, final String msg, boolean skipControl) {

        if (skipControl) {
            File file = getFile(fileName);

            // The file copy also goes through getMsg, so it is encrypted under the same rules as
            // the log line.
            writeToFile(getMsg(msg), file);
        }
    }

    @NonNull
    private File getFile(String fileName) {
        Log.d(APP_TAG, "getFile " + fileName);

        File file = new File("sdcard/" + fileName);

        // Creation failure is only logged; the File is returned either way and the later write
        // logs its own error.
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    Log.d(APP_TAG, "create new file");
                } else {
                    Log.d(APP_TAG, "file already exists");
                }
            } catch (IOException e) {
                Log.e(APP_TAG, "can't create new file");
            }
        }
        return file;
    }

    private void writeToFile(String msg, File file) {
        BufferedWriter bufferedWriter;
        try {
            // Every file write is also echoed to the debug log.
            Log.d((mEncryptable ? APP_TAG_ENCRYPTED : APP_TAG), msg);

            // update file only in skip control case
            bufferedWriter = new BufferedWriter(new FileWriter(file, true));

            // The writer opens in append mode and is closed in finally, even when an append fails.
            try {
                synchronized (sdf) {
                    // Each line reads: timestamp, ' D/', tag, ': ', message; the formatting is
                    // locked because the formatter is shared.
                    bufferedWriter.append(sdf.format(new Date(System.currentTimeMillis()))).append(" D/").append(mEncryptable ? APP_TAG_ENCRYPTED : APP_TAG).append(": ").append(msg);
                }
                bufferedWriter.newLine();
            } finally {
                bufferedWriter.close();
            }
        } catch (IOException e) {
            Log.e(APP_TAG, "can't log");
        }
    }
}
