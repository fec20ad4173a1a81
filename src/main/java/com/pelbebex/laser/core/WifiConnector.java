/*
 * Asks the platform to join a Wi-Fi access point chosen by SSID prefix and WPA2 passphrase, then
 * binds the whole process to that network and reports the outcome to a listener. The context,
 * listener and active callback are static, so all instances share them and the latest constructor
 * call wins.
 */
package com.pelbebex.laser.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.PatternMatcher;

public class WifiConnector {
    private static Context context;
    private static OnLaserEventListener onWifiListener;
    private static ConnectivityManager.NetworkCallback networkCallback;

    public WifiConnector(Context context, OnLaserEventListener onWifiListener){
        WifiConnector.context = context;
        WifiConnector.onWifiListener = onWifiListener;
    }

    // 连接指定的 Wi-Fi 接入点
    public void connectToSpecificAP(String SSID, String password) {
        // PATTERN_PREFIX matches any SSID that starts with the given text, not only that exact
        // name.
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsidPattern(new PatternMatcher(SSID, PatternMatcher.PATTERN_PREFIX))
                .setWpa2Passphrase(password)
                .build();

        // The internet capability is removed, so an access point with no route to the internet
        // still satisfies the request.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The previous request is given up first, so repeated joins do not pile up requests.
        if (networkCallback != null)
            connectivityManager.unregisterNetworkCallback(networkCallback);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // From here on, sockets the process opens without an explicit network use this
                // Wi-Fi network.
                connectivityManager.bindProcessToNetwork(network);
                if(onWifiListener != null){
                    // WifiAvailable means joined; WifiUnavailable means the request could not be fulfilled.
                    onWifiListener.onWifiAvailable(OnLaserEventListener.WifiAvailable);
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                if(onWifiListener != null){
                    onWifiListener.onWifiAvailable(OnLaserEventListener.WifiUnavailable);
                }
            }
        };
        // The request stays registered, keeping the network held, until the next call unregisters
        // its callback.
        connectivityManager.requestNetwork(request, networkCallback);
    }
}
