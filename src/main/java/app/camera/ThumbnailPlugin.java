/*
 * Serves the video_thumbnailer method channel with two calls. One grabs a video frame with
 * MediaMetadataRetriever and writes it as a PNG into the app cache, returning its absolute path.
 * The other reads width, height and rotation metadata to return the display aspect ratio.
 * onMethodCall validates the video path, delegates to saveVideoFrame or readAspectRatio, and turns
 * a null result into a channel error. Each helper creates its own retriever and releases it in a
 * finally block. The channel is only created in onAttachedToEngine, so that must run before
 * onDetachedFromEngine.
 */
package app.camera;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.text.StringsKt;

/**
 * VideoThumbnailerPlugin (Vanilla Flutter Plugin) para extrair thumbnail de vídeo
 * no Android sem FFmpegKit, usando MediaMetadataRetriever.
 */
public final class ThumbnailPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Supplies the cache directory for thumbnails and the resolver context for readAspectRatio's
     * Uri data source.
     */
    private final Context context;
    private MethodChannel channel;

    public ThumbnailPlugin(Context context) {
        this.context = context;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(
                binding.getBinaryMessenger(),
                "video_thumbnailer"
        );
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "generateThumbnail":
                // Extrai argumentos enviados do Dart
                String videoPath = call.argument("videoPath");
                Integer timeMs = call.argument("timeMs");
                // A missing time means the sync frame nearest the start of the video.
                if (timeMs == null) timeMs = 0;
                String fileName = call.argument("fileName");
                if (fileName == null) {
                    // The default name comes from the current epoch milliseconds, e.g.
                    // thumb_1700000000000.png. A caller-given name that already exists in the
                    // cache is overwritten, because FileOutputStream truncates the file.
                    fileName = "thumb_" + System.currentTimeMillis() + ".png";
                }

                // Valida o videoPath
                if (videoPath == null || videoPath.isEmpty()) {
                    result.error("INVALID_ARGUMENTS", "videoPath is null or empty", null);
                    return;
                }

                try {
                    // Gera o thumbnail salvando no cache
                    String thumbPath = saveVideoFrame(videoPath, timeMs, fileName);
                    // saveVideoFrame catches its own exceptions and returns null, so a missing
                    // frame or a failed write usually ends up in this branch rather than in the
                    // catch below.
                    if (thumbPath != null) {
                        result.success(thumbPath);
                    } else {
                        result.error("THUMBNAIL_ERROR", "Failed to create thumbnail", null);
                    }
                } catch (Exception e) {
                    Log.e("VideoThumbnailerPlugin", "Error generating thumbnail", e);
                    result.error("EXCEPTION", e.getLocalizedMessage(), null);
                }
                break;
            case "getVideoAspectRatio":
                String path = call.argument("videoPath");
                if (path == null || path.isEmpty()) {
                    result.error("INVALID_ARGUMENTS", "videoPath is null or empty", null);
                    return;
                }
                try {
                    Double aspectRatio = readAspectRatio(path);
                    if (aspectRatio != null) {
                        result.success(aspectRatio);
                    } else {
                        result.error("VIDEO_ERROR", "Failed to get aspectRatio", null);
                    }
                }catch (Exception e) {
                    Log.e("VIDEO_ERROR", "Failed to get aspectRatio", e);
                    result.error("EXCEPTION", e.getLocalizedMessage(), null);
                }
                break;

            default:
                result.notImplemented();
        }
    }

    /**
     * Extrai um frame do vídeo em 'timeMs' milissegundos, salva como PNG com o nome 'fileName' no diretório de cache.
     */
    private String saveVideoFrame(String videoPath, long timeMs, String fileName) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Verifica se a string começa com "file://" e remove o prefixo
            String sourceString = videoPath.startsWith("file://") ? videoPath.replaceFirst("^file://", "") : videoPath;
            retriever.setDataSource(sourceString);

            // MediaMetadataRetriever usa microsegundos
            Bitmap frame = retriever.getFrameAtTime(timeMs * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // A null frame, for instance with no video track, falls through to the final return
            // null.
            if (frame != null) {
                // Salva o bitmap no cache
                File cacheDir = context.getCacheDir();
                File thumbFile = new File(cacheDir, fileName);

                try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                    // PNG is lossless, so Bitmap ignores the quality value of 100. The IOException
                    // thrown here is caught below, and the caller then sees null.
                    if (!frame.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        throw new IOException("Failed to write the frame to " + thumbFile);
                    }
                }

                return thumbFile.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e("VideoThumbnailerPlugin", "Failed to extract frame", e);
        } finally {
            // Runs on every path, including the successful early return with the file path.
            retriever.release();
        }
        return null;
    }


    /**
     * Gives width divided by height as shown on screen. It returns null when width or height is
     * missing, non-numeric or not positive, or when the retriever throws.
     */
    public Double readAspectRatio(String videoPath) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(context, Uri.parse(videoPath));

            Integer width = null;
            Integer height = null;
            int rotation = 0;

            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // toIntOrNull yields null for non-numeric text instead of throwing, so bad metadata
            // leads to a null result rather than an exception.
            if (widthStr != null) width = StringsKt.toIntOrNull(widthStr);

            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (heightStr != null) height = StringsKt.toIntOrNull(heightStr);

            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Missing or unparsable rotation keeps the default of 0, so the stored orientation is
            // used as is.
            if (rotationStr != null) {
                Integer parsedRotation = StringsKt.toIntOrNull(rotationStr);
                if (parsedRotation != null) {
                    rotation = parsedRotation;
                }
            }

            if (width != null && height != null && width > 0 && height > 0) {
                // A 1920x1080 video with rotation 90 swaps its sides and gives 1080/1920 = 0.5625.
                // Rotation 180 keeps 1920/1080 ≈ 1.778.
                boolean isRotated = rotation == 90 || rotation == 270;

                int displayWidth = isRotated ? height : width;
                int displayHeight = isRotated ? width : height;

                return (double) displayWidth / displayHeight;
            }

        } catch (Exception e) {
            // Errors are only printed, and control falls through to return null.
            e.printStackTrace();
        } finally {
            retriever.release();
        }

        return null;
    }
}
