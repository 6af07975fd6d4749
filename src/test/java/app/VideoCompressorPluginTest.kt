/*
 * Runs compressVideo over video_compressor/method on shadowed media. ShadowMediaExtractor serves a
 * video and an audio track from a small file, and pass-through AVC codecs copy bytes unchanged, so
 * the output can be searched for the original data. The encoder's configured formats are recorded
 * to check the chosen bit rate. The SurfaceCodec shadow's input surfaces are checked to be
 * released after both success and failure.
 */
package app

import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Environment
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import shadows.SurfaceCodec

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceCodec::class])
class VideoCompressorPluginTest {
    private val app by lazy { startApp() }
    /**
     * Filled in onConfigured, one MediaFormat per encoder configuration.
     */
    private val encoderFormats = mutableListOf<MediaFormat>()
    private val video = "VIDEO-FRAME".toByteArray()
    private val audio = "AUDIO-SAMPLES".toByteArray()

    private open class PassThrough : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
    }

    @Before
    fun codecs() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4096, 4096, PassThrough()))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4096, 4096, object : PassThrough() {
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                encoderFormats += format
            }
        }))
    }

    /** A video file on the phone, with its tracks as the media extractor reads them. */
    private fun videoFile(durationUs: Long?, withVideo: Boolean = true, audioMaxInputSize: Int? = 1024): String {
        // The name carries the arguments, so each variant gets its own file and extractor data
        // source.
        val file = File(app.cacheDir, "input_${durationUs}_${withVideo}_$audioMaxInputSize.mp4").apply { writeBytes(video + audio) }
        val source = DataSource.toDataSource(file.path)
        if (withVideo) ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720).apply {
            durationUs?.let { setLong(MediaFormat.KEY_DURATION, it) }
            setInteger(MediaFormat.KEY_ROTATION, 90)
        }, video)
        // The audio track's max input size is optional so the error test can leave it out.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1).apply {
            audioMaxInputSize?.let { setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, it) }
        }, audio)
        return file.path
    }

    private fun compress(inputPath: String?, maxSizeMB: Double?) = app.dart.call("video_compressor/method", "compressVideo",
        mapOf("inputPath" to inputPath, "maxSizeMB" to maxSizeMB))

    @Test
    fun compressVideoWritesTheEncodedVideoAndTheAudioWithProgress() {
        val progress = mutableListOf<Any?>()
        app.dart.listen("video_compressor/progress", null) { synchronized(progress) { progress += it } }

        val output = File(compress(videoFile(5_000_000), 10.0).value as String)
        // Output goes to the app's external Movies folder, named compressed_ followed by digits
        // and .mp4.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), output.parentFile)
        assertTrue(output.name.matches(Regex("compressed_\\d+\\.mp4")))
        val written = String(output.readBytes())
        assertTrue(written.contains(String(video)) && written.contains(String(audio)))
        assertEquals(100, synchronized(progress) { progress.last() })
        assertTrue(progress.dropLast(1).all { (it as Int) < 100 })
        // Every encoder input surface the shadow saw must be released by the end.
        assertTrue(encoderInputSurfaces().all { !it.isValid })
    }

    private fun encoderInputSurfaces() =
        (SurfaceCodec::class.java.getDeclaredField("encodersByInputSurface").apply { isAccessible = true }.get(null) as Map<*, *>)
            .keys.map { it as Surface }

    @Test
    fun errorPaths() {
        // A missing file, a null argument, a file without a video track and an audio track without
        // a max input size each give the error code asserted on its line.
        assertEquals("FILE_NOT_FOUND", compress(File(app.cacheDir, "missing.mp4").path, 10.0).errorCode)
        assertEquals("INVALID_ARGUMENTS", compress(null, 10.0).errorCode)
        assertEquals("INVALID_ARGUMENTS", compress(videoFile(5_000_000), null).errorCode)
        assertEquals("COMPRESSION_FAILED", compress(videoFile(5_000_000, withVideo = false), 10.0).errorCode)
        assertEquals("COMPRESSION_FAILED", compress(videoFile(5_000_000, audioMaxInputSize = null), 10.0).errorCode)
        assertTrue(encoderInputSurfaces().all { !it.isValid })
        assertTrue(app.dart.call("video_compressor/method", "other").notImplemented)
    }

    @Test
    fun bitRateIsAShareOfTheWantedSizeOverTheDurationCapped() {
        // For 60 s at 10 MB, the expected 587,202 is 42% of 10 × 1,048,576 × 8 bits over 60 s,
        // rounded down. The same share over 5 s would exceed 4,000,000, the capped value expected.
        // With no duration and 1.5 MB, the expected 1,572,864 equals 1.5 × 1,048,576.
        for ((durationUs, bitRate) in listOf(60_000_000L to 587_202, 5_000_000L to 4_000_000, null to 1_572_864)) {
            encoderFormats.clear()
            assertTrue(compress(videoFile(durationUs), if (durationUs == null) 1.5 else 10.0).value is String)
            assertEquals(bitRate, encoderFormats.single().getInteger(MediaFormat.KEY_BIT_RATE))
        }
    }
}
