/*
 * A Flutter plugin that runs a Camera2 camera for a live preview, MP4 video recording and JPEG
 * stills, driven by calls on a method channel. initializeCamera picks a camera by facing, starts a
 * background thread, creates a Flutter texture for the preview and opens the camera. Once the
 * camera opens, the recorder is prepared and a capture session is built over the preview, recorder
 * and image-reader surfaces, and the call is answered with the texture id. startRecording,
 * stopRecording and takePicture rely on that setup, and takePicture parks its result in
 * pendingResult until the JPEG reaches the reader listener on the background thread. Replies from
 * camera callbacks are posted to the main thread, and stopRecording, switchCamera, dispose and
 * engine detach each tear the shared fields back down.
 */
package app.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class VideoRecorderPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Picks, among the sizes the stream configuration map offers for MediaRecorder, the one with
     * the smallest sum of width and height distances from the target. For a 1280x720 target,
     * 1920x1080 scores 640+360=1000 and 1280x720 scores 0, so 1280x720 wins. With no map or no
     * sizes, the target itself is returned.
     */
    fun chooseOutputSize(
        characteristics: CameraCharacteristics,
        targetWidth: Int,
        targetHeight: Int,
    ): Size {
        val configs =
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val outputSizes = configs?.getOutputSizes(MediaRecorder::class.java) ?: arrayOf()

        if (outputSizes.isEmpty()) return Size(targetWidth, targetHeight)

        var bestSize = outputSizes[0]
        // The first listed size seeds the search, and the strict < below means a tie keeps
        // whichever size came first.
        var minDiff = Math.abs(bestSize.width - targetWidth) + Math.abs(bestSize.height - targetHeight)

        for (size in outputSizes) {
            val diff = Math.abs(size.width - targetWidth) + Math.abs(size.height - targetHeight)
            if (diff < minDiff) {
                bestSize = size
                minDiff = diff
            }
        }

        return bestSize
    }


    /**
     * Matching ignores case, so "HIGH" becomes "high" and maps to 1280x720. Any unlisted name
     * falls back to 640x480.
     */
    fun getResolutionSize(resolutionType: String): Pair<Int, Int> {
        return when (resolutionType.lowercase()) {
            "verylow" -> Pair(320, 240)       // QVGA
            "low" -> Pair(352, 288)           // CIF
            "medium" -> Pair(640, 480)        // VGA
            "smallmedium" -> Pair(640, 360)  // nHD
            "high" -> Pair(1280, 720)         // HD
            "veryhigh" -> Pair(1920, 1080)    // Full HD
            "ultrahigh" -> Pair(3840, 2160)   // 4K UHD
            else -> Pair(640, 480) // default to VGA
        }
    }

    /**
     * Only logs, per camera id, the facing, focal lengths and any physical camera ids. It returns
     * quietly before onAttachedToEngine has set the manager.
     */
    fun logCameraDetails() {
        if (cameraManager == null) {
            return
        }

        val cameraIds = cameraManager?.cameraIdList
        if (cameraIds == null) {
            return
        }

        // A failure reading one camera is logged inside the loop, so the remaining ids are still
        // reported.
        for (cameraId in cameraIds) {
            try {
               val characteristics = cameraManager!!.getCameraCharacteristics(cameraId)

                val facingValue = characteristics.get(CameraCharacteristics.LENS_FACING)
                val facing = when (facingValue) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "Front"
                    CameraCharacteristics.LENS_FACING_BACK -> "Back"
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
                    else -> "Unknown"
                }

                val focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                val focalLengthsStr = focalLengths?.joinToString(", ") ?: "unknown"

                Log.d("CameraDetails", "Camera ID: $cameraId, Facing: $facing, Focal length(s): $focalLengthsStr")
                // Optional: Physical lens IDs (API 28+)
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                     val physicalIds = characteristics.physicalCameraIds
                     if (physicalIds.isNotEmpty()) {
                         Log.d("CameraDetails", "Physical cameras for $cameraId: ${physicalIds.joinToString(", ")}")
                     }
                 }

            } catch (e: Exception) {
                Log.e("CameraDetails", "Error reading details for camera $cameraId", e)
            }
        }
    }

    private lateinit var channel: MethodChannel
    /**
     * Set in onAttachedToEngine. listCameras, findCameraId and logCameraDetails return empty
     * results while it is null.
     */
    private var cameraManager: CameraManager? = null
    private lateinit var context: Context
    private lateinit var textureRegistry: TextureRegistry
    /**
     * Wraps the Flutter texture's SurfaceTexture. It is the first session target and a target of
     * the repeating preview request.
     */
    private var previewSurface: Surface? = null
    private var cameraDevice: CameraDevice? = null
    /**
     * Chosen by findCameraId in initializeCamera. setUpMediaRecorder, takePicture and
     * createCameraSession read its characteristics.
     */
    private var cameraId: String = ""
    /**
     * Set from the lensFacing argument and flipped by switchCamera. It selects the camera and
     * decides the recording orientation hint.
     */
    private var frontFacing = false
    /**
     * A JPEG reader holding up to two images. closeImageReader sets it to null and
     * initializeCamera makes a new one.
     */
    private var imageReader: ImageReader? = ImageReader.newInstance(1920, 1080, ImageFormat.JPEG, 2)
    /**
     * The takePicture reply waiting for its JPEG. It is cleared when answered, so each request
     * gets one reply.
     */
    private var pendingResult: Result? = null
    /**
     * The input surface of the prepared MediaRecorder. Because the repeating request targets it,
     * frames reach the recorder as soon as the session runs.
     */
    private var recorderSurface: Surface? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Its id is the texture id sent back to Dart by createCameraSession.
     */
    private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
    /**
     * Camera state callbacks, session callbacks and the image listener all run on this thread's
     * handler.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    /**
     * Becomes true only after mediaRecorder.start succeeds. closeCameraResources calls stop only
     * while it is set.
     */
    private var recording = false
    private var disposed = false
    /**
     * setUpMediaRecorder replaces this instance each time the camera opens.
     */
    private var mediaRecorder = MediaRecorder()
    /**
     * Taken from the "path" argument. The recorder writes to it and stopRecording returns it.
     */
    private var outputPath: String = ""
    // Channel replies have to be sent on the main thread, and the camera callbacks run on the
    // background handler.
    private val mainHandler = Handler(Looper.getMainLooper())

    // Write to file and complete the pending result
    private fun saveImage(bytes: ByteArray, result: Result) {
        // Runs on the background thread from onImageAvailable, so both the success and the
        // IO_ERROR replies are posted to the main thread. Each call creates a fresh captured_*.jpg
        // in the app cache directory.
        try {
            val file = File.createTempFile("captured_", ".jpg", context.cacheDir)
            FileOutputStream(file).use {
                it.write(bytes)
            }

            Log.d("Camera", "Image saved to: ${file.absolutePath}")
            mainHandler.post { result.success(file.absolutePath) }
        } catch (e: IOException) {
            Log.e("Camera", "Failed to save image", e)
            mainHandler.post { result.error("IO_ERROR", "Failed to save image: ${e.localizedMessage}", null) }
        }
    }

    /**
     * These default to 720x480 until initializeCamera sets them from the resolution name. They
     * size the preview buffer, choose the recorder size and pick the bit rate.
     */
    private var targetWidth: Int = 720
    private var targetHeight: Int = 480
    private val frameRate: Int = 30

    /**
     * If the output file's parent directory is missing, it is created first, then a new recorder
     * is configured. MediaRecorder needs the sources set before the output format, the encoders
     * after it, and prepare last. Any exception propagates to onOpened, which answers
     * MEDIA_RECORDER_ERROR.
     */
    private fun setUpMediaRecorder(path: String) {
        val file = File(path)
        val dir = file.parentFile
        if (dir != null && !dir.exists()) {
            val wasCreated = dir.mkdirs()
            Log.d("VideoPlugin", "Created video directory: $wasCreated, path: ${dir.absolutePath}")
        }

        Log.d("VideoPlugin", "Setting up MediaRecorder with path: ${file.absolutePath}")

        // The constructor that takes a Context exists only from API 31 (S).
        mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }
        mediaRecorder.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

            // The bit rate follows targetHeight, not the size chosen below, so it can differ when
            // the device lacks the exact target.
            setVideoEncodingBitRate(getVideoBitRate(targetHeight))

            val orientation = getRecordingOrientation()
            setOrientationHint(orientation)

            setVideoFrameRate(frameRate)
            // The chosen size may differ from the target. A 720x480 target becomes the nearest
            // size the camera lists for MediaRecorder.
            val characteristics = cameraManager!!.getCameraCharacteristics(cameraId)
            val videoSize = chooseOutputSize(characteristics, targetWidth, targetHeight)
            Log.d("VideoPlugin", "Setting up height: ${videoSize.height} and width ${videoSize.width}")
            // this setVideoSize is for setting up the resolution
            setVideoSize(videoSize.width, videoSize.height)

            // this setAudioSamplingRate and setAudioEncodingBitRate is for setting up the audio
            setAudioSamplingRate(44100) // 44.1 kHz audio quality
            setAudioEncodingBitRate(128000)

            // setOutputFile must precede prepare. The recorder's surface is only usable after
            // prepare, and onOpened reads it next.
            setOutputFile(path)

            prepare()
        }
    }

    /**
     * The bit rate is picked from the height. Heights below 360 get 600,000, 360–539 get 800,000,
     * 540–719 get 1,000,000, 720–1079 get 1,400,000, and 1080 and above get 5,000,000. For
     * example, 480 yields 800,000, 720 yields 1,400,000 and 2160 yields 5,000,000.
     */
    private fun getVideoBitRate(heightValue: Int): Int {
        var defaultValue = 600_000
        if (heightValue >= 240) {
            if (heightValue >= 360) {
                defaultValue = 800_000
                if (heightValue >= 480) {
                    if (heightValue >= 540) {
                        defaultValue = if (heightValue < 720) {
                            1_000_000
                        } else {
                            if (heightValue < 1080) {
                                1_400_000
                            } else {
                                5_000_000
                            }
                        }
                    }
                }
            }
        }
        
        return defaultValue
    }

    /**
     * The returned hint depends only on frontFacing: 270 for a front camera and 90 otherwise.
     * setUpMediaRecorder passes it to setOrientationHint.
     */
    private fun getRecordingOrientation(): Int {
        val windowService = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = windowService.defaultDisplay.rotation

        return if (frontFacing) 270 else 90
    }

    /**
     * Answers with listCameras for the current frontFacing value, so the lens list follows the
     * last initialize or switch.
     */
    private fun replyLensOptions(call: MethodCall, result: MethodChannel.Result) {
        val cameraList = listCameras(frontFacing) // your list of Map<String, String>
        result.success(cameraList)
    }

    /**
     * The reply is asynchronous. On success it comes from createCameraSession with the texture id.
     * Failures come as MEDIA_RECORDER_ERROR, CAMERA_ERROR or SESSION_FAILED from the callbacks, or
     * as INIT_CAMERA_FAILED when a step here throws.
     */
    private fun initializeCamera(result: Result) {
        try {
            Log.d("VideoPlugin", "Initializing camera...")
            cameraId = findCameraId(frontFacing)
            Log.d("VideoPlugin", "Initializing camera...1")
            // A camera, recorder, texture and thread left from an earlier initialize are released
            // first.
            cleanupResources()
            // The thread has to run before the reader listener and openCamera are registered,
            // because both receive backgroundHandler.
            startBackgroundThread()
            Log.d("VideoPlugin", "Initializing camera...2")

            textureEntry = textureRegistry.createSurfaceTexture()
            Log.d("VideoPlugin", "Initializing camera...3")
            // Camera2 sizes preview frames from this default buffer size, so the preview matches
            // the requested resolution.
            textureEntry?.surfaceTexture()?.setDefaultBufferSize(targetWidth, targetHeight)
            Log.d("VideoPlugin", "Initializing camera...4")

            val surfaceTexture = textureEntry!!.surfaceTexture()
            previewSurface = Surface(surfaceTexture)
            Log.d("VideoPlugin", "Initializing camera...5")

            // cleanupResources above closes the reader and sets it to null, so every initialize
            // after the first builds a new one here.
            if (imageReader == null) {
                imageReader = ImageReader.newInstance(1920, 1080, ImageFormat.JPEG, 2)
            }

            // The listener runs on backgroundHandler, so decoding and file writing in
            // onImageAvailable stay off the main thread.
            imageReader?.setOnImageAvailableListener({ reader ->
                onImageAvailable(reader)
            }, backgroundHandler)


            // openCamera returns at once. The result is answered later from one of the callbacks
            // below.
            cameraManager?.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    Log.d("VideoPlugin", "Camera opened")
                    cameraDevice = camera

                   try {
                        // The recorder must be prepared before the session is created, because its
                        // surface is one of the session targets. On failure the session is not
                        // created.
                        setUpMediaRecorder(outputPath)
                        recorderSurface = mediaRecorder.surface
                    } catch (e: Exception) {
                        mainHandler.post { result.error("MEDIA_RECORDER_ERROR", "Failed to set up MediaRecorder: ${e.message}", null) }
                        return
                    }
                    Log.d("VideoPlugin", "Initializing camera...7")
                    createCameraSession(result)
                    Log.d("VideoPlugin", "Initializing camera...8")
                }

                // Nothing is replied here. The camera is closed and cameraDevice is cleared, so
                // takePicture then reports CAMERA_NOT_READY.
                override fun onDisconnected(camera: CameraDevice) {
                    Log.d("VideoPlugin", "Camera disconnected")
                    camera.close()
                    cameraDevice = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e("VideoPlugin", "Camera error: $error")
                    // An error while the camera opens answers initialize. Device errors are also
                    // reported through a waiting takePicture result, if there is one.
                    if (cameraDevice == null) mainHandler.post { result.error("CAMERA_ERROR", "Camera error: $error", null) }
                    camera.close()
                    cameraDevice = null
                    pendingResult?.let { mainHandler.post { it.error("CAMERA_ERROR", "Camera error: $error", null) } }
                    pendingResult = null
                }
            }, backgroundHandler)
        } catch (e: Exception) {
            Log.e("VideoPlugin", "initializeCamera failed: ${e.message}")
            // Synchronous failures are answered directly, since this part runs on the thread that
            // delivered the method call.
            result.error("INIT_CAMERA_FAILED", e.message, null)
        }
    }

    /**
     * A JPEG image has one plane holding the compressed bytes, which are copied out. The image is
     * closed before saving so one of the reader's two slots frees up.
     */
    private fun onImageAvailable(reader: ImageReader) {
        val image = reader.acquireNextImage()
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        image.close()

        // The bytes are written to a file only while a takePicture result is waiting, and that
        // result is answered once.
        pendingResult?.let { pendingResult = null; saveImage(bytes, it) }
    }

    /**
     * A new thread and handler replace the fields without stopping the old pair. initializeCamera
     * stops the old pair first through cleanupResources.
     */
    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground").apply {
            start()
            backgroundHandler = Handler(looper)
        }
    }

    /**
     * This works only after initializeCamera has prepared the recorder and the session is feeding
     * its surface. The reply is synchronous, and a failed start leaves recording false.
     */
    private fun startRecording(result: Result) {
        try {
            mediaRecorder.start()
            recording = true
            result.success(null)
        } catch (e: Exception) {
            recording = false
            Log.e("VideoPlugin", "startRecording failed: ${e.message}")
            result.error("START_RECORDING_FAILED", e.message, null)
        }
    }

    /**
     * quitSafely lets already queued callbacks finish, and join blocks the caller until the thread
     * exits.
     */
    private fun stopBackgroundThread() {
        backgroundThread?.quitSafely()
        backgroundThread?.join()
        backgroundThread = null
        backgroundHandler = null
    }

    // Completion callback for capture session
    class CaptureCompletionCallback : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            super.onCaptureCompleted(session, request, result)
            Log.d("Camera", "Image capture completed")
        }
    }

    /**
     * Errors from stop are only logged so that teardown continues. The session, camera, surfaces,
     * texture and thread are released, and then outputPath is returned. Preview or recording again
     * needs a new initializeCamera.
     */
    private fun stopRecording(result: Result) {
        try {
            try {
                mediaRecorder.stop()
            } catch (e: IllegalStateException) {
                Log.w("VideoPlugin", "stop() called in illegal state: ${e.message}")
            } catch (e: RuntimeException) {
                Log.w("VideoPlugin", "RuntimeException during stop(): ${e.message}")
            }


            // reset returns the recorder to its idle state, and release frees its native
            // resources.
            mediaRecorder.reset()
            mediaRecorder.release()

            captureSession?.close()
            captureSession = null

            cameraDevice?.close()
            cameraDevice = null

            previewSurface?.release()
            recorderSurface?.release()
            textureEntry?.release()
            textureEntry = null

            stopBackgroundThread()

            Log.d("VideoPlugin", "Recording stopped. File: $outputPath")
            result.success(outputPath)
        } catch (e: Exception) {
            Log.e("VideoPlugin", "stopRecording failed: ${e.message}")
            result.error("STOP_FAILED", e.message, null)
        }
    }

    /**
     * Flips the facing, releases everything, including a recording in progress through
     * releaseInternal's stop, and reinitializes. The reply, carrying a new texture id, comes from
     * initializeCamera.
     */
    private fun switchCamera(result: Result) {
        try {
            frontFacing = !frontFacing
            releaseInternal()
            initializeCamera(result) // Reinitialize with new lensFacing
        } catch (e: Exception) {
            Log.e("VideoPlugin", "switchCamera failed: ${e.message}")
            result.error("SWITCH_FAILED", e.message, null)
        }
    }

    /**
     * Builds a one-shot still request aimed only at the reader surface, with continuous-picture
     * autofocus, auto exposure and a JPEG rotation from computeJpegOrientation. A
     * CameraAccessException answers the waiting result with CAPTURE_FAILED.
     */
    private fun takePicture(camera: CameraDevice, imageReader: ImageReader) {
        try {
            val captureBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(imageReader.surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)

                // Set JPEG orientation
                val characteristics = cameraManager!!.getCameraCharacteristics(cameraId)
                val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
                val jpegOrientation = computeJpegOrientation(characteristics, rotation)
                set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation)
            }

            // The capture is allowed because createCameraSession included the reader surface among
            // the session outputs.
            captureSession?.capture(captureBuilder.build(), CaptureCompletionCallback(), null)
        } catch (e: CameraAccessException) {
            Log.e("Camera", "Capture failed: ${e.message}", e)
            pendingResult?.error("CAPTURE_FAILED", e.message, null)
            pendingResult = null
        }
    }

    /**
     * Front lenses add the display rotation to the sensor orientation and back lenses subtract it.
     * A back sensor at 90 with ROTATION_90 gives (90-90+360)%360=0. A front sensor at 270 with
     * ROTATION_90 gives (270+90)%360=0. Adding 360 keeps the result non-negative: 90 and 270 give
     * 180. A missing sensor orientation gives 0.
     */
    private fun computeJpegOrientation(characteristics: CameraCharacteristics, rotation: Int): Int {
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: return 0

        val deviceRotationDegrees = when (rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

        val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
        return if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            (sensorOrientation + deviceRotationDegrees) % 360
        } else {
            (sensorOrientation - deviceRotationDegrees + 360) % 360
        }
    }

    /**
     * Each step sits in its own try, so one failing release does not skip the others. The order is
     * recorder stop, session, camera, recorder release, reader, then texture and preview surface.
     */
    private fun closeCameraResources() {
        Log.d(tag, "Cleaning up camera resources")
        try {
            // stop throws on a recorder that was never started, so it is attempted only while
            // recording is set.
            if (recording) {
                try {
                    mediaRecorder.stop()
                } catch (e: Exception) {
                    Log.e(tag, "Error stopping media recorder during cleanup: ${e.message}", e)
                }
                recording = false
            }
            try {
                captureSession?.close()
                captureSession = null
            } catch (e:Exception) {
                Log.e(tag, "Error closing capture session: ${e.message}", e)
            }
            try {
                cameraDevice?.close()
                cameraDevice = null
            } catch (e:Exception) {
                Log.e(tag, "Error closing camera device: ${e.message}", e)
            }
            try {
                mediaRecorder.reset()
                mediaRecorder.release()
                recorderSurface?.release()
                recorderSurface = null
            } catch (e: Exception) {
                Log.e(tag, "Error releasing media recorder: ${e.message}", e)
            }
            try {
                closeImageReader()
            } catch (e: Exception) {
                Log.e(tag, "Error releasing media recorder: ${e.message}", e)
            }
            try {
                textureEntry?.release()
                textureEntry = null
                previewSurface?.release()
                previewSurface = null
            } catch (e: Exception) {
                Log.e(tag, "Error releasing texture entry: ${e.message}", e)
            }

        } catch (e: Exception) {
            Log.e(tag, "Error during camera resource cleanup: ${e.message}", e)
        }
    }

    /**
     * The session is configured over three outputs, but the repeating request feeds only the
     * preview and the recorder. The reader receives frames only from takePicture. When
     * configuration succeeds, the texture id is posted back as the initialize reply.
     */
    private fun createCameraSession(result: Result) {
        try {
            val targets = listOf(previewSurface!!, recorderSurface!!, imageReader?.surface)
            cameraDevice?.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    val requestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                        addTarget(previewSurface!!)
                        addTarget(recorderSurface!!)
                        set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                        set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
                        set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
                        set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)

                        // Optional: Enable Optical Image Stabilization (if supported)
                        val characteristics = cameraManager!!.getCameraCharacteristics(cameraId)
                        // Optical stabilization is requested only when the lens lists ON among its
                        // available modes.
                        val oisModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
                        if (oisModes?.contains(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) == true) {
                            set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON)
                        }

                    }

                    // The repeating request keeps the preview and recorder surfaces supplied with
                    // frames until the session is closed.
                    session.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler)
                    val textureId = textureEntry!!.id().toInt()
                    mainHandler.post { result.success(textureId) }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    mainHandler.post { result.error("SESSION_FAILED", "Failed to configure session", null) }
                }
            }, backgroundHandler)
        } catch (e: Exception) {
            Log.e("VideoPlugin", "createCameraSession error: ${e.message}")
            mainHandler.post { result.error("SESSION_CREATION_ERROR", e.message, null) }
        }
    }

    private val tag = "VideoRecordingPlugin"
    /**
     * The Dart side has to open a MethodChannel with this same name for its calls to arrive here.
     */
    private val channelName = "video_recorder_plugin"
    /**
     * recording is cleared before closeCameraResources runs. Its stop branch is therefore skipped,
     * and it goes straight to reset and release.
     */
    private fun cleanupResources() {
        try {
            disposed = false
            recording = false
            
            closeCameraResources()
            stopBackgroundThread()
        } catch (e: Exception) {
            Log.e(tag, "Error during cleanup", e)
        }
    }

    /**
     * Answers null on success. On failure, the error details carry the stack trace text.
     */
    private fun disposeCamera(result: Result) {
        try {
            Log.d(tag, "Disposing resources")
            cleanupResources()
            result.success(null)
        } catch (e: Exception) {
            Log.e(tag, "Failed to dispose resources", e)
            result.error("DISPOSE_FAILED", "Failed to dispose resources: ${e.message}", e.stackTraceToString())
        }
    }


    /**
     * Tears down the session, camera, recorder, surfaces, texture and thread without replying.
     * stop is always attempted and its exceptions are ignored. The image reader is left open here,
     * and the following initializeCamera closes and rebuilds it.
     */
    private fun releaseInternal() {
        try {
            captureSession?.close()
            captureSession = null

            cameraDevice?.close()
            cameraDevice = null

            try {
                mediaRecorder.stop()  // This can throw if recording was never started or stopped twice
                Log.d("VideoPlugin", "stopped media recorder")
            } catch (e: Exception) {
                // Ignore
            }
            try {
                mediaRecorder.reset()
                mediaRecorder.release()
                Log.d("VideoPlugin", "removed media recorder")
            } catch (e: Exception) {
                Log.w("VideoPlugin", "mediaRecorder release failed: ${e.message}")
            }

            previewSurface?.release()
            previewSurface = null
            Log.d("VideoPlugin", "removed previewSurface")

            recorderSurface?.release()
            recorderSurface = null
            Log.d("VideoPlugin", "removed recorderSurface")

            textureEntry?.release()
            textureEntry = null
            Log.d("VideoPlugin", "removed textureEntry")

            stopBackgroundThread()
        } catch (e: Exception) {
            Log.e("VideoPlugin", "disposeInternal error: ${e.message}")
        }
    }

    /**
     * Returns the first id with the requested facing. If none matches, it returns the first id of
     * any facing, and an empty string when there is no manager or no camera. Asking for front on a
     * device with only back cameras yields the first listed id.
     */
    private fun findCameraId(front: Boolean): String {
        return cameraManager?.let { manager ->
            manager.cameraIdList.find { id ->
                val characteristics = manager.getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (front) facing == CameraCharacteristics.LENS_FACING_FRONT
                else facing == CameraCharacteristics.LENS_FACING_BACK
            }
        } ?: cameraManager?.cameraIdList?.firstOrNull() ?: ""
    }

    /**
     * All lateinit fields are assigned here, so this must run before any method call or cleanup
     * reaches them.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, channelName)
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
        textureRegistry = binding.textureRegistry
        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    // List the cameras with the requested facing, named by lens type
    private fun listCameras(front: Boolean): List<Map<String, String>> {
        val result = mutableListOf<Map<String, String>>()
        val manager = cameraManager ?: return result

        for (id in manager.cameraIdList) {
            val characteristics = manager.getCameraCharacteristics(id)
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)

            val match = if (front) {
                facing == CameraCharacteristics.LENS_FACING_FRONT
            } else {
                facing == CameraCharacteristics.LENS_FACING_BACK
            }

            if (match) {
                // Use lens focal length and physical sensor size to guess the lens type
                val focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                val physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)

                if (focalLengths != null && focalLengths.isNotEmpty() && physicalSize != null) {
                    val focalLength = focalLengths[0]
                    // The division is done in Float, converted to Double for atan, and the radians
                    // are then turned into degrees.
                    val angleOfView = 2 * Math.atan((physicalSize.width / (2 * focalLength)).toDouble()) * (180 / Math.PI)

                    val lensName = when {
                        angleOfView >= 90 -> "Ultra-Wide"
                        angleOfView >= 60 -> "Wide"
                        else -> "Telephoto"
                    }

                    result.add(
                        mapOf("cameraId" to id, "name" to lensName)
                    )
                }
            }
        }

        return result
    }

    /**
     * The handler is detached, and the camera resources are released as dispose does.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        cleanupResources()
    }

    /**
     * Flutter delivers these calls on the main thread. Replies for the camera callbacks are posted
     * back to it through mainHandler.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getLensOptions" -> {
                replyLensOptions(call, result)
                logCameraDetails()
                // Each entry returned is only written to the log, after the reply has already been
                // sent.
                val cameras = CameraEnumerator.listCameras(context)
                for (camera in cameras) {
                    Log.d("CameraInfo", camera.toString())
                }
            }
            "initializeCamera" -> {
                outputPath = call.argument<String>("path") ?: ""
                // A missing resolution argument throws NullPointerException here, before any
                // camera work starts.
                val resolution = call.argument<String>("resolution")!!
                val lensFacing = call.argument<String>("lensFacing") ?: ""
                Log.d("CameraInfo", lensFacing)
                // Any value other than "front", including a missing one, selects a back camera.
                frontFacing = lensFacing == "front"
                targetWidth = getResolutionSize(resolution).first
                targetHeight = getResolutionSize(resolution).second
                 initializeCamera(result)
            }
            "startRecording" -> {
                startRecording(result)
            }
            "stopRecording" -> {
                stopRecording(result)
            }
            "switchCamera" -> {
                switchCamera(result)
            }
            "takePicture" -> {
                // The result is stored before the capture starts, so onImageAvailable or the
                // failure paths can answer it later.
                if (cameraDevice != null && imageReader != null) {
                    pendingResult = result
                    takePicture(cameraDevice!!, imageReader!!)
                } else {
                    result.error("CAMERA_NOT_READY", "The camera is not initialized", null)
                }
            }
            "dispose" -> {
               disposeCamera(result)
            }
            else -> result.notImplemented()
        }
    }


    /**
     * The activity callbacks do nothing. The plugin works only with the application context taken
     * at engine attach.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {}
    override fun onDetachedFromActivity() {}
    override fun onDetachedFromActivityForConfigChanges() {}
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {} 

    /**
     * The listener is removed before close so no callback fires for a closed reader. Setting the
     * field to null makes initializeCamera build a new reader.
     */
    fun closeImageReader() {
        try {
            imageReader?.setOnImageAvailableListener(null, null)
            imageReader?.close()
            imageReader = null
        } catch (e: Exception) {
            Log.e("Camera", "Failed to dispose ImageReader: ${e.message}", e)
        }
    }
}
