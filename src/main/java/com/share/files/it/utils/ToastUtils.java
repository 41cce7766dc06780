/*
 * Shows toasts from any thread through one shared Toast. Each call starts a thread that posts to a
 * main-looper Handler, where the stored Toast is updated and shown again, or is created on first
 * use.
 */
package com.share.files.it.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    private static Handler handler = new Handler(
            Looper.getMainLooper());

    /**
     * Shared by all calls and touched only on the main thread, so a new message replaces the
     * visible text rather than adding another toast.
     */
    private static Toast toast;


    public static void showTextToast(Context act, String msg) {
        showMessage(act, msg, Toast.LENGTH_SHORT);
    }


    public static void showMessage(final Context act, final String msg,
                                   final int len) {
        new Thread(new Runnable() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (toast != null) {
                            // A reused toast keeps the application Context and gravity of the
                            // first call; the text and duration change.
                            toast.setText(msg);
                            toast.setDuration(len);
                        } else {
                            toast = Toast.makeText(act.getApplicationContext(), msg, len);
                            toast.setGravity(Gravity.BOTTOM, 0, 100);
                        }
                        toast.show();
                    }
                });
            }
        }).start();

    }
}
