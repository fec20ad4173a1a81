package com.talterel.laserEngraving

import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

/**
 * Turns a Kotlin map into the map React Native hands to JS: numbers, strings, booleans and nulls
 * keep their type; anything else is sent as its text.
 */
fun Map<String, Any?>.toNativeMap(): WritableNativeMap {
  val map = WritableNativeMap()
  forEach { (key, value) ->
    when (value) {
      null -> map.putNull(key)
      is Boolean -> map.putBoolean(key, value)
      is Int -> map.putInt(key, value)
      is Number -> map.putDouble(key, value.toDouble())
      else -> map.putString(key, value.toString())
    }
  }
  return map
}

fun List<*>.toNativeArray(): WritableNativeArray {
  val array = WritableNativeArray()
  forEach { value ->
    when (value) {
      null -> array.pushNull()
      is Boolean -> array.pushBoolean(value)
      is Int -> array.pushInt(value)
      is Number -> array.pushDouble(value.toDouble())
      else -> array.pushString(value.toString())
    }
  }
  return array
}
