/*
 * Joins the app's native side to the Flutter engine when Android starts the activity. Four plugins
 * and the device_stats handler get their channels, and three platform view types are registered. A
 * dual_camera_plugin channel drives one DualCameraRecorder. The front and rear TextureViews are
 * created once and shared by the view factories and the recorder, and the recorder reports back to
 * Dart over the same channel that drives it.
 */
package app

import android.view.TextureView
import app.camera.CameraSelector
import app.camera.DeviceStatsHandler
import app.camera.DualCameraRecorder
import app.camera.TextureViewFactory
import app.camera.ThumbnailPlugin
import app.camera.VideoCompressorPlugin
import app.camera.VideoInfoPlugin
import app.camera.VideoRecorderPlugin
import app.vap.VapPlatformViewFactory
import events.EventSink
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The activity that Android starts. It joins the plugins, the handlers and the platform views to
 * the Flutter engine.
 */
class MainActivity : FlutterActivity() {
    /**
     * Set only by startDualCamera; the startRecording, stopRecording and dispose branches read it
     * with !!, so Dart must call startDualCamera first.
     */
    private var dualCameraRecorder: DualCameraRecorder? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        flutterEngine.plugins.add(VideoRecorderPlugin())
        flutterEngine.plugins.add(VideoCompressorPlugin())
        flutterEngine.plugins.add(ThumbnailPlugin(applicationContext))
        flutterEngine.plugins.add(VideoInfoPlugin(applicationContext))
        MethodChannel(messenger, "device_stats").setMethodCallHandler(DeviceStatsHandler(applicationContext))

        val registry = flutterEngine.platformViewsController.registry
        registry.registerViewFactory("vap_player_view", VapPlatformViewFactory(flutterEngine))
        // These same two views go both to the view factories below and to every DualCameraRecorder
        // that startDualCamera builds.
        val frontView = TextureView(this)
        val rearView = TextureView(this)
        registry.registerViewFactory("front_camera_view", TextureViewFactory(frontView))
        registry.registerViewFactory("rear_camera_view", TextureViewFactory(rearView))

        val channel = MethodChannel(messenger, "dual_camera_plugin")
        // Recorder events reach Dart as calls on dual_camera_plugin itself, with the event name as
        // the method and its data as the arguments.
        val sink = object : EventSink {
            override fun send(event: String, data: Any?) = channel.invokeMethod(event, data)
        }
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "startDualCamera" -> {
                    dualCameraRecorder = DualCameraRecorder(
                        this, frontView, rearView, call.argument<Int>("width")!!, call.argument<Int>("height")!!, sink
                    ).apply { startDualCamera(call.argument("frontPath"), call.argument("rearPath")) }
                    // Replies at once, before the cameras open; how the start goes is reported
                    // later through sink events.
                    result.success(null)
                }
                "startRecording" -> MainScope().launch {
                    dualCameraRecorder!!.startRecording { result.success(it) }
                }
                "stopRecording" -> dualCameraRecorder!!.stopRecording { result.success(it) }
                "dispose" -> {
                    dualCameraRecorder!!.dispose()
                    result.success(null)
                }
                "shouldUseLegacyCamera" -> result.success(CameraSelector(this, channel).shouldUseLegacyCamera())
                else -> result.notImplemented()
            }
        }
    }
}
