/*
 * Callback contract for laser core events: connection codes arrive as the state, Wi-Fi join
 * results arrive through onWifiAvailable, and two methods are optional.
 */
package com.pelbebex.laser.core;

import android.os.Message;

import java.nio.ByteBuffer;

public interface OnLaserEventListener {

    int DevConnectError = 2;
    int  DevDisconnected = 0;
    int  DevConnected = 1;

    //wifi
    int WifiAvailable = 100;
    int WifiUnavailable = 101;

    void onStatusChanged(int statusType, int state, Message data);
    default void onReceiveData(ByteBuffer data, int len){}
    void onDevFaultChanged(int faultType);
    default void onWifiAvailable(int event) {}
}
