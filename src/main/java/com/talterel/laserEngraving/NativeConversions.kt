package com.talterel.laserEngraving

import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

/**
 * Turns a Kotlin map into the map React Native hands to JS: Ints and nulls keep their type;
 * anything else is sent as its text.
 */
fun Map<String, Any?>.toNativeMap(): WritableNativeMap {
  val map = WritableNativeMap()
  forEach { (key, value) ->
    when (value) {
      null -> map.putNull(key)
      is Int -> map.putInt(key, value)
      else -> map.putString(key, value.toString())
    }
  }
  return map
}

fun List<Int>.toNativeArray(): WritableNativeArray {
  val array = WritableNativeArray()
  forEach { value -> array.pushInt(value) }
  return array
}
