/*
 * Finds devices on the local network by sending a probe text over UDP every 500 ms and collecting
 * replies that contain DEVINFO. startScanDev binds one socket on port 1234 and starts a reader
 * thread and a Timer. The timer sends to dstIp and, after 21 probes, calls releaseSocket, which
 * cancels the timer, interrupts the reader and closes the socket. Found devices gather in a list
 * without duplicates that callers read through getDevInfo; each new scan clears it.
 */
package com.pelbebex.laser.core;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class UdpManager {
    private static UdpManager instance;
    private Timer scanTimer;
    private volatile DatagramSocket socket = null;
    /**
     * Probes sent in the current scan; reset by each new scan and by releaseSocket.
     */
    private int iScanUdpCount = 0;

    private String dstIp;
    private ReadThread readThread = null;
    private List<String> m_devList = new CopyOnWriteArrayList<>();
    private static final String TAG = UdpManager.class.getSimpleName();

    private UdpManager(){
    }

    public static synchronized UdpManager getInstance(){
        if (instance == null) {
            synchronized (UdpManager.class) {
                instance = new UdpManager();
            }
        }
        return instance;
    }

    public void startScanDev(){
        if(socket == null){
            try {
                // Bound to port 1234, the same port the probes go to; if binding fails the socket
                // stays null and sends only log.
                socket = new DatagramSocket(1234);
            } catch (Exception e) {
                Log.e(TAG, "startScanUdpDev：" + e.getMessage());
            }
        }
        if(readThread == null){
            readThread = new ReadThread();
            readThread.start();
        }
        if(scanTimer == null){
            m_devList.clear();
            iScanUdpCount = 0;
            // Defaults to the limited broadcast address and can be overridden through the
            // lasercore.scanAddress system property.
            dstIp = System.getProperty("lasercore.scanAddress", "255.255.255.255");
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        sendData("HY-LASER-GET-INFO".getBytes(), dstIp);
                        iScanUdpCount++;
                        // The count is raised after each send, so the 21st probe, sent 10000 ms
                        // after the first, ends the scan; this runs on the Timer's own thread, and
                        // cancelling a Timer from its task lets the current run finish.
                        if (iScanUdpCount > 20 && scanTimer != null) {
                            releaseSocket();
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "scanTimer error:" + e.getMessage());
                    }
                }
            }, 0, 500);
        }
    }

    public void stopScanDev(){
        if(scanTimer != null)
            releaseSocket();
    }

    //发送数据
    public void sendData(byte[] data, String dstIp) {
        // dstIp is resolved on every send, so a host name means a lookup on the calling thread.
        if (socket != null) {
            try {
                DatagramPacket mDatagramPacket = new DatagramPacket(data, data.length,
                        InetAddress.getByName(dstIp), 1234);
                socket.send(mDatagramPacket);
            } catch (IOException e) {
                Log.d(TAG, "sendData error:" + e.getMessage());
            }
        } else {
            Log.e(TAG, "sendData socket not connect");
        }
    }

    //释放连接
    private void releaseSocket() {
        // The timer is cancelled first and the reader interrupted next; closing the socket last
        // makes the reader's blocked receive throw, after which the reader sees the null field and
        // its interrupt.
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        iScanUdpCount = 0;

        if (readThread != null){
            readThread.interrupt();
            readThread = null;
        }

        if (socket != null){
            socket.close();
            socket = null;
        }
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while(!isInterrupted()) {
                byte[] buf = new byte[2048];
                DatagramPacket dp = new DatagramPacket(buf, 2048);//创建接收数据的数据报
                // One read of the field per pass, so a stop between the check and the receive
                // leaves this pass a closed socket, not null.
                DatagramSocket current;
                while ((current = socket) !=null) {
                    try {
                        current.receive(dp);
                        String rMsg = new String(buf, 0, dp.getLength());
                        // The reply is trimmed and split on ';', and the second and third fields
                        // are joined with a comma, so "DEVINFO;a;b;c" is stored as "a,b". Replies
                        // with fewer than three fields are dropped and repeats are skipped.
                        if (rMsg.contains("DEVINFO")) {
                            //解析相关内容
                            String[] devinfo = rMsg.trim().split(";");
                            if (devinfo.length >= 3) {
                                String strDevInfo = devinfo[1] + "," + devinfo[2];
                                if (!m_devList.contains(strDevInfo)) {
                                    m_devList.add(strDevInfo);
                                }
                            }
                        }
                    } catch (IOException e) {
                        // A receive error is only logged; the inner loop ends once the socket
                        // field has become null, and the interrupt check then decides whether the
                        // thread stops.
                        Log.e(TAG, "UdpManager ReadThread：" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, which may be read while the reader thread fills it during a scan.
     */
    public List<String> getDevInfo(){
        return m_devList;
    }
}
