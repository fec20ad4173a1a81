/*
 * Bridges a React Native JavaScript layer to the Lasercore engraving SDK: each @ReactMethod
 * forwards to one shared Lasercore instance and settles the JS promise, in most methods rejecting
 * it on any Throwable. initialize hands the core a LasercoreEventListener and sets its mark range;
 * scanning, getAvailableDevices and connectToDevice then select the device that preview,
 * engraving, status, Wi-Fi and OTA calls work on. Layer data arrives as arrays of maps, which
 * parseLaserObject turns into image or SVG objects; applyConfigFrom copies settings onto them from
 * createLaserObjectConfig or DefaultLaserObjectConfig. Fault checks and function switches are bit
 * masks read from the core, changed and written back, and sendEvent pushes events to JS listeners.
 */
package com.talterel.laserEngraving.modules

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.talterel.laserEngraving.toNativeArray
import com.talterel.laserEngraving.toNativeMap
import com.pelbebex.laser.core.LaserDef.DevFaultCode
import com.pelbebex.laser.core.LaserDef.FillLineType
import com.pelbebex.laser.core.LaserDef.IMG_FINAL_MODE
import com.pelbebex.laser.core.LaserDef.LaserObjectBase
import com.pelbebex.laser.core.LaserDef.LaserObjectImage
import com.pelbebex.laser.core.LaserDef.LaserObjectSVG
import com.pelbebex.laser.core.LaserDef.SwitchCode
import com.pelbebex.laser.core.Lasercore
import java.io.IOException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels

class LaserSdkModule(val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Single SDK instance per module; every bridge method reads or drives this object, so its state
   * is shared across all JS calls.
   */
  val core = Lasercore()
  /**
   * Upper bound passed to setDevMarkRange and the source of the default vector fill spacing (2048
   * / 1000 = 2.048).
   */
  private val AxisMaxValue = 2048
  /**
   * Set only by connectToDevice and never reset here, so after disconnect it still holds the last
   * name.
   */
  var deviceName: String? = null
    private set
  var deviceAddress: String? = null
    private set

  override fun getName(): String {
    return "LaserSdkModule"
  }

  @ReactMethod
  fun initialize(promise: Promise) {
    try {
      // A false return or a thrown error both resolve the promise with false instead of rejecting,
      // so JS has to check the boolean.
      val initResult = this.core.initLasercore(
        reactApplicationContext,
        LasercoreEventListener(this)
      )

      if (!initResult) {
        Log.w(Tag, "Lasercore#initLasercore() return with false result")
        promise.resolve(false)
        return
      }
      Log.i(Tag, "Lasercore initialized.")
      // Runs only after a successful init; the mark range uses 100, 100 and AxisMaxValue for both
      // remaining arguments.
      this.core.setDevMarkRange(100, 100, this.AxisMaxValue, this.AxisMaxValue)
      promise.resolve(true)
    } catch (e: Throwable) {
      Log.e(Tag, "Lasercore initialize error: " + e.message)
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun startDeviceScanning(promise: Promise) {
    this.core.startScanDev()
    promise.resolve(null)
  }

  @ReactMethod
  fun stopDeviceScanning(promise: Promise) {
    try {
      // Errors from stopping a scan are dropped, and the finally block resolves the promise in
      // every case.
      this.core.stopScanDev()
    } catch (e: Throwable) {
    } finally {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun getAvailableDevices(promise: Promise) {
    // Each entry is expected as "name,address"; an entry with no comma splits into one part and is
    // skipped, while extra commas are ignored after the second part.
    val rawDevices = this.core.devInfo
    val devices = WritableNativeArray()

    rawDevices.forEach { rawDevice ->
      val deviceConfig = rawDevice.split(',')
      if (deviceConfig.size == 1) return@forEach // Skip illegal device
      devices.pushMap(WritableNativeMap().apply {
        putString("name", deviceConfig[0])
        putString("address", deviceConfig[1])
      })
    }
    Log.d(Tag, "current community mode: ${this.core.communityType} getAvailableDevices: ${devices.toArrayList()}")
    promise.resolve(devices)
  }

  @ReactMethod
  fun connectToDevice(name: String, address: String) {
    // Fire-and-forget: there is no promise, so JS gets no signal of success or failure from this
    // call.
    this.core.setCurDev(name, address)
    this.deviceName = name
    deviceAddress = address
  }

  @ReactMethod
  fun disconnect() {
    this.core.disConnectCurDev()
  }

  @ReactMethod
  fun getDeviceHardwareInfo(promise: Promise) {
    promise.resolve(this.core.curDevHWInfo)
  }

  @ReactMethod
  fun startPreview(
    data: ReadableArray,
    previewMode: Int,
    previewSpeed: Int,
    previewFRQ: Int,
    previewPower: Int,
    markMode: Int,
    transmitMode: Int,
    promise: Promise
  ) {
    try {
      Log.i(Tag, "Start preview, previewSpeed=$previewSpeed, previewFRQ=$previewFRQ, previewPower=$previewPower, markMode=$markMode, transmitMode=$transmitMode")
      // Objects that cannot be parsed come back as null and are dropped, so a preview can start
      // with fewer objects than sent; the default arguments give each object
      // DefaultLaserObjectConfig and dpi 256.
      val previewObjects = data.toArrayList().map { rawObject ->
        parseLaserObject(rawObject)
      }.filterNotNull()
      this.core.startPreview(
        previewMode,
        previewSpeed,
        previewFRQ,
        previewPower,
        markMode,
        transmitMode,
        previewObjects
      )
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun startEngraving(
    layers: ReadableArray,
    markMode: Int,
    transmitMode: Int,
    bitmapPower: Int,
    bitmapMarkTime: Int,
    bitmapDPI: Int,
    vectorPower: Int,
    vectorSpeed: Int,
    advancedParameters: ReadableMap,
    promise: Promise
  ) {
    try {
      // Vector objects get vectorPower and vectorSpeed with point dwell 0; bitmap objects get
      // bitmapPower and bitmapMarkTime with speed 0; both share the same advanced parameters.
      val vectorConfig = createLaserObjectConfig(
        vectorPower,
        vectorSpeed,
        params = advancedParameters
      )
      val bitmapConfig = createLaserObjectConfig(
        bitmapPower,
        markTime = bitmapMarkTime,
        params = advancedParameters
      )

      val data = layers.toArrayList().map { rawObject ->
        parseLaserObject(rawObject,
          vectorConfig = vectorConfig,
          bitmapConfig = bitmapConfig,
          dpi = bitmapDPI
        )
      }.filterNotNull().map {
        Log.d(Tag, "iFillMode=${it.iFillMode}, fFillSpace=${it.fFillSpace}, fFillAngle=${it.fFillAngle}, fFillOffset=${it.fFillOffset}, iFillLineType=${it.iFillLineType}")
        return@map it
      }

      this.core.startMark(markMode, transmitMode, data)
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject(e)
    }
  }

   @ReactMethod
  fun getDeviceStatus(promise: Promise) {
     try {
       promise.resolve(mapOf(
         "engravingStatus" to this.core.curDevMarkStatus,
         "engravingProgress" to this.core.markProgress,
         "estimatedEngravingTime" to this.core.estimateMarkTime,
         "dataTransmissionProgress" to this.core.sendMarkDataProgress,
         "engravingTime" to this.core.actualMarkTime,
       ).toNativeMap())
     } catch (e: Throwable) {
       promise.reject(e)
     }
   }

  @ReactMethod
  fun stopPreview(promise: Promise) {
    try {
      this.core.stopPreview()
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun stopEngraving(promise: Promise) {
    try {
      this.core.stopMark()
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun pauseEngraving(promise: Promise) {
    try {
      this.core.pauseMark()
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun resumeEngraving(promise: Promise) {
    try {
      this.core.resumeMark()
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun bootEngraving(promise: Promise) {
     try {
       this.core.bootMark()
       promise.resolve(null)
     } catch (e: Throwable) {
       promise.reject(e)
     }
  }

  @ReactMethod
  fun setConnectionMode(mode: Int, promise: Promise) {
    // Only modes 0 through 3 reach the core; anything else rejects before the core is touched.
    if (mode < 0 || mode > 3) {
      promise.reject(Error("invalid `mode`"))
      return
    }

    this.core.setCommniType(mode)
    Log.i(Tag, "Current using scan mode: $mode")
    promise.resolve(null)
  }

  @ReactMethod
  fun setDeviceWifiAP(ssid: String, password: String, promise: Promise) {
    try {
      this.core.setCurDevWifiAP(ssid, password)
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun getCurDevWifiAP(promise: Promise) {
    try {
      promise.resolve(this.core.curDevWifiAP)
    } catch (e: Throwable) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun getFirmwarePackageInfo(
    fileUri: String,
    promise: Promise
  ) {
    try {
      val byteBuffer = downloadFileToByteBuffer(fileUri)
      // Any download or SDK failure is logged and resolved as null rather than rejected.
      promise.resolve(this.core.otaGetFirmwareInfo(byteBuffer, byteBuffer.limit()))

    } catch (e: Throwable) {
      Log.w(Tag, e)
      promise.resolve(null)
    }
  }

  @ReactMethod
  @Throws(IOException::class)
  fun executeOTA(fileUri: String, promise: Promise) {
    try {
      val byteBuffer = downloadFileToByteBuffer(fileUri)
      // The buffer's limit equals the number of downloaded bytes, so that is the length handed to
      // the core.
      this.core.otaExecute(byteBuffer, byteBuffer.limit())

      promise.resolve(true)
    } catch (e: Throwable) {
      Log.w(Tag, e)
      promise.reject(e)
    }
  }

  @ReactMethod
  fun getOTAExecutingProgress(promise: Promise) {
    promise.resolve(this.core.otaGetExecuteProgress())
  }

  @ReactMethod
  fun toggleFaultAlarmTypeEnabled(code: Int, promise: Promise) {
    var faultAlarmType = this.core.enableDevFaultCheck
    // A clear bit is set and a set bit is cleared; `and` binds tighter than `==`, so the test is
    // (mask and code) == 0. With mask 0x1d, code 2 gives 0x1f, and code 4 gives 0x19 before the
    // line below restores it to 0x1d.
    faultAlarmType = if (faultAlarmType and code == 0) {
      faultAlarmType or code
    } else {
      faultAlarmType xor code
    }

    // Alarm types 1, 4, 8 and 16 always stay enabled
    faultAlarmType = 0x1d or faultAlarmType

    // The mask that was stored is the one resolved, so JS sees the forced bits too.
    this.core.enableDevFaultCheck(faultAlarmType)
    promise.resolve(faultAlarmType)
  }
  @ReactMethod
  fun getEnabledFaultAlarmTypes(promise: Promise) {
    val types = this.core.enableDevFaultCheck
    // Only these five codes are reported; a bit set in the mask that is not one of them is left
    // out of the result.
    val currentTypes = listOf(
      DevFaultCode.FAULT_SLOPE,
      DevFaultCode.FAULT_TEMP_HIGH,
      DevFaultCode.FAULT_LENS_X,
      DevFaultCode.FAULT_LENS_Y,
      DevFaultCode.FAULT_COVER_OPEN
    ).filter { (it and types) != 0 }

    promise.resolve(currentTypes.toNativeArray())
  }

  @ReactMethod
  fun setMarkMode(mode: Int, promise: Promise) {
    this.core.markMode = mode
    promise.resolve(mode)
  }

  @ReactMethod
  fun getMarkMode(promise: Promise) {
    promise.resolve(this.core.markMode)
  }

  @ReactMethod
  fun getEnabledFunctions(promise: Promise) {
    val switchCode = this.core.switchCode
    // DISPLAY_TEMP is the only switch checked, so other set bits never show up in the result.
    val currentCode = listOf(
      SwitchCode.DISPLAY_TEMP
    ).filter { (it and switchCode) != 0 }

    promise.resolve(currentCode.toNativeArray())
  }

  @ReactMethod
  fun toggleFunctionEnabled(code: Int, promise: Promise) {
    var switchCode = this.core.switchCode
    switchCode =
      if (switchCode and code != 0) switchCode xor code else switchCode or code
    this.core.setSwitchCode(switchCode)
    promise.resolve(switchCode)
  }

  /**
   * Left empty; React Native calls this when JS subscribes to the events that sendEvent emits.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {
  }

  private fun parseLaserObject(
    data: Any,
    // Vector
    vectorConfig: LaserObjectBase? = DefaultLaserObjectConfig,
    // Bitmap
    bitmapConfig: LaserObjectBase? = DefaultLaserObjectConfig,
    dpi: Int = 256
  ): LaserObjectBase? {
    Log.d(Tag, data.javaClass.toString())
    // Maps from ReadableArray.toArrayList arrive as HashMap; any other element type, and any
    // unknown "type" value, gives null.
    if (data !is HashMap<*, *>) return null

    var laserObject: LaserObjectBase? = null
    when (data["type"]) {
      "bitmap" -> {
        laserObject = run {
          // A `return null` inside this run block returns from parseLaserObject itself, so a
          // missing field drops the whole object.
          val bitmapSrc = data["data"] as String? ?: return null
          val x = data["x"] as String? ?: return null
          val y = data["y"] as String? ?: return null
          val width = data["width"] as String? ?: return null
          val height = data["height"] as String? ?: return null
          // Decode Base64 bitmap
          val base64Data =
            bitmapSrc.substring(
              bitmapSrc.indexOf(',') + 1
            )
          val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
          // If the bytes cannot be decoded this is null and reading bitmap.width throws, which
          // reaches the caller's catch and rejects its promise.
          val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

          return@run LaserObjectImage().apply {
            finalMode = IMG_FINAL_MODE.IMG_FINAL_MODE_GRAY
            this.dpi = dpi
            light = 0
            contrast = 100
            // Coordinates and sizes come as strings; a non-integer value such as "1.5" throws
            // NumberFormatException instead of returning null.
            markX = x.toInt()
            markY = y.toInt()
            markWidth = width.toInt()
            markHeight = height.toInt()
            imgWidth = bitmap.width
            imgHeight = bitmap.height
            imgPixels = bitmap
          }
        }
        // Applied after the image is built, so power, speed and the other copied settings come
        // from bitmapConfig and not from the image defaults.
        bitmapConfig?.let { laserObject.applyConfigFrom(it) }
      }
      "vector" -> {
        val vector = data["data"] as String? ?: return null
        // A missing "fill" key counts as unfilled; fill spacing, offset and angle that are missing
        // or unparseable fall back to the defaults below.
        val fill = data["fill"] as Boolean? ?: false
        val fillSpace = (data["fillSpace"] as String?)?.toFloatOrNull()
        val fillOffset = (data["fillOffset"] as String?)?.toFloatOrNull()
        val fillAngle = (data["fillAngle"] as String?)?.toFloatOrNull()

        laserObject = LaserObjectSVG().apply {
          setSvgContent(vector)
        }
        // The fill fields are written after the copied config, so they are never overwritten by
        // it.
        vectorConfig?.let { laserObject.applyConfigFrom(it) }
        laserObject.iFillMode = if (fill) 19 else 1
        laserObject.fFillSpace = fillSpace ?: (AxisMaxValue / 1000F)
        laserObject.fFillOffset = fillOffset ?: 0F
        laserObject.fFillAngle = fillAngle ?: 0F
        laserObject.iFillLineType = FillLineType.FILL_LEFT2RIGHT
      }
    }

    return laserObject
  }

  @Throws(IOException::class)
  private fun downloadFileToByteBuffer(
    urlString: String
  ): ByteBuffer {
    val channel =
      Channels.newChannel(URL(urlString).openStream())

    // Starts at 1024 bytes and doubles whenever it fills: a 3000-byte file grows it to 2048 after
    // 1024 bytes and to 4096 after 2048.
    var byteBuffer = ByteBuffer.allocate(1024)

    try {
      // read returns -1 only at end of stream; growing the buffer as soon as it is full means each
      // read always has room.
      while (channel.read(byteBuffer) != -1) {
        if (!byteBuffer.hasRemaining()) {
          // Buffer is full: copy it into one twice as large
          val grownBuffer = ByteBuffer.allocate(byteBuffer.capacity() * 2)
          byteBuffer.flip() // Prepare buffer for reading
          grownBuffer.put(byteBuffer)
          byteBuffer.clear()
          byteBuffer = grownBuffer
        }
      }
    } finally {
      // Closing the channel also closes the URL stream it wraps, on success or failure.
      channel.close()
    }
    // After the flip, position is 0 and limit is the byte count, which the OTA methods pass as the
    // data length.
    byteBuffer.flip() // Prepare buffer for reading
    return byteBuffer
  }
}

/**
 * Shared log tag for every Log call in this file.
 */
const val Tag = "LaserSdkModule"

/**
 * Baseline values; applyConfigFrom copies exactly these eleven fields onto another object.
 */
public val DefaultLaserObjectConfig = LaserObjectBase().apply {
    // Unlike createLaserObjectConfig, these baselines fix power at 80 and markSpeed at 1000
    // instead of taking them as arguments, and polygonDelay here is 100 where that function
    // defaults it to 10.
    markSpeed = 1000f //雕刻速度（单位：mm/s）
    laserOnDelay = 0 //出光延迟（单位：us）
    laserOffDelay = 200 //关光延迟（单位：us）
    jumpSpeed = 6000 //跳转速度（单位：mm/s）
    jumpDelay = 200 //跳转延迟（单位：us）
    markEndDelay = 100 //打标结束延迟（单位：us）
    markPoint = 1 //点停留时间（单位：us）
    freq = 20f //频率（单位：Khz）
    power = 80f //功率（bit，范围：0~4096）
    polygonDelay = 100// 多边形延时（单位：us）
    markCount = 1 // 雕刻次数
}

/**
 * A null params map is sent as an empty map, so JS listeners always receive an object; the event
 * name is the enum constant's name.
 */
public fun sendEvent(reactContext: ReactContext, eventName: LaserSdkModuleEvents, params: Map<String, Any?>?) {
    reactContext
        .getJSModule<RCTDeviceEventEmitter>(RCTDeviceEventEmitter::class.java)
        .emit(eventName.name, params.orEmpty().toNativeMap())
}

/**
 * Power, speed and point dwell time come as arguments (0 when omitted); the remaining settings
 * come from params.
 */
public fun createLaserObjectConfig(
    power: Int = 0,
    speed: Int = 0,
    markTime: Int = 0,
    params: ReadableMap = WritableNativeMap()
): LaserObjectBase {
    // Starts from a fresh LaserObjectBase, and every field that applyConfigFrom copies is assigned
    // below.
    val config = LaserObjectBase()
    config.power = power.toFloat()
    config.markSpeed = speed.toFloat()
    config.markPoint = markTime

    // Values in params are read as strings; a string that does not parse as a number keeps the
    // default below, e.g. "abc" for jumpSpeed gives 6000.
    fun tryParseInt(key: String): Int? {
        return params.getString(key)?.toIntOrNull()
    }

    fun tryParseFloat(key: String): Float? {
        return params.getString(key)?.toFloatOrNull()
    }

    // Defaults match DefaultLaserObjectConfig except polygonDelay, which falls back to 10 here.
    config.laserOnDelay = tryParseInt("laserOnDelay") ?: 0
    config.laserOffDelay = tryParseInt("laserOffDelay") ?: 200
    config.jumpSpeed = tryParseInt("jumpSpeed") ?: 6000
    config.jumpDelay = tryParseInt("jumpDelay") ?: 200
    config.markEndDelay = tryParseInt("markEndDelay") ?: 100
    config.polygonDelay = tryParseInt("polygonDelay") ?: 10
    config.markCount = tryParseInt("markCount") ?: 1
    config.freq = tryParseFloat("freq") ?: 20f

    return config
}

/**
 * Overwrites every setting of this object with the values from another.
 */
public fun LaserObjectBase.applyConfigFrom(another: LaserObjectBase) {
    // Copies the same eleven fields that DefaultLaserObjectConfig sets; other fields of the target
    // keep their values.
    this.markSpeed = another.markSpeed
        this.laserOnDelay = another.laserOnDelay
        this.laserOffDelay = another.laserOffDelay
        this.jumpSpeed = another.jumpSpeed
        this.jumpDelay = another.jumpDelay
        this.markEndDelay = another.markEndDelay
        this.markPoint = another.markPoint
        this.freq = another.freq
        this.power = another.power
        this.polygonDelay = another.polygonDelay
        this.markCount = another.markCount
    }
