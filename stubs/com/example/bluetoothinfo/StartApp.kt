// The start command's harness (`mvn -B test -Dtest=StartApp`): Robolectric is the app's host here, and
// this does the host's part and no more. It grants the app's permissions as a user would, puts the
// logger stand-in in range and the two server stand-ins up, launches SplashActivity as a launcher does,
// lets it hand over to MainActivity, writes a PNG of that screen under target/ and prints its texts.
package com.example.bluetoothinfo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** What a user grants when the app asks. */
fun grantAppPermissions(app: Application) = shadowOf(app).grantPermissions(
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.ACCESS_FINE_LOCATION,
)

/** Launches SplashActivity from the launcher and lets its hand-over run; returns the activity it started. */
fun launchFromSplash(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200))
    val next = shadowOf(splash.get()).nextStartedActivity ?: error("the splash started nothing")
    val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(cls, next).setup().get()
}

fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        grantAppPermissions(app)
        FakeLogger().install(app)
        val esn = EsnServer(apiKey = System.getProperty("esn.key", "local-key")).start(app)
        val updates = UpdateServer(version = 7).start()
        try {
            val screen = launchFromSplash()
            shadowOf(Looper.getMainLooper()).idle()
            val decor = screen.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val out = File("target/start-screen.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${screen.javaClass.simpleName} on screen; picture: ${out.absolutePath}")
            visibleTexts(decor).forEach { println("  $it") }
        } finally {
            updates.stop()
            esn.stop()
        }
    }
}
