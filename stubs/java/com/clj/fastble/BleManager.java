// FastBle replacement (the library is not served): a small working BLE client that hands on to
// android.bluetooth. It scans with the LE scanner, connects with connectGatt under the connect
// time-out (retrying as setReConnectCount says), discovers services, turns notifications on,
// splits writes into packets of the split size and requests the MTU. It logs nothing, and its
// operations finish in place, so the log switch and the operate time-out have nothing to change.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("MissingPermission")
public class BleManager {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long SCAN_TIMEOUT = 10000;
    private static final int ERROR_TIMEOUT = 100;
    private static final int ERROR_OTHER = 102;
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private int reConnectCount;
    /**
     * Starts at 0, so a retry follows at once unless setReConnectCount gives an interval;
     * FastBle's default wait between retries is 5000 ms.
     */
    private long reConnectInterval;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;

    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = this::cancelScan;

    public static synchronized BleManager getInstance() {
        if (instance == null) instance = new BleManager();
        return instance;
    }

    public void init(Application app) {
        context = app;
        adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(long time) {
        return this;
    }

    public void enableBluetooth() {
        if (adapter != null && !adapter.isEnabled()) adapter.enable();
    }

    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        bleScanCallback = callback;
        scanResults.clear();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String mac = result.getDevice().getAddress();
                for (BleDevice found : scanResults) {
                    if (found.getMac().equals(mac)) return;
                }
                BleDevice device = new BleDevice(result.getDevice());
                scanResults.add(device);
                callback.onScanning(device);
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT);
    }

    public void cancelScan() {
        if (scanCallback == null) return;
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(scanCallback);
        scanCallback = null;
        bleScanCallback.onScanFinished(new ArrayList<>(scanResults));
    }

    public BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        // Nothing checks that Bluetooth is on before connecting; FastBle answers onConnectFail and
        // returns null when it is off.
        Connection connection = new Connection(device, callback);
        connections.put(device.getMac(), connection);
        callback.onStartConnect();
        connection.connect();
        return connection.gatt;
    }

    public boolean isConnected(BleDevice device) {
        Connection connection = connections.get(device.getMac());
        return connection != null && connection.connected;
    }

    public void disconnect(BleDevice device) {
        Connection connection = connections.remove(device.getMac());
        if (connection != null) connection.disconnectByUser();
    }

    public void disconnectAllDevice() {
        for (String mac : new ArrayList<>(connections.keySet())) {
            Connection connection = connections.remove(mac);
            if (connection != null) connection.disconnectByUser();
        }
    }

    public void destroy() {
        cancelScan();
        disconnectAllDevice();
    }

    public void notify(BleDevice device, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, notifyUuid);
        if (characteristic == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException(ERROR_OTHER, "this characteristic not support notify"));
            return;
        }
        // Success is reported at once, whether or not the descriptor exists and whatever
        // writeDescriptor returns; FastBle fails a missing descriptor and reports success only
        // once onDescriptorWrite answers.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            connection.gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        connection.notifyCallback = callback;
        callback.onNotifySuccess();
    }

    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, writeUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException(ERROR_OTHER, "this characteristic not support write"));
            return;
        }
        int total = Math.max(1, (data.length + splitWriteNum - 1) / splitWriteNum);
        // Packets go out back to back in this loop, and each success is reported as soon as
        // writeCharacteristic returns; by default FastBle sends the next packet and reports
        // success only after the previous write's callback.
        for (int i = 0; i < total; i++) {
            byte[] packet = Arrays.copyOfRange(data, i * splitWriteNum, Math.min(data.length, (i + 1) * splitWriteNum));
            int status = connection.gatt.writeCharacteristic(characteristic, packet, characteristic.getWriteType());
            if (status != BluetoothStatusCodes.SUCCESS) {
                callback.onWriteFailure(new BleException(status, "gatt writeCharacteristic fail"));
                return;
            }
            callback.onWriteSuccess(i + 1, total, packet);
        }
    }

    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        Connection connection = connections.get(device.getMac());
        if (connection == null) {
            callback.onSetMTUFailure(new BleException(ERROR_OTHER, "device not connected"));
            return;
        }
        connection.mtuCallback = callback;
        // Any value goes to requestMtu; FastBle first rejects values above 512 or below 23 through
        // onSetMTUFailure.
        if (!connection.gatt.requestMtu(mtu)) {
            connection.mtuCallback = null;
            callback.onSetMTUFailure(new BleException(ERROR_OTHER, "gatt requestMtu fail"));
        }
    }

    /** One link to one device: the android.bluetooth callbacks, turned into FastBle's. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Runnable connectTimeout = () -> failConnect(new BleException(ERROR_TIMEOUT, "Timeout Exception Occurred!"));
        BluetoothGatt gatt;
        volatile boolean connected;
        boolean activeDisconnect;
        int retriesLeft = reConnectCount;
        BleNotifyCallback notifyCallback;
        BleMtuChangedCallback mtuCallback;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void connect() {
            handler.postDelayed(connectTimeout, connectOverTime);
            gatt = device.getDevice().connectGatt(context, false, this, android.bluetooth.BluetoothDevice.TRANSPORT_LE);
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        void failConnect(BleException exception) {
            handler.removeCallbacks(connectTimeout);
            if (gatt != null) gatt.close();
            if (!activeDisconnect && retriesLeft-- > 0) {
                handler.postDelayed(this::connect, reConnectInterval);
                return;
            }
            connections.remove(device.getMac(), this);
            callback.onConnectFail(device, exception);
        }

        void disconnectByUser() {
            activeDisconnect = true;
            handler.removeCallbacks(connectTimeout);
            if (gatt == null) return;
            if (connected) {
                gatt.disconnect();
            } else {
                gatt.close();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                handler.removeCallbacks(connectTimeout);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connected) {
                    connected = false;
                    connections.remove(device.getMac(), this);
                    gatt.close();
                    callback.onDisConnected(activeDisconnect, device, gatt, status);
                } else if (!activeDisconnect) {
                    failConnect(new BleException(status, "Gatt Exception Occurred!"));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                callback.onConnectSuccess(device, gatt, status);
            } else {
                failConnect(new BleException(status, "discover services fail"));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (notifyCallback != null) notifyCallback.onCharacteristicChanged(value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleMtuChangedCallback mtuChanged = mtuCallback;
            mtuCallback = null;
            if (mtuChanged == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuChanged.onMtuChanged(mtu);
            } else {
                mtuChanged.onSetMTUFailure(new BleException(status, "gatt requestMtu fail"));
            }
        }
    }
}
