/*
 * Reads the current Wi-Fi connection's address, which the system reports as an int, and has
 * WifiUtils.formatIp turn it into text.
 */
package com.share.files.it.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.share.files.it.sharethem.utils.WifiUtils;

public class NetworkUtils {

    /** This device's address on the Wi-Fi network. */
    public static String getLocalIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return WifiUtils.formatIp(wifiManager.getConnectionInfo().getIpAddress());
    }
}
