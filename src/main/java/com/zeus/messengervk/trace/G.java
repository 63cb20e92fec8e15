/*
 * Holds process-wide strings that ExceptionHandler.register fills and DefaultExceptionHandler
 * writes into each crash log.
 */
package com.zeus.messengervk.trace;

/**
 * Глобальные переменные программы
 */
public class G {
    public static String FILES_PATH = null;
    public static String APP_VERSION = "beta";
    public static String APP_PACKAGE = "com.asternomic";
    public static String PHONE_MODEL = "unknown";
    public static String ANDROID_VERSION = "unknown";
    public static String BUILD = "unknown";
}
