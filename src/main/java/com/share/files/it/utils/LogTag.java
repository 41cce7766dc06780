package com.share.files.it.utils;

import android.util.Log;

import com.share.files.it.SAApp;

/**
 * All output goes under the single tag "log_tag"; the parameter named tag is the message text.
 * Nothing is logged unless SAApp.isDebug is set.
 */
public class LogTag {

    private static String LOG_TAG = "log_tag";

    public static void d(String tag) {
        if (SAApp.isDebug) {
            Log.d(LOG_TAG, tag);
        }
    }

    public static void v(String tag) {
        if (SAApp.isDebug) {
            Log.v(LOG_TAG, tag);
        }

    }

    public static void e(String tag, Exception e) {
        if (SAApp.isDebug) {
            Log.e(LOG_TAG, tag, e);
        }
    }

    public static void e(String tag) {
        if (SAApp.isDebug) {
            Log.e(LOG_TAG, tag);
        }
    }
}
