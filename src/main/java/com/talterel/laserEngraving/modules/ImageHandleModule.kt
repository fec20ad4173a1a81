/*
 * Exposes two promise-based React Native calls, under the name ImageHandle. One hands a base64
 * bitmap to the image_handle native library and the other hands it SVG text; both also pass tuning
 * options read from a JS map. Each call checks that the library loaded, validates the input, reads
 * options through lenient readers with defaults, clamps the byte-sized values, calls the native
 * function and converts its NativeResult. Every error detected here resolves the promise, rather
 * than rejecting it, with a map holding success false and an error message.
 */
package com.talterel.laserEngraving.modules

import android.text.TextUtils
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap

class ImageHandleModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = MODULE_NAME

    /**
     * Checks run in a fixed order, so the message names the first failing stage: library missing,
     * blank input, undecodable base64, then zero decoded bytes; options are read only after all of
     * them pass.
     */
    @ReactMethod
    fun processImageBitmap(bitmapBase64: String?, options: ReadableMap?, promise: Promise) {
        if (!LIBRARY_AVAILABLE) {
            promise.resolve(errorResult("image_handle library not loaded"))
            return
        }

        // Strips a leading data URL header, so "data:image/png;base64,AAAA" becomes "AAAA"; null
        // or blank input gives null.
        val normalized = normalizeBase64(bitmapBase64)
        if (normalized == null) {
            promise.resolve(errorResult("bitmap base64 is empty"))
            return
        }

        // A header with no payload, such as "data:image/png;base64,", passes the blank check but
        // leaves an empty string, which decodeBase64 rejects with the message "invalid bitmap
        // base64: base64 input is empty".
        val data = try {
            decodeBase64(normalized)
        } catch (ex: IllegalArgumentException) {
            promise.resolve(errorResult("invalid bitmap base64: ${ex.message}"))
            return
        }

        if (data.isEmpty()) {
            promise.resolve(errorResult("bitmap data is empty"))
            return
        }

        // Thresholds and filter size are rounded and clamped to 0..255, so 300 gives 255 and 127.6
        // gives 128; offset is rounded but not clamped and may be negative, and blur_sigma is
        // passed as given.
        val alphaThreshold = clampToUInt8(getNumber(options, "alpha_threshold", 250.0))
        val grayThreshold = clampToUInt8(getNumber(options, "gray_threshold", 240.0))
        val offset = Math.round(getNumber(options, "offset", 2.0)).toInt()
        val keepInternal = getBoolean(options, "keep_internal_contours", false)
        val blurSigma = getNumber(options, "blur_sigma", 2.5).toFloat()
        val noiseFilterSize = clampToUInt8(getNumber(options, "noise_filter_size", 1.0))

        val result = nativeProcessBitmap(
            data,
            alphaThreshold,
            grayThreshold,
            offset,
            keepInternal,
            blurSigma,
            noiseFilterSize,
        )
        promise.resolve(mapFromResult(result))
    }

    /**
     * Uses the same checks and option defaults as processImageBitmap, but the SVG text reaches the
     * native side untrimmed and undecoded; only null or an empty string is refused.
     */
    @ReactMethod
    fun processSvgContent(svgContent: String?, options: ReadableMap?, promise: Promise) {
        if (!LIBRARY_AVAILABLE) {
            promise.resolve(errorResult("image_handle library not loaded"))
            return
        }
        if (svgContent.isNullOrEmpty()) {
            promise.resolve(errorResult("svg content is empty"))
            return
        }

        val alphaThreshold = clampToUInt8(getNumber(options, "alpha_threshold", 250.0))
        val grayThreshold = clampToUInt8(getNumber(options, "gray_threshold", 240.0))
        val offset = Math.round(getNumber(options, "offset", 2.0)).toInt()
        val keepInternal = getBoolean(options, "keep_internal_contours", false)
        val blurSigma = getNumber(options, "blur_sigma", 2.5).toFloat()
        val noiseFilterSize = clampToUInt8(getNumber(options, "noise_filter_size", 1.0))

        val result = nativeProcessSvg(
            svgContent,
            alphaThreshold,
            grayThreshold,
            offset,
            keepInternal,
            blurSigma,
            noiseFilterSize,
        )
        promise.resolve(mapFromResult(result))
    }

    class NativeResult {
        @JvmField var success: Boolean = false
        @JvmField var svgPath: String? = null
        @JvmField var error: String? = null
    }

    companion object {
        private const val MODULE_NAME = "ImageHandle"
        /**
         * Evaluated once, when the companion object is initialized; on failure both React methods
         * return an error instead of calling the external functions.
         */
        private val LIBRARY_AVAILABLE: Boolean = try {
            System.loadLibrary("image_handle")
            true
        } catch (_: UnsatisfiedLinkError) {
            false
        }

        @JvmStatic
        private external fun nativeProcessBitmap(
            data: ByteArray,
            alphaThreshold: Int,
            grayThreshold: Int,
            offset: Int,
            keepInternalContours: Boolean,
            blurSigma: Float,
            noiseFilterSize: Int,
        ): NativeResult?

        @JvmStatic
        private external fun nativeProcessSvg(
            svgContent: String,
            alphaThreshold: Int,
            grayThreshold: Int,
            offset: Int,
            keepInternalContours: Boolean,
            blurSigma: Float,
            noiseFilterSize: Int,
        ): NativeResult?

        private fun normalizeBase64(value: String?): String? {
            val trimmed = value?.trim() ?: return null
            if (trimmed.isEmpty()) {
                return null
            }
            // Removes only one prefix at the very start, and only for an image MIME type; any
            // other data URL reaches the decoder whole.
            return trimmed.replaceFirst(Regex("^data:image/[a-zA-Z0-9+.-]+;base64,"), "")
        }

        private fun decodeBase64(base64: String): ByteArray {
            if (TextUtils.isEmpty(base64)) {
                throw IllegalArgumentException("base64 input is empty")
            }
            return Base64.decode(base64, Base64.DEFAULT)
        }

        /**
         * NaN fails both comparisons and Math.round(NaN) is 0, so NaN maps to 0.
         */
        private fun clampToUInt8(value: Double): Int = when {
            value < 0.0 -> 0
            value > 255.0 -> 255
            else -> Math.round(value).toInt()
        }

        /**
         * A number or a numeric string is accepted, so 3 and "3" both give 3.0; a null map, a
         * missing key, a non-numeric string or any other type gives defaultValue.
         */
        private fun getNumber(options: ReadableMap?, key: String, defaultValue: Double): Double {
            if (options == null || !options.hasKey(key)) {
                return defaultValue
            }
            return when (options.getType(key)) {
                ReadableType.Number -> options.getDouble(key)
                ReadableType.String -> options.getString(key)?.toDoubleOrNull() ?: defaultValue
                else -> defaultValue
            }
        }

        /**
         * A number is true unless it is 0, and a string is true unless it is "0" or "false" in any
         * case, so "False" gives false but "no" and "" give true.
         */
        private fun getBoolean(options: ReadableMap?, key: String, defaultValue: Boolean): Boolean {
            if (options == null || !options.hasKey(key)) {
                return defaultValue
            }
            return when (options.getType(key)) {
                ReadableType.Boolean -> options.getBoolean(key)
                ReadableType.Number -> options.getDouble(key) != 0.0
                ReadableType.String -> {
                    val value = options.getString(key)
                    value != null && !value.equals("false", ignoreCase = true) && value != "0"
                }
                else -> defaultValue
            }
        }

        /**
         * A null result becomes an error map. A success with no path still reports success, with
         * svg_path set to an empty string.
         */
        private fun mapFromResult(result: NativeResult?): WritableMap {
            if (result == null) {
                return errorResult("image_handle JNI returned null")
            }

            val map = Arguments.createMap()
            map.putBoolean("success", result.success)
            if (result.success) {
                map.putString("svg_path", result.svgPath ?: "")
            } else {
                map.putString("error", result.error ?: "image_handle processing failed")
            }
            return map
        }

        private fun errorResult(message: String): WritableMap {
            val map = Arguments.createMap()
            map.putBoolean("success", false)
            map.putString("error", message)
            return map
        }
    }
}
