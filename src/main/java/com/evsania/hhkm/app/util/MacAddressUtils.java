package com.evsania.hhkm.app.util;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class MacAddressUtils {

    /**
     * The Wi-Fi MAC address, or null when Wi-Fi gives none.
     */
    public static String recupAdresseMAC(WifiManager wifiManager) {
        if (wifiManager == null) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo == null ? null : wifiInfo.getMacAddress();
    }
}
