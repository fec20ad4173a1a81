/*
 * Runs the whole flow once, printing each call's result followed by the events emitted since the
 * previous print. Waits are not asserted, so if scanning finds nothing, devices.first() throws and
 * ends the run. Otherwise it connects to the first listed engraver, engraves the shared two-layer
 * job for up to 30 s, prints the final status and disconnects.
 */
package com.talterel.laserEngraving

import com.facebook.react.bridge.ReadableMap
import com.talterel.laserEngraving.modules.LaserSdkModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays React Native's part against an engraver stand-in already running on
 * 127.0.0.1 (see the README), calling LaserSdkModule as the JavaScript would.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  private val host = ReactHost()
  /**
   * Count of emitted events already printed; show prints only the ones after it.
   */
  private var eventsShown = 0

  private fun show(what: String, value: Any?) {
    println("$what -> $value")
    // Printing and advancing the count under the same lock means an event emitted meanwhile is
    // neither skipped nor printed twice.
    synchronized(host.context.emittedEvents) {
      host.context.emittedEvents.drop(eventsShown).forEach { println("  event ${it.key} ${it.value}") }
      eventsShown = host.context.emittedEvents.size
    }
  }

  @Test
  fun engraveOneVectorAndOneBitmapLayer() {
    val laser = host.module<LaserSdkModule>()
    show("initialize", call { laser.initialize(it) }.value)
    show("setConnectionMode(3)", call { laser.setConnectionMode(3, it) }.value)
    show("startDeviceScanning", call { laser.startDeviceScanning(it) }.value)
    host.waitFor { host.devices(laser).isNotEmpty() }
    show("stopDeviceScanning", call { laser.stopDeviceScanning(it) }.value)
    val devices = host.devices(laser)
    show("getAvailableDevices", devices)
    val device = devices.first()
    // connectToDevice returns nothing, so its outcome is only seen through the two waits below.
    laser.connectToDevice(device["name"] as String, device["address"] as String)
    host.waitFor { host.events("DEVICE_CONNECTED").isNotEmpty() }
    host.waitFor { (call { laser.getDeviceHardwareInfo(it) }.value as String).isNotEmpty() }
    show("connectToDevice($device)", null)
    show("getDeviceHardwareInfo", call { laser.getDeviceHardwareInfo(it) }.value)
    show("startEngraving(vector, bitmap)", host.engrave(laser).value)
    host.waitFor(30) {
      host.events("DEVICE_WORK_STATUS_CHANGED").any { (it as ReadableMap).getInt("engravingProgress") == 100 && it.getInt("engravingStatus") == 0 }
    }
    show("getDeviceStatus", host.status(laser))
    laser.disconnect()
    host.waitFor { host.events("DEVICE_DISCONNECTED").isNotEmpty() }
    show("disconnect", null)
  }
}
