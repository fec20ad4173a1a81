package com.talterel.laserEngraving

import android.app.Application
import cn.jiguang.verifysdk.api.JVerificationInterface

class MainApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    // JVerifyModule.preLogin refuses until the sign-in service is initialised here.
    JVerificationInterface.init(this)
  }
}
