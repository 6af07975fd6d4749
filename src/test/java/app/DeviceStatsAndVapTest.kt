/*
 * Drives the device_stats and native.VAPPlayer channels as Dart would. Memory and storage come
 * from shadowed system services, and the player channel is followed through playing, pausing and
 * the disposal of its views.
 */
package app

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DeviceStatsAndVapTest {
    private val app by lazy { startApp() }
    private val vap = "native.VAPPlayer"

    @Test
    fun deviceStatsAnswerMemoryAndStorageInBytes() {
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30 }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)
        // The counts are total blocks, free blocks and available blocks. With the shadow's
        // 4096-byte block, free storage is expected from available blocks (500,000 × 4096 =
        // 2,048,000,000) and total storage from the block count (2,000,000 × 4096).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_000_000, 500_000)

        assertEquals(8L shl 30, app.dart.call("device_stats", "getTotalRAM").value)
        assertEquals(500_000L * 4096, app.dart.call("device_stats", "getFreeStorage").value)
        assertEquals(2_000_000L * 4096, app.dart.call("device_stats", "getTotalStorage").value)
        assertTrue(app.dart.call("device_stats", "other").notImplemented)
    }

    @Test
    fun playerViewPlaysToCompletionPausesAndStopsAnsweringWhenDisposed() {
        val animation = File(app.cacheDir, "gift.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path
        val views = app.flutterEngine.platformViewsController
        val player = views.createView(7, "vap_player_view", mapOf("autoPlay" to true)).view

        val playing = app.dart.invokeMethod(vap, "playVapVideo", mapOf("filePath" to animation))
        // A call without filePath is rejected at once, while the earlier play is still pending.
        assertEquals("INVALID_ARGUMENTS", app.dart.invokeMethod(vap, "playVapVideo", mapOf<String, Any>()).errorCode)
        // The first play's reply arrives only when playing ends, and it is true.
        assertEquals(true, playing.await().value)

        val paused = app.dart.invokeMethod(vap, "playVapVideo", mapOf("filePath" to animation))
        assertTrue(app.dart.call(vap, "pauseVapVideo").let { it.done && it.value == null && it.errorCode == null })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A paused play leaves its reply open: a second of main-looper time passes and it still
        // has not come.
        assertFalse(paused.done)

        assertTrue(app.dart.call(vap, "other").notImplemented)
        views.createView(8, "vap_player_view", null)
        views.disposeView(7)
        assertNull(player.parent)
        // With view 7 gone, view 8 keeps the channel answering; once both views are disposed, it
        // falls back to not-implemented.
        assertFalse(app.dart.call(vap, "pauseVapVideo").notImplemented)
        views.disposeView(8)
        assertTrue(app.dart.call(vap, "pauseVapVideo").notImplemented)
    }
}
