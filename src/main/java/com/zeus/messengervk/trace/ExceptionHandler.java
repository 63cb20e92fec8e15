/*
 * Fills G with app and device details, then installs DefaultExceptionHandler as the process-wide
 * default uncaught-exception handler, wrapping whichever handler was there. The BUILD stamp is the
 * modification time of classes.dex inside the installed package file. The static dontpanic flag is
 * read by DefaultExceptionHandler on each crash to decide whether the crash goes on to the wrapped
 * handler.
 */
package com.zeus.messengervk.trace;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zeus.messengervk.utils.FileManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExceptionHandler {
    public static String TAG = "UNHANDLED_EXCEPTION";
    /**
     * When true, crashes are written to the log file but not passed to the wrapped handler.
     */
    public static boolean dontpanic = false;

    public static boolean isDontpanic() {
        return dontpanic;
    }

    public static void setDontpanic(boolean dontPanic) {
        dontpanic = dontPanic;
    }

    /**
     * Returns false: result is not changed after it is set.
     */
    public static boolean register(Context context) {
        Log.i(TAG, "Registering default exceptions handler");

        boolean result = false;
        PackageManager pm = context.getPackageManager();

        // If any lookup throws, the G fields assigned before it keep their new values, the rest
        // keep their defaults, and the handler is still installed.
        try {

            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            G.APP_VERSION = pi.versionName;
            G.APP_PACKAGE = pi.packageName;
            G.FILES_PATH = FileManager.getLogDirPath();
            G.PHONE_MODEL = Build.MODEL;
            G.ANDROID_VERSION = Build.VERSION.RELEASE;

            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            // A missing classes.dex entry leaves ze null; the exception this causes is caught
            // below and BUILD keeps its default.
            long time = ze.getTime();
            // Locale.US keeps the eight-digit day, month and year stamp in ASCII digits.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.US);
            G.BUILD = sdf.format(new Date(time));
            zf.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The swap runs on a new thread, so the handler may not be installed yet when register
        // returns. If the current default is already a DefaultExceptionHandler it is left alone,
        // so a second register call does not wrap it twice.
        Thread t = new Thread() {
            public void run() {
                UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
                if (currentHandler != null) {
                    Log.d(TAG, "current handler class=" + currentHandler.getClass().getName());
                }

                if (!(currentHandler instanceof DefaultExceptionHandler)) {
                    Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));
                }
            }
        };
        t.start();

        return result;
    }
}
