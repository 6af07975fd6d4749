/*
 * Drives DualCameraRecorder through the dual_camera_plugin channel on a shadowed phone with a rear
 * and a front camera, playing the Dart side. A Dart handler collects the recorder's events, and
 * the camera views are created and given surface textures. Private fields of MainActivity and the
 * recorder are read by reflection to check devices, sessions and MediaRecorder states.
 */
package app

import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3
import android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
import android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
import android.hardware.camera2.CameraMetadata.LENS_FACING_BACK
import android.hardware.camera2.CameraMetadata.LENS_FACING_FRONT
import android.media.MediaRecorder
import android.os.Looper
import android.util.Size
import android.view.TextureView
import app.camera.DualCameraRecorder
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaRecorder
import shadows.DeviceRecorder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceRecorder::class])
class DualCameraRecorderTest {
    private val channel = "dual_camera_plugin"
    private val app by lazy { startApp() }
    /**
     * Every (method, arguments) pair the recorder sent to Dart, in order; reads and writes lock
     * the list.
     */
    private val events = mutableListOf<Pair<String, Any?>>()
    /**
     * The arguments alone; for status messages these are the texts the tests look for.
     */
    private val messages get() = synchronized(events) { events.map { it.second } }
    private val frontPath by lazy { File(app.cacheDir, "front.mp4").path }

    private val recorder get() = app.field("dualCameraRecorder")!!
    private fun mediaRecorder(name: String) = recorder.field(name) as MediaRecorder?

    private fun waitUntil(done: () -> Boolean) = runUntil({ "events: $events" }, done)

    /**
     * Both cameras offer the same three sizes and the FULL level by default, and the
     * concurrent-camera system feature is switched on.
     */
    private fun phone(rearLevel: Int = INFO_SUPPORTED_HARDWARE_LEVEL_FULL, frontLevel: Int = INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
        Phone.grantCameraPermissions()
        val sizes = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))
        Phone.addCamera("0", LENS_FACING_BACK, rearLevel, sizes = sizes)
        Phone.addCamera("1", LENS_FACING_FRONT, frontLevel, sizes = sizes)
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_CAMERA_CONCURRENT, true)
    }

    /** The Dart side shows both camera views, and the display makes their textures available. */
    private val shown by lazy {
        // Set before startDualCamera so that no event sent during setup is missed. Views 1 and 2
        // each get their own SurfaceTexture, which a display would otherwise supply.
        app.dart.setDartHandler(channel) { call, _ -> synchronized(events) { events += call.method to call.arguments } }
        val views = app.flutterEngine.platformViewsController
        for ((id, type) in listOf(1 to "front_camera_view", 2 to "rear_camera_view")) {
            (views.createView(id, type, null).view as TextureView).setSurfaceTexture(SurfaceTexture(id))
        }
    }

    private fun previewThreads() = Thread.getAllStackTraces().keys.filter { it.name == "CameraPreviewThread" && it.isAlive }.toSet()

    /**
     * Width stays 1280 while height varies for the bit-rate test; the default rear path sits
     * beside the front one.
     */
    private fun startDualCamera(height: Int = 720, rearPath: String = "$frontPath.rear") {
        shown
        val args = mapOf("width" to 1280, "height" to height, "frontPath" to frontPath, "rearPath" to rearPath)
        // done holds right away because startDualCamera replies before the cameras open.
        assertTrue(app.dart.call(channel, "startDualCamera", args).done)
    }

    private fun startBothPreviews() {
        phone()
        startDualCamera()
        // This message marks the end of the second camera's setup, after which both previews run.
        waitUntil { "Second camera setup successful" in messages }
    }

    @Test
    fun startDualCameraRunsBothPreviewsIntoTheirRecorders() {
        startBothPreviews()
        assertTrue("Concurrent Streaming Support true" in messages)
        assertTrue("dual camera supported for this device" in messages)
        assertTrue(events.any { it.first == "onPreviewReady" })
        for (name in listOf("frontDevice", "rearDevice", "frontSession", "rearSession")) assertNotNull(recorder.field(name))
        for (name in listOf("frontRecorder", "rearRecorder")) {
            assertEquals(ShadowMediaRecorder.STATE_PREPARED, Shadow.extract<ShadowMediaRecorder>(mediaRecorder(name)).state)
        }
    }

    @Test
    fun aLegacyCameraIsNotSupportedAndNothingOpens() {
        phone(frontLevel = INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        startDualCamera()
        waitUntil { "dual camera not supported for this device" in messages }
        // Two seconds of looper time give any delayed opening the chance to happen before the
        // devices are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(recorder.field("frontDevice"))
        assertNull(recorder.field("rearDevice"))

        // The reply carries the error as a string, and the same text also goes out as an onError
        // event.
        assertEquals("Error: Cameras not initialized properly", app.dart.call(channel, "startRecording").value)
        assertTrue(events.contains("onError" to "Cameras not initialized properly"))
    }

    @Test
    fun recordStopAndDispose() {
        // Preview threads left by earlier tests in this JVM are set aside, so only the threads of
        // this test are awaited.
        val threadsBefore = previewThreads()
        startBothPreviews()
        val front = mediaRecorder("frontRecorder")!!
        val rear = mediaRecorder("rearRecorder")!!
        assertEquals("Recording started successfully", app.dart.call(channel, "startRecording").value)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Shadow.extract<ShadowMediaRecorder>(front).state)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Shadow.extract<ShadowMediaRecorder>(rear).state)

        // Stopping replies with the front file's path and releases both recorders.
        assertEquals(frontPath, app.dart.call(channel, "stopRecording").value)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Shadow.extract<ShadowMediaRecorder>(front).state)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Shadow.extract<ShadowMediaRecorder>(rear).state)

        assertNull(app.dart.call(channel, "dispose").value)
        assertNull(recorder.field("frontDevice"))
        assertNull(recorder.field("rearDevice"))
        // Dispose clears both devices at once, but the preview threads end in their own time,
        // hence the wait.
        waitUntil { (previewThreads() - threadsBefore).isEmpty() }
    }

    @Test
    fun stoppingWithoutRecordingReleasesThePreparedRecorders() {
        startBothPreviews()
        val recorders = listOf(mediaRecorder("frontRecorder")!!, mediaRecorder("rearRecorder")!!)
        assertEquals(frontPath, app.dart.call(channel, "stopRecording").value)
        for (it in recorders) assertEquals(ShadowMediaRecorder.STATE_RELEASED, Shadow.extract<ShadowMediaRecorder>(it).state)
        assertNull(mediaRecorder("frontRecorder"))
        assertNull(mediaRecorder("rearRecorder"))
    }

    @Test
    fun aRecorderThatCannotBePreparedIsReleasedAndThePreviewFailureReported() {
        phone()
        // A plain file where a folder is needed makes the rear output path impossible to create,
        // so preparing the rear recorder fails.
        val notAFolder = File(app.cacheDir, "file").apply { writeText("") }
        startDualCamera(rearPath = "$notAFolder/rear.mp4")
        waitUntil { "Failed to open rear camera" in messages }
        // The failure is reported as a failed rear camera opening, no preview is announced, and
        // neither recorder is kept.
        assertTrue(events.none { it.first == "onPreviewReady" })
        assertNull(mediaRecorder("frontRecorder"))
        assertNull(mediaRecorder("rearRecorder"))
    }

    @Test
    fun portraitPreviewFillsTheViewWithoutZoom() {
        val view = TextureView(app)
        app.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        view.layout(0, 0, 1080, 1920)
        // configureTransform is private, so it is called by reflection on a recorder with no event
        // sink. A 1080 × 1920 portrait view with a 1920 × 1080 preview must keep the identity
        // transform.
        DualCameraRecorder::class.java.getDeclaredMethod("configureTransform", TextureView::class.java, Int::class.java, Int::class.java)
            .apply { isAccessible = true }.invoke(DualCameraRecorder(app, view, view, 1920, 1080, null), view, 1920, 1080)
        assertTrue(view.getTransform(null).isIdentity)
    }

    @Test
    fun shouldUseLegacyCameraByLevelsAndMaker() {
        // A LEVEL_3 rear camera with a FULL front one. Only the maker string changes the answer in
        // the first two calls, and without camera 1 the answer is false.
        phone(rearLevel = INFO_SUPPORTED_HARDWARE_LEVEL_3)
        ShadowBuild.setManufacturer("Google")
        assertEquals(true, app.dart.call(channel, "shouldUseLegacyCamera").value)
        ShadowBuild.setManufacturer("XIAOMI")
        assertEquals(false, app.dart.call(channel, "shouldUseLegacyCamera").value)
        ShadowBuild.setManufacturer("Google")
        shadowOf(Phone.cameraManager).removeCamera("1")
        assertEquals(false, app.dart.call(channel, "shouldUseLegacyCamera").value)
    }

    @Test
    fun bitRateByHeightAndAudioOnTheFrontRecorderOnly() {
        phone()
        // Each height maps to one video bit rate, set alike on both recorders: 720 gives
        // 1,400,000, 1080 gives 5,000,000, 360 gives 800,000 and 240 gives 600,000.
        for ((height, bitRate) in listOf(720 to 1_400_000, 1080 to 5_000_000, 360 to 800_000, 240 to 600_000)) {
            startDualCamera(height)
            // Each round builds a new recorder, so the wait is for this round's rear recorder to
            // reach PREPARED.
            waitUntil { mediaRecorder("rearRecorder")?.let { Shadow.extract<ShadowMediaRecorder>(it).state } == ShadowMediaRecorder.STATE_PREPARED }
            val front = Shadow.extract<ShadowMediaRecorder>(mediaRecorder("frontRecorder"))
            val rear = Shadow.extract<ShadowMediaRecorder>(mediaRecorder("rearRecorder"))
            assertEquals(bitRate, front.videoEncodingBitRate)
            assertEquals(bitRate, rear.videoEncodingBitRate)
            assertEquals(MediaRecorder.AudioSource.MIC, front.audioSource)
            assertFalse(rear.audioSource == MediaRecorder.AudioSource.MIC)
        }
    }

    @Test
    fun startOrderIsRearFirstOnlyForAFullRearCamera() {
        // With a FULL rear camera the rear opens first; with LEVEL_3 the front does. So at the
        // first opened device, only that one is set.
        for ((level, first) in listOf(INFO_SUPPORTED_HARDWARE_LEVEL_FULL to "rearDevice", INFO_SUPPORTED_HARDWARE_LEVEL_3 to "frontDevice")) {
            phone(rearLevel = level)
            startDualCamera()
            waitUntil { recorder.field("frontDevice") != null || recorder.field("rearDevice") != null }
            assertNotNull(recorder.field(first))
            assertNull(recorder.field(if (first == "rearDevice") "frontDevice" else "rearDevice"))
            // Both cameras are removed so the next round's phone() can add them afresh.
            listOf("0", "1").forEach { shadowOf(Phone.cameraManager).removeCamera(it) }
        }
    }
}
