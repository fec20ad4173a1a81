/*
 * Keeps a single TCP link to one device at the ip and port given to setCurDev, and hands received
 * bytes and status changes to one OnLaserEventListener. setCurDev starts a connect thread; on
 * success that thread opens the streams and starts a reader thread. A failed connect, a closed
 * link, a broken read and a failed send all lead into releaseSocket. It tears down the streams and
 * socket and, unless the user disconnected, starts another connect after a growing delay. State is
 * shared without locks between the caller, the connect thread and the reader thread, and listener
 * callbacks run on whichever of those threads raised them.
 */
package com.pelbebex.laser.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Singleton holding one TCP connection to the current device. It reconnects after failures until
 * the user disconnects, and reports status through onStatusChanged: DevConnected, DevConnectError
 * when a connect fails, DevDisconnected when the link is closed or a send fails.
 */
public class TcpManager {
    private static TcpManager instance;
    private Socket socket = null;
    private Thread connectThread = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private DataInputStream dis = null;
    private ReadThread readThread = null;

    byte[] buff = new byte[2*1024*1024];
    private int rcvLength;
    private String rcvMsg;
    private Handler handler;
    private String ip;
    private String port;
    /**
     * Passed as the retry flag by every internal failure path; nothing here sets it to anything
     * but true, so retries depend on m_bUserDisConnect and the retry count.
     */
    private boolean isReConnect = true;
    /**
     * Milliseconds the next connect thread sleeps before connecting: 0 for the first attempt,
     * grown by releaseSocket on each retry and reset to 0 after a successful connect.
     */
    private int reConnectDelay = 0;
    /**
     * Starts true, so no retry happens before setCurDev; volatile because the connect and reader
     * threads read it while the caller flips it.
     */
    private volatile boolean m_bUserDisConnect = true;
    /**
     * Retries made since the last success, setCurDev or disConnectCurDev; releaseSocket stops
     * retrying at 10.
     */
    private int m_nReConnectCount = 0;
    public OnLaserEventListener onSocketStatusListener;
    private static final String TAG = TcpManager.class.getSimpleName();

    private TcpManager(){
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The whole method is synchronized, so concurrent first callers still share one lazily created
     * instance.
     */
    public static synchronized TcpManager getInstance(){
        if (instance == null) {
            synchronized (TcpManager.class) {
                instance = new TcpManager();
            }
        }
        return instance;
    }

    //初始化连接socket
    private TcpManager initSocket() {
        // A leftover socket is torn down without retry first. If a connect is still running, that
        // release returns early and leaves socket set, so the check below starts no second connect
        // thread.
        if (socket != null) releaseSocket(false);
        if(socket == null && connectThread == null) {
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // On a retry the wait happens on this new thread, so releaseSocket and
                    // whichever thread called it are not held up.
                    if(reConnectDelay > 0) {
                        try {
                            Thread.sleep(reConnectDelay);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Thread.sleep error" + e.getMessage());
                        }
                        // A user disconnect during the delay ends the retry here.
                        if (m_bUserDisConnect) {
                            connectThread = null;
                            return;
                        }
                    }
                    socket = new Socket();
                    try {
                        // Waits at most 2000 ms for the handshake; port is held as a decimal
                        // string and parsed here.
                        socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)),2000);
                        if(socket.isConnected()) {
                            inputStream = socket.getInputStream();
                            dis = new DataInputStream(inputStream);
                            outputStream = socket.getOutputStream();
                            Log.e(TAG, "socket connect ok");
                            // A success resets the retry budget, so a later drop gets the full 10
                            // attempts again.
                            m_nReConnectCount = 0;
                            if (onSocketStatusListener != null) {
                                Message msg = Message.obtain();
                                msg.what = OnLaserEventListener.DevConnected;
                                onSocketStatusListener.onStatusChanged(LaserDef.StatusType.DEV_CONN_STATUS, OnLaserEventListener.DevConnected, msg);
                            }
                            // The streams are assigned before the reader starts, because it reads
                            // inputStream.
                            readThread = new ReadThread();
                            readThread.start();
                            reConnectDelay = 0;
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "connect error:" + e.getMessage());
                        if (e instanceof SocketTimeoutException){
                            Log.e(TAG, "SocketTimeoutException，will reconnect");
                        }else if (e instanceof NoRouteToHostException){
                            Log.e(TAG, "NoRouteToHostException");
                        }else if (e instanceof ConnectException){
                            Log.e(TAG, "ConnectException");
                        }
                        // Cleared before releasing, so releaseSocket skips its in-flight early
                        // return, closes this socket and can schedule the next retry.
                        connectThread = null;

                        releaseSocket(isReConnect);
                        // The release above already reported DevDisconnected, because the
                        // unconnected socket was non-null; DevConnectError follows with the
                        // exception text under the bundle key "msg", possibly while a retry thread
                        // is already waiting.
                        if (null != onSocketStatusListener) {
                            Message msg = Message.obtain();
                            msg.what = OnLaserEventListener.DevConnectError;
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", e.getMessage());
                            msg.setData(bundle);
                            onSocketStatusListener.onStatusChanged(LaserDef.StatusType.DEV_CONN_STATUS, OnLaserEventListener.DevConnectError, msg);
                        }
                    }
                }
            });
            connectThread.start();
        }
        return instance;
    }

    //发送数据
    public void sendData(byte[] data) {
        // Writes on the caller's thread, so a slow peer blocks the caller; when not connected the
        // data is dropped with only a log line.
        if (socket != null && socket.isConnected()) {
            try {
                if (outputStream != null) {
                    outputStream.write(data);
                    outputStream.flush();
                }
            } catch (IOException e) {
                Log.d(TAG, "sendData error:" + e.getMessage());
                // A failed write is treated as a lost link: report it, then release with retry.
                if (null != onSocketStatusListener) {
                    Message msg = Message.obtain();
                    msg.what = OnLaserEventListener.DevDisconnected;
                    onSocketStatusListener.onStatusChanged(LaserDef.StatusType.DEV_CONN_STATUS, OnLaserEventListener.DevDisconnected, msg);
                }
                releaseSocket(isReConnect);
            }
        } else {
            Log.e(TAG, "sendData socket not connect");
        }
    }

    //是否连接
    public boolean isSocketConnect(){
        // Socket.isConnected stays true once a connect has succeeded, even after the peer is gone;
        // this turns false only when releaseSocket sets socket to null.
        return socket != null && socket.isConnected();
    }
    //释放连接
    public void releaseSocket(boolean bRetry){
        // While a connect attempt is in flight, nothing is released and no retry is scheduled.
        // That attempt's own failure path calls here again; a user disconnect closes its socket,
        // so that it fails.
        if (connectThread != null){
            // A connect thread that succeeded never clears its own reference, so once it has ended
            // it is dropped here and the release goes ahead.
            if (connectThread.getState() == Thread.State.TERMINATED){
                connectThread = null;
            }else{
                if (m_bUserDisConnect && socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log.d(TAG, "releaseSocket socket error:" + e.getMessage());
                    }
                }
                return;
            }
        }
        if (readThread != null){
            // The reader checks the flag at the top of each pass, and closing the streams below
            // ends its blocking read, so it stops either way.
            readThread.interrupt();
            readThread = null;
        }
        // inputStream and dis wrap the same socket stream, so closing either one ends a blocked
        // read in the reader.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.d(TAG, "releaseSocket outputStream error:" + e.getMessage());
            }
            outputStream = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.d(TAG, "releaseSocket inputStream error:" + e.getMessage());
            }
            inputStream = null;
        }

        if (dis != null){
            try {
                dis.close();
            } catch (IOException e) {
                Log.d(TAG, "releaseSocket dis error:" + e.getMessage());
            }
            dis = null;
        }

        // DevDisconnected is reported only when a socket existed, so a second release in a row
        // stays silent.
        if (socket != null){
            try {
                socket.close();
                if (onSocketStatusListener != null) {
                    Message msg = Message.obtain();
                    msg.what = OnLaserEventListener.DevDisconnected;
                    onSocketStatusListener.onStatusChanged(LaserDef.StatusType.DEV_CONN_STATUS, OnLaserEventListener.DevDisconnected, msg);
                }
            } catch (IOException e) {
                Log.d(TAG, "releaseSocket socket error:" + e.getMessage());
            }
            socket = null;
        }

        // Retries only when the user has not disconnected, the caller asked for one and fewer than
        // 10 retries have been made. The delay grows by 1000 ms per retry up to 10000 ms, so the
        // nth retry waits n seconds: the first 1000 ms, the tenth and last 10000 ms.
        if (!m_bUserDisConnect && bRetry && m_nReConnectCount < 10){
            if(reConnectDelay < 10000){
                reConnectDelay += 1000;
            }
            // The count rises only when a connect is actually started.
            if(!ip.isEmpty() && !port.isEmpty()){
                m_nReConnectCount ++;
                // Runs on whichever thread failed (connect, reader or sender); initSocket returns
                // as soon as the new connect thread is started.
                initSocket();
            }
        }
    }
    //无限循环线程接收数据
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while(!isInterrupted()) {
                try {
                    if (inputStream != null){
                        // The read blocks until bytes arrive; -1 means the device closed the link.
                        // A new 1024-byte buffer per read, so the listener may keep the one it
                        // gets.
                        byte[] buffer = new byte[1024];
                        int length = inputStream.read(buffer);
                        if (length > 0) {
                            Log.d(TAG, "read:" + new String(buffer, 0, length));
                            if (null != onSocketStatusListener) {
                                // The whole 1024-byte array is wrapped; only the first length
                                // bytes are valid, so the listener must go by length, not by the
                                // buffer's limit.
                                ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
                                onSocketStatusListener.onReceiveData(byteBuffer, length);
                            }
                        }else if (length < 0){
                            // End of stream: the release interrupts this thread, so the loop stops
                            // after this pass.
                            releaseSocket(isReConnect);
                        }
                    }
                }catch (Exception e){
                    Log.d(TAG, "ReadThread error:" + e.getMessage());
                    // A release interrupts this thread and then closes the streams, so the read
                    // throws: leave directly.
                    if (isInterrupted()) {
                        break;
                    }
                    // A broken link is released and reported like a closed one.
                    if (e instanceof IOException) {
                        releaseSocket(isReConnect);
                    }
                }
            }
        }
    }

    //设置当前设备并连接
    public void setCurDev(String ip, String port) {
        // Storing the address and clearing the user-disconnect flag before initSocket lets a
        // failure of this connect retry; while an older connect thread is still running, no new
        // one is started.
        this.ip = ip;
        this.port = port;
        m_bUserDisConnect = false;
        m_nReConnectCount = 0;
        initSocket();
    }

    public void disConnectCurDev(){
        // The flag is set first so that the release, and any connect thread waiting out its delay,
        // stop retrying; a connect in progress has its socket closed so it fails without retry.
        m_bUserDisConnect = true;
        m_nReConnectCount = 0;
        releaseSocket(false);
    }

    public void setOnSocketStatusListener(OnLaserEventListener onSocketStatusListener){
        // Only one listener is kept; a later call replaces it.
        this.onSocketStatusListener = onSocketStatusListener;
    }
}
