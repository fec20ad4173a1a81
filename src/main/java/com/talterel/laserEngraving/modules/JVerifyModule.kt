package com.talterel.laserEngraving.modules

import android.util.Log
import cn.jiguang.verifysdk.api.AuthPageEventListener
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.LoginSettings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class JVerifyModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "JVerifyModule"

    private val Tag = "JVerifyModule"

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

        // The cached result is reused only if an earlier attempt in this module succeeded and the
        // SDK still reports its cache as valid.
        if (_preLoginFinished && JVerificationInterface.isValidePreloginCache(reactContext.applicationContext)) {
            promise.resolve(true)
            return
        }

        if (!JVerificationInterface.isInitSuccess()) {
            _preLoginFinished = false
            promise.reject(Error("JVerification is not initialized"))
            return
        }


        // The flag is cleared before a new attempt, so openAuthPage refuses to proceed while this
        // attempt is in flight or after it fails.
        _preLoginFinished = false

        JVerificationInterface.preLogin(
            reactContext,
            2000,
        ) { i, s, result ->
            Log.i(Tag, "pre login, code=$i, content=$s, result=$result")
            // Only code 7000 counts as success. Any other code rejects with the SDK's message.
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
        // This resolves false rather than rejecting, so callers must run preLogin successfully
        // first.
        if (!_preLoginFinished) {
            Log.w(Tag, "预取号未成功")
            promise.resolve(false)
            return
        }
        try {
            val context = reactContext.applicationContext
            val plainConfig: HashMap<String, Any?> = config.toHashMap()

            JVerificationInterface.setCustomUIWithConfig(buildJVerifyUI(context, plainConfig))
            val settings = LoginSettings()

            // Closing the page is left to closeAuthPage and the custom button, both of which call
            // dismissLoginAuthActivity.
            settings.autoFinish = false
            settings.timeout = 15000
            settings.setAuthPageEventListener(CustomAuthPageEventListener())


            // This callback runs later. Outcomes reach JS only as events, never through the
            // promise.
            JVerificationInterface.loginAuth(reactContext.applicationContext, settings) { i, s, operatorName, obj ->
                Log.i(Tag, "login auth callback: code=$i, content=$s, operator=$operatorName, detail=$obj")

                when (i) {
                    // On code 6000 the token is carried in the content string.
                    6000 -> {
                        /// 认证成功，下发 token
                        sendEvent(reactContext, JVerifyModuleEvents.AUTH_SUCCESS, mapOf("token" to s))
                    }

                    // Code 6002 sends no event to JS.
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
            // This also catches the cast failures buildJVerifyUI throws when a config key is
            // missing or is not a number.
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

    class CustomAuthPageEventListener : AuthPageEventListener() {
        override fun onEvent(cmd: Int, msg: String) {
            Log.d("LaserSdkModule", "cmd=$cmd, msg=$msg")
        }
    }

}
