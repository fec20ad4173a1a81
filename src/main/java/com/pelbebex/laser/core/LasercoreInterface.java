/*
 * Declares the app-facing operations of the laser core: lifecycle, transport choice and device
 * selection, marking and preview, progress queries, firmware update, device Wi-Fi settings, fault
 * checks and motor and mode settings. initLasercore must succeed before the others, and scanning,
 * listing and connecting follow the type set with setCommniType.
 */
package com.pelbebex.laser.core;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.List;

public interface LasercoreInterface {

     /**
      * Returns false if the core cannot start; the listener receives later status and fault
      * events.
      */
     boolean initLasercore(Context context, OnLaserEventListener listener);
     boolean releaseLaserCore();
     void setDevMarkRange(int fScanMinX, int fScanMinY, int fScanMaxX, int fScanMaxY);

    void setLogLevel(int level);
    void setCommniType(int commniType);
    void startScanDev();
    void stopScanDev();
    List<String> getDevInfo();

    void setCurDev(String name, String addr);
    String getCurDevHWInfo();
    void disConnectCurDev();

    void startMark(int loops, int route, List<LaserDef.LaserObjectBase> objectList);
    void stopMark();
    void pauseMark();
    void resumeMark();
    void bootMark();

    int getCurDevMarkStatus();
    int getSendMarkDataProgress();
    int getMarkProgress();
    int getEstimateMarkTime();
    int getActualMarkTime();

    void startPreview(int way, int lineType, int space, int left, int speed, int power, List<LaserDef.LaserObjectBase> objectList);
    void stopPreview();

    String otaGetFirmwareInfo(ByteBuffer fileData, int fileLen);
    void otaExecute(ByteBuffer fileData, int fileLen);
    int otaGetExecuteProgress();

    void setCurDevWifiAP(String ssid, String pwd);
    String getCurDevWifiAP();

    void enableDevFaultCheck(int enable);
    int getEnableDevFaultCheck();
    void getDevFault();

    void setSwitchCode(int iCode);
    int getSwitchCode();
    void setMotorParam(int channel, int iMaxSpeed, int iAccelTime, int iDecelTime, int iSAccelTime, float fScale);

    void setMarkMode(int iMode);
    int getMarkMode();
}
