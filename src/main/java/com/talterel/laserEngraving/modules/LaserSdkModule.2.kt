package com.talterel.laserEngraving.modules

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.talterel.laserEngraving.toNativeMap
import com.pelbebex.laser.core.LaserDef.LaserObjectBase

const val Tag = "LaserSdkModule"

/**
 * Baseline values; applyConfigFrom copies exactly these eleven fields onto another object.
 */
public val DefaultLaserObjectConfig = LaserObjectBase().apply {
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
    val _params = params.orEmpty()
    reactContext
        .getJSModule<RCTDeviceEventEmitter>(RCTDeviceEventEmitter::class.java)
        .emit(eventName.name, _params.toNativeMap())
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
    val config = LaserObjectBase()
    config.power = power.toFloat()
    config.markSpeed = speed.toFloat()
    config.markPoint = markTime

    // Values in params are read as strings; a string that does not parse as a number keeps the
    // default below, e.g. "abc" for jumpSpeed gives 6000.
    fun tryParseInt(key: String): Int? {
        val s = params.getString(key)
        return s?.toIntOrNull()
    }

    fun tryParseFloat(key: String): Float? {
        val s = params.getString(key)
        return s?.toFloatOrNull()
    }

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
