package com.example.bluetoothinfo

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

fun idle(ms: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    if (ms == 0L) looper.idle() else looper.idleFor(Duration.ofMillis(ms))
}

/** For work the app does on its own threads (HTTP): waits, running the main looper meanwhile. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
        idle()
    }
}

/** The text of the LoadingDialog on screen, or null. */
fun loadingMessage(): String? =
    (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.tvLoadingMessage)?.text?.toString()

/** A phone with the app's permissions granted and the logger stand-in in range. */
abstract class LoggerHarness {
    lateinit var app: Application
    lateinit var logger: FakeLogger

    @Before
    fun setUpPhone() {
        app = RuntimeEnvironment.getApplication()
        grantAppPermissions(app)
        logger = FakeLogger().install(app)
    }

    @After
    fun resetConnection() {
        // BleConnectionManager is one object for the whole process.
        BleConnectionManager.disconnect()
        idle()
        BleConnectionManager.clearTransientResponseState()
        BleConnectionManager.setListener(null)
        BleConnectionManager.setDeviceMessageListener(null)
    }

    fun deviceInfo() = DiscoveredDevice(
        logger.address, logger.name, -62, true, null, null, null, true, null, null, null, null
    )

    /** Connects as MainActivity does, then opens the device screen the way onConnected does. */
    fun openDeviceScreen(): ActivityController<ConnectedDeviceActivity> {
        BleConnectionManager.connect(app, logger.device, deviceInfo())
        idle()
        check(BleConnectionManager.isReady()) { "the logger did not connect" }
        return Robolectric.buildActivity(ConnectedDeviceActivity::class.java).setup().also { idle() }
    }
}

/** Opens the screen [from] started, pausing [from] as the system does. */
inline fun <reified T : Activity> openNext(from: ActivityController<*>): ActivityController<T> {
    val intent = shadowOf(from.get()).nextStartedActivity
    assertEquals(T::class.java.name, intent?.component?.className)
    from.pause()
    return Robolectric.buildActivity(T::class.java, intent).setup().also { idle() }
}
