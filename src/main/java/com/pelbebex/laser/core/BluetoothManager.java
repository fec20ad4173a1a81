/*
 * Scans for BLE laser devices through the FastBLE BleManager, keeps matching devices in devList,
 * and connects to the one picked by MAC address. After a connection succeeds, the GATT callback
 * finds the characteristic that supports both notify and write-without-response, subscribes to it,
 * and then requests a 512-byte MTU. DevConnected reaches the listener only once the MTU change
 * arrives. sendData writes to that characteristic and blocks for up to one second on a latch that
 * writeCallback releases. Unexpected drops schedule timer-based reconnects with a growing delay,
 * and an adapter receiver rescans when the adapter turns on and tears the link down when it turns
 * off.
 */
package com.pelbebex.laser.core;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton whose fields are read and written from the caller's thread, the FastBLE
 * callbacks, the broadcast receiver and the reconnect Timer thread.
 */
public class BluetoothManager {
    private static BluetoothManager instance = null;
    public OnLaserEventListener onBleStatusListener;
    private Context initContext = null;
    /**
     * Passed as the auto-reconnect flag on connect failure and on an unexpected disconnect;
     * nothing here changes it from true.
     */
    private boolean isReConnect = true;
    /**
     * Milliseconds before the next reconnect attempt: each releaseBleConnect with reconnect adds
     * 1000 until it reaches 10000, and onConnectSuccess resets it to 0, so successive failures
     * wait 1 s, 2 s, … 10 s, 10 s.
     */
    private int reConnectDelay = 0;
    /**
     * Set by disConnectCurDev and cleared by setCurDev; while true, releaseBleConnect never
     * schedules a reconnect.
     */
    private boolean m_bUserDisConnect = false;
    private Timer reConnectTimer = null;//断开重连定时器
    /**
     * Counts scheduled reconnect timers, capped at 100; reset by setCurDev, disConnectCurDev and a
     * completed MTU change.
     */
    private int m_nReConnectCount = 0;//断开重连次数
    private BluetoothMonitorReceiver bleListenerReceiver = null;
    private static final String TAG = "BluetoothManager";
    //数据蓝牙连接层*************************************
    public List<BleDevice> devList = new CopyOnWriteArrayList<>();
    /**
     * Assigned by initBleConnect before the asynchronous connect finishes and cleared by
     * releaseBleConnect, so a non-null value does not by itself mean connected.
     */
    public BleDevice curBleDevice = null;
    /**
     * Recreated by each sendData call and counted down by writeCallback.
     */
    public CountDownLatch latchWriteDone;

    //通讯UUID
    public UUID uuidLaserService = null;
    /**
     * Filled in onConnectSuccess; sendData and the notify subscription both use it together with
     * uuidLaserService.
     */
    public UUID uuidLaserWriteAndNotify = null;
    public UUID uuidLaserWrite;
    public UUID uuidLaserRead;
    public UUID uuidLaserNotify;
    /**
     * Kept by initBleConnect so the reconnect timer dials the same MAC again.
     */
    public String curDevAddr;

    //获取单例
    public static synchronized BluetoothManager getInstance() {
        // The whole method is synchronized, so the null check and the creation happen under one
        // lock.
        if (instance == null) {
            synchronized (BluetoothManager.class) {
                instance = new BluetoothManager();
            }
        }
        return instance;
    }

    /**
     * Registered by initBleManager. On STATE_ON it re-initialises BleManager and rescans, but only
     * after initBleManager has stored a context. On STATE_OFF it reports a disconnect, empties
     * devList and releases without reconnecting.
     */
    public class BluetoothMonitorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // A missing extra yields 0, which matches neither case below and is
                        // ignored.
                        int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        switch (blueState) {
                            case BluetoothAdapter.STATE_ON:
                                if (initContext != null) {
                                    BleManager.getInstance().init((Application) initContext.getApplicationContext());
                                    // Same settings as initBleManager, because the library is
                                    // initialised again here.
                                    BleManager.getInstance()
                                            .enableLog(false)
                                            .setReConnectCount(1, 5000)
                                            .setSplitWriteNum(500)
                                            .setConnectOverTime(2000)
                                            .setOperateTimeout(5000);

                                    startScanDev();
                                }
                                break; // 蓝牙开
                            case BluetoothAdapter.STATE_OFF:
                                Log.d(TAG, "BluetoothAdapter.STATE_OFF");
                                // The listener hears about the adapter turning off only if a
                                // device was selected.
                                if (curBleDevice != null) {
                                    if (onBleStatusListener != null) {
                                        Message msg = Message.obtain();
                                        // DevDisconnected with arg2 STATE_OFF marks the adapter turning off.
                                        // Disconnect reports put the GATT status in arg2 instead.
                                        msg.what = OnLaserEventListener.DevDisconnected;
                                        msg.arg2 = BluetoothAdapter.STATE_OFF;
                                        onBleStatusListener.onStatusChanged(LaserDef.StatusType.DEV_CONN_STATUS, OnLaserEventListener.DevDisconnected, msg);
                                    }
                                }

                                devList.clear();
                                // false keeps a reconnect timer from starting while the adapter is
                                // off.
                                releaseBleConnect(false);
                                BleManager.getInstance().disconnectAllDevice();
                                break; // 蓝牙关
                        }
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        Log.d(TAG, "ACTION_ACL_DISCONNECTED");
                        break;
                }
            }
        }

    }

    private BluetoothManager() {
        bleListenerReceiver = new BluetoothMonitorReceiver();
        bScanStarted = false;
    }

    /**
     * Lets stopScanDev cancel only a scan that FastBLE reported as started; onScanFinished clears
     * it.
     */
    private boolean bScanStarted;
    public BleScanCallback scanCallback = new BleScanCallback() {

        @Override
        public void onScanStarted(boolean b) {
            Log.d(TAG, "onScanStarted");
            bScanStarted = b;
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            if (bleDevice.getName() != null) {
                // Only devices that advertise a name starting with this fixed prefix are kept, and
                // unnamed devices are skipped.
                if (bleDevice.getName().startsWith("Sielux-SL2")) {
                    devList.add(bleDevice);
                }
            }
        }

        @Override
        public void onScanFinished(List<BleDevice> list) {
            if (list != null) {
                Log.d(TAG, "onScanFinished:" + list.toString());
            } else {
                Log.d(TAG, "onScanFinished: null");
            }
            bScanStarted = false;
        }
    };


    /**
     * Must run before the other methods. It stores the context for the receiver's STATE_ON path,
     * initialises BleManager, and registers the adapter and ACL receiver. The application context
     * must be an Application, or the cast throws.
     */
    public void initBleManager(Context context) {
        initContext = context;
        BleManager.getInstance().init((Application) context.getApplicationContext());
        // One automatic library retry after 5000 ms, writes split into 500-byte packets, a 2000 ms
        // connect timeout and a 5000 ms operation timeout.
        BleManager.getInstance()
                .enableLog(false)
                .setReConnectCount(1, 5000)
                .setSplitWriteNum(500)
                .setConnectOverTime(2000)
                .setOperateTimeout(5000);

        bleListenerReceiver = new BluetoothMonitorReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        context.registerReceiver(bleListenerReceiver, intentFilter);
    }


    /**
     * The list is emptied before scanning, and results then arrive asynchronously through
     * scanCallback.
     */
    public void startScanDev() {
        BleManager.getInstance().enableBluetooth();

        devList.clear();
        BleManager.getInstance().scan(scanCallback);
    }

    //停止搜索蓝牙
    public void stopScanDev() {
        Log.d(TAG, "stopScanDev:");
        if (bScanStarted == true) {
            BleManager.getInstance().cancelScan();
        }
    }

    /**
     * 获取搜到的蓝牙设备
     */
    public List<String> getDevInfo() {
        // Builds "name,mac" strings, for example a device named L1 with MAC AA:BB:CC:DD:EE:FF
        // becomes "L1,AA:BB:CC:DD:EE:FF". Devices that lack either value are left out, and an
        // empty scan gives an empty list.
        List<String> devs = new ArrayList<>();
        for (BleDevice dev : devList) {
            if (dev != null && dev.getName() != null && dev.getMac() != null) {
                devs.add(dev.getName() + "," + dev.getMac());
            }
        }
        return devs;
    }

    /**
     * Releases any current device without reconnecting, then starts an asynchronous connect to the
     * devList entry whose MAC equals the argument exactly. It returns false when the address was
     * not found in the last scan, though curDevAddr is still updated.
     */
    private boolean initBleConnect(String boundMacAdr) {
        Log.d(TAG, "initBleConnect");
        curDevAddr = boundMacAdr;
        if (curBleDevice != null) {
            releaseBleConnect(false);
        }
        for (BleDevice dev : devList) {
            if (dev != null && dev.getMac() != null) {
                if (dev.getMac().equals(boundMacAdr)) {
                    curBleDevice = dev;
                    BleManager.getInstance().connect(curBleDevice, connectGattCallback);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does not wait for the notify and MTU setup that precedes DevConnected.
     */
    public boolean isBleConnect() {
        return (curBleDevice != null && BleManager.getInstance().isConnected(curBleDevice));
    }

    /**
     * Disconnects and forgets the current device, then, if allowed, schedules one reconnect
     * through a Timer.
     */
    public void releaseBleConnect(boolean isAutoReconnect) {
        if (curBleDevice != null) {
            BleManager.getInstance().disconnect(curBleDevice);
            curBleDevice = null;
        }
        //启动自动重连
        if (m_bUserDisConnect == false && isAutoReconnect == true) {
            if (m_nReConnectCount < 100) {
                if (reConnectDelay < 10000) {
                    reConnectDelay = reConnectDelay + 1000;
                }
                // While a timer is pending, a further call only raises the delay and does not
                // count or schedule again. For example, a first drop sets the delay to 1000 and
                // the count to 1; if that attempt's connect fails, onConnectFail sets them to 2000
                // and 2.
                if (reConnectTimer == null) {
                    m_nReConnectCount++;
                    reConnectTimer = new Timer();
                    TimerTask reConnectTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer thread. If the address is no longer in devList, no
                            // connect callback follows, so no further attempt is scheduled.
                            initBleConnect(curDevAddr);
                            reConnectTimer = null;
                        }
                    };
                    reConnectTimer.schedule(reConnectTask, reConnectDelay);
                }
            }
        }
    }

    //设置当前要连接的蓝牙
    public void setCurDev(String devName, String devAddr) {
        // Re-enables auto-reconnect and restarts the attempt count before connecting.
        m_bUserDisConnect = false;
        m_nReConnectCount = 0;
        initBleConnect(devAddr);
    }

    //手动释放连接了的蓝牙
    public void disConnectCurDev() {
        // Auto-reconnect stays blocked until setCurDev is called again, and a pending one is
        // cancelled.
        m_bUserDisConnect = true;
        m_nReConnectCount = 0;
        if (reConnectTimer != null) {
            reConnectTimer.cancel();
            reConnectTimer = null;
        }
        releaseBleConnect(false);
    }

    //发送数据
    public void sendData(byte[] datas) {
        // Writes only while the library reports the link up, and returns nothing either way.
        if (curBleDevice != null && BleManager.getInstance().isConnected(curBleDevice)) {
            //写数据
            try {
                latchWriteDone = new CountDownLatch(1);
                BleManager.getInstance().write(curBleDevice,
                        uuidLaserService.toString(),
                        uuidLaserWriteAndNotify.toString(),
                        datas,
                        writeCallback);
                // Waits for writeCallback's success or failure, or for one second; the await
                // result is not checked, so a timeout simply returns.
                latchWriteDone.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.d(TAG, "latchWriteDone.await error:" + e.getMessage());
            }
        } else {
            Log.e(TAG, "sendData ble not connect");
        }
    }

    //数据管道定义***
    public BleGattCallback connectGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(BleDevice dev, BleException exception) {
            Log.d(TAG, "onConnectFail");
            // A failed connect goes through the same reconnect path as a dropped link.
            releaseBleConnect(isReConnect);
        }

        @Override
        public void onConnectSuccess(BleDevice dev, BluetoothGatt gatt, int status) {
            Log.d(TAG, "onConnectSuccess");
            //连接成功后注册接收通知
            reConnectDelay = 0;
            for (BluetoothGattService service : gatt.getServices()) {
                UUID curUUID = service.getUuid();
                // Only the service with this fixed UUID is used, and other services are ignored.
                if (curUUID.toString().equals("000000ff-0000-1000-8000-00805f9b34fb")) {
                    uuidLaserService = curUUID;
                    //枚举读写UUID
                    for (BluetoothGattCharacteristic bgc : service.getCharacteristics()) {
                        UUID bgcUUID = bgc.getUuid();
                        int cp = bgc.getProperties();
                        // Requires both notify and write-without-response. Setting the write type
                        // makes writes unacknowledged by the device.
                        if ((cp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 &&
                                (cp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                            uuidLaserWriteAndNotify = bgcUUID;
                            bgc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        }
                    }
                    //注册通知特性
                    BleManager.getInstance().notify(dev,
                            uuidLaserService.toString(),
                            uuidLaserWriteAndNotify.toString(),
                            canReadNotifyCallback);
                }
            }
        }

        @Override
        public void onDisConnected(boolean bUser, BleDevice dev, BluetoothGatt gatt, int status) {
            Log.d(TAG, "onDisConnected");
            if (onBleStatusListener != null) {
                Message msg = Message.obtain();
                msg.what = OnLaserEventListener.DevDisconnected;
                // arg2 carries the GATT status here.
                msg.arg2 = status;
                onBleStatusListener.onStatusChanged(LaserDef.StatusType.DEV_CONN_STATUS, OnLaserEventListener.DevDisconnected, msg);
                // A reconnect is scheduled only when a listener is set, and only for a dropped
                // link: an active disconnect was released by its caller.
                if (!bUser)
                    releaseBleConnect(isReConnect);
            }
        }
    };
    public BleNotifyCallback canReadNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            Log.d(TAG, "onNotifySuccess");
            try {
                // Blocks the notify callback's thread for 200 ms before the MTU request that ends
                // setup.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e(TAG, "Thread.sleep error" + e.getMessage());
            }
            // Any granted MTU counts as ready. On failure only a log entry is made, and
            // DevConnected is never sent.
            BleManager.getInstance().setMtu(curBleDevice, 512, new BleMtuChangedCallback() {
                @Override
                public void onSetMTUFailure(BleException exception) {
                    Log.e(TAG, "onSetMTUFailure:" + exception.toString());
                }

                @Override
                public void onMtuChanged(int mtu) {
                    Log.e(TAG, "onMtuChanged:" + mtu);
                    // A completed setup restarts the reconnect attempt count.
                    m_nReConnectCount = 0;
                    if (onBleStatusListener != null) {
                        //初始化完成发送信息通知
                        Message msg = Message.obtain();
                        // DevConnected here means the link is ready to send.
                        msg.what = OnLaserEventListener.DevConnected;
                        onBleStatusListener.onStatusChanged(LaserDef.StatusType.DEV_CONN_STATUS, OnLaserEventListener.DevConnected, msg);
                    }
                }
            });
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            Log.d(TAG, "onNotifyFailure");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            if (onBleStatusListener != null) {
                ByteBuffer dataBuff = ByteBuffer.wrap(data);
                // The buffer wraps the notified bytes at position 0 with limit equal to their
                // length.
                onBleStatusListener.onReceiveData(dataBuff, data.length);
            }
        }
    };
    public BleWriteCallback writeCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            Log.d(TAG, "onWriteSuccess:" + current + "/" + total);
            // The latch count is 1, so with a split write the first packet's success already
            // releases sendData, and later countDowns have no effect.
            latchWriteDone.countDown();
        }

        @Override
        public void onWriteFailure(BleException exception) {
            Log.d(TAG, "onWriteFailure" + exception.toString());
            try {
                // On failure sendData is released only after this 150 ms pause.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Log.e(TAG, "Thread.sleep error" + e.getMessage());
            }
            latchWriteDone.countDown();
        }
    };

    /**
     * The listener receives status changes and notified data, and must be set for a drop to
     * schedule a reconnect.
     */
    public void setOnBleStatusListener(OnLaserEventListener listener) {
        onBleStatusListener = listener;
    }
}
