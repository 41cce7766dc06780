package com.share.files.it.utils;

import java.util.Locale;

public class DeviceUtils {

    /** Keeps letters, digits, spaces, dots, dashes and underscores, so the text is a safe file name. */
    public static String removeSpecial(String text) {
        return text.replaceAll("[^\\p{L}\\p{N} ._-]", "");
    }

    /** A byte count as B, KB, MB or GB with one decimal. */
    public static String convertByte(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String getFileSize(long size) {
        return convertByte(size);
    }

    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
