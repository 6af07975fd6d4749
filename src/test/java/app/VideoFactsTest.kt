/*
 * Checks what the video_thumbnailer and video_info channel handlers answer for video files whose
 * facts are set up on Robolectric's media shadows. The video helper creates a real file in the
 * cache. It registers the same size and rotation for that file with both the metadata retriever
 * and the extractor, keyed by its path. Each test then calls the handlers through app.dart.call
 * and checks the reply's value, errorCode or notImplemented. All tests share the lazily started
 * app and its cache directory.
 */
package app

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoFactsTest {
    private val app by lazy { startApp() }

    /** A video file on the phone, with what the media readers find in it. */
    private fun video(name: String, width: Int = 1920, height: Int = 1080, rotation: Int = 90): String {
        // The file has to exist, because video_info answers INVALID_PATH for a path with no file;
        // its one byte is never parsed, since the shadows answer by path.
        val path = File(app.cacheDir, name).apply { writeBytes(byteArrayOf(1)) }.path
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "$rotation")
        // The extractor is keyed by a DataSource of the same path, so whichever reader a handler
        // uses sees the same size and rotation.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", width, height)
            .apply { setInteger("rotation-degrees", rotation) }, byteArrayOf(1))
        return path
    }

    private fun thumbnail(args: Map<String, Any?>) = app.dart.call("video_thumbnailer", "generateThumbnail", args)

    @Test
    fun generateThumbnailSavesTheFrameAsPngInTheCache() {
        val path = video("clip.mp4")
        // Frames are keyed in microseconds: 1,500,000 µs is the timeMs of 1500 sent below, times
        // 1000.
        ShadowMediaMetadataRetriever.addFrame(path, 1_500_000, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        // When fileName is given, the reply is the path of a file with that name directly in the
        // cache.
        val saved = File(thumbnail(mapOf("videoPath" to path, "timeMs" to 1500, "fileName" to "frame.png")).value as String)
        assertEquals(File(app.cacheDir, "frame.png"), saved)
        val png = saved.readBytes()
        // Bytes 1 to 3 of the PNG signature spell PNG, after the 0x89 at byte 0.
        assertEquals("PNG", String(png, 1, 3))
        // IHDR stores width and height big-endian at bytes 16-19 and 20-23, so bytes 19 and 23
        // hold 32 and 18: the frame is saved at its own size.
        assertEquals(32, png[19].toInt())
        assertEquals(18, png[23].toInt())

        val named = File(thumbnail(mapOf("videoPath" to "file://$path", "timeMs" to 1500)).value as String)
        assertTrue(named.name.matches(Regex("thumb_\\d+\\.png")) && named.exists())
    }

    @Test
    fun aspectRatiosAsDisplayed() {
        // Rotation 90 swaps the sides, so the displayed ratio is 1080 / 1920 = 0.5625, while
        // rotation 180 keeps 1920 / 1080.
        val rotated = video("rotated.mp4")
        val upright = video("upright.mp4", rotation = 180)
        assertEquals(0.5625, app.dart.call("video_thumbnailer", "getVideoAspectRatio", mapOf("videoPath" to rotated)).value)
        assertEquals(1920.0 / 1080, app.dart.call("video_thumbnailer", "getVideoAspectRatio", mapOf("videoPath" to upright)).value)
        // video_info takes its path under "path", not "videoPath".
        assertEquals(0.5625, app.dart.call("video_info", "getVideoAspectRatio", mapOf("path" to rotated)).value)
        assertEquals(1920.0 / 1080, app.dart.call("video_info", "getVideoAspectRatio", mapOf("path" to upright)).value)
    }

    @Test
    fun resolutionSnapsTheShortSideToAStandard() {
        // Each (width, height) pair maps to the standard its short side must snap to: 500 gives
        // 480, 600 gives 720 though it lies 120 from both 480 and 720, 2160 gives 1080 and 200
        // gives 240.
        for ((size, standard) in listOf((1080 to 1920) to 1080, (888 to 500) to 480, (1066 to 600) to 720,
            (3840 to 2160) to 1080, (320 to 200) to 240)) {
            // Each size gets its own file name, because the shadows key their data by path.
            val path = video("res_${size.first}.mp4", size.first, size.second)
            assertEquals(standard, app.dart.call("video_info", "getVideoResolution", mapOf("path" to path)).value)
        }
    }

    @Test
    fun errorPaths() {
        val path = video("clip.mp4")
        assertEquals("INVALID_ARGUMENTS", thumbnail(mapOf("videoPath" to "")).errorCode)
        // A call with no arguments at all is rejected the same way as an empty path.
        assertEquals("INVALID_ARGUMENTS", app.dart.call("video_thumbnailer", "getVideoAspectRatio").errorCode)
        // No frame was added for 9000 ms, so the retriever has nothing to give.
        assertEquals("THUMBNAIL_ERROR", thumbnail(mapOf("videoPath" to path, "timeMs" to 9000)).errorCode)
        // Only the retriever's width becomes non-numeric, while the extractor track keeps 1920;
        // the thumbnailer's aspect ratio must still fail with VIDEO_ERROR.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "n/a")
        assertEquals("VIDEO_ERROR", app.dart.call("video_thumbnailer", "getVideoAspectRatio", mapOf("videoPath" to path)).errorCode)
        val missing = File(app.cacheDir, "missing.mp4").path
        assertEquals("INVALID_PATH", app.dart.call("video_info", "getVideoResolution", mapOf("path" to missing)).errorCode)
        assertEquals("INVALID_PATH", app.dart.call("video_info", "getVideoAspectRatio", mapOf("path" to missing)).errorCode)
        // Unknown method names on either channel answer notImplemented.
        assertTrue(app.dart.call("video_thumbnailer", "other").notImplemented)
        assertTrue(app.dart.call("video_info", "other").notImplemented)
    }
}
