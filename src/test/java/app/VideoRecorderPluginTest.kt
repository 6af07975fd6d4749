/*
 * Drives the video_recorder_plugin channel of a started app against cameras that @Before adds to
 * Robolectric's camera manager through Phone. Most tests call app.dart.call in the order the
 * plugin needs: initializeCamera before startRecording, stopRecording or takePicture. Several
 * tests read the plugin's private fields through field() to check what it opened or released. The
 * StillCapture shadows make a still capture deliver a JPEG to the plugin's ImageReader. The last
 * two tests call the plugin's size, orientation and camera-listing rules directly.
 */
package app

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata.LENS_FACING_BACK
import android.hardware.camera2.CameraMetadata.LENS_FACING_FRONT
import android.hardware.camera2.CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA
import android.graphics.Rect
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import app.camera.CameraEnumerator
import app.camera.VideoRecorderPlugin
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaRecorder
import shadows.StillCapture

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StillCapture.Session::class, StillCapture.JpegImage::class])
class VideoRecorderPluginTest {
    private val channel = "video_recorder_plugin"
    private val app by lazy { startApp() }
    private val path by lazy { File(app.cacheDir, "videos/clip.mp4").path }
    /**
     * The handler is looked up afresh on each use, and the !! fails the test if the app registered
     * none for the channel.
     */
    private val plugin get() = app.dart.handler(channel)!!

    @Before
    fun phone() {
        Phone.grantCameraPermissions()
        Phone.addCamera("0", LENS_FACING_BACK)
        // Cameras 1 to 3 carry set focal lengths, so the lens names below follow from 2.2, 2.0 and
        // 9.0; camera 4 has none and is left out of the lens options.
        Phone.addCamera("1", LENS_FACING_FRONT, focalLengths = floatArrayOf(2.2f))
        Phone.addCamera("2", LENS_FACING_BACK, focalLengths = floatArrayOf(2.0f))
        Phone.addCamera("3", LENS_FACING_BACK, focalLengths = floatArrayOf(9.0f))
        Phone.addCamera("4", LENS_FACING_BACK, focalLengths = null)
    }

    private fun initialize(app: MainActivity = this.app) = app.dart.call(channel, "initializeCamera",
        mapOf("path" to path, "resolution" to "high", "lensFacing" to "back"))

    @Test
    fun lensOptionsNameTheCamerasOfTheFacingByAngleOfView() {
        val reply = app.dart.call(channel, "getLensOptions")
        // Only back cameras are listed, in id order, and camera 4 with no focal lengths is absent;
        // 2.0 is named Ultra-Wide and 9.0 Telephoto.
        assertEquals(listOf(
            mapOf("cameraId" to "0", "name" to "Wide"),
            mapOf("cameraId" to "2", "name" to "Ultra-Wide"),
            mapOf("cameraId" to "3", "name" to "Telephoto"),
        ), reply.value)
        // The logged id joins the camera id and its focal length with underscores, the same way
        // 5_4_38 stands for 4.38 further down.
        assertTrue(ShadowLog.getLogsForTag("CameraInfo").any { it.msg.contains("id=0_4_3") })
    }

    @Test
    fun initializeRecordAndStopGiveTheTextureAndThePath() {
        val texture = initialize()
        assertTrue(texture.value is Int)
        val started = app.dart.call(channel, "startRecording")
        // A started recording answers with no value, no error and not notImplemented.
        assertTrue(started.value == null && started.errorCode == null && !started.notImplemented)
        // stopRecording answers with the path given to initializeCamera.
        assertEquals(path, app.dart.call(channel, "stopRecording").value)
    }

    @Test
    fun takePictureSavesTheCapturedJpegInTheCache() {
        initialize()
        val saved = File(app.dart.call(channel, "takePicture").value as String)
        // The still goes straight into the cache, not into the videos folder of the recording
        // path.
        assertEquals(app.cacheDir, saved.parentFile)
        assertTrue(saved.name.endsWith(".jpg"))
        val bytes = saved.readBytes()
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
    }

    @Test
    fun pictureIsTurnedForTheDisplayAndAnsweredOnlyWhenAskedFor() {
        // Before initializeCamera there is no camera to shoot with.
        assertEquals("CAMERA_NOT_READY", app.dart.call(channel, "takePicture").errorCode)
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        initialize()
        assertTrue(app.dart.call(channel, "takePicture").value is String)
        // With the display at ROTATION_90, the back camera's request gets orientation 0, the same
        // value computeJpegOrientation gives further down.
        assertEquals(0, StillCapture.lastRequest[CaptureRequest.JPEG_ORIENTATION])

        // A later image that no takePicture asked for is neither saved nor answered.
        VideoRecorderPlugin::class.java.getDeclaredMethod("takePicture", CameraDevice::class.java, ImageReader::class.java)
            .apply { isAccessible = true }.invoke(plugin, plugin.field("cameraDevice"), plugin.field("imageReader"))
        // The flag is set by a task posted after the extra capture. Once that task runs, the image
        // from the capture has been handled on the same thread, so the count below is final.
        var handled = false
        (plugin.field("backgroundHandler") as Handler).post { handled = true }
        runUntil { handled }
        // Only the file from the requested takePicture exists.
        assertEquals(1, app.cacheDir.list()!!.count { it.startsWith("captured_") })
    }

    @Test
    fun switchCameraOpensTheOtherFacingOnANewTexture() {
        val first = initialize().value
        val second = app.dart.call(channel, "switchCamera").value
        assertTrue(second is Int)
        assertNotEquals(first, second)
        // Camera 1 is the only front camera, so it alone is offered. It is named Ultra-Wide for
        // 2.2 here, although listCameras calls a front 2.2 lens Selfie.
        assertEquals(listOf(mapOf("cameraId" to "1", "name" to "Ultra-Wide")), app.dart.call(channel, "getLensOptions").value)
    }

    @Test
    fun disposeReleasesAndUnknownMethodsAreNotImplemented() {
        initialize()
        // The surface is taken before dispose so that the released surface can still be checked.
        val preview = plugin.field("previewSurface") as Surface
        val disposed = app.dart.call(channel, "dispose")
        assertEquals(null, disposed.errorCode)
        assertFalse(preview.isValid)
        assertTrue(app.dart.call(channel, "noSuchMethod").notImplemented)
    }

    @Test
    fun initializeRecordsAtTheNearestCameraSizeAndReleasesWhatItReplaces() {
        // The plugin already holds a recorder before initializeCamera; initialize must replace and
        // release it.
        val first = plugin.field("mediaRecorder") as MediaRecorder
        initialize()
        val recorder = Shadow.extract<ShadowMediaRecorder>(plugin.field("mediaRecorder"))
        // "high" asks for 1280 x 720, but camera 0 offers 1280 x 960, the size chooseOutputSize
        // picks below.
        assertEquals(1280 to 960, recorder.videoWidth to recorder.videoHeight)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Shadow.extract<ShadowMediaRecorder>(first).state)

        // These are the thread and surface of the first initialize, which a second initialize must
        // stop and release.
        val thread = plugin.field("backgroundThread") as HandlerThread
        val preview = plugin.field("previewSurface") as Surface
        initialize()
        assertFalse(thread.isAlive)
        assertFalse(preview.isValid)
    }

    @Test
    fun destroyingTheActivityClosesTheCamera() {
        // A separate activity is built, so destroying it leaves the shared app untouched.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        initialize(activity.get())
        val plugin = activity.get().dart.handler(channel)!!
        val thread = plugin.field("backgroundThread") as HandlerThread
        activity.destroy()
        assertNull(plugin.field("cameraDevice"))
        assertFalse(thread.isAlive)
    }

    @Test
    fun rulesForResolutionSizeAndJpegOrientation() {
        // The plugin is built without an engine, because these rules need no attached channel.
        val plugin = VideoRecorderPlugin()
        // Resolution names match case-insensitively, and an unknown name such as cinema falls back
        // to 640 x 480.
        assertEquals(1280 to 720, plugin.getResolutionSize("HIGH"))
        assertEquals(3840 to 2160, plugin.getResolutionSize("ultraHigh"))
        assertEquals(640 to 480, plugin.getResolutionSize("cinema"))

        val back = Phone.cameraManager.getCameraCharacteristics("0")
        assertEquals(Size(1280, 960), plugin.chooseOutputSize(back, 1280, 720))
        // Characteristics with nothing set give back the requested size unchanged.
        assertEquals(Size(333, 444), plugin.chooseOutputSize(Phone.characteristics {}, 333, 444))

        // The method is private, so it is reached by reflection and invoked with a boxed rotation.
        val orientation = VideoRecorderPlugin::class.java.getDeclaredMethod(
            "computeJpegOrientation", CameraCharacteristics::class.java, Int::class.java
        ).apply { isAccessible = true }
        val front = Phone.cameraManager.getCameraCharacteristics("1")
        // With the cameras Phone adds, both facings give 0 for ROTATION_90 and 180 for
        // ROTATION_270; empty characteristics give 0 too.
        assertEquals(0, orientation.invoke(plugin, back, Surface.ROTATION_90))
        assertEquals(180, orientation.invoke(plugin, back, Surface.ROTATION_270))
        assertEquals(0, orientation.invoke(plugin, front, Surface.ROTATION_90))
        assertEquals(180, orientation.invoke(plugin, front, Surface.ROTATION_270))
        assertEquals(0, orientation.invoke(plugin, Phone.characteristics {}, Surface.ROTATION_90))
    }

    @Test
    fun listCamerasExpandsALogicalCameraIntoItsPhysicalOnes() {
        // The physical-id key is read reflectively. Its value is the ids as NUL-terminated ASCII,
        // here 5 and 6.
        val physicalIds = CameraCharacteristics::class.java.getField("LOGICAL_MULTI_CAMERA_PHYSICAL_IDS")
            .get(null) as CameraCharacteristics.Key<ByteArray>
        val logical = Phone.characteristics {
            set(CameraCharacteristics.LENS_FACING, LENS_FACING_BACK)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA))
            set(physicalIds, "5\u00006\u0000".toByteArray())
        }
        // Camera 9 is a back-facing logical camera made of cameras 5 and 6.
        shadowOf(Phone.cameraManager).addCamera("9", logical)
        // Camera 5 has no facing of its own and two focal lengths, so it yields two entries,
        // 5_4_38 and 5_1_55.
        shadowOf(Phone.cameraManager).addCamera("5", Phone.characteristics {
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.38f, 1.55f))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4032, 3024))
        })
        // Camera 6 has no characteristics set at all.
        shadowOf(Phone.cameraManager).addCamera("6", Phone.characteristics {})
        Phone.addCamera("7", LENS_FACING_FRONT, focalLengths = floatArrayOf(2.2f, 3.0f))

        // The physical cameras are listed on their own too, with no facing of their own.
        val cameras = CameraEnumerator.listCameras(RuntimeEnvironment.getApplication())
        // Each physical camera appears once under the logical camera with Back, and once alone
        // with position Unknown. The filter keeps the Back entry, and single fails on zero or
        // several matches.
        fun entry(id: String) = cameras.single { it["id"] == id && it["position"] != "Unknown" }
        // A 4.38 lens is Standard; the sensor size comes from the active array and the maximum
        // resolution from the pixel array.
        assertEquals(mapOf(
            "id" to "5_4_38", "position" to "Back", "type" to "Standard", "focalLength" to 4.38f,
            "sensorSize" to mapOf("width" to 4000, "height" to 3000),
            "maxResolution" to mapOf("width" to 4032, "height" to 3024),
        ), entry("5_4_38"))
        assertEquals("Ultra-Wide", entry("5_1_55")["type"])
        // With no focal length, the id keeps no suffix, the type is Main and the sizes are null.
        assertEquals(mapOf("id" to "6", "position" to "Back", "type" to "Main", "focalLength" to null,
            "sensorSize" to null, "maxResolution" to null), entry("6"))
        // The logical camera itself is not listed.
        assertTrue(cameras.none { it["id"] == "9" })
        assertEquals("Selfie", entry("7_2_2")["type"])
        // A front lens is Selfie at 2.2 and Wide Selfie at 3.0.
        assertEquals("Wide Selfie", entry("7_3_0")["type"])
    }
}
