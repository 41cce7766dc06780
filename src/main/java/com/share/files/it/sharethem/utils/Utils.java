/*
 * Static checks of device state for the sharing flow: the Android release, the app's target SDK,
 * mobile data, location providers and whether the sending service runs. Each method reads system
 * services or static state on every call and keeps nothing between calls.
 */
package com.share.files.it.sharethem.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.share.files.it.sharethem.ShareService;
import com.share.files.it.utils.LogTag;

import java.lang.reflect.Method;

public class Utils {

    public static boolean isOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static int getTargetSDKVersion(Context context) {
        // Reads the target level the app declares, which can differ from the device release that
        // isOreoOrAbove tests.
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * Android 8+ asks the telephony service; older releases only have the hidden
     * ConnectivityManager.getMobileDataEnabled.
     */
    public static boolean isMobileDataEnabled(Context context) {
        try {
            if (isOreoOrAbove()) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm != null && tm.isDataEnabled();
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Looked up by reflection; any failure here or in the call lands in the catch and
            // reads as disabled.
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(cm);
        } catch (Exception e) {
            LogTag.e("mobile data state unknown", e);
            return false;
        }
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or the network provider counts; a missing LocationManager reads as off.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** True while the sending service runs. */
    public static boolean isShareServiceRunning(Context context) {
        return ShareService.isRunning();
    }
}
