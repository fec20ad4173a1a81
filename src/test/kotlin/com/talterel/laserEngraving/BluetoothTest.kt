/*
 * Drives LaserSdkModule's Bluetooth path under Robolectric. Shadow devices are fed to the module's
 * BLE scan callbacks, and each GATT connection to the engraver device is wired to an
 * EngraverStandIn. That engraver receives the module's writes and answers through characteristic
 * notifications. Every test scans and connects through the shared helpers, then checks what was
 * emitted on the ReactHost, the MTU, the written packets or the number of GATT objects created.
 * The connection callback is posted to the main looper, so it only runs while ReactHost.waitFor
 * pumps that looper.
 */
package com.talterel.laserEngraving

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import com.talterel.laserEngraving.modules.LaserSdkModule
import engraver.EngraverStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
  private val host = ReactHost()
  private val adapter = (host.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  private val laser = host.module<LaserSdkModule>()
  /**
   * Built before init runs, so its GATT interceptor is in place for every connect and reconnect a
   * test makes.
   */
  private val engraver = device("Sielux-SL2-BT1", "00:11:22:33:44:01")
  /**
   * Synchronized because values are added from inside the GATT write callback while the test
   * thread reads them.
   */
  private val packets: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())
  /**
   * The last MTU the module's callback was told of; it stays 0 until an MTU change arrives.
   */
  private var mtu = 0

  /**
   * Permissions are granted before initialize, which must resolve true. Mode 0 then selects the
   * Bluetooth path that scan and connect below go through.
   */
  init {
    shadowOf(host.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    check(call { laser.initialize(it) }.value == true)
    call { laser.setConnectionMode(0, it) }
  }

  /**
   * Ends the link after each test so a live connection or a pending reconnect cannot reach into
   * the next one.
   */
  @After
  fun disconnect() = laser.disconnect()

  /** A device that the radio finds; behind its GATT characteristic sits the engraver stand-in. */
  private fun device(name: String, mac: String): BluetoothDevice = adapter.getRemoteDevice(mac).also { device ->
    shadowOf(device).setName(name)
    // Each connectGatt to this device runs engraverBehind with the new BluetoothGatt, so every
    // connection or reconnect gets its own engraver behind it.
    shadowOf(device).setGattConnectionInterceptor { gatt -> engraverBehind(gatt, name, mac) }
  }

  /**
   * Gives the GATT one primary service holding a characteristic with notify and
   * write-without-response. It then replaces the module's callback with a wrapper. Connection,
   * discovery and MTU events pass through to the module unchanged, while characteristic writes go
   * to packets and to the engraver.
   */
  private fun engraverBehind(gatt: BluetoothGatt, name: String, mac: String) {
    val shadow = shadowOf(gatt)
    // The callback the module passed to connectGatt; the engraver's replies are delivered to it as
    // characteristic changes.
    val app = shadow.gattCallback
    val characteristic = BluetoothGattCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
      BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
      BluetoothGattCharacteristic.PERMISSION_WRITE)
    shadow.addDiscoverableService(BluetoothGattService(UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb"),
      BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(characteristic) })
    shadow.allowCharacteristicNotification(characteristic)
    // Third argument is 0, as for engraver B in Engravers. Every reply the engraver produces
    // reaches the module as onCharacteristicChanged on this characteristic.
    val engraver = EngraverStandIn(name, mac, 0) { app.onCharacteristicChanged(gatt, characteristic, it) }
    shadow.setGattCallback(object : BluetoothGattCallback() {
      override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
        app.onConnectionStateChange(gatt, status, newState)
      override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
      override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // The value is recorded before it is forwarded, so the MTU assertion sees it as soon as
        // the module has been told.
        this@BluetoothTest.mtu = mtu
        app.onMtuChanged(gatt, mtu, status)
      }
      // The whole written value is kept for the packet-size check and also fed, from offset 0, to
      // the engraver.
      override fun onCharacteristicWrite(gatt: BluetoothGatt, written: BluetoothGattCharacteristic, status: Int) {
        packets.add(written.value)
        engraver.receive(written.value, 0, written.value.size)
      }
    })
    // the radio answers later, as Android does
    Handler(Looper.getMainLooper()).post { shadow.notifyConnection(mac) }
  }

  /**
   * Results can only be delivered after startDeviceScanning has registered its callbacks. Every
   * registered callback hears the engraver, a headphones device the listing is expected to drop,
   * and any extra devices, all at RSSI -40, before scanning stops.
   */
  private fun scan(vararg more: BluetoothDevice) {
    call { laser.startDeviceScanning(it) }
    val scanner = shadowOf(adapter.bluetoothLeScanner)
    for (device in listOf(engraver, device("Headphones", "00:11:22:33:44:02"), *more)) {
      scanner.scanCallbacks.forEach { it.onScanResult(0, ScanResult(device, null, -40, 0)) }
    }
    call { laser.stopDeviceScanning(it) }
  }

  /**
   * connectToDevice takes no promise, so success is only visible as the DEVICE_CONNECTED event.
   * Scanning first puts the device in the module's list.
   */
  private fun connect(vararg more: BluetoothDevice) {
    scan(*more)
    laser.connectToDevice(engraver.name, engraver.address)
    assertTrue(host.waitFor { host.events("DEVICE_CONNECTED").isNotEmpty() })
  }

  /**
   * Each connectGatt adds one BluetoothGatt to the device's shadow, so this counts connection
   * attempts to the first engraver.
   */
  private fun gatts() = shadowOf(engraver).bluetoothGatts.size

  @Test
  fun scanListsOnlyTheEngravers() {
    scan()
    assertEquals(listOf(mapOf("name" to "Sielux-SL2-BT1", "address" to "00:11:22:33:44:01")), host.devices(laser))
  }

  @Test
  fun connectsWithNotificationsAndMtuThenTalksToTheEngraver() {
    connect()
    assertEquals(512, mtu)
    assertTrue(host.waitFor { (call { laser.getDeviceHardwareInfo(it) }.value as String).contains("Sielux-SL2-BT1") })
  }

  @Test
  fun engravesOverTheLinkInPackets() {
    connect()
    host.engrave(laser)
    assertTrue(host.waitFor(20) { host.events("DEVICE_WORK_STATUS_CHANGED").any {
      (it as ReadableMap).getInt("engravingProgress") == 100 && it.getInt("engravingStatus") == 0 } })
    assertEquals(500, packets.maxOf { it.size })
    assertTrue(host.events("DEVICE_WORK_STATUS_CHANGED").any { (it as ReadableMap).getInt("dataTransmissionProgress") == 100 })
  }

  @Test
  fun droppedLinkReconnectsButAUserDisconnectDoesNot() {
    connect()
    shadowOf(shadowOf(engraver).bluetoothGatts.last()).notifyDisconnection(engraver.address)
    assertTrue(host.waitFor { host.events("DEVICE_DISCONNECTED").isNotEmpty() })
    assertTrue(host.waitFor { host.events("DEVICE_CONNECTED").size == 2 })

    laser.disconnect()
    assertTrue(host.waitFor { host.events("DEVICE_DISCONNECTED").size == 2 })
    val connections = gatts()
    // The condition is never true, so this only pumps the main looper for two seconds to give any
    // reconnect time to show up.
    host.waitFor(2) { false }
    assertEquals(connections, gatts())
  }

  @Test
  fun aUserDisconnectWhileTheReconnectWaitsCancelsIt() {
    connect()
    shadowOf(shadowOf(engraver).bluetoothGatts.last()).notifyDisconnection(engraver.address)
    assertTrue(host.waitFor { host.events("DEVICE_DISCONNECTED").isNotEmpty() })
    laser.disconnect()
    val connections = gatts()
    host.waitFor(2) { false }
    assertEquals(connections, gatts())
  }

  @Test
  fun switchingToAnotherEngraverKeepsTheNewLink() {
    val second = device("Sielux-SL2-BT2", "00:11:22:33:44:03")
    connect(second)
    laser.connectToDevice(second.name, second.address)
    assertTrue(host.waitFor { host.events("DEVICE_CONNECTED").size == 2 })
    host.waitFor(2) { false }
    assertEquals(1, host.events("DEVICE_DISCONNECTED").size)
    assertEquals(listOf(1, 1), listOf(gatts(), shadowOf(second).bluetoothGatts.size))
  }

  @Test
  fun bluetoothTurnedOffDisconnectsAndClearsTheList() {
    connect()
    host.application.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
    assertTrue(host.waitFor { host.events("DEVICE_DISCONNECTED").isNotEmpty() })
    assertTrue(host.devices(laser).isEmpty())
  }
}
