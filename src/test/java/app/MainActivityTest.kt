/*
 * Starts MainActivity and checks that each channel and platform view type it registers answers or
 * builds. Known methods with missing arguments draw each plugin's own error code, and the camera
 * view types yield plain TextureViews.
 */
package app

import app.vap.VapPlatformView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import view.VapView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startJoinsEveryChannelAndViewTypeToTheEngine() {
        val app = startApp()
        val dart = app.dart

        // device_stats reaches DeviceStatsHandler, which answers getTotalRAM.
        assertNotNull(dart.call("device_stats", "getTotalRAM").value)
        // An unknown method reaches the dual camera handler's fallback and comes back not
        // implemented.
        assertTrue(dart.call("dual_camera_plugin", "noSuchMethod").notImplemented)
        // Each plugin answers its own channel: a known method with missing arguments gets the
        // plugin's own error, not the engine's not-implemented.
        assertEquals("INVALID_ARGUMENTS", dart.call("video_compressor/method", "compressVideo").errorCode)
        assertEquals("INVALID_ARGUMENTS", dart.call("video_thumbnailer", "generateThumbnail").errorCode)
        // video_info reports a missing path as INVALID_PATH.
        assertEquals("INVALID_PATH", dart.call("video_info", "getVideoResolution").errorCode)
        // dispose needs no arguments, so only being implemented is checked.
        assertEquals(false, dart.call("video_recorder_plugin", "dispose").notImplemented)

        val views = app.flutterEngine.platformViewsController
        val vap = views.createView(1, "vap_player_view", mapOf<String, Any>())
        assertTrue(vap is VapPlatformView && vap.view is VapView)
        // The class name is compared exactly, so a TextureView subclass would not pass.
        assertEquals("android.view.TextureView", views.createView(2, "front_camera_view", null).view.javaClass.name)
        assertEquals("android.view.TextureView", views.createView(3, "rear_camera_view", null).view.javaClass.name)
    }
}
