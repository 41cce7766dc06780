package com.share.files.it.utils;

import android.util.Log;

import com.share.files.it.SAApp;

/**
 * All output goes under the single tag "log_tag".
 * Nothing is logged unless SAApp.isDebug is set.
 */
public class LogTag {

    private static String LOG_TAG = "log_tag";

    public static void d(String msg) {
        if (SAApp.isDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public static void v(String msg) {
        if (SAApp.isDebug) {
            Log.v(LOG_TAG, msg);
        }

    }

    public static void e(String msg, Exception e) {
        if (SAApp.isDebug) {
            Log.e(LOG_TAG, msg, e);
        }
    }

    public static void e(String msg) {
        if (SAApp.isDebug) {
            Log.e(LOG_TAG, msg);
        }
    }
}
