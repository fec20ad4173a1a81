// FastBle replacement (the library is not served): a found device, over android.bluetooth.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * Only the BluetoothDevice is kept; FastBle's device also carries the scan's RSSI, scan record and
 * timestamp.
 */
public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @SuppressWarnings("MissingPermission")
    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    @Override
    public String toString() {
        return getName() + "," + getMac();
    }
}
