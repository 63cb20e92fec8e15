/*
 * Records each uncaught exception before letting the crash continue. It prints the throwable's
 * stack trace to a string and appends it to a file under G.FILES_PATH, after a header of device
 * and build fields read from G and the current time. It then logs the trace and passes the
 * exception to the handler it wrapped, unless ExceptionHandler's dontpanic flag is set.
 * ExceptionHandler.register fills G and installs this class.
 */
package com.zeus.messengervk.trace;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String LOG_FILE_NAME = "crash_logs.txt";
    private final static String TAG = "UNHANDLED_EXCEPTION";
    /**
     * The default handler that was in place when this one was installed; crashes are forwarded to
     * it.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
        defaultExceptionHandler = pDefaultExceptionHandler;
    }

    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        try {
            // The file name starts with the time to the second, so two crashes within the same
            // second share one file, and the append flag adds to it instead of overwriting it.
            FileOutputStream ebos = new FileOutputStream(new File(G.FILES_PATH + "/" + getLogFileName()), true);
            ebos.write(("Android: " + G.ANDROID_VERSION + "\n").getBytes());
            ebos.write(("Device: " + G.PHONE_MODEL + "\n").getBytes());
            ebos.write(("Package: " + G.APP_PACKAGE + "\n").getBytes());
            ebos.write(("Version: " + G.APP_VERSION + "\n").getBytes());
            ebos.write(("Build: " + G.BUILD + "\n").getBytes());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            String out = sdf.format(new java.util.Date());
            ebos.write(("Time: " + out + "\n").getBytes());
            ebos.write((result.toString() + "\n").getBytes());
            ebos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Can't write errors!");
        }

        Log.d(TAG, result.toString()); //логируем если сыпятся эксепшны

        // When dontpanic is true the wrapped handler is not called, and handling ends after
        // logging.
        if (!ExceptionHandler.isDontpanic())
            defaultExceptionHandler.uncaughtException(t, e);
    }


    /**
     * Produces the fourteen-digit "yyyyMMddHHmmss" stamp followed by LOG_FILE_NAME.
     */
    private String getLogFileName() {
        SimpleDateFormat fd = new SimpleDateFormat("yyyyMMddHHmmss");
        return fd.format(new java.util.Date()) + LOG_FILE_NAME;
    }
}
