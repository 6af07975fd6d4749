/*
 * Compresses a video into an H.264 MP4 aimed at a requested size in megabytes, for a Flutter app
 * that talks to it over a method channel and a progress event channel. A "compressVideo" call
 * starts a background coroutine that decodes the first video track onto the encoder's input
 * Surface and re-encodes it at a bitrate derived from the size limit and duration. The output is
 * muxed together with an unchanged copy of the first audio track, which a concurrent child
 * coroutine writes. The audio side waits until the video side has started the muxer. Progress
 * percentages go out through the event sink, and the output path or an error code is returned on
 * the main thread.
 */
package app.camera

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Environment
import android.util.Log
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A single instance is both the method handler and the progress stream handler, so the sink set by
 * a Dart listener is the one every compression reports to.
 */
class VideoCompressorPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * This is the application context taken from the engine binding, used only to locate the
     * app-specific Movies directory for output.
     */
    private lateinit var context: Context
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * The sink is non-null only while a Dart listener is subscribed. sendProgress reads it at call
     * time, so progress sent with no listener is dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    private val TAG = "VideoCompressorPlugin"

    /**
     * Both channels must be registered here before any call or listen can arrive, because the
     * lateinit fields above are first assigned in this method.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "video_compressor/method")
        eventChannel = EventChannel(binding.binaryMessenger, "video_compressor/progress")
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Only "compressVideo" is handled. It requires a string inputPath and a Double maxSizeMB, and
     * it answers later and asynchronously through the result that is passed along.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "compressVideo") {
            val inputPath = call.argument<String>("inputPath")
            val maxSizeMB = call.argument<Double>("maxSizeMB")
            if (inputPath != null && maxSizeMB != null) {
                compressVideo(inputPath, maxSizeMB, result)
            } else {
                result.error("INVALID_ARGUMENTS", "Missing params", null)
            }
        } else {
            result.notImplemented()
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private fun resolveOutputPath(): String {
        // The `!!` throws when external storage is unavailable. Because the caller runs this
        // inside runCompression's try, that becomes a COMPRESSION_FAILED error.
        val outputDir: File = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
        if (!outputDir.exists()) outputDir.mkdirs()
        // A millisecond timestamp names the file, so separate runs get different outputs unless
        // two of them start in the same millisecond.
        return "${outputDir.absolutePath}/compressed_${System.currentTimeMillis()}.mp4"
    }

    /**
     * Logs diagnostics for a file and returns nothing. Values stay 0 when the file has no video
     * track or lacks a key, and any exception is logged rather than thrown.
     */
    private fun readVideoInfo(label: String, path: String) {
        try {
            val mediaExtractor = MediaExtractor()
            mediaExtractor.setDataSource(path)

            var width = 0
            var height = 0
            var bitrate = 0
            var durationUs = 0L
            var rotation = 0

            // Only the first video track is reported, because the break stops the scan there.
            for (i in 0 until mediaExtractor.trackCount) {
                val f = mediaExtractor.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("video/")) {
                    width = f.getInteger(MediaFormat.KEY_WIDTH)
                    height = f.getInteger(MediaFormat.KEY_HEIGHT)
                    bitrate = if (f.containsKey(MediaFormat.KEY_BIT_RATE))
                        f.getInteger(MediaFormat.KEY_BIT_RATE) else 0
                    rotation = if (f.containsKey(MediaFormat.KEY_ROTATION))
                        f.getInteger(MediaFormat.KEY_ROTATION) else 0
                    durationUs = if (f.containsKey(MediaFormat.KEY_DURATION))
                        f.getLong(MediaFormat.KEY_DURATION) else 0L
                    break
                }
            }

            // File.length() returns 0 for a missing file, so the size is logged as 0.00 instead of
            // throwing.
            val sizeMB = File(path).length() / (1024.0 * 1024.0)
            val durationSec = durationUs / 1_000_000.0

            Log.d("VideoInfo-$label", "==============================")
            Log.d("VideoInfo-$label", "Path       : $path")
            Log.d("VideoInfo-$label", "Resolution : ${width}x${height}")
            Log.d("VideoInfo-$label", "Bitrate    : $bitrate bps")
            Log.d("VideoInfo-$label", "Size       : ${"%.2f".format(sizeMB)} MB")
            Log.d("VideoInfo-$label", "Duration   : ${"%.2f".format(durationSec)} sec")
            Log.d("VideoInfo-$label", "Rotation   : ${rotation}°")
            Log.d("VideoInfo-$label", "==============================")

            mediaExtractor.release()
        } catch (e: Exception) {
            Log.e("VideoInfo-$label", "Failed to read video info: ${e.message}")
        }
    }

    // Sends progress safely from any thread back to Flutter's main thread
    private fun sendProgress(progress: Int) {
        // The sink is captured before the hop to Main, so a later onCancel does not affect a send
        // that is already queued.
        val sink = eventSink ?: return
        // Each call launches its own main-thread coroutine, because EventSink methods must be
        // called on the platform thread while compression runs on IO.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                sink.success(progress)
            } catch (e: Exception) {
                Log.e(TAG, "Progress send failed: ${e.message}")
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Compression entry point
    // ─────────────────────────────────────────────────────────────────────────

    private fun compressVideo(inputPath: String, maxSizeMB: Double, result: MethodChannel.Result) {
        // Runs the work on the IO dispatcher so the platform thread is never blocked. The result
        // is replied to later from inside runCompression.
        CoroutineScope(Dispatchers.IO).launch {
            runCompression(inputPath, maxSizeMB, result)
        }
    }

    /**
     * Swallows Exception subclasses only. Errors still propagate. Being inline, the block can
     * contain suspend calls such as cancelAndJoin.
     */
    private inline fun quietly(block: () -> Unit) { try { block() } catch (_: Exception) {} }

    /**
     * This is declared as a CoroutineScope extension so that the audio copy's launch becomes a
     * child of the compression coroutine on the IO dispatcher. Every codec, extractor, muxer and
     * Surface variable is declared before the try so that the catch block can release whatever has
     * been created so far.
     */
    private suspend fun CoroutineScope.runCompression(
        inputPath: String,
        maxSizeMB: Double,
        result: MethodChannel.Result
    ) {
        // A missing input returns FILE_NOT_FOUND before any codec is allocated, so nothing needs
        // cleaning up on this path.
        if (!File(inputPath).exists()) {
            withContext(Dispatchers.Main) {
                result.error("FILE_NOT_FOUND", "File missing", null)
            }
            return
        }

        var mediaExtractor: MediaExtractor? = null
        var audioExtractor: MediaExtractor? = null
        var mediaMuxer: MediaMuxer? = null
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var encoderSurface: Surface? = null
        var audioJob: Job? = null
        var outputPath = ""

        try {
            // ── 1. Set up the extractor and find our tracks ──────────────
            mediaExtractor = MediaExtractor()
            mediaExtractor!!.setDataSource(inputPath)
            val extractor = mediaExtractor!!

            var inputVideoFormat: MediaFormat? = null
            var inputAudioFormat: MediaFormat? = null
            var videoTrackIndex = -1
            var audioTrackIndex = -1

            // The first track of each kind wins, because the index guards keep later video or
            // audio tracks from replacing it.
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime   = format.getString(MediaFormat.KEY_MIME) ?: ""
                when {
                    mime.startsWith("video/") && videoTrackIndex == -1 -> {
                        inputVideoFormat = format
                        videoTrackIndex  = i
                    }
                    mime.startsWith("audio/") && audioTrackIndex == -1 -> {
                        inputAudioFormat = format
                        audioTrackIndex  = i
                    }
                }
            }

            val videoFormat = inputVideoFormat
                ?: throw RuntimeException("No video track found.")

            // Second extractor for the audio copy
            audioExtractor = MediaExtractor()
            // The audio copy uses its own extractor because an extractor has one read position,
            // and the video loop is advancing the other one at the same time.
            audioExtractor!!.setDataSource(inputPath)
            if (audioTrackIndex >= 0) audioExtractor!!.selectTrack(audioTrackIndex)

            val width    = videoFormat.getInteger(MediaFormat.KEY_WIDTH)
            val height   = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
            val durationUs = if (videoFormat.containsKey(MediaFormat.KEY_DURATION))
                videoFormat.getLong(MediaFormat.KEY_DURATION) else 0L
            // A missing or zero duration gives 0.0, which switches the bitrate to the fallback
            // formula and turns off progress reporting.
            val durationSec = if (durationUs > 0) durationUs / 1_000_000.0 else 0.0

            // ── 2. Calculate target bitrate from desired file size ───────
            // 42% of the target size is spent on the video stream
            val videoBitRate = if (durationSec > 0) {
                // Worked example: a maxSizeMB of 10 over 60 seconds gives 0.42·10·8·1048576 =
                // 35,232,153.6 bits, divided by 60 that is 587,202 bps. In the fallback, 10 MB
                // gives 10,485,760, which the cap lowers to 4,000,000.
                val videoPortionBits = 0.42 * maxSizeMB * 8 * 1024 * 1024
                (videoPortionBits / durationSec).toInt()
            } else {
                // Without a duration, use maxSizeMB * 1024 * 1024 bps
                (maxSizeMB * 1024 * 1024).toInt()
            }.coerceAtMost(4_000_000) // never exceed 4 Mbps

            // ── 3. Configure the AVC (H.264) encoder ────────────────────
            // COLOR_FormatSurface lets us encode directly from the decoder's Surface
            val encFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                // The encoder takes frames from a Surface rather than byte buffers, and this is
                // what lets the decoder render straight into it.
                setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate)
                // The encoder is told 30 fps and a keyframe every 2 seconds whatever the source
                // frame rate is, and the frame timestamps still come from the decoded frames.
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                // Setting these colour keys can throw on some platform levels, so a failure leaves
                // the format without them instead of failing the run.
                quietly {
                    setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709)
                    setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
                    setInteger(MediaFormat.KEY_COLOR_RANGE,    MediaFormat.COLOR_RANGE_LIMITED)
                }
            }

            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            encoder!!.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

            // The input Surface must be created after configure and before start, and it has to
            // exist before the decoder is configured to render into it.
            encoderSurface = encoder!!.createInputSurface()
            encoder!!.start()

            // ── 4. Configure the decoder, rendering to the encoder's Surface ──
            // Copy the input format key by key, then set the colour keys
            val decoderFormat = MediaFormat().also { fmt ->
                videoFormat.keys.forEach { key -> copyEntry(videoFormat, fmt, key) }
                quietly {
                    fmt.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709)
                    fmt.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
                    fmt.setInteger(MediaFormat.KEY_COLOR_RANGE,    MediaFormat.COLOR_RANGE_LIMITED)
                }
            }

            // The decoder matches the source codec's MIME type, so any decodable input can be
            // transcoded to AVC.
            decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME)!!)
            // If the rebuilt format with the extra colour keys is rejected, the untouched source
            // format is tried next. A second failure escapes to the outer catch.
            try {
                // Try with copied format + Surface (decoder outputs directly to encoder surface)
                decoder!!.configure(decoderFormat, encoderSurface, null, 0)
            } catch (_: Exception) {
                // Fallback: pass original format directly
                decoder!!.configure(videoFormat, encoderSurface, null, 0)
            }
            decoder!!.start()

            // ── 5. Start the muxer ───────────────────────────────────────
            outputPath = resolveOutputPath()
            // The MPEG-4 muxer must get every track through addTrack before start, and samples can
            // be written only between start and stop.
            mediaMuxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val muxer  = mediaMuxer!!

            // A source without a rotation key is treated as 0 degrees.
            val rotation = if (videoFormat.containsKey(MediaFormat.KEY_ROTATION))
                videoFormat.getInteger(MediaFormat.KEY_ROTATION) else 0
            // The frames keep their stored orientation, so the output carries the input's rotation.
            // setOrientationHint rejects angles other than 0, 90, 180 and 270, and that failure is
            // swallowed here.
            quietly { muxer.setOrientationHint(rotation) }

            // Flag so audio copy job waits for muxer.start(). It and every muxer call from the two
            // coroutines are guarded by the muxer's lock.
            var muxerStarted       = false

            // ── 6. Copy audio on a separate extractor (runs in parallel) ─
            val audioOutTrackIndex = if (inputAudioFormat != null) {
                // The audio track is added straight away from the source format, so by the time
                // the encoder reports its format both tracks exist when start is called.
                muxer.addTrack(inputAudioFormat)
            } else -1

            // A format without a max input size fails here, before the copy starts.
            val buf = inputAudioFormat?.let { ByteBuffer.allocateDirect(it.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)) }
            // No coroutine is launched for a file with no audio, and the later join and cancel
            // calls then do nothing.
            audioJob = if (inputAudioFormat != null) {
                launch {
                    // Wait until muxer.start() has been called before touching muxer
                    while (!synchronized(muxer) { muxerStarted }) delay(5)

                    // The copy stops when the compression fails and cancels it.
                    while (isActive) {
                        // The copy reuses one direct buffer sized to the largest sample. A
                        // negative size means the audio track is finished.
                        val size = audioExtractor!!.readSampleData(buf!!, 0)
                        if (size < 0) break
                        val flags = audioExtractor!!.sampleFlags
                        var codecFlags = 0
                        // Extractor sample flags are mapped onto the codec buffer flags that the
                        // muxer expects, so sync samples stay marked as key frames.
                        if (flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) codecFlags = codecFlags or MediaCodec.BUFFER_FLAG_KEY_FRAME
                        if (flags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME != 0) codecFlags = codecFlags or MediaCodec.BUFFER_FLAG_PARTIAL_FRAME

                        val info = MediaCodec.BufferInfo().apply {
                            offset           = 0
                            this.size        = size
                            presentationTimeUs = audioExtractor!!.sampleTime
                            this.flags       = codecFlags
                        }
                        // The buffer's position and limit are reset to cover exactly this sample
                        // before it is written, because readSampleData fills it from offset 0.
                        buf.position(0)
                        buf.limit(size)
                        synchronized(muxer) { muxer.writeSampleData(audioOutTrackIndex, buf, info) }
                        // Advancing after the write keeps sampleTime and sampleFlags, read above,
                        // matched to the sample that was just written.
                        audioExtractor!!.advance()
                    }
                }
            } else null

            // ── 7. Transcode video frame by frame ────────────────────────
            extractor.selectTrack(videoTrackIndex)
            // The decoder and encoder have separate BufferInfo objects because both are filled by
            // dequeue calls in the same loop pass.
            val decoderBufferInfo    = MediaCodec.BufferInfo()
            val encoderBufferInfo    = MediaCodec.BufferInfo()
            // The index stays -1 until the encoder reports its output format, and after that it
            // identifies the video track in the muxer.
            var videoOutTrackIndex   = -1
            var isExtractorDone      = false  // all input frames fed to decoder
            var isDecoderDone        = false  // all frames decoded & rendered to encoder
            var hasSignaledEos       = false  // signalEndOfInputStream() called once
            var isEncoderDone        = false  // last frame encoded and written
            // Starting at -1 makes sure the first computed percentage is sent, even when it is 0.
            var lastReportedProgress = -1

            // Each pass feeds at most one sample, drains at most one decoded frame, and then
            // drains encoded output until the encoder has none ready. The 10 ms timeouts keep one
            // stalled stage from blocking the others.
            while (!isEncoderDone) {

                // Feed one input sample into the decoder
                if (!isExtractorDone) {
                    val decInIdx = decoder!!.dequeueInputBuffer(10_000L)
                    if (decInIdx >= 0) {
                        val inputBuf = decoder!!.getInputBuffer(decInIdx)!!
                        inputBuf.clear()
                        // readSampleData returns a negative size when no samples are left, and
                        // that is answered by queueing an empty end-of-stream buffer.
                        val sampleSize = extractor.readSampleData(inputBuf, 0)
                        if (sampleSize < 0) {
                            decoder!!.queueInputBuffer(decInIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            isExtractorDone = true
                        } else {
                            // The extractor's own timestamp and flags are passed through, so the
                            // decoded frames keep their original presentation times.
                            decoder!!.queueInputBuffer(decInIdx, 0, sampleSize, extractor.sampleTime, extractor.sampleFlags)
                            extractor.advance()
                        }
                    }
                }

                // Read decoded output and release the buffer so it renders to encoder Surface
                if (!isDecoderDone) {
                    val decOutIdx = decoder!!.dequeueOutputBuffer(decoderBufferInfo, 10_000L)
                    if (decOutIdx >= 0) {
                        // The end-of-stream flag is read before the buffer is released, because
                        // the index is no longer valid once it has been released.
                        val isLastBuffer = decoderBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0

                        // render=true pushes the frame to the encoder's Surface
                        decoder!!.releaseOutputBuffer(decOutIdx, true)

                        // Report progress based on how far through the video we are
                        if (durationUs > 0 && decoderBufferInfo.presentationTimeUs > 0) {
                            // Worked example: a frame at 15,000,000 µs in a 60,000,000 µs video
                            // gives 25. The cap at 99 reserves 100 for after the audio copy and
                            // the encode have finished.
                            val progress = ((decoderBufferInfo.presentationTimeUs.toDouble() / durationUs) * 100)
                                .toInt().coerceIn(0, 99)
                            // Only changes in the whole percentage are sent, which limits a run to
                            // about one event per percent.
                            if (progress != lastReportedProgress) {
                                lastReportedProgress = progress
                                sendProgress(progress)
                            }
                        }

                        // With Surface input, end of stream reaches the encoder only through
                        // signalEndOfInputStream, so the final decoded frame triggers it exactly
                        // once.
                        if (isLastBuffer) {
                            isDecoderDone = true
                            if (!hasSignaledEos) {
                                try {
                                    encoder!!.signalEndOfInputStream()
                                } catch (e: Exception) {
                                    Log.w(TAG, "signalEndOfInputStream failed: ${e.message}")
                                }
                                hasSignaledEos = true
                            }
                        }
                    }
                }

                // Pull encoded output and write to muxer
                while (true) {
                    val encOutIdx = encoder!!.dequeueOutputBuffer(encoderBufferInfo, 10_000L)

                    when {
                        // With nothing ready, the loop goes back to feeding the decoder. Without
                        // this break the loop would keep waiting on the encoder alone.
                        encOutIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> break

                        // The encoder's output format carries the codec configuration data the
                        // muxer needs. That is why the video track can only be added here and not
                        // from encFormat.
                        encOutIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // Encoder tells us its output config — this is when we add the video track
                            videoOutTrackIndex = muxer.addTrack(encoder!!.outputFormat)
                            // Start muxer only when both tracks are added
                            if (!muxerStarted) {
                                // Setting the flag inside the muxer's lock is what the polling
                                // audio coroutine watches, so audio samples are written only after
                                // start.
                                synchronized(muxer) {
                                    muxer.start()
                                    muxerStarted = true
                                }
                            }
                        }

                        encOutIdx >= 0 -> {
                            val outputBuf = encoder!!.getOutputBuffer(encOutIdx)
                            // Buffers with no data, such as a bare end-of-stream buffer, are
                            // released without being written to the muxer.
                            if (outputBuf != null && encoderBufferInfo.size > 0) {
                                outputBuf.position(encoderBufferInfo.offset)
                                outputBuf.limit(encoderBufferInfo.offset + encoderBufferInfo.size)
                                synchronized(muxer) { muxer.writeSampleData(videoOutTrackIndex, outputBuf, encoderBufferInfo) }
                            }
                            encoder!!.releaseOutputBuffer(encOutIdx, false)

                            // The encoder's end-of-stream flag is the loop's only exit, so the
                            // encoding loop ends only after the last encoded sample has been
                            // handled.
                            if (encoderBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                isEncoderDone = true
                                break
                            }
                        }
                    }
                }
            }

            // The muxer must not be stopped while the audio coroutine may still be writing, so
            // this waits until the audio copy reaches its end.
            audioJob?.join() // wait for audio copy to finish

            sendProgress(100)

            // ── 8. Clean up ──────────────────────────────────────────────
            // A muxer that fails to stop leaves no playable file, so that is reported as a
            // failure.
            if (muxerStarted) muxer.stop()
            // release follows stop, and an exception from either one skips the codec cleanup below
            // and goes to the catch, which releases everything again quietly.
            muxer.release()

            // Codec teardown failures are swallowed so that a finished file is still returned to
            // Flutter.
            quietly { decoder!!.stop(); decoder!!.release() }
            quietly { encoder!!.stop(); encoder!!.release() }
            // At this point the Surface is known to be non-null because createInputSurface
            // succeeded earlier, so no null-safe call is needed.
            encoderSurface.release()
            extractor.release()
            audioExtractor?.release()

            // The output is read back just to log its resolution, bitrate, size and duration. A
            // failure there is only logged.
            readVideoInfo("Compressed", outputPath)

            // The Result is answered on the main thread, as the method channel requires.
            withContext(Dispatchers.Main) { result.success(outputPath) }

        } catch (e: Exception) {
            // This path can be reached from any step, so each release is null-safe and wrapped,
            // letting one failure not block the rest.
            Log.e(TAG, "Compression failed", e)
            // The audio copy is stopped before the muxer it writes to is released.
            quietly { audioJob?.cancelAndJoin() }
            quietly { mediaMuxer?.release() }
            quietly { decoder?.stop(); decoder?.release() }
            quietly { encoder?.stop(); encoder?.release() }
            quietly { encoderSurface?.release() }
            quietly { mediaExtractor?.release() }
            quietly { audioExtractor?.release() }
            // The reply carries the exception message, which may be null, under a single
            // COMPRESSION_FAILED code whatever step failed.
            withContext(Dispatchers.Main) { result.error("COMPRESSION_FAILED", e.message, null) }
        }
    }

    // Copies one MediaFormat entry to a destination format without type-cast issues
    private fun copyEntry(src: MediaFormat, dst: MediaFormat, key: String) {
        // Any failure here is swallowed, so a key that cannot be copied is simply missing from the
        // destination format.
        try {
            if (!src.containsKey(key)) return
            when {
                // MediaFormat getters throw on a type mismatch, so the first type that reads
                // without error decides which setter is used. Integer is tried before long, float,
                // string and byte buffer, and byte buffers carry codec data such as csd entries.
                runCatching { src.getInteger(key) }.isSuccess -> dst.setInteger(key, src.getInteger(key))
                runCatching { src.getLong(key)    }.isSuccess -> dst.setLong(key,    src.getLong(key))
                runCatching { src.getFloat(key)   }.isSuccess -> dst.setFloat(key,   src.getFloat(key))
                runCatching { src.getString(key)  }.isSuccess -> src.getString(key)?.let { dst.setString(key, it) }
                runCatching { src.getByteBuffer(key) }.isSuccess -> src.getByteBuffer(key)?.let { dst.setByteBuffer(key, it) }
            }
        } catch (_: Exception) {
        }
    }
}
