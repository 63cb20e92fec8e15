package com.zeus.messengervk.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SizeConverter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Bytes in the largest fitting unit of 1024 with at most one decimal: 512 gives "512 B",
     * 1258291 gives "1.2 MB".
     */
    public static String readableFileSize(long size) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#0.#", DecimalFormatSymbols.getInstance(Locale.US))
                .format(value) + " " + UNITS[unit];
    }
}
