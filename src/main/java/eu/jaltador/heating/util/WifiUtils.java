/*
 * Reads the current WiFi connection through the WifiManager of the application context: its SSID,
 * the gateway address through AppUtils, and whether the matching saved network configuration
 * requires authentication. Each method fetches fresh connection info on every call; nothing is
 * cached between calls.
 */
package eu.jaltador.heating.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The WiFi network the device is on: its SSID, its gateway and whether it needs a password.
 */
public class WifiUtils {

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static WifiInfo getConnectionInfo(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager != null ? wifiManager.getConnectionInfo() : null;
    }

    /**
     * The SSID without the quotes WifiInfo puts around it, or null when there is no WiFi network.
     */
    public static String getCurrentSsid(Context context) {
        WifiInfo info = getConnectionInfo(context);
        // UNKNOWN_SSID is reported when no network is connected or its name cannot be read, so it
        // is handled the same as a null SSID.
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        return AppUtils.stripQuotes(info.getSSID());
    }

    public static String getCurrentGatewayIP(Context context) {
        return AppUtils.getGatewayIp(context.getApplicationContext());
    }

    /**
     * Reads the key management of the current network's configuration; true when it is not
     * known.
     */
    public static boolean isCurrentWifiPasswordProtected(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (info == null) {
            return true;
        }
        // The connection is matched to its saved configuration by networkId; when the list is null
        // or holds no match, requiresAuth is asked with null key management instead.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                if (configuration.networkId == info.getNetworkId()) {
                    return AppUtils.requiresAuth(configuration.allowedKeyManagement, true);
                }
            }
        }
        return AppUtils.requiresAuth(null, true);
    }
}
