package com.share.files.it;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.share.files.it.utils.Constant;
import com.share.files.it.utils.LogTag;
import com.share.files.it.utils.Prefs;

/**
 * Application object: holds the app-wide preferences, the request queue, the screen-view log and
 * the rate prompt.
 */
public class SAApp extends Application {

    public static boolean isDebug = false;
    private static SAApp app;
    private Prefs prefs;
    private RequestQueue requestQueue;

    public static SAApp getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        prefs = new Prefs(this);
        // ReceiveActivity shows this name to the sender and nothing else writes it.
        if (prefs.getStringDetail(Constant.DEVICE_NAME).equals("")) {
            prefs.setStringDetail(Constant.DEVICE_NAME, Build.MODEL);
        }
    }

    public Prefs getPrefs() {
        return prefs;
    }

    /** One queue, with its dispatcher threads, serves every request of the app. */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public void sendScreenView(String screenName) {
        LogTag.v("screen view: " + screenName);
    }

    /**
     * The first call only stores the time; a later call shows the prompt once the given number of
     * days has passed since the stored time, and stores the time again.
     */
    public void showRateDialog(final Activity activity, int days) {
        String last = prefs.getStringDetail(Constant.PREF_LAST_REVIEW_TIME);
        long now = System.currentTimeMillis();
        boolean due = !last.equals("") && now - Long.parseLong(last) >= days * 24L * 60 * 60 * 1000;
        if (last.equals("") || (due && !activity.isFinishing())) {
            prefs.setStringDetail(Constant.PREF_LAST_REVIEW_TIME, String.valueOf(now));
        }
        if (!due || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            LogTag.e("no store app", e);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
}
