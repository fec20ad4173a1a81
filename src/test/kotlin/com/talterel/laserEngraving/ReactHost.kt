/*
 * Gives the modules under Robolectric what React Native would give them, and brings their
 * asynchronous answers back to the test thread. Each ReactHost builds one context over
 * MainApplication, whose onCreate has already initialised JVerificationInterface, and keeps the
 * package's modules by name. events reads back what the context has emitted, and waitFor runs
 * main-looper work while polling. call blocks until a module settles its promise, and jsMap builds
 * maps the way the JS side sends them.
 */
package com.talterel.laserEngraving

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** React Native's part: the package's modules over MainApplication, as the JS side sees them. */
class ReactHost {
  val application = RuntimeEnvironment.getApplication() as MainApplication
  val context = ReactApplicationContext(application)
  val modules: Map<String, NativeModule> =
    LaserEngravingPackage().createNativeModules(context).associateBy { it.name }

  /**
   * single fails unless exactly one module has type T.
   */
  inline fun <reified T> module(): T = modules.values.filterIsInstance<T>().single()

  /**
   * The filter runs under the list's own lock, giving a snapshot that emits from other threads
   * cannot change mid-read.
   */
  fun events(name: String): List<Any?> =
    synchronized(context.emittedEvents) { context.emittedEvents.filter { it.key == name }.map { it.value } }

  /** Runs the main looper until [done] holds, for at most [seconds]. */
  fun waitFor(seconds: Long = 10, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
      // Idling runs everything posted to the main looper, such as Handler posts, on this thread
      // before each check. One last check follows the deadline.
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return true
      Thread.sleep(20)
    }
    return done()
  }
}

class TestPromise : Promise {
  private val latch = CountDownLatch(1)
  var value: Any? = null
  var error: Throwable? = null

  override fun resolve(value: Any?) {
    this.value = value
    latch.countDown()
  }

  override fun reject(throwable: Throwable) {
    error = throwable
    latch.countDown()
  }

  fun await(): TestPromise {
    // Throws if neither resolve nor reject arrives within 10 s; the latch makes the settled value
    // visible to the awaiting thread.
    check(latch.await(10, TimeUnit.SECONDS)) { "promise not settled" }
    return this
  }
}

/**
 * body runs on the calling thread, and call returns only once the promise has been settled.
 */
fun call(body: (Promise) -> Unit): TestPromise = TestPromise().also(body).await()

/**
 * Numbers are stored as doubles, so 2 arrives as 2.0; values of any other type are left out.
 */
fun jsMap(vararg entries: Pair<String, Any?>): ReadableMap = WritableNativeMap().apply {
  entries.forEach { (key, value) ->
    when (value) {
      null -> putNull(key)
      is String -> putString(key, value)
      is Boolean -> putBoolean(key, value)
      is Number -> putDouble(key, value.toDouble())
      is ReadableMap -> putMap(key, value)
    }
  }
}
