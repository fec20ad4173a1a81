/*
 * Tests JVerifyModule's one-tap sign-in and the WeChat callback activity. The tests choose the
 * codes that the next pre-login and auth-page calls in JVerificationInterface return. They read
 * back the custom UI config and whether the auth page is open. preLogin has to succeed before
 * openAuthPage resolves true, and openAuthPage emits AUTH_SUCCESS with a token or other events for
 * other codes.
 */
package com.talterel.laserEngraving

import android.content.Intent
import cn.jiguang.verifysdk.api.JVerificationInterface
import com.facebook.react.bridge.ReadableMap
import com.talterel.laserEngraving.modules.JVerifyModule
import com.talterel.laserEngraving.wxapi.WXEntryActivity
import com.wechatlib.WeChatLibModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
  private val host = ReactHost()
  private val jVerify = host.module<JVerifyModule>()
  /**
   * All 14 layout numbers the auth page needs, each 40.0; a config missing them is refused.
   */
  private val authPageConfig = jsMap(*listOf(
    "LogoWidth", "LogoHeight", "LogoOffsetY", "NumberSize", "NumFieldOffsetY", "SloganTextSize",
    "SloganOffsetY", "LogBtnHeight", "LogBtnWidth", "LogBtnOffsetY", "PrivacyTextSize",
    "PrivacyMarginL", "PrivacyMarginB", "OtherWayBtnOffsetY"
  ).map { it to 40.0 }.toTypedArray())

  @Test
  fun oneTapSignInSendsTheTokenAndClosesThePage() {
    assertEquals(true, call { jVerify.preLogin(it) }.value)
    assertEquals(true, call { jVerify.openAuthPage(authPageConfig, it) }.value)

    val token = (host.events("AUTH_SUCCESS").single() as ReadableMap).getString("token")
    assertTrue(token!!.isNotEmpty())
    assertEquals(40, JVerificationInterface.getCustomUIConfig().settings["LogBtnWidth"])
    assertTrue(JVerificationInterface.isAuthPageOpen())
    jVerify.closeAuthPage()
    assertFalse(JVerificationInterface.isAuthPageOpen())
  }

  @Test
  fun preLoginFailureIsRefusedAndKeepsTheAuthPageShut() {
    JVerificationInterface.setNextPreLoginCode(7001)
    assertNotNull(call { jVerify.preLogin(it) }.error)
    assertEquals(false, call { jVerify.openAuthPage(authPageConfig, it) }.value)
    assertTrue(host.events("AUTH_SUCCESS").isEmpty())
  }

  @Test
  fun authPageAnswersOtherThanSuccessBecomeTheirEvents() {
    call { jVerify.preLogin(it) }
    JVerificationInterface.setNextLoginAuthCode(6006)
    call { jVerify.openAuthPage(authPageConfig, it) }
    JVerificationInterface.setNextLoginAuthCode(6002)
    call { jVerify.openAuthPage(authPageConfig, it) }
    JVerificationInterface.setNextLoginAuthCode(6001)
    call { jVerify.openAuthPage(authPageConfig, it) }

    assertEquals(1, host.events("PRE_LOGIN_EXPIRED").size)
    assertEquals(6001, (host.events("UNKNOWN_ERROR").single() as ReadableMap).getInt("code"))
    assertTrue(host.events("AUTH_SUCCESS").isEmpty())
  }

  @Test
  fun authPageConfigWithoutItsNumbersIsRefused() {
    call { jVerify.preLogin(it) }
    assertEquals(false, call { jVerify.openAuthPage(jsMap("LogoWidth" to 40.0), it) }.value)
  }

  @Test
  fun weChatCallbackScreenHandsItsIntentOnAndCloses() {
    val intent = Intent(host.application, WXEntryActivity::class.java).putExtra("_wxapi_command_type", 1)
    val activity = Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get()
    assertTrue(WeChatLibModule.handledIntents.any { it.getIntExtra("_wxapi_command_type", 0) == 1 })
    assertTrue(activity.isFinishing)
  }
}
