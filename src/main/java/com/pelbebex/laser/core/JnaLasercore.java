package com.pelbebex.laser.core;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

/**
 * Each method binds by name to an exported function of the "lasercore" library. Parameter types
 * and order must match the C signature, or the call corrupts the native stack rather than failing
 * at compile time.
 */
public interface JnaLasercore extends Library {

    String JNA_LIBRARY_NAME = "lasercore";

    /**
     * JNA frees a native callback once its Java object is collected. Hold a strong reference to
     * every registered callback for as long as the library may call it.
     */
    interface StatusChangedCB extends Callback {
        void apply(int statusType, int status);
    }

    interface WriteDataCB extends Callback {
        void apply(Pointer pData, int dataLen);
    }

    interface DevFaultChangedCB extends Callback {
        void apply(int faultCode);
    }

    // set/get cur laser dev
    void setCurDev(String devName, String strSN); // 打开指定设备

    void setLogLevel(int logLevel); // 设置打印日志的级别

    void setCurDevWifiAP(String ssid, String password); // send wifi info to cur dev

    void setSwitchCode(int switchCode); // set device switch code

    int getSwitchCode();

    /**
     * The native side writes at most bufferLen bytes into the buffer. Pass the buffer's real
     * capacity.
     */
    int getCurDevWifiAP(ByteBuffer ssidBuffer, int bufferLen);  // get wifi info of cur dev

    int getCurDevHWInfo(ByteBuffer buffer, int bufferLen);

    void disConnectCurDev();

    void bootMark();
    // end set/get cur laser dev

    int otaGetFirmwareInfo(ByteBuffer buffer, int bufferLen, ByteBuffer jsonBuffer, int jsonBufferLen);
    void otaExecute(ByteBuffer encodedOtaData, int encodeLen);
    int otaGetExecuteProgress();

    // call when user execute automatic find dev;
    void startScanDev();
    void stopScanDev();

    // 设置设备坐标reset之差，用于控制打标范围
    void setDevMarkRange(int xLensOffset, int yLensOffset, int xMarkRange, int yMarkRange);
    // 设置电机轴参数
    void setMotorParam(int nSteps, int posRatio, int keepTime, int speedMax, int accelTime, float dpi);

    int getCurDevMarkStatus();

    int getSendMarkDataProgress();

    int getMarkProgress();

    int getEstimateMarkTime();

    int getActualMarkTime();

    int getDevInfo(ByteBuffer buff, int bufferSize);

    // 设置标刻方式， 手持标刻 、 电机标刻 ...
    void setMarkMode(int markMode);
    int getMarkMode();

    void startPreview(int previewMode, int x1, int y1, int x2, int y2, int interval, JnaLaserDef.LaserObject.ByReference object, int count);
    void stopPreview();
    /**
     * objects is the first of count contiguous LaserObject structs, as produced by toArray on one
     * instance. Each one's type must match its union member.
     */
    void startMark(int transmitMode, int markMode, JnaLaserDef.LaserObject.ByReference objects, int count);
    void sendMarkData(int transmitMode, int markMode, JnaLaserDef.LaserObject.ByReference objects, int count);
    void stopMark();
    void pauseMark();
    void resumeMark();
    void clearMarkProgress();
    void clearSendMarkDataProgress();

    void enableDevFaultCheck(int fault);
    int getEnableDevFaultCheck();

    void getDevFault();

    /**
     * Incoming device bytes enter here. Outgoing bytes leave through the callback set with
     * setWriteDataCB.
     */
    void onRecvData(ByteBuffer buff, int length); // call when you get data sent from dev

    boolean initLaserCore();
    boolean releaseLaserCore();

    void setWriteDataCB(WriteDataCB cb);

    void setStatusChangedCB(StatusChangedCB cb);

    void setDevFaultChangedCB(DevFaultChangedCB cb);

    void setCommniType(int type);

    // 0: the transport link is down, 1: it is up; the core starts or ends its session with the device
    void setStatus(int status);


    /*
    *   use for demo or test
    */
    double MyTest(double fPrecision, double fAccuracy);

}
