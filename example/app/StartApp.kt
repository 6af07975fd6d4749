/*
 * The app's start, as Android runs it: Robolectric starts MainActivity, the Dart side makes one
 * call through the engine, and the reply is printed. The device's data folder is set up as a
 * phone would have it.
 */
package app

import android.os.Environment
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 250_000, 250_000)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reply = activity.flutterEngine.dartExecutor.binaryMessenger.invokeMethod("device_stats", "getFreeStorage", null)
        shadowOf(Looper.getMainLooper()).idle()
        println("device_stats/getFreeStorage replied: ${reply.value} bytes")
    }
}
