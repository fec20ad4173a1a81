/*
 * Connects the JVerificationInterface login SDK to React Native. preLogin runs the SDK's pre-login
 * and records success in _preLoginFinished. openAuthPage refuses to run until that flag is set,
 * then builds the page from a JS config through buildJVerifyUI and starts authorization. Its
 * promise reports only whether the page was launched; the outcome arrives later as device events
 * named after JVerifyModuleEvents and emitted through sendEvent. preLogin must therefore succeed
 * before openAuthPage is called.
 */
package com.talterel.laserEngraving.modules

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import cn.jiguang.verifysdk.api.AuthPageEventListener
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.LoginSettings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class JVerifyModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "JVerifyModule"

    private val Tag = "JVerifyModule"

    /**
     * Set true only by the preLogin callback on code 7000, and cleared at the start of each new
     * attempt.
     */
    private var _preLoginFinished = false

    @ReactMethod
    fun addListener(@Suppress("unused") eventName: String) {
        /*
          Keep: Required for RN built in Event Emitter Calls.
        */
    }

    @ReactMethod
    fun removeListeners(@Suppress("unused") count: Int) {
        /*
          Keep: Required for RN built in Event Emitter Calls.
        */
    }


    @ReactMethod
    fun preLogin(promise: Promise) {

        // A previous success is reused only while the SDK still reports a valid pre-login cache;
        // otherwise a fresh request is made.
        if (_preLoginFinished && JVerificationInterface.isValidePreloginCache(reactContext.applicationContext)) {
            promise.resolve(true)
            return
        }

        if (!JVerificationInterface.isInitSuccess()) {
            _preLoginFinished = false
            promise.reject(Error("JVerification is not initialized"))
            return
        }


        // Cleared before the request, so openAuthPage resolves false while the request is in
        // flight or after it fails.
        _preLoginFinished = false

        JVerificationInterface.preLogin(
            reactContext,
            2000,
        ) { i, s, result ->
            Log.i(Tag, "pre login, code=$i, content=$s, result=$result")
            // Only code 7000 counts as success; any other code rejects, with the SDK's message as
            // the error text.
            _preLoginFinished = i == 7000

            if (_preLoginFinished) {
                promise.resolve(true)
            } else {
                promise.reject(Error(s))
            }
        }
    }


    @ReactMethod
    fun openAuthPage(config: ReadableMap, promise: Promise) {
        // Resolves false rather than rejecting, the same value JS gets when the page setup throws.
        if (!_preLoginFinished) {
            Log.w(Tag, "预取号未成功")
            promise.resolve(false)
            return
        }
        try {
            val context = reactContext.applicationContext
            // JS numbers arrive in this map as Double, which is why buildJVerifyUI casts each size
            // and offset to Double before calling toInt.
            val plainConfig: HashMap<String, Any?> = config.toHashMap()

            JVerificationInterface.setCustomUIWithConfig(buildJVerifyUI(context, plainConfig))
            val settings = LoginSettings()

            settings.autoFinish = false
            settings.timeout = 15000
            settings.setAuthPageEventListener(CustomAuthPageEventListener())


            // The callback runs after this method has returned, so results go out as events. Code
            // 6002 sends nothing, and every code without its own branch is sent as UNKNOWN_ERROR
            // with code, content, operator and detail.
            JVerificationInterface.loginAuth(reactContext.applicationContext, settings) { i, s, operatorName, obj ->
                Log.i(Tag, "login auth callback: code=$i, content=$s, operator=$operatorName, detail=$obj")

                when (i) {
                    6000 -> {
                        /// 认证成功，下发 token
                        sendEvent(reactContext, JVerifyModuleEvents.AUTH_SUCCESS, mapOf("token" to s))
                    }

                    6002 -> {
                        /// 不做处理
                    }

                    6006 -> {
                        /// 预取号失效
                        sendEvent(reactContext, JVerifyModuleEvents.PRE_LOGIN_EXPIRED, null)
                    }

                    else -> {
                        val result = mapOf("code" to i, "content" to s, "operator" to operatorName, "detail" to obj)
                        Log.w(Tag, "loginAuth error callback: $result")
                        sendEvent(reactContext, JVerifyModuleEvents.UNKNOWN_ERROR, result)
                    }
                }
            }
        } catch (error: Throwable) {
            // Catching Throwable also covers a config key that is missing or not a Double, which
            // makes a cast in buildJVerifyUI throw.
            Log.w(Tag, error)
            promise.resolve(false)
            return
        }

        /// 等待授权结果回调
        promise.resolve(true)
    }

    @ReactMethod
    fun closeAuthPage() {
        JVerificationInterface.dismissLoginAuthActivity()
    }

    /**
     * Only logs page events, under the tag "LaserSdkModule" rather than this module's Tag; nothing
     * is forwarded to JS.
     */
    class CustomAuthPageEventListener : AuthPageEventListener() {
        override fun onEvent(cmd: Int, msg: String) {
            Log.d("LaserSdkModule", "cmd=$cmd, msg=$msg")
        }
    }

}

/**
 * Copies params into a bridge map by runtime type. Null and any value of another type, such as a
 * Long, are written as null, and null params send an empty map. The event name is the enum
 * constant's name, e.g. "AUTH_SUCCESS".
 */
internal fun sendEvent(reactContext: ReactContext, event: JVerifyModuleEvents, params: Map<String, Any?>?) {
    val eventData = WritableNativeMap()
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
 * Each numeric key must be present and hold a Double, or its cast throws; toInt truncates
 * fractions, so a LogoWidth of 80.9 gives 80.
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

    // Centres the extra button horizontally and places it lower by OtherWayBtnOffsetY, applied as
    // the top margin.
    val rLp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    rLp.setMargins(0, (config["OtherWayBtnOffsetY"] as Double).toInt(), 0, 0)
    rLp.addRule(RelativeLayout.CENTER_HORIZONTAL)

    val btn = Button(context)
    btn.textSize = 14f
    btn.text = "其他方式登录 →"
    btn.setBackgroundColor(Color.TRANSPARENT)
    btn.setTextColor(0xFFF18D00.toInt())
    btn.layoutParams = rLp
    // A click only dismisses the page; this code sends no event for it.
    builder.addCustomView(btn, true) { _, _ ->
        JVerificationInterface.dismissLoginAuthActivity()
    }

    return builder.build()
}
