@file:JvmName("JVerifyModuleKt")

package com.talterel.laserEngraving.modules

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

internal fun sendEvent(reactContext: ReactContext, event: JVerifyModuleEvents, params: Map<String, Any?>?) {
    val eventData = WritableNativeMap()
    // Only Int, String, Double, Boolean, ReadableMap and ReadableArray values are kept. Anything
    // else, such as a Long or a Kotlin Map, is sent as null. Null params send an empty map.
    params?.forEach { (key, value) ->
        when (value) {
            is Int -> eventData.putInt(key, value)
            is String -> eventData.putString(key, value)
            is Double -> eventData.putDouble(key, value)
            is Boolean -> eventData.putBoolean(key, value)
            is ReadableMap -> eventData.putMap(key, value)
            is ReadableArray -> eventData.putArray(key, value)
            else -> eventData.putNull(key)
        }
    }

    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(event.name, eventData)
}

/**
 * Every config key read below must be present and a Double, which is how ReadableMap.toHashMap
 * represents JS numbers. Otherwise the cast throws. toInt truncates, so 44.9 becomes 44.
 */
fun buildJVerifyUI(context: Context, config: Map<String, Any?>): JVerifyUIConfig {
    val builder = JVerifyUIConfig.Builder()
    builder.setAuthBGImgPath("gradient_bg")
    builder.setStatusBarTransparent(true)
    builder.setStatusBarDarkMode(false)
    builder.setNavHidden(true)
    //logo
    builder.setLogoImgPath("logo")
    builder.setLogoWidth((config["LogoWidth"] as Double).toInt())
    builder.setLogoHeight((config["LogoHeight"] as Double).toInt())
    builder.setLogoOffsetY((config["LogoOffsetY"] as Double).toInt())
    builder.setNumberTextBold(true)
    builder.setNumberColor(0xFF333333.toInt())
    builder.setNumberSize((config["NumberSize"] as Double).toInt())
    builder.setNumFieldOffsetY((config["NumFieldOffsetY"] as Double).toInt())
    builder.setSloganTextColor(0xFFB3B3B3.toInt())
    builder.setSloganTextSize((config["SloganTextSize"] as Double).toInt())
    builder.setSloganOffsetY((config["SloganOffsetY"] as Double).toInt())
    builder.setLogBtnImgPath("btn_bg")
    builder.setLogBtnText("本机号码一键登录")
    builder.setLogBtnTextColor(Color.WHITE)
    builder.setLogBtnHeight((config["LogBtnHeight"] as Double).toInt())
    builder.setLogBtnWidth((config["LogBtnWidth"] as Double).toInt())
    builder.setLogBtnOffsetY((config["LogBtnOffsetY"] as Double).toInt())
    //隐私政策
    builder.setPrivacyState(false)
    builder.setPrivacyTextSize((config["PrivacyTextSize"] as Double).toInt())
    builder.setPrivacyMarginL((config["PrivacyMarginL"] as Double).toInt())
    builder.setPrivacyMarginB((config["PrivacyMarginB"] as Double).toInt())
    builder.setPrivacyWithBookTitleMark(true)
    builder.setAppPrivacyColor(0xFF333333.toInt(), 0xFFF18D00.toInt())
    // 设置privacy为Toast
    builder.enableHintToast(true, null)

    // The custom button is centred horizontally, and its top margin comes from OtherWayBtnOffsetY.
    val rLp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    rLp.setMargins(0, (config["OtherWayBtnOffsetY"] as Double).toInt(), 0, 0)
    rLp.addRule(RelativeLayout.CENTER_HORIZONTAL)

    val btn = Button(context)
    btn.textSize = 14f
    btn.text = "其他方式登录 →"
    btn.setBackgroundColor(Color.TRANSPARENT)
    btn.setTextColor(0xFFF18D00.toInt())
    btn.layoutParams = rLp
    // Clicking the button only dismisses the auth page and sends no event to JS.
    builder.addCustomView(btn, true) { _, _ ->
        JVerificationInterface.dismissLoginAuthActivity()
    }

    return builder.build()
}
