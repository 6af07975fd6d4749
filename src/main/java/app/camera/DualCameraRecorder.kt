/*
 * Records two MP4 files at once, one from the front camera and one from the rear camera, through
 * Camera2, while showing each camera's preview on its own TextureView. startDualCamera checks the
 * device first. It then calls prepareRecording, which builds both MediaRecorders on an IO
 * coroutine. After a 500 ms main-thread delay the previews start one after the other. Each preview
 * opens its camera and creates a session whose repeating request feeds both the preview surface
 * and the matching recorder surface. startRecording only starts the recorders; stopRecording
 * releases them and rebuilds preview-only sessions on the still-open devices, and dispose closes
 * everything. Devices, sessions, recorders, paths and the shared preview thread live in fields
 * touched from the main thread, IO coroutines and camera callbacks, and status goes out through
 * the optional EventSink.
 */
package app.camera

import events.EventSink
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * videoWidth and videoHeight drive three things: the size of both recordings, the default buffer
 * size of both SurfaceTextures, and the target of chooseOptimalSize. recordingCallback is replaced
 * by each startRecording call and cleared by stopRecording.
 */
class DualCameraRecorder(
    private val context: Context,
    private val frontTextureView: TextureView,
    private val rearTextureView: TextureView,
    private val videoWidth: Int,
    private val videoHeight: Int,
    private val callback: EventSink?,
    private var recordingCallback: ((Any?) -> Unit)? = null
) {
    private val tag = "DualCameraRecorder"
    private val pluginName = "dual_camera_plugin"
    /**
     * viewWidth and viewHeight are written only by the TextureView size-change listeners.
     */
    private var viewHeight: Int = 0
    private var viewWidth: Int = 0
    /**
     * previewWidth and previewHeight are shared by both cameras and set by each startPreview run,
     * so they hold whichever preview size was chosen last. The size-change listeners reuse them to
     * rebuild a transform.
     */
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    private var audioThread: HandlerThread? = null
    private var audioHandler: Handler? = null
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * A single HandlerThread created lazily by the first startPreview and shared by both cameras'
     * session callbacks. stopRecording and dispose quit it and null it, so the next startPreview
     * makes a fresh one.
     */
    private var previewThread: HandlerThread? = null
    private var previewHandler: Handler? = null

    /**
     * Used for real errors and also for plain status messages, such as the support checks and
     * "Second camera setup successful".
     */
    private var errorEventName = "onError"

    // Camera IDs
    private var frontCameraId: String? = null
    /**
     * Both IDs are filled by selectCameras at construction and stay null when no camera of that
     * facing is listed. The later uses with !! throw NullPointerException in that case.
     */
    private var rearCameraId: String? = null

    // Camera sessions and devices
    private var frontSession: CameraCaptureSession? = null
    /**
     * Sessions and devices are assigned inside the Camera2 callbacks of startPreview.
     * startRecording refuses to run unless both devices are non-null.
     */
    private var rearSession: CameraCaptureSession? = null
    private var frontDevice: CameraDevice? = null
    private var rearDevice: CameraDevice? = null
    // Recorders, built on an IO thread and read by the previews on another
    @Volatile private var frontRecorder: MediaRecorder? = null
    /**
     * Each recorder is nulled after release in stopRecording or dispose. A startPreview that runs
     * while its recorder is still null reports failure.
     */
    @Volatile private var rearRecorder: MediaRecorder? = null

    // Output paths
    private var frontOutputPath: String = ""
    /**
     * Set by prepareRecording before prepareRecorders reads them for setOutputFile. stopRecording
     * hands back the front path.
     */
    private var rearOutputPath: String = ""
    /**
     * Only logged, and reset to null when recorder setup fails.
     */
    private var audioOutputPath: String? = null

    // State management
    private var recordingPrepared: Boolean = false

    init {
        // Camera IDs are resolved at construction, so they are known before startDualCamera or any
        // preview needs them.
        selectCameras()
    }

    /**
     * Returns true only when both a front-facing and a back-facing camera report a hardware level
     * other than LEGACY. A later camera of the same facing overwrites the flag, so with two back
     * cameras the one listed last decides. Any exception while listing returns false.
     */
    private fun checkDualCameraSupport(): Boolean {
        var frontSupported = false
        var rearSupported = false
        try {
            for (cameraId in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                val hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                // A null hardware level is not equal to LEGACY, so such a camera counts as
                // supported.
                val isSupported = hardwareLevel != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY

                if (facing == CameraMetadata.LENS_FACING_FRONT) {
                    frontSupported = isSupported
                    Log.d(tag, "Front camera ($cameraId) hardware level: $hardwareLevel, supported: $isSupported")
                } else if (facing == CameraMetadata.LENS_FACING_BACK) {
                    rearSupported = isSupported
                    Log.d(tag, "Rear camera ($cameraId) hardware level: $hardwareLevel, supported: $isSupported")
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "Error checking camera support", e)
            return false
        }

        // Check for multi-camera streaming support (Android 9+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val frontCharacteristics = cameraManager.getCameraCharacteristics(frontCameraId!!)
                val configs = frontCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                if (configs != null) {
                    // True when the front camera lists any output size for MediaRecorder; combined
                    // with a rear ID being present, it is logged and nothing more.
                    val hasMultiCameraSupport = configs.getOutputSizes(MediaRecorder::class.java)?.isNotEmpty() == true
                    val hasRearCamera = rearCameraId != null
                    val multiCameraSupported = hasMultiCameraSupport && hasRearCamera
                    Log.d(tag, "Device supports multi-camera streaming: $multiCameraSupported")
                }
            } catch (e: Exception) {
                Log.e(tag, "Error checking multi-camera support", e)
            }
        }

        return frontSupported && rearSupported
    }

    /**
     * Picks a size in three tiers, largest area first in each. The first tier is an exact match of
     * the requested size. The second is the largest size whose ratio is within 0.1 of the request.
     * The third is the largest size that fits the view on its limiting side. Example: choices
     * 1920x1080, 1280x720 and 640x480 with a request of 1600x900 (ratio about 1.778). No exact
     * match exists, and both 16:9 sizes pass the ratio filter, so 1920x1080 wins even though
     * 1280x720 is closer in area.
     */
    private fun chooseOptimalSize(choices: Array<Size>, width: Int, height: Int, viewWidth: Int, viewHeight: Int): Size {
        val aspectRatio = width.toFloat() / height
        // Sorting by area descending makes every firstOrNull and first below return the largest
        // qualifying size.
        val sortedChoices = choices.sortedWith(SizeAreaComparator())

        // Prefer the selected resolution if available
        val exactMatch = sortedChoices.firstOrNull { it.width == width && it.height == height }
        if (exactMatch != null) {
            return exactMatch
        }

        // Fallback to a matching aspect ratio
        val closestAspectRatio = sortedChoices.filter {
            val ratio = it.width.toFloat() / it.height
            Math.abs(ratio - aspectRatio) < 0.1
        }

        return if (closestAspectRatio.isNotEmpty()) {
            closestAspectRatio.first()
        } else {
            // Fallback to largest size that fits within view dimensions
            if (aspectRatio > viewWidth.toFloat() / viewHeight) {
                sortedChoices.first { it.width <= viewWidth }
            } else {
                sortedChoices.first { it.height <= viewHeight }
            }
        }
    }

    /**
     * Builds a matrix that maps the camera buffer onto the view, then applies it with
     * setTransform. The buffer rectangle takes previewHeight as its width, so the buffer is
     * treated as turned a quarter relative to the view.
     */
    private fun configureTransform(textureView: TextureView, previewWidth: Int, previewHeight: Int) {
        val viewWidth = textureView.width
        val viewHeight = textureView.height

        // The early return avoids dividing by zero in the scale factors below. This happens before
        // layout, when the view still measures 0.
        if (viewWidth == 0 || viewHeight == 0 || previewWidth == 0 || previewHeight == 0) return

        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, previewHeight.toFloat(), previewWidth.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        // The Surface.ROTATION_* constants are 0 to 3 quarter turns, and the rotation angle below
        // is derived from that number.
        val rotation = textureView.display.rotation
        when (rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
                // Taking the larger ratio scales the preview to cover the whole view, cropping the
                // overflow rather than leaving bars. Upright, the view shows the buffer turned a
                // quarter, so its width meets the preview height.
                val scale = maxOf(viewWidth.toFloat() / previewHeight, viewHeight.toFloat() / previewWidth)
                matrix.postScale(scale, scale, centerX, centerY)
                // ROTATION_0 gives 0 degrees and ROTATION_180 (value 2) gives 180 degrees.
                matrix.postRotate(90f * rotation, centerX, centerY)
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
                // In landscape the view width meets the preview width directly, so width is not
                // swapped here.
                val scale = maxOf(viewWidth.toFloat() / previewWidth, viewHeight.toFloat() / previewHeight)
                matrix.postScale(scale, scale, centerX, centerY)
                // ROTATION_90 (value 1) gives 90*(1-2) = -90 degrees, and ROTATION_270 (value 3)
                // gives 90 degrees.
                matrix.postRotate(90f * (rotation - 2), centerX, centerY)
            }
        }
        textureView.setTransform(matrix)
    }

    /**
     * Chooses an H.264 bit rate in bits per second from the video height alone, by the first band
     * the height falls under. Example: a height of 720 fails the "< 720" band and lands in "<
     * 1080", giving 1,400,000. A height of 1080 or more gives 5,000,000.
     */
    private fun computeBitRate(height: Int): Int {
        return when {
            height < 240 -> {
                600000 // For smaller resolutions like 144p
            }

            height < 360 -> {
                600000 // 240p
            }

            height < 480 -> {
                800000 // 360p
            }

            height < 540 -> {
                800000 // 480p
            }

            height < 720 -> {
                800000 // 540p
            }

            height < 1080 -> {
                1400000 // 720p
            }

            else -> {
                5000000  // For 1080p and above
            }
        }
    }

    /**
     * Opens one camera and starts a session that feeds both its TextureView and its recorder's
     * surface, reporting the outcome through onComplete on the main thread. The size lookup runs
     * on an IO coroutine and the camera is opened on the main thread. The missing-permission,
     * null-SurfaceTexture and missing-map paths return without calling onComplete, so a preview
     * chained after this one never starts.
     */
    private fun startPreview(cameraId: String, textureView: TextureView, isFront: Boolean, onComplete: (Boolean) -> Unit) {
        MainScope().launch(Dispatchers.IO) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.e(tag, "Camera permission not granted")
                return@launch
            }

            val surfaceTexture = textureView.surfaceTexture ?: run {
                Log.e(tag, "SurfaceTexture is null for ${if (isFront) "front" else "rear"} camera")
                return@launch
            }

            // Start background thread, one for both previews
            previewThread = previewThread ?: HandlerThread("CameraPreviewThread").apply {
                start()
            }
            previewHandler = Handler(previewThread!!.looper)

            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: throw RuntimeException("Cannot get available preview sizes")
            val previewSize = chooseOptimalSize(
                map.getOutputSizes(SurfaceTexture::class.java),
                videoWidth,
                videoHeight,
                textureView.width,
                textureView.height
            )
            previewWidth = previewSize.width
            previewHeight = previewSize.height

            // The buffer takes the recording size, while previewSize is used only for the
            // transform and the shared preview fields.
            surfaceTexture.setDefaultBufferSize(videoWidth, videoHeight)
            // The transform touches the view, so it is applied on the main thread.
            withContext(Dispatchers.Main) { configureTransform(textureView, previewSize.width, previewSize.height) }

            val previewSurface = Surface(surfaceTexture)
            // The matching recorder must already be prepared, because its surface becomes a
            // session output. startDualCamera gets this ordering only by waiting 500 ms after
            // prepareRecording, which builds the recorders on another coroutine. Without one the
            // preview fails.
            val recorderSurface = (if (isFront) frontRecorder else rearRecorder)?.surface ?: run {
                Log.e(tag, "No prepared recorder for the ${if (isFront) "front" else "rear"} camera")
                withContext(Dispatchers.Main) { onComplete(false) }
                return@launch
            }
            // The front request uses the record template and the rear one the preview template.
            // Both requests target the preview and recorder surfaces.
            val templateType = if (isFront) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW

            withContext(Dispatchers.Main) {
                try {
                    // openCamera is called on the main thread with a null handler, so the
                    // StateCallback methods run on the main looper.
                    cameraManager.openCamera(
                        cameraId, object : CameraDevice.StateCallback() {
                            override fun onOpened(camera: CameraDevice) {
                                Log.d(tag, "Camera opened: $cameraId")
                                // The device is stored as soon as it opens, before its session is
                                // configured. startRecording's device check can therefore pass
                                // while the session is still being built.
                                if (isFront) frontDevice = camera else rearDevice = camera

                                try {
                                    val requestBuilder = camera.createCaptureRequest(templateType).apply {
                                        addTarget(previewSurface)
                                        addTarget(recorderSurface)
                                    }

                                    // Session callbacks run on the shared preview thread, which is
                                    // why onComplete is posted back to the main looper.
                                    camera.createCaptureSession(
                                        listOf(previewSurface, recorderSurface),
                                        object : CameraCaptureSession.StateCallback() {
                                            override fun onConfigured(session: CameraCaptureSession) {
                                                if (isFront) frontSession = session else rearSession = session
                                                // The repeating request streams frames into the
                                                // recorder surface from this point on. A later
                                                // MediaRecorder.start only begins encoding them.
                                                session.setRepeatingRequest(requestBuilder.build(), null, null)
                                                Log.d(tag, "Camera preview started for ${if (isFront) "front" else "rear"} camera")
                                                Handler(Looper.getMainLooper()).post { onComplete(true) }
                                            }

                                            override fun onConfigureFailed(session: CameraCaptureSession) {
                                                Log.e(tag, "Camera session configuration failed for ${if (isFront) "front" else "rear"} camera")
                                                Handler(Looper.getMainLooper()).post { onComplete(false) }
                                            }
                                        },
                                        previewHandler
                                    )
                                } catch (e: CameraAccessException) {
                                    Log.e(tag, "Error starting preview for ${if (isFront) "front" else "rear"} camera", e)
                                }
                            }

                            override fun onDisconnected(camera: CameraDevice) {
                                Log.d(tag, "Camera disconnected: $cameraId")
                                // Closing the device leaves the stored session field as it was;
                                // only the device field is cleared.
                                camera.close()
                                if (isFront) frontDevice = null else rearDevice = null
                                Handler(Looper.getMainLooper()).post {
                                    notifyDisconnected(onComplete,isFront)
                                }
                            }

                            override fun onError(camera: CameraDevice, error: Int) {
                                Log.e(tag, "Camera error $error for ${if (isFront) "front" else "rear"} camera")
                                camera.close()
                                if (isFront) frontDevice = null else rearDevice = null
                                Handler(Looper.getMainLooper()).post {
                                    notifyError(onComplete,error,isFront)
                                }
                            }
                        }, null
                    )
                } catch (e: CameraAccessException) {
                    Log.e(tag, "Failed to open camera $cameraId", e)
                    Handler(Looper.getMainLooper()).post {
                        reportOpenFailure(cameraId)
                    }
                } catch (e: IllegalArgumentException) {
                    Log.e(tag, "Invalid camera ID: $cameraId", e)
                    Handler(Looper.getMainLooper()).post {
                        reportInvalidCameraId(cameraId)
                    }
                } catch (e: SecurityException) {
                    Log.e(tag, "No camera permission", e)
                    Handler(Looper.getMainLooper()).post {
                        reportNoPermission()
                    }
                }
            }
        }
    }

    private fun reportOpenFailure(cameraId: String) {
        callback?.send(errorEventName, "Failed to open camera $cameraId")
    }

    private fun reportInvalidCameraId(cameraId: String) {
        callback?.send(errorEventName, "Invalid camera ID: $cameraId")
    }

    private fun reportNoPermission() {
        callback?.send(errorEventName, "No camera permission")
    }

    private fun notifyDisconnected(onComplete: (Boolean) -> Unit, isFront: Boolean) {
        // onComplete(false) makes the start*Preview caller send its own "Failed to open" event, so
        // a disconnect yields two onError events.
        onComplete(false)
        callback?.send(errorEventName, "on disconnect camera ${isFront}")
    }

    private fun notifyError(onComplete: (Boolean) -> Unit, error: Int, isFront: Boolean) {
        // Like notifyDisconnected, this sends two events per device error: the caller's failure
        // event and this one.
        onComplete(false)
        callback?.send(errorEventName, "on disconnect Camera error $error for ${if (isFront) "front" else "rear"} camera")
    }

    /**
     * Builds and prepares both recorders on the caller's thread. If that fails, both are released
     * and the exception reaches prepareRecording.
     */
    private fun prepareRecorders() {
        try {
            // The Context constructor is used from API 31 (S); older releases only have the
            // no-argument one.
            frontRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }
            rearRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }
            // MediaRecorder requires this order: sources, then output format, then encoders and
            // their settings, then the output file, and prepare last. Setting a source after the
            // format throws IllegalStateException, which lands in the catch below.
            frontRecorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // Mono AAC at 44,100 Hz and 128,000 bit/s. The front file is the only one with
                // audio.
                setAudioChannels(1)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setVideoSize(
                    videoWidth, videoHeight
                )
                setVideoFrameRate(30)
                // Example: a videoHeight of 1080 gives 5,000,000 bit/s from computeBitRate.
                setVideoEncodingBitRate(computeBitRate(videoHeight))
                setOutputFile(frontOutputPath)
                // The orientation hint only writes rotation metadata into the MP4: 270 degrees for
                // the front file and 90 for the rear. The frames themselves are not turned.
                setOrientationHint(270)
                prepare()
            }
            // The rear recorder has no audio source, so its file holds video only, and only the
            // front recorder opens the microphone.
            rearRecorder?.apply {
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setVideoSize(videoWidth, videoHeight)
                setVideoFrameRate(30)
                setVideoEncodingBitRate(computeBitRate(videoHeight))
                setOutputFile(rearOutputPath)
                setOrientationHint(90)
                prepare()
            }

            Log.d(tag, "Audio recorder prepared successfully with output file: $audioOutputPath")
        } catch (e: Exception) {
            Log.e(tag, "Failed to setup audio recording", e)
            e.printStackTrace()
            // Both recorders are released and nulled so that no half-prepared recorder stays
            // behind. The rethrow lets prepareRecording mark preparation as failed and skip
            // onPreviewReady.
            frontRecorder?.release()
            frontRecorder = null
            rearRecorder?.release()
            rearRecorder = null
            audioOutputPath = null
            throw e
        }

    }

    private fun startFrontPreview(onSuccess: () -> Unit) {
        // When the surface already exists the preview starts now. Otherwise a listener starts it
        // once the surface appears. That listener replaces any listener set earlier on this view.
        if (frontTextureView.isAvailable) {
            frontTextureView.surfaceTexture?.setDefaultBufferSize(videoWidth, videoHeight)
            startPreview(frontCameraId!!, frontTextureView, true) { isFrontStarted ->
                if (isFrontStarted) {
                    onSuccess()
                } else {
                    callback?.send(errorEventName, "Failed to open front camera")
                    Log.e(tag, "Failed to open front camera")
                }
            }
        } else {
            frontTextureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    surface.setDefaultBufferSize(videoWidth, videoHeight)
                    startPreview(frontCameraId!!, frontTextureView, true) { isFrontStarted ->
                        if (isFrontStarted) {
                            onSuccess()
                        } else {
                            Log.e(tag, "Failed to open front camera")
                            callback?.send(errorEventName, "Failed to open front camera in listener")
                        }
                    }
                }

                // Returning true lets the TextureView release the SurfaceTexture itself when it is
                // destroyed.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                    // A resize reapplies the transform with the shared preview size, once a
                    // preview has set it.
                    viewWidth = width
                    viewHeight = height
                    if (previewWidth > 0 && previewHeight > 0) {
                        configureTransform(frontTextureView, previewWidth, previewHeight)
                    }
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            }
        }
    }

    private fun startRearPreview(onSuccess: () -> Unit) {
        // Mirrors startFrontPreview for the rear camera and its own texture view.
        if (rearTextureView.isAvailable) {
            rearTextureView.surfaceTexture?.setDefaultBufferSize(videoWidth, videoHeight)
            startPreview(rearCameraId!!, rearTextureView, false) { isRearStarted ->
                if (isRearStarted) {
                    onSuccess()
                } else {
                    Log.e(tag, "Failed to open rear camera")
                    callback?.send(errorEventName, "Failed to open rear camera")
                }
            }
        } else {
            rearTextureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    surface.setDefaultBufferSize(videoWidth, videoHeight)
                    startPreview(rearCameraId!!, rearTextureView, false) { isRearStarted ->
                        if (isRearStarted) {
                            onSuccess()
                        } else {
                            Log.e(tag, "Failed to open rear camera")
                            callback?.send(errorEventName, "Failed to open rear camera in listener")
                        }
                    }
                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                    viewWidth = width
                    viewHeight = height
                    if (previewWidth > 0 && previewHeight > 0) {
                        configureTransform(rearTextureView, previewWidth, previewHeight)
                    }
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            }
        }
    }

    private fun scheduleFrontPreview() {
        // The second camera opens 500 ms after the first camera's session is configured, posted on
        // the main looper.
        Handler(Looper.getMainLooper()).postDelayed({
            startFrontAsSecondPreview()
        }, 500)
    }

    private fun startFrontAsSecondPreview() {
        startFrontPreview {
            // The success of the second preview is reported under the error event name.
            callback?.send(errorEventName, "Second camera setup successful")
        }
    }

    private fun startRearThenFrontPreview() {
        // This order is used when the rear camera reports the FULL hardware level: rear first,
        // then front.
        startRearPreview {
            scheduleFrontPreview()
        }
    }

    private fun scheduleRearPreview() {
        Handler(Looper.getMainLooper()).postDelayed({
            startRearPreview {
                callback?.send(errorEventName, "Second camera setup successful")
            }
        }, 500)
    }

    private fun startFrontThenRearPreview() {
        // This order is used for any other rear hardware level: front first, then rear after the
        // same 500 ms gap.
        startFrontPreview {
            scheduleRearPreview()
        }
    }

    /**
     * Builds a preview-only session with continuous-picture autofocus and auto-exposure, and
     * stores it as the front or rear session. stopRecording uses it to replace the sessions whose
     * outputs included the released recorder surfaces. With a null handler, the callbacks run on
     * the looper of the calling thread.
     */
    private fun createPreviewSession(device: CameraDevice, surface: Surface, isFront: Boolean) {
        device.createCaptureSession(
            listOf(surface),
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    val requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                        addTarget(surface)
                        set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                    }
                    session.setRepeatingRequest(requestBuilder.build(), null, null)
                    if (isFront) frontSession = session else rearSession = session
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Log.e(tag, "Failed to configure preview session for ${if (isFront) "front" else "rear"} camera")
                }
            },
            null
        )
    }

    /**
     * Returns true only on API 28 or newer when some camera reports the FULL or LEVEL_3 hardware
     * level and at least two camera IDs are listed. The two IDs need not be one front and one rear
     * camera. The first qualifying ID is reported as an event, and any exception yields false.
     */
    fun hasAdvancedCamera(context: Context): Boolean {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        return try {
            var hasAdvanced = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val cameraIds = cameraManager.cameraIdList
                for (id in cameraIds) {
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    val level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                    if (level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                        level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3
                    ) {
                        hasAdvanced = true
                        callback?.send(errorEventName, "Advanced camera found: $id")
                        break
                    }
                }
                hasAdvanced && cameraIds.size >= 2 // Need at least 2 cameras
            } else {
                false // Fallback for devices below Android 9
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * stopRecording runs first and nulls both recorders, so in the usual case the recorder blocks
     * below find null and do nothing. Sessions are closed before their devices, and the threads
     * are quit last. Each group has its own try, so one failure does not skip the rest.
     */
    fun dispose() {
        Log.d(tag, "Disposing DualCameraRecorder")
        try {
            stopRecording {
                Log.e(tag, "Recording start error $it", null)
            }
        } catch (e: Exception) {
            // Ignore errors during stopRecording in dispose
        }
        try {
            try {
                frontRecorder?.apply {
                    stop()
                    reset()
                    release()
                }
                frontRecorder = null
                Log.d(tag, "Audio recording stopped")
            } catch (e: Exception) {
                Log.e(tag, "Error stopping audio recorder", e)
            }
            try {
                rearRecorder?.apply {
                    stop()
                    reset()
                    release()
                }
                rearRecorder = null
                Log.d(tag, "Audio recording stopped")
            } catch (e: Exception) {
                Log.e(tag, "Error stopping audio recorder", e)
            }
            try {
                frontSession?.close()
                rearSession?.close()
                frontSession = null
                rearSession = null
            } catch (e: Exception) {
                Log.e(tag, "Error closing camera sessions", e)
            }
            try {
                frontDevice?.close()
                rearDevice?.close()
                frontDevice = null
                rearDevice = null
            } catch (e: Exception) {
                Log.e(tag, "Error closing camera devices", e)
            }
        } catch (e: Exception) {
            Log.e(tag, "Error disposing DualCameraRecorder", e)
        }
        audioThread?.quitSafely()
        audioThread = null
        audioHandler = null
        previewThread?.quitSafely()
        previewThread = null
        previewHandler = null
        Log.d(tag, "HandlerThread stopped safely")

    }

    // Function to get the hardware level of a given camera ID
    fun getHardwareLevel(context: Context, cameraId: String): Int? {
        // getCameraCharacteristics throws IllegalArgumentException for an unknown ID, which is not
        // caught here.
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        return characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
    }

    // Checking concurrent streaming support
    fun hasConcurrentStreaming(context: Context): Boolean {
        val packageManager = context.packageManager
        // Reports whether the package manager declares FEATURE_CAMERA_CONCURRENT; startDualCamera
        // only sends the result as an event.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_CONCURRENT)
    }

    /**
     * Returns at once and does the work on a new IO coroutine. Both recorders and the
     * onPreviewReady event come later.
     */
    fun prepareRecording(frontPath: String?, rearPath: String?) {
        Log.d(tag, "Prepare recording called")
        CoroutineScope(Dispatchers.IO).launch {
            // Caller paths are used only when both are given. If either is null, both files go
            // under the app's external Movies directory in a DualCamera folder, each named with
            // its own millisecond timestamp.
            if (frontPath != null && rearPath != null) {
                frontOutputPath = frontPath
                rearOutputPath = rearPath
            } else {
                val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                val outputDir = File(externalDir, "DualCamera")
                if (!outputDir.exists()) {
                    outputDir.mkdirs()
                }
                frontOutputPath = File(outputDir, "front_camera_${System.currentTimeMillis()}.mp4").absolutePath
                rearOutputPath = File(outputDir, "rear_camera_${System.currentTimeMillis()}.mp4").absolutePath
            }
            // Ensure output directory exists
            File(frontOutputPath).parentFile?.mkdirs()
            File(rearOutputPath).parentFile?.mkdirs()

            try {
                Log.d(tag, "Inside thread")
                prepareRecorders()
                Log.d(tag, "started setuprecording audio")
                // Set once prepareRecorders has built and prepared both recorders.
                recordingPrepared = true
                withContext(Dispatchers.Main) {
                    Log.d(tag, "preview ready called")
                    // onPreviewReady carries a null payload and is sent from the main thread only
                    // after both recorders are prepared.
                    callback?.send("onPreviewReady", null)
                }
                Log.d(tag, "Recording components prepared and ready")
            } catch (e: Exception) {
                Log.e(tag, "Failed to prepare recording", e)
                recordingPrepared = false
            }
        }
    }

    // Picks the first front and rear camera, logging whether each is a logical multi-camera
    private fun selectCameras() {
        try {
            for (cameraId in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                val availableCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                val isLogicalMultiCamera = availableCapabilities?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) ?: false

                when {
                    // The first ID listed for each facing wins; external cameras match neither
                    // branch and are ignored.
                    lensFacing == CameraCharacteristics.LENS_FACING_FRONT && frontCameraId == null -> {
                        frontCameraId = cameraId
                        Log.d("CameraSelector", "Front camera selected: $cameraId (Logical: $isLogicalMultiCamera)")
                    }
                    lensFacing == CameraCharacteristics.LENS_FACING_BACK && rearCameraId == null -> {
                        rearCameraId = cameraId
                        Log.d("CameraSelector", "Rear camera selected: $cameraId (Logical: $isLogicalMultiCamera)")
                    }
                }
            }
        } catch (e: CameraAccessException) {
            Log.e("CameraSelector", "Error accessing camera: ${e.message}")
        } catch (e: Exception) {
            Log.e("CameraSelector", "Unexpected error: ${e.message}")
        }
    }

    /**
     * Runs on the caller's thread up to the delayed post. Status, including support, goes out as
     * onError events. When support is missing it returns before anything is prepared. If either
     * hardware level is null, it returns silently without preparing or opening a camera.
     */
    fun startDualCamera(frontPath: String?, rearPath: String?) {
        val isSupported = checkDualCameraSupport()
        Log.d(tag, "Dual camera support: $isSupported")
        val advancedCamera = hasAdvancedCamera(context)
        val isConcurrentStreamingSupported = hasConcurrentStreaming(context)
        callback?.send(errorEventName, "Concurrent Streaming Support $isConcurrentStreamingSupported")

        if (!isSupported) {
            callback?.send(errorEventName, "dual camera not supported for this device")
            Log.e(tag, "Dual camera not supported on this device")
            return
        }
        callback?.send(errorEventName, "dual camera supported for this device")
        // Hardware levels of the selected front and rear cameras
        val frontHardwareLevel = getHardwareLevel(context, frontCameraId!!)
        val rearHardwareLevel = getHardwareLevel(context, rearCameraId!!)

        if (frontHardwareLevel != null) {
            if (rearHardwareLevel != null) {
                Log.d(tag, "Front Camera Hardware Level: $frontHardwareLevel")
                Log.d(tag, "Rear Camera Hardware Level: $rearHardwareLevel")
                // Recorder preparation starts here on IO, and the preview start is posted 500 ms
                // later on the main looper.
                prepareRecording(frontPath, rearPath)
                Handler(Looper.getMainLooper()).postDelayed({
                    // Example: with a FULL rear camera, the rear preview opens first and the front
                    // preview opens 500 ms after the rear session is configured.
                    if (rearHardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                        // Full hardware level: start the rear preview first, then the front preview
                        startRearThenFrontPreview()
                    }
                    else {
                        // Otherwise, start the front preview first, then the rear preview
                        startFrontThenRearPreview()
                    }
                }, 500)

            }
        }
    }

    /**
     * Stores the callback, then checks that both devices are open before starting the front
     * recorder and then the rear one, all on an IO dispatcher. Every result string reaches the
     * caller on the main thread. A null recorder is skipped silently, and success is still
     * reported.
     */
    suspend fun startRecording(onRecordingStarted: (Any?) -> Unit) {
        withContext(Dispatchers.IO) {
            this@DualCameraRecorder.recordingCallback = onRecordingStarted
            Log.d(tag, "Started recording: ${java.time.LocalDateTime.now()}")
            if (frontDevice == null || rearDevice == null) {
                Log.e(tag, "Cannot start recording, cameras not initialized")
                withContext(Dispatchers.Main) {
                    recordingCallback?.invoke("Error: Cameras not initialized properly")
                    callback?.send(errorEventName, "Cameras not initialized properly")
                }
                return@withContext
            }
            try {
                // If the rear start throws after the front recorder has started, the catch below
                // still tears down both recorders through stopRecording.
                frontRecorder?.start()
                rearRecorder?.start()

                withContext(Dispatchers.Main) {
                    recordingCallback?.invoke("Recording started successfully")
                }
                Log.d(tag, "Started recording completed: ${java.time.LocalDateTime.now()}")
            } catch (e: Exception) {
                Log.e(tag, "Recording start error", e)
                // withContext waits for this child, so the cleanup finishes before startRecording
                // returns. It runs on the main thread, whose looper the new preview sessions need.
                launch(Dispatchers.Main) { stopRecording { Log.e(tag, "Recording start error $it", null) } }
                withContext(Dispatchers.Main) {
                    onRecordingStarted("Error: ${e.message}")
                }

            }
        }
    }

    /**
     * Runs synchronously on the caller's thread and returns the front path captured on entry. It
     * releases both recorders, stops the repeating requests, and blocks for 200 ms. It then quits
     * the preview thread, rebuilds preview-only sessions on the still-open devices, and clears the
     * callback. onRecordingStopped is called on both the normal and the error path.
     */
    fun stopRecording(onRecordingStopped: (String) -> Unit) {
        val videoPathToReturn = frontOutputPath
        try {
            Log.d(tag, "Stopping recording")
            try {
                // Each recorder is stopped in its own try, so a failure in one does not skip the
                // other. MediaRecorder.stop throws if no data was recorded or recording never
                // started, and the recorder is still reset and released.
                frontRecorder?.apply {
                    try { stop() } catch (e: RuntimeException) { Log.e(tag, "Error stopping front recorder", e) }
                    reset()
                    release()
                }
                frontRecorder = null
                Log.d(tag, "Audio recording stopped")
            } catch (e: Exception) {
                Log.e(tag, "Error stopping audio recorder", e)
            }
            try {
                rearRecorder?.apply {
                    try { stop() } catch (e: RuntimeException) { Log.e(tag, "Error stopping rear recorder", e) }
                    reset()
                    release()
                }
                rearRecorder = null
                Log.d(tag, "Audio recording stopped")
            } catch (e: Exception) {
                Log.e(tag, "Error stopping audio recorder", e)
            }
            // Stop repeating requests
            try {
                frontSession?.stopRepeating()
                rearSession?.stopRepeating()
                Log.d(tag, "Camera sessions stopped repeating")
                // The calling thread blocks for 200 ms after stopRepeating, before the sessions
                // are replaced.
                Thread.sleep(200)
            } catch (e: Exception) {
                Log.e(tag, "Error stopping camera sessions", e)
            }
            // Shutdown thread
            executor.shutdown()
            audioThread?.quitSafely()
            audioThread = null
            audioHandler = null
            previewThread?.quitSafely()
            // Nulling the field lets a later startPreview create a fresh preview thread.
            previewThread = null
            previewHandler = null
            Log.d(tag, "HandlerThread stopped safely")
            // Create new capture requests without recorder targets
            try {
                // A new preview-only session is built only when the device is still open and its
                // TextureView has a surface. Creating it replaces the session that still targeted
                // the released recorder surface.
                frontDevice?.let { device ->
                    if (frontTextureView.isAvailable) {
                        val previewSurface = Surface(frontTextureView.surfaceTexture)
                        createPreviewSession(device, previewSurface, true)
                    }
                }
                rearDevice?.let { device ->
                    if (rearTextureView.isAvailable) {
                        val previewSurface = Surface(rearTextureView.surfaceTexture)
                        createPreviewSession(device, previewSurface, false)
                    }
                }
            } catch (e: Exception) {
                Log.e(tag, "Error resetting preview", e)
            }
            // Clear the callback
            recordingCallback = null
            // Return the saved front video path
            onRecordingStopped(videoPathToReturn)
            Log.d(tag, "Recording stopped, front video with audio saved at: $frontOutputPath")
            Log.d(tag, "Rear video saved at: $rearOutputPath")
        } catch (e: Exception) {
            Log.e(tag, "Error stopping recording", e)
            recordingCallback = null
            onRecordingStopped(videoPathToReturn)
        }

    }

    /**
     * Sorts sizes from largest to smallest area by width times height. Example: 1920x1080
     * (2,073,600) sorts before 1280x720 (921,600).
     */
    private class SizeAreaComparator : Comparator<Size> {
        override fun compare(lhs: Size, rhs: Size): Int {
            return (rhs.width * rhs.height).compareTo(lhs.width * lhs.height) // Descending
        }
    }
}
