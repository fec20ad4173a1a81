/*
 * Bridges an Android app to a native laser-marking core loaded through JNA, choosing Bluetooth,
 * Wi-Fi access-point or network transport by m_iCommniType. Outgoing bytes flow from the native
 * core through SocketWriteDataCB to the TCP or Bluetooth manager. Incoming bytes and link changes
 * arrive at TransportEventListener, which feeds them to the native core and then to the app
 * listener. Native status and fault callbacks are relayed to the app, and a native disconnect
 * tears down the transport. initLasercore must succeed before any other call, since every method
 * dereferences jnaLasercore, and setCommniType should come before scanning and setCurDev, which
 * branch on the type.
 */
package com.pelbebex.laser.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Lasercore implements LasercoreInterface {
    private static final String TAG = "Lasercore";
    private JnaLasercore jnaLasercore;

    /**
     * Name and address of the chosen device, stored by setCurDev; in access-point mode the address
     * is replaced by the property-derived one, and onWifiAvailable connects to that value.
     */
    String m_strDevName;
    String m_strDevAddr;
    // 0: Bluetooth, 1: Wi-Fi access point, 3: network (UDP scan, TCP connection)
    int m_iCommniType = 0;
    /**
     * Built in initLasercore with the shared TransportEventListener, so its join results come back
     * through onWifiAvailable.
     */
    WifiConnector wifiConnector;

    /**
     * The native callbacks are kept in fields so JNA's callback objects stay strongly reachable
     * while the native core may still call them; a collected callback could no longer be invoked.
     */
    private DevStatusChangedCB m_pDevStatusChangedCB;
    private SocketWriteDataCB m_pSocketWriteCB;
    private JnaLasercore.DevFaultChangedCB m_pDevFaultChangedCB;
    /**
     * App listener; may be null, and every relay checks it before use.
     */
    OnLaserEventListener appEventListener;
    /**
     * One instance is shared by the TCP manager, the Wi-Fi connector and the Bluetooth manager, so
     * all transports report into the same place.
     */
    TransportEventListener eventListener;

    /**
     * Receives transport events: link state and received bytes go to the native core first, so its
     * view of the link matches the transport, then status is passed on to the app.
     */
    class TransportEventListener implements OnLaserEventListener {
        @Override
        public void onStatusChanged(int statusType, int state, Message data) {
            // Only the plain connected and disconnected states are pushed into the native core;
            // other states, such as DevConnectError, reach only the app.
            if (statusType == LaserDef.StatusType.DEV_CONN_STATUS) {
                if (state == DevDisconnected) {
                    jnaLasercore.setStatus(state);
                } else if (state == DevConnected) {
                    jnaLasercore.setStatus(state);
                }
            }
            if (appEventListener != null)
                appEventListener.onStatusChanged(statusType, state, data);
        }

        @Override
        public void onReceiveData(ByteBuffer data, int len) {
            // Raw received bytes go only to the native core, which parses them; the app listener
            // never sees them here.
            jnaLasercore.onRecvData(data, len);
        }

        @Override
        public void onDevFaultChanged(int faultType) {
        }

        @Override
        public void onWifiAvailable(int event) {
            // Called after the Wi-Fi connector tries to join the device access point; once joined,
            // a TCP link to the stored address on port 8000 is requested.
            if(event == OnLaserEventListener.WifiAvailable) {
                connectDev(m_strDevAddr, "8000");
            } else if(event == OnLaserEventListener.WifiUnavailable) {
                // Joining failed, so the app gets a DevConnectError whose msg extra is the device
                // name followed directly by WifiUnavailable, e.g. a device named AP1 gives
                // AP1WifiUnavailable.
                if (appEventListener != null) {
                    Message message = Message.obtain();
                    message.what = OnLaserEventListener.DevConnectError;
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", m_strDevName + "WifiUnavailable");
                    message.setData(bundle);

                    appEventListener.onStatusChanged(LaserDef.StatusType.DEV_CONN_STATUS, OnLaserEventListener.DevConnectError, message);
                }
            }
        }
    }

    /**
     * Loads the native libraries, starts the native core and, only if it starts, wires callbacks
     * and transports; returns false when the core refuses to start or an Exception is thrown, with
     * only the app listener stored.
     */
    @Override
    public boolean initLasercore(Context context, OnLaserEventListener listener) {
        try {
            appEventListener = listener;
            // The first supported ABI is the device's preferred one, and each dependency's file
            // name carries it, so an arm64-v8a device loads Qt5Core_arm64-v8a.
            final String abi = Build.SUPPORTED_ABIS[0];
            Log.d(TAG, "abi:" + abi);

            // The dependency libraries are loaded by name before the JNA core library is mapped,
            // so they are already in the process when it is.
            System.loadLibrary("Qt5Core_" + abi);
            System.loadLibrary("Qt5AndroidExtras_" + abi);
            System.loadLibrary("plugins_bearer_qandroidbearer_" + abi);
            System.loadLibrary("plugins_styles_qandroidstyle_" + abi);
            System.loadLibrary("Qt5Network_" + abi);

            jnaLasercore = Native.loadLibrary(JnaLasercore.JNA_LIBRARY_NAME, JnaLasercore.class);

            // Callbacks are registered only after the native core starts, and the write callback
            // is set before any transport exists, so the core has a write sink before a link
            // opens.
            if (jnaLasercore.initLaserCore()) {
                m_pDevStatusChangedCB = new DevStatusChangedCB();
                jnaLasercore.setStatusChangedCB(m_pDevStatusChangedCB);

                m_pSocketWriteCB = new SocketWriteDataCB();
                jnaLasercore.setWriteDataCB(m_pSocketWriteCB);

                eventListener = new TransportEventListener();

                TcpManager.getInstance().setOnSocketStatusListener(eventListener);

                // QtAndroidWifi's static WifiManager is set here; startScanDev, getDevInfo and
                // setCurDev use it in access-point mode.
                QtAndroidWifi.initializeWifi(context);
                wifiConnector = new WifiConnector(context, eventListener);

                BluetoothManager.getInstance().initBleManager(context);
                BluetoothManager.getInstance().setOnBleStatusListener(eventListener);

                m_pDevFaultChangedCB = new DevFaultChangedCB();
                jnaLasercore.setDevFaultChangedCB(m_pDevFaultChangedCB);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.d(TAG, "init error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Closes both the TCP and Bluetooth links whatever the current type, destroys the BLE library
     * instance, then releases the native core and returns its result.
     */
    @Override
    public boolean releaseLaserCore() {
        TcpManager.getInstance().disConnectCurDev();
        BluetoothManager.getInstance().disConnectCurDev();
        BleManager.getInstance().destroy();
        return jnaLasercore.releaseLaserCore();
    }

    @Override
    public void setDevMarkRange(int fScanMinX, int fScanMinY, int fScanMaxX, int fScanMaxY) {
        jnaLasercore.setDevMarkRange(fScanMinX, fScanMinY, fScanMaxX, fScanMaxY);
    }

    @Override
    public void setLogLevel(int level) {
        jnaLasercore.setLogLevel(level);

        // BLE library logging is switched only in Bluetooth mode, on for level 0 and off for any
        // other level; other modes leave that setting as it was.
        if(m_iCommniType == 0)
            BleManager.getInstance().enableLog(level == 0);
    }

    public void setCommniType(int commniType) {
        // A change of type first disconnects through the old type's transport, because
        // disConnectCurDev branches on m_iCommniType before it is updated; setting the same type
        // keeps the link.
        if(m_iCommniType != commniType) {
            disConnectCurDev();
        }

        m_iCommniType = commniType;
        jnaLasercore.setCommniType(commniType);
    }

    @Override
    public void startScanDev() {
        // Type 1 asks Android for a Wi-Fi scan, type 3 starts the UDP manager's scan and type 0
        // scans BLE; any other type does nothing.
        if (m_iCommniType == 1)
            QtAndroidWifi.startScan();
        else if (m_iCommniType == 3)
            UdpManager.getInstance().startScanDev();
        else if(m_iCommniType == 0)
            BluetoothManager.getInstance().startScanDev();
    }

    @Override
    public void stopScanDev() {
        if (m_iCommniType == 1) {
            // a Wi-Fi scan has nothing to stop
        } else if (m_iCommniType == 3) {
            UdpManager.getInstance().stopScanDev();
        } else if(m_iCommniType == 0) {
            BluetoothManager.getInstance().stopScanDev();
        }
    }

    @Override
    public List<String> getDevInfo() {
        // Any type other than 0, 1 or 3 returns this empty list; types 0 and 3 replace it with the
        // managers' lists.
        List<String> listRet = new ArrayList<String>();
        if (m_iCommniType == 1) {
            String[] results = QtAndroidWifi.getScanResults();

            for (int i = 0; i < results.length; i++) {
                // Scan entries are SSID,BSSID strings, and only those whose SSID starts with the
                // device prefix are kept.
                if (results[i].startsWith("Sielux-SL2"))
                    listRet.add(results[i]);
            }
        } else if (m_iCommniType == 3) {
            listRet = UdpManager.getInstance().getDevInfo();
        } else if(m_iCommniType == 0) {
            listRet = BluetoothManager.getInstance().getDevInfo();
        }

        return listRet;
    }

    @Override
    public void setCurDev(String name, String addr) {
        m_strDevName = name;
        m_strDevAddr = addr;
        // Bluetooth hands the device to both the native core and the BLE manager, which makes the
        // connection.
        if(m_iCommniType == 0) {
            jnaLasercore.setCurDev(name,addr);
            BluetoothManager.getInstance().setCurDev(m_strDevName, m_strDevAddr);
        } else if (m_iCommniType == 1) {
            // In access-point mode the addr argument is the scan's BSSID, not an IP, so the TCP
            // address comes from a system property with a fixed default and replaces m_strDevAddr.
            m_strDevAddr = System.getProperty("lasercore.apAddress", "192.168.4.1");
            jnaLasercore.setCurDev(name, m_strDevAddr);
            // If the phone is not yet on this SSID, the device must appear in the current scan as
            // name,BSSID, e.g. name D with addr 11:22 must match the entry D,11:22; then a join
            // with a fixed password starts and onWifiAvailable connects later.
            if(!QtAndroidWifi.getConnectWifiSsid().equals(name)) {
                List<String> devinfo = getDevInfo();
                if(devinfo.contains(name + "," + addr)) {
                    wifiConnector.connectToSpecificAP(name, "12345678");
                } else {
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", name + "not exist");
                    message.setData(bundle);
                    if (appEventListener != null)
                        appEventListener.onStatusChanged(LaserDef.StatusType.DEV_CONN_STATUS, OnLaserEventListener.DevConnectError, message);
                }
            }
            else {
                // The phone is already on the device network, so TCP is requested at once.
                connectDev(m_strDevAddr, "8000");
            }
        } else if (m_iCommniType == 3) {
            // Network mode connects straight to the scanned address on port 8000.
            jnaLasercore.setCurDev(name, addr);
            connectDev(addr, "8000");
        }
    }

    @Override
    public String getCurDevHWInfo() {
        final ByteBuffer strBuf = ByteBuffer.allocate(1024);
        // The native core writes UTF-8 text into the 1024-byte heap buffer and returns the byte
        // count; the slice limited to that count is decoded, so 5 written bytes give a 5-byte
        // string, and a count outside 0..1024 makes limit throw IllegalArgumentException.
        final int actualLen = jnaLasercore.getCurDevHWInfo(strBuf, 1024);
        strBuf.position(0);
        ByteBuffer byteBuf = strBuf.slice();
        byteBuf.limit(actualLen);
        return StandardCharsets.UTF_8.decode(byteBuf).toString();
    }

    /**
     * Only hands address and port to the TCP manager; the result is always true, so success shows
     * up later as a DevConnected or DevConnectError status.
     */
    public boolean connectDev(String addr, String port) {
        TcpManager.getInstance().setCurDev(addr, port);
        return true;
    }

    @Override
    public void disConnectCurDev() {
        // The native core is told first, then the transport for the current type is closed; type 1
        // and type 3 both use TCP.
        jnaLasercore.disConnectCurDev();

        if(m_iCommniType == 0) {
            BluetoothManager.getInstance().disConnectCurDev();
        } else if (m_iCommniType == 1
                || m_iCommniType == 3) {
            TcpManager.getInstance().disConnectCurDev();
        }
    }

    public double MyTest(double a, double b) {
        return jnaLasercore.MyTest(a, b);
    }

    @Override
    public void startMark(int loops, int route, List<LaserDef.LaserObjectBase> objectList) {
        // Marking is started by sending the object list through sendMarkData; no separate start
        // call is made.
        sendMarkData(loops, route, objectList);
    }

    /**
     * A null list or a conversion failure is logged and thrown on, so the caller gets the error.
     */
    public void sendMarkData(int loops, int route, List<LaserDef.LaserObjectBase> objectList) {
        try {
            JnaLaserDef.LaserObject.ByReference value = LaserObjectToJnaObject(objectList);

            // The count passed here and the array length built by LaserObjectToJnaObject both come
            // from objectList.size(), so they match.
            jnaLasercore.sendMarkData(loops, route, value, objectList.size());
        } catch (Exception e) {
            Log.d(TAG, "sendMarkData error:" + e.getMessage());
            throw e;
        }
    }

    @Override
    public void stopMark() {
        jnaLasercore.stopMark();
    }

    @Override
    public void pauseMark() {
        jnaLasercore.pauseMark();
    }

    @Override
    public void resumeMark() {
        jnaLasercore.resumeMark();
    }

    @Override
    public void bootMark() {
        jnaLasercore.bootMark();
    }

    @Override
    public int getCurDevMarkStatus() {
        return jnaLasercore.getCurDevMarkStatus();
    }

    @Override
    public int getSendMarkDataProgress() {
        return jnaLasercore.getSendMarkDataProgress();
    }

    @Override
    public int getMarkProgress() {
        return jnaLasercore.getMarkProgress();
    }

    @Override
    public int getEstimateMarkTime() {
        return jnaLasercore.getEstimateMarkTime();
    }

    @Override
    public int getActualMarkTime() {
        return jnaLasercore.getActualMarkTime();
    }

    @Override
    public void startPreview(int way, int lineType, int space, int left, int speed, int power, List<LaserDef.LaserObjectBase> objectList) {
        // Preview uses the same object conversion as marking plus its own parameters; errors are
        // logged and rethrown as in sendMarkData.
        try {
            JnaLaserDef.LaserObject.ByReference value = LaserObjectToJnaObject(objectList);

            jnaLasercore.startPreview(way, lineType, space, left, speed, power, value, objectList.size());
        } catch (Exception e) {
            Log.d(TAG, "startPreview error:" + e.getMessage());
            throw e;
        }
    }

    @Override
    public void stopPreview() {
        jnaLasercore.stopPreview();
    }

    /**
     * Builds one contiguous native array of LaserObject structures, one per list entry in list
     * order, and returns its first element by reference, which the native calls receive along with
     * the count; nested polygons and points become further contiguous arrays.
     */
    private JnaLaserDef.LaserObject.ByReference LaserObjectToJnaObject(List<LaserDef.LaserObjectBase> objectList) {

        JnaLaserDef.LaserObject.ByReference ret = new JnaLaserDef.LaserObject.ByReference();

        // JNA's toArray resizes the structure's memory to hold n contiguous structures and returns
        // them with ret as element 0, so writes to laserObjects_ptr[i] land in the block ret
        // points at.
        JnaLaserDef.LaserObject[] laserObjects_ptr = (JnaLaserDef.LaserObject[]) ret.toArray(objectList.size());
        for (int i = 0; i < objectList.size(); i++) {
            LaserDef.LaserObjectBase base = objectList.get(i);

            if (base instanceof LaserDef.LaserObjectPath) {
                LaserDef.LaserObjectPath objectPath = (LaserDef.LaserObjectPath) base;

                laserObjects_ptr[i].type = LaserDef.OBJECT_TYPE.OBJECT_PATH;
                JnaLaserDef.LaserPath laserPath = new JnaLaserDef.LaserPath();
                // The arrays travel as bare pointers, so counts go alongside: a path with 2
                // polygons of 4 and 3 points gives polygonNum 2 and ptNum values 4 and 3.
                laserPath.polygonNum = objectPath.polygons.size();
                laserPath.polygons = new JnaLaserDef.LaserPolygon.ByReference();
                JnaLaserDef.LaserPolygon[] polygons_ptr = (JnaLaserDef.LaserPolygon[]) laserPath.polygons.toArray(objectPath.polygons.size());
                for (int ii = 0; ii < objectPath.polygons.size(); ii++) {
                    LaserDef.LaserObjectPolygon polygon = objectPath.polygons.get(ii);
                    polygons_ptr[ii].ptNum = polygon.pts.size();
                    polygons_ptr[ii].pts = new JnaLaserDef.LaserPoint.ByReference();
                    JnaLaserDef.LaserPoint[] points_ptr = (JnaLaserDef.LaserPoint[]) polygons_ptr[ii].pts.toArray(polygon.pts.size());
                    for (int iii = 0; iii < polygon.pts.size(); iii++) {
                        points_ptr[iii].x = polygon.pts.get(iii).x;
                        points_ptr[iii].y = polygon.pts.get(iii).y;
                    }
                }
                // The union is built from the filled path so the path member is the one written.
                laserObjects_ptr[i].obj = new JnaLaserDef.LaserObject.obj_union(laserPath);
            } else if (base instanceof LaserDef.LaserObjectSVG) {
                LaserDef.LaserObjectSVG objectSVG = (LaserDef.LaserObjectSVG) base;
                laserObjects_ptr[i].type = LaserDef.OBJECT_TYPE.OBJECT_SVG;

                Log.d(TAG, "objectSVG.svgContent.length():" + objectSVG.svgContent.length());
                Log.d(TAG, "Native.getNativeSize(char.class):" + Native.getNativeSize(char.class));
                // The logged length counts UTF-16 chars, while the native size is the UTF-8 byte
                // count, so 10 ASCII characters plus one é give 11 chars but 12 bytes.
                byte[] input = objectSVG.svgContent.getBytes(StandardCharsets.UTF_8);
                final int inputLen = input.length; // no trailing '\0', the length is passed along
                Pointer pSVGContent = new Memory(inputLen);
                pSVGContent.write(0, input, 0, inputLen); // copy bytes
                JnaLaserDef.LaserSVG laserSVG = new JnaLaserDef.LaserSVG(pSVGContent, inputLen);

                laserObjects_ptr[i].obj = new JnaLaserDef.LaserObject.obj_union(laserSVG);
            } else if (base instanceof LaserDef.LaserObjectImage) {
                LaserDef.LaserObjectImage objectImage = (LaserDef.LaserObjectImage) base;
                laserObjects_ptr[i].type = LaserDef.OBJECT_TYPE.OBJECT_IMAGE;

                int cntPixels = objectImage.imgPixels.getWidth() * objectImage.imgPixels.getHeight();
                int[] colorArray = new int[cntPixels];
                // Stride equals the width, so colorArray holds rows one after another and index
                // y*width+x is pixel (x,y).
                objectImage.imgPixels.getPixels(colorArray, 0, objectImage.imgPixels.getWidth(), 0, 0, objectImage.imgPixels.getWidth(), objectImage.imgPixels.getHeight());
                // Buffer size is pixel count times the native int size, e.g. a 100 by 50 image
                // with 4-byte ints needs 5000 pixels and 20000 bytes; the long cast keeps that
                // product from overflowing int.
                Pointer pPixelBuf = new Memory((long) cntPixels * Native.getNativeSize(int.class));
                pPixelBuf.write(0, colorArray, 0, cntPixels);

                JnaLaserDef.LaserImage laserImage = new JnaLaserDef.LaserImage(objectImage.finalMode, objectImage.light, objectImage.contrast, objectImage.dpi, objectImage.inverse,
                        objectImage.markX, objectImage.markY, objectImage.markWidth, objectImage.markHeight, objectImage.imgWidth, objectImage.imgHeight,
                        pPixelBuf);
                laserObjects_ptr[i].obj = new JnaLaserDef.LaserObject.obj_union(laserImage);
            }

            // The shared marking and fill parameters are copied for every entry, so an entry of
            // any other subclass gets only these and keeps the default type and union.
            laserObjects_ptr[i].markSpeed = base.markSpeed;
            laserObjects_ptr[i].laserOnDelay = base.laserOnDelay;
            laserObjects_ptr[i].laserOffDelay = base.laserOffDelay;
            laserObjects_ptr[i].jumpSpeed = base.jumpSpeed;
            laserObjects_ptr[i].jumpDelay = base.jumpDelay;
            laserObjects_ptr[i].markEndDelay = base.markEndDelay;
            laserObjects_ptr[i].markPoint = base.markPoint;
            laserObjects_ptr[i].freq = base.freq;
            laserObjects_ptr[i].power = base.power;
            laserObjects_ptr[i].polygonDelay = base.polygonDelay;
            laserObjects_ptr[i].markCount = base.markCount;
            laserObjects_ptr[i].previewSpeed = base.previewSpeed;
            laserObjects_ptr[i].iFillMode = base.iFillMode;
            laserObjects_ptr[i].fFillSpace = base.fFillSpace;
            laserObjects_ptr[i].fFillOffset = base.fFillOffset;
            laserObjects_ptr[i].fFillAngle = base.fFillAngle;
            laserObjects_ptr[i].iFillLineType = base.iFillLineType;
        }

        return ret;
    }

    @Override
    public String otaGetFirmwareInfo(ByteBuffer fileData, int fileLen) {
        final ByteBuffer strBuf = ByteBuffer.allocate(1024);
        // Same 1024-byte reply decode as getCurDevHWInfo, with the firmware bytes and their length
        // passed in for the native core to read.
        final int actualLen = jnaLasercore.otaGetFirmwareInfo(fileData, fileLen, strBuf, 1024);
        strBuf.position(0);
        ByteBuffer byteBuf = strBuf.slice();
        byteBuf.limit(actualLen);
        return StandardCharsets.UTF_8.decode(byteBuf).toString();
    }

    @Override
    public void otaExecute(ByteBuffer fileData, int fileLen) {
        jnaLasercore.otaExecute(fileData, fileLen);
    }

    /**
     * Progress of an update begun with otaExecute is polled here from the native core.
     */
    @Override
    public int otaGetExecuteProgress() {
        return jnaLasercore.otaGetExecuteProgress();
    }

    @Override
    public void setCurDevWifiAP(String ssid, String pwd) {
        jnaLasercore.setCurDevWifiAP(ssid, pwd);
    }

    @Override
    public String getCurDevWifiAP() {
        final ByteBuffer strBuf = ByteBuffer.allocate(1024);
        // Reads the native reply with the same 1024-byte decode and count limits as
        // getCurDevHWInfo.
        final int actualLen = jnaLasercore.getCurDevWifiAP(strBuf, 1024);
        strBuf.position(0);
        ByteBuffer byteBuf = strBuf.slice();
        byteBuf.limit(actualLen);
        return StandardCharsets.UTF_8.decode(byteBuf).toString();
    }

    @Override
    public void enableDevFaultCheck(int enable) {
        jnaLasercore.enableDevFaultCheck(enable);
    }

    @Override
    public int getEnableDevFaultCheck() {
        return jnaLasercore.getEnableDevFaultCheck();
    }

    @Override
    public void getDevFault() {
        jnaLasercore.getDevFault();
    }

    @Override
    public void setSwitchCode(int iCode) {
        jnaLasercore.setSwitchCode(iCode);
    }

    @Override
    public int getSwitchCode() {
        return jnaLasercore.getSwitchCode();
    }

    @Override
    public void setMotorParam(int channel, int iMaxSpeed, int iAccelTime, int iDecelTime, int iSAccelTime, float fScale) {
        jnaLasercore.setMotorParam(channel, iMaxSpeed, iAccelTime, iDecelTime, iSAccelTime, fScale);
    }

    @Override
    public void setMarkMode(int iMode) {
        jnaLasercore.setMarkMode(iMode);
    }

    @Override
    public int getMarkMode() {
        return jnaLasercore.getMarkMode();
    }

    /**
     * Called by the native core with a pointer to len bytes to transmit; the bytes are copied into
     * a Java array before sending, so the native buffer is not read after apply returns.
     */
    public class SocketWriteDataCB implements JnaLasercore.WriteDataCB {

        @Override
        public void apply(Pointer data, int len) {
            // Types 1 and 3 send over TCP and type 0 over BLE; any other type drops the bytes.
            if (m_iCommniType == 1
                    || m_iCommniType == 3)
                TcpManager.getInstance().sendData(data.getByteArray(0, len));
            else if (m_iCommniType == 0)
                BluetoothManager.getInstance().sendData(data.getByteArray(0, len));
        }
    }

    /**
     * Relays native status changes to the app; for connection status it tears down the transport
     * on disconnect and suppresses the event when no link was open.
     */
    public class DevStatusChangedCB implements JnaLasercore.StatusChangedCB {

        @Override
        public void apply(int statusType, int state) {
            if (statusType == LaserDef.StatusType.DEV_CONN_STATUS) {
                if (state == OnLaserEventListener.DevDisconnected) {
                    // Starts true so a disconnect under any other type is still reported.
                    boolean bConnected = true;
                    if (m_iCommniType == 3
                            || m_iCommniType == 1) {
                        // The link state is read before the socket is released, so the check
                        // reflects the link as it was.
                        bConnected = TcpManager.getInstance().isSocketConnect();
                        TcpManager.getInstance().releaseSocket(true);
                    } else if (m_iCommniType == 0) {
                        bConnected = BluetoothManager.getInstance().isBleConnect();
                        BluetoothManager.getInstance().releaseBleConnect(true);
                    }

                    // no need to report a disconnect when no link was open
                    if (bConnected == false)
                        return;
                } else if (state == 3) {
                    // State 3 closes the current device through disConnectCurDev and is then
                    // reported like any other state.
                    disConnectCurDev();
                }

                if (appEventListener != null) {
                    Message message = Message.obtain();
                    message.what = state;
                    appEventListener.onStatusChanged(statusType, state, message);
                }
            } else {
                // Other status types go to the app unchanged, with what set to the state.
                if (appEventListener != null) {
                    Message message = Message.obtain();
                    message.what = state;
                    appEventListener.onStatusChanged(statusType, state, message);
                }
            }
        }
    }

    /**
     * Passes native fault codes straight to the app listener when one is set.
     */
    public class DevFaultChangedCB implements JnaLasercore.DevFaultChangedCB {

        @Override
        public void apply(int faultType) {
            if (appEventListener != null)
                appEventListener.onDevFaultChanged(faultType);
        }
    }

    /**
     * Reports the type last set by setCommniType, or 0 before any call.
     */
    public int getCommunityType() {
        return m_iCommniType;
    }
}
