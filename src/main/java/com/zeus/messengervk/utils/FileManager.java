package com.zeus.messengervk.utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files the app keeps in external storage.
 */
public class FileManager {

    private static final String LOG_DIR = "/MessengerVK/logs/";

    /**
     * A new jpg named by the time to the millisecond, in external storage + dir (folders made).
     * The file itself is not created.
     */
    public static File getOutputMediaFile(String dir) {
        File mediaDir = new File(Environment.getExternalStorageDirectory(), dir);
        mediaDir.mkdirs();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(mediaDir, "IMG_" + time + ".jpg");
    }

    /**
     * The folder for crash logs, made if absent.
     */
    public static String getLogDirPath() {
        File logDir = new File(Environment.getExternalStorageDirectory(), LOG_DIR);
        logDir.mkdirs();
        return logDir.getPath();
    }
}
