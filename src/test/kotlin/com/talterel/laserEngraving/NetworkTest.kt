/*
 * Runs LaserSdkModule's network path, connection mode 3 over loopback TCP. It connects both to the
 * Engravers servers and to ServerSockets the tests open themselves to make a connect stall, fail,
 * or end with a close or a reset. Further tests engrave, preview, pause and stop, keep settings,
 * and read and apply a firmware package. One joins an engraver's access point in mode 1 through
 * shadowed Wi-Fi and connectivity services. Each test stores its module in laser so the @After
 * hook disconnects it, ending links and pending retries before the next test.
 */
package com.talterel.laserEngraving

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.talterel.laserEngraving.modules.LaserSdkModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
  private val host = ReactHost()
  private var laser: LaserSdkModule? = null

  @After
  fun disconnect() {
    laser?.disconnect()
  }

  /**
   * Every work status event so far, as maps, in the order they were emitted.
   */
  private fun workStatus() = host.events("DEVICE_WORK_STATUS_CHANGED").map { it as ReadableMap }

  @Test
  fun scansListsConnectsAndReadsEachEngraver() {
    Engravers.start()
    val laser = host.module<LaserSdkModule>().also { laser = it }
    assertEquals(true, call { laser.initialize(it) }.value)
    assertNotNull(call { laser.setConnectionMode(4, it) }.error)
    call { laser.setConnectionMode(3, it) }
    call { laser.startDeviceScanning(it) }
    assertTrue(host.waitFor { host.devices(laser).size >= 2 })
    call { laser.stopDeviceScanning(it) }
    assertTrue(host.devices(laser).containsAll(listOf(
      mapOf("name" to Engravers.A, "address" to "127.0.0.1"), mapOf("name" to Engravers.B, "address" to "127.0.0.2"))))

    laser.connectToDevice(Engravers.B, "127.0.0.2")
    assertTrue(host.waitFor { host.events("DEVICE_CONNECTED").isNotEmpty() })
    // single also checks that only one connect event was emitted.
    assertEquals(3, (host.events("DEVICE_CONNECTED").single() as ReadableMap).getInt("connectionMode"))
    assertTrue(host.waitFor { (call { laser.getDeviceHardwareInfo(it) }.value as String).contains(Engravers.B) })
    laser.disconnect()
    assertTrue(host.waitFor { host.events("DEVICE_DISCONNECTED").isNotEmpty() })

    laser.connectToDevice(Engravers.A, "127.0.0.1")
    assertTrue(host.waitFor { (call { laser.getDeviceHardwareInfo(it) }.value as String).contains(Engravers.A) })
  }

  @Test
  fun connectToAClosedPortGivesTheConnectError() {
    val laser = host.module<LaserSdkModule>().also { laser = it }
    call { laser.initialize(it) }
    call { laser.setConnectionMode(3, it) }
    laser.connectToDevice("Sielux-SL2-C", "127.0.0.3")
    assertTrue(host.waitFor { host.events("DEVICE_CONNECT_ERROR").isNotEmpty() })
    assertTrue(host.events("DEVICE_CONNECTED").isEmpty())
  }

  @Test
  fun aUserDisconnectDuringAConnectOrTheRetryDelayEndsIt() {
    val laser = host.connected(3, Engravers.B, "127.0.0.2").also { laser = it }
    // an engraver whose queue is full leaves the connect waiting
    ServerSocket(8000, 1, InetAddress.getByName("127.0.0.6")).use { engraver ->
      val queued = List(3) { Socket().apply { runCatching { connect(InetSocketAddress(engraver.inetAddress, 8000), 300) } } }
      laser.connectToDevice("Sielux-SL2-F", "127.0.0.6")
      // Gives the module's connect time to start before the user disconnects.
      Thread.sleep(300)
      laser.disconnect()
      engraver.soTimeout = 500
      // Accepts every pending connection until accept times out after 500 ms, so all of them can
      // be closed after the check.
      val accepted = generateSequence { runCatching { engraver.accept() }.getOrNull() }.toList()
      host.waitFor(2) { false }
      // Still only B's connect event, so the stalled connect never became a link.
      assertEquals(1, host.events("DEVICE_CONNECTED").size)
      (queued + accepted).forEach { it.close() }
    }
    // Counts the errors so far, so the wait below needs a new one from this connect.
    val errors = host.events("DEVICE_CONNECT_ERROR").size
    laser.connectToDevice("Sielux-SL2-D", "127.0.0.4")
    assertTrue(host.waitFor { host.events("DEVICE_CONNECT_ERROR").size > errors })
    // A listener now exists at the failed address. The disconnect must stop the retry, so accept
    // times out after 2.5 s with no connection.
    ServerSocket(8000, 1, InetAddress.getByName("127.0.0.4")).use { engraver ->
      laser.disconnect()
      engraver.soTimeout = 2500
      assertTrue(runCatching { engraver.accept() }.exceptionOrNull() is SocketTimeoutException)
    }
  }

  @Test
  fun aLinkTheEngraverClosesOrResetsIsReportedAndRetried() {
    ServerSocket(8000, 1, InetAddress.getByName("127.0.0.5")).use { engraver ->
      engraver.soTimeout = 5000
      val laser = host.module<LaserSdkModule>().also { laser = it }
      call { laser.initialize(it) }
      call { laser.setConnectionMode(3, it) }
      laser.connectToDevice("Sielux-SL2-E", "127.0.0.5")
      // Kept open until the end, so only its output side is closed.
      val closed = engraver.accept().apply { shutdownOutput() }
      assertTrue(host.waitFor { host.events("DEVICE_DISCONNECTED").isNotEmpty() })
      val disconnects = host.events("DEVICE_DISCONNECTED").size
      engraver.accept().apply { setSoLinger(true, 0) }.close()
      assertTrue(host.waitFor { host.events("DEVICE_DISCONNECTED").size > disconnects })
      // A third connection shows the module tried again after the reset.
      engraver.accept().close()
      closed.close()
    }
  }

  @Test
  fun engravesBothLayersAndFollowsTheWorkToItsEnd() {
    val laser = host.connected(3, Engravers.B, "127.0.0.2").also { laser = it }
    assertEquals(null, host.engrave(laser).error)

    assertTrue(host.waitFor { workStatus().any { it.getInt("engravingProgress") == 100 && it.getInt("engravingStatus") == 0 } })
    assertTrue(workStatus().any { it.getInt("dataTransmissionProgress") == 100 })
    assertTrue(workStatus().any { it.getInt("engravingStatus") == 1 })
    val status = host.status(laser)
    assertTrue(status.getInt("estimatedEngravingTime") > 0)
    assertTrue(status.getInt("engravingTime") > 0)
  }

  @Test
  fun previewPauseResumeStopAndBoot() {
    val laser = host.connected(3, Engravers.B, "127.0.0.2").also { laser = it }
    // Polls getDeviceStatus, pumping the main looper, until engravingStatus equals value or ten
    // seconds pass.
    fun statusBecomes(value: Int) = host.waitFor { host.status(laser).getInt("engravingStatus") == value }

    call { laser.startPreview(layers(), 1, 500, 20, 10, 0, 0, it) }
    assertTrue(statusBecomes(2))
    call { laser.stopPreview(it) }
    assertTrue(statusBecomes(0))

    host.engrave(laser)
    assertTrue(statusBecomes(1))
    call { laser.pauseEngraving(it) }
    assertTrue(statusBecomes(3))
    call { laser.resumeEngraving(it) }
    assertTrue(statusBecomes(1))
    call { laser.stopEngraving(it) }
    assertTrue(statusBecomes(0))
    assertTrue(host.status(laser).getInt("engravingProgress") < 100)

    call { laser.bootEngraving(it) }
    assertTrue(statusBecomes(1))
    call { laser.stopEngraving(it) }
  }

  @Test
  fun settingsAreKeptAndReachTheEngraver() {
    val laser = host.connected(3, Engravers.A, "127.0.0.1").also { laser = it }
    call { laser.setDeviceWifiAP("Workshop", "secret99", it) }
    assertTrue(host.waitFor { call { laser.getCurDevWifiAP(it) }.value == "Workshop,secret99" })

    call { laser.setMarkMode(2, it) }
    assertEquals(2, call { laser.getMarkMode(it) }.value)
    // Numbers in the returned array come back as Double, so the list is compared with 1.0.
    assertEquals(listOf(1.0), (call { laser.toggleFunctionEnabled(1, it) }.value as Int).let {
      (call { laser.getEnabledFunctions(it) }.value as ReadableArray).toArrayList()
    })
    assertTrue(host.waitFor { (call { laser.getDeviceHardwareInfo(it) }.value as String).isNotEmpty() })

    // Fault 4 on engraver A is reported once its type is enabled; 1, 4, 8 and 16 always are.
    assertEquals(0x1d or 2, call { laser.toggleFaultAlarmTypeEnabled(2, it) }.value)
    // The four types in 0x1d, that is 1+4+8+16, come first, followed by the newly enabled 2.
    assertEquals(listOf(1.0, 4.0, 8.0, 16.0, 2.0), (call { laser.getEnabledFaultAlarmTypes(it) }.value as ReadableArray).toArrayList())
    assertTrue(host.waitFor { host.events("DEVICE_FAULT_OCCURRED").any { (it as ReadableMap).getInt("faultCode") == 4 } })
    // Toggling type 2 again clears its bit, leaving 0x1d. Toggling function 1 again leaves no
    // function enabled.
    assertEquals(0x1d, call { laser.toggleFaultAlarmTypeEnabled(2, it) }.value)
    assertEquals(0, call { laser.toggleFunctionEnabled(1, it) }.value)
  }

  @Test
  fun firmwarePackageIsReadAndTheUpdateRunsToItsEnd() {
    val laser = host.connected(3, Engravers.B, "127.0.0.2").also { laser = it }
    val payload = ByteArray(10000) { (it * 7).toByte() }
    val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
      .put("LFW1".toByteArray()).put("2.1.0".toByteArray().copyOf(16)).put("SL2".toByteArray().copyOf(16))
      .putInt(payload.size).putInt(payload.sumOf { it.toInt() and 0xff })
    val file = File.createTempFile("firmware", ".bin").apply { writeBytes(header.array() + payload) }

    val info = call { laser.getFirmwarePackageInfo(file.toURI().toString(), it) }.value as String
    assertTrue(info, info.contains("\"version\":\"2.1.0\"") && info.contains("\"checksumOk\":true"))
    assertEquals(true, call { laser.executeOTA(file.toURI().toString(), it) }.value)
    assertTrue(host.waitFor { call { laser.getOTAExecutingProgress(it) }.value == 100 })
    assertNotNull(call { laser.executeOTA(File(file.path + ".missing").toURI().toString(), it) }.error)
  }

  @Test
  fun accessPointModeJoinsTheEngraversNetworkThenConnects() {
    Engravers.start()
    val laser = host.module<LaserSdkModule>().also { laser = it }
    call { laser.initialize(it) }
    call { laser.setConnectionMode(1, it) }
    val wifi = host.application.getSystemService(Context.WIFI_SERVICE) as WifiManager
    shadowOf(wifi).setScanResults(listOf(Engravers.A to "aa:bb:cc:00:00:01", "HomeNet" to "aa:bb:cc:00:00:02").map { (ssid, bssid) ->
      ScanResult().apply { SSID = ssid; BSSID = bssid }
    })
    call { laser.startDeviceScanning(it) }
    assertEquals(listOf(mapOf("name" to Engravers.A, "address" to "aa:bb:cc:00:00:01")), host.devices(laser))

    laser.connectToDevice("Sielux-SL2-Z", "aa:bb:cc:00:00:09")
    assertTrue(host.waitFor { host.events("DEVICE_CONNECT_ERROR").isNotEmpty() })

    laser.connectToDevice(Engravers.A, "aa:bb:cc:00:00:01")
    val connectivity = shadowOf(host.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
    assertTrue(host.waitFor { host.events("DEVICE_CONNECTED").isNotEmpty() })
    assertTrue(host.waitFor { (call { laser.getDeviceHardwareInfo(it) }.value as String).contains("127.0.0.1") })
  }
}
