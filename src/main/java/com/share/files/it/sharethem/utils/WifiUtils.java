/*
 * Recognises the sender's hotspot by its SSID, joins it, removes the joined network again and
 * works out addresses on it. Every SSID comparison goes through unquote, so names from different
 * sources match. Joining first removes any saved entry with the same name. Leaving removes it and
 * re-enables the other saved networks.
 */
package com.share.files.it.sharethem.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.share.files.it.utils.Constant;

import java.util.List;

/**
 * Finding and joining the sender's hotspot. SSIDs may come quoted (WifiInfo) or not (ScanResult).
 */
public class WifiUtils {

    /** Android 8+ names a local-only hotspot AndroidShare_ and four digits. */
    private static final String OREO_HOTSPOT_PATTERN = "AndroidShare_\\d+";

    private static String unquote(String ssid) {
        // Strips one pair of surrounding quotes only; null and a lone quote character come back
        // unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean isShareThemSSID(String ssid) {
        ssid = unquote(ssid);
        // Matches either the fixed prefix or the Android 8+ naming pattern; null never matches.
        return ssid != null && (ssid.startsWith(Constant.WIFI_HOT_SPOT_SSID_PREFIX)
                || isShareThemSSIDofOreoAndAbove(ssid));
    }

    public static boolean isShareThemSSIDofOreoAndAbove(String ssid) {
        ssid = unquote(ssid);
        return ssid != null && ssid.matches(OREO_HOTSPOT_PATTERN);
    }

    public static boolean isOpenWifi(ScanResult scan) {
        String caps = scan.capabilities == null ? "" : scan.capabilities;
        // Open means none of the WEP, PSK or EAP markers appear, e.g. "[WPA2-PSK-CCMP][ESS]" is
        // secured and "[ESS]" is open; null capabilities count as open.
        return !caps.contains("WEP") && !caps.contains("PSK") && !caps.contains("EAP");
    }

    /**
     * Adds the network (WPA when a password is given, open otherwise) and enables it; returns
     * whether the system took it.
     */
    public static boolean connectToOpenWifi(WifiManager wifiManager, String ssid, boolean disableOthers, String password) {
        removeWifiNetwork(wifiManager, ssid);
        WifiConfiguration conf = new WifiConfiguration();
        // The configuration wants the SSID in quotes, so the name is unquoted first to avoid
        // doubling them.
        conf.SSID = "\"" + unquote(ssid) + "\"";
        if (password == null || password.isEmpty()) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            conf.preSharedKey = "\"" + password + "\"";
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        int netId = wifiManager.addNetwork(conf);
        // addNetwork returns -1 when it refuses the network, and enableNetwork is then skipped; a
        // refused enable also reports failure.
        if (netId == -1 || !wifiManager.enableNetwork(netId, disableOthers)) {
            return false;
        }
        wifiManager.reconnect();
        return true;
    }

    public static boolean isWifiConnectedToSTAccessPoint(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getSupplicantState() == SupplicantState.COMPLETED
                && isShareThemSSID(info.getSSID());
    }

    public static void removeSTWifiAndEnableOthers(WifiManager wifiManager, String ssid) {
        removeWifiNetwork(wifiManager, ssid);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Passing false re-enables each saved network without forcing a switch to any one
                // of them.
                wifiManager.enableNetwork(config.networkId, false);
            }
        }
    }

    public static void removeWifiNetwork(WifiManager wifiManager, String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        for (WifiConfiguration config : configs) {
            if (unquote(ssid).equals(unquote(config.SSID))) {
                wifiManager.removeNetwork(config.networkId);
            }
        }
        // Persists the removals; it runs even when nothing matched.
        wifiManager.saveConfiguration();
    }

    /** The hotspot owner is the Wi-Fi gateway of a device joined to it. */
    public static String getAccessPointIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        // A zero gateway means there is no DHCP lease, so no hotspot owner is known and null is
        // returned.
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        return formatIp(dhcp.gateway);
    }

    /** Android keeps IPv4 addresses as little-endian ints. */
    public static String formatIp(int ip) {
        // The low byte is the first octet: 0x0101A8C0 prints as 192.168.1.1.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
