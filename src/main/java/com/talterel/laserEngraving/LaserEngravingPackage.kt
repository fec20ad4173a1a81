/*
 * Registers three native modules with React Native: LaserSdkModule, ImageHandleModule and
 * JVerifyModule. All three are built on the same application context in each createNativeModules
 * call. The package adds no view managers.
 */
package com.talterel.laserEngraving

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.talterel.laserEngraving.modules.ImageHandleModule
import com.talterel.laserEngraving.modules.JVerifyModule
import com.talterel.laserEngraving.modules.LaserSdkModule

class LaserEngravingPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(LaserSdkModule(reactContext), ImageHandleModule(reactContext), JVerifyModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> = emptyList()
}
