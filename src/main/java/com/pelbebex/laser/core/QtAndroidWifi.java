/*
 * Static wrapper over Android's WifiManager for scanning, listing networks as SSID,BSSID strings,
 * reading the joined SSID and formatting the phone's IPv4 address; initializeWifi must run first
 * because all other methods use the static field.
 */
package com.pelbebex.laser.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class QtAndroidWifi {
    private static WifiManager wifiManager;

    public static void initializeWifi(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static void startScan() {
        wifiManager.startScan();
    }

    public static String[] getScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        String[] ss = new String[results.size()];
        for(int i = 0; i < results.size();i++){
            ss[i] = results.get(i).SSID + "," + results.get(i).BSSID;
        }
        return ss;
    }

    public static String getConnectWifiSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getSSID();
    }

    public static String getWifiIpAddress() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
        int ipAddress = wifiInfo.getIpAddress();
        // getIpAddress holds the first octet in the lowest byte, so shifts by 0, 8, 16 and 24
        // print octets in order, e.g. 0x04030201 prints 1 first and 4 last; masking with 0xff
        // drops sign bits from the arithmetic shift.
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }
}
