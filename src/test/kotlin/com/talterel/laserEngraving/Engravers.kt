/*
 * Starts two listening engravers once per test run and holds what the network and Bluetooth tests
 * share. That covers a PNG builder, a two-layer job, fixed advanced parameters, and ReactHost
 * extensions for status, the device list, engraving and a full connect sequence. Kotlin runs the
 * object's init exactly once, on first access, so calling start() before connecting is enough to
 * have both engravers listening.
 */
package com.talterel.laserEngraving

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.talterel.laserEngraving.modules.LaserSdkModule
import engraver.EngraverStandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** Two engravers on the loopback for the whole run; A reports fault 4 (temperature high). */
object Engravers {
  const val A = "Sielux-SL2-A"
  const val B = "Sielux-SL2-B"
  init {
    EngraverStandIn.serve(A, "127.0.0.1", 4)
    EngraverStandIn.serve(B, "127.0.0.2", 0)
  }

  /**
   * Does nothing itself; calling it is what makes Kotlin initialise the object, and with it start
   * both servers, on first use.
   */
  fun start() = Unit
}

fun pngBase64(width: Int, height: Int): String {
  val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
  // Integer halving: for width 40, columns 0 to 19 are opaque black and columns 20 to 39 opaque
  // white.
  for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, if (x < width / 2) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
  val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
  // Returned as a data URL, the form the bitmap layer's data field carries.
  return "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
}

/** One vector and one bitmap layer, as the JS side sends them. */
fun layers(): ReadableArray = WritableNativeArray().apply {
  pushMap(jsMap("type" to "vector", "fill" to true, "fillSpace" to "40",
    "data" to """<svg xmlns="http://www.w3.org/2000/svg"><path d="M 100 100 L 1900 100 L 1900 1900 L 100 1900 Z"/></svg>"""))
  // The 40 by 20 image is placed at 200,300 in a 400 by 200 box, keeping the same 2:1 shape.
  pushMap(jsMap("type" to "bitmap", "data" to pngBase64(40, 20), "x" to "200", "y" to "300", "width" to "400", "height" to "200"))
}

/**
 * Every value is a string, matching how the layers pass their numbers.
 */
val advanced = jsMap("laserOnDelay" to "10", "laserOffDelay" to "200", "jumpSpeed" to "4000", "jumpDelay" to "150",
  "markEndDelay" to "100", "polygonDelay" to "50", "markCount" to "1", "freq" to "30")

fun ReactHost.status(laser: LaserSdkModule) = call { laser.getDeviceStatus(it) }.value as ReadableMap

/**
 * toArrayList turns each entry into a plain map, so tests can compare the result against mapOf
 * with name and address.
 */
fun ReactHost.devices(laser: LaserSdkModule): List<Map<*, *>> =
  (call { laser.getAvailableDevices(it) }.value as ReadableArray).toArrayList().map { it as Map<*, *> }

fun ReactHost.engrave(laser: LaserSdkModule) = call {
  // The positional arguments are fixed, so every caller engraves the same job; the promise's value
  // or error comes back through call.
  laser.startEngraving(layers(), 0, 0, 60, 100, 254, 70, 800, advanced, it)
}

/** Initialised, in the mode given, connected to the engraver given, its hardware info read. */
fun ReactHost.connected(mode: Int, name: String, address: String): LaserSdkModule {
  Engravers.start()
  val laser = module<LaserSdkModule>()
  check(call { laser.initialize(it) }.value == true)
  call { laser.setConnectionMode(mode, it) }
  laser.connectToDevice(name, address)
  check(waitFor { events("DEVICE_CONNECTED").isNotEmpty() }) { "not connected to $name" }
  // Non-empty hardware info is taken as the sign that the engraver has answered, so callers can
  // send work straight away.
  check(waitFor { (call { laser.getDeviceHardwareInfo(it) }.value as String).isNotEmpty() })
  return laser
}
