/*
 * Starts and stops the sender's hotspot and reports each outcome to one listener as ENABLED or
 * FAILED. On Android 8+ it asks the system for a local-only hotspot and keeps the returned
 * reservation. Older releases call the hidden setWifiApEnabled through reflection. The reservation
 * or the stored config is what stopWifiAp later uses to pick its shutdown path, and what the SSID
 * and password getters read.
 */
package com.share.files.it.p2pmanager.accesspoint;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.share.files.it.sharethem.utils.Utils;
import com.share.files.it.utils.Constant;
import com.share.files.it.utils.LogTag;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Random;

/**
 * Brings the sender's hotspot up and down. Android 8+ uses a local-only hotspot, whose name and
 * password the system picks; older releases use the hidden AP API with an open network named with
 * the app's prefix.
 */
public class AccessPointManager {

    /**
     * The only two states this class reports to the listener.
     */
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;

    public interface OnWifiApStateChangeListener {
        void onWifiStateChanged(int state);
    }

    private final WifiManager wifiManager;
    private final OnWifiApStateChangeListener listener;
    /**
     * Set only on the local-only path; closing it releases that hotspot.
     */
    private WifiManager.LocalOnlyHotspotReservation reservation;
    private WifiConfiguration apConfig;

    public AccessPointManager(Context context, OnWifiApStateChangeListener listener) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.listener = listener;
    }

    public void startWifiAp() {
        try {
            if (Utils.isOreoOrAbove()) {
                // The Handler on the main looper makes both callbacks, and so the listener, run on
                // the main thread.
                wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                    @Override
                    public void onStarted(WifiManager.LocalOnlyHotspotReservation started) {
                        reservation = started;
                        // The system picks the name and password, so both are read back from the
                        // reservation's config.
                        apConfig = started.getWifiConfiguration();
                        listener.onWifiStateChanged(WIFI_AP_STATE_ENABLED);
                    }

                    @Override
                    public void onFailed(int reason) {
                        LogTag.e("hotspot failed: " + reason);
                        listener.onWifiStateChanged(WIFI_AP_STATE_FAILED);
                    }
                }, new Handler(Looper.getMainLooper()));
                return;
            }
            WifiConfiguration config = new WifiConfiguration();
            // A random suffix from 1000 to 9999; if nextInt returns 234, the SSID is the prefix
            // followed by "_1234".
            config.SSID = Constant.WIFI_HOT_SPOT_SSID_PREFIX + "_" + (1000 + new Random().nextInt(9000));
            // Open network, so preSharedKey stays null and getWifiApPassword returns null.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiManager.setWifiEnabled(false);
            if (setWifiApEnabled(config, true)) {
                apConfig = config;
                listener.onWifiStateChanged(WIFI_AP_STATE_ENABLED);
                return;
            }
        } catch (Exception e) {
            LogTag.e("hotspot failed", e);
        }
        // Reached when the hidden call returns false or any step above throws.
        listener.onWifiStateChanged(WIFI_AP_STATE_FAILED);
    }

    public void stopWifiAp() {
        // The reservation is checked first; the hidden disable call runs only when an old-style
        // config was stored.
        if (reservation != null) {
            reservation.close();
            reservation = null;
        } else if (apConfig != null) {
            try {
                setWifiApEnabled(null, false);
            } catch (Exception e) {
                LogTag.e("hotspot stop failed", e);
            }
        }
        // Cleared on every path so both getters return null after stopping.
        apConfig = null;
    }

    private boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) throws Exception {
        // A null config with false turns the AP off; the Boolean result is unboxed, so a null
        // result would throw and be caught by the callers.
        return (Boolean) WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                .invoke(wifiManager, config, enabled);
    }

    public String getWifiApSSID() {
        return apConfig == null ? null : apConfig.SSID;
    }

    /** The hotspot's password, or null for an open one. */
    public String getWifiApPassword() {
        return apConfig == null ? null : apConfig.preSharedKey;
    }

    /** This device's first IPv4 address that is not loopback, or null. */
    public static String getLocalIpAddress() throws UnknownHostException {
        // Interfaces and addresses are scanned in the order the system lists them, and the first
        // non-loopback IPv4 address wins; a SocketException is rethrown as UnknownHostException.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            throw new UnknownHostException(e.getMessage());
        }
        return null;
    }
}
