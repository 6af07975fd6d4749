/*
 * Serves the video_info method channel. getVideoResolution returns the short side of the video
 * snapped to a standard height, and getVideoAspectRatio returns the display width-to-height ratio.
 * Both calls first require the path argument to name an existing local file. Both then read the
 * first video track's MediaFormat through readVideoFormat, which opens a fresh MediaExtractor and
 * releases it on each call. Any exception from either computation becomes a VIDEO_ERROR carrying
 * the exception message.
 */
package app.camera;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;

public final class VideoInfoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private final Context context;

    private MethodChannel channel;

    public VideoInfoPlugin(Context context) {
        this.context = context;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(
                binding.getBinaryMessenger(),
                "video_info"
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
            case "getVideoResolution": {
                String path = call.argument("path");
                // Only a filesystem path passes this check; a null or nonexistent path is rejected
                // before any extractor is opened.
                if (path == null || !new File(path).exists()) {
                    result.error("INVALID_PATH", "Video path invalid", null);
                    return;
                }
                try {
                    // With no video track the short side is 0, and roundToStandardResolution maps
                    // 0 to 240, so the caller still gets a success value.
                    int resolution = computeResolution(path);
                    result.success(resolution);
                } catch (Exception e) {
                    result.error("VIDEO_ERROR", e.getMessage(), null);
                }
                break;
            }
            case "getVideoAspectRatio": {
                String path = call.argument("path");
                if (path == null || !new File(path).exists()) {
                    result.error("INVALID_PATH", "Video path invalid", null);
                    return;
                }
                try {
                    double aspectRatio = computeAspectRatio(path);
                    result.success(aspectRatio);
                } catch (Exception e) {
                    result.error("VIDEO_ERROR", e.getMessage(), null);
                }
                break;
            }
            default:
                result.notImplemented();
        }
    }

    /**
     * The format of the file's first video track, or null when it has none. The extractor is
     * released on every path.
     */
    private MediaFormat readVideoFormat(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            int trackCount = extractor.getTrackCount();

            // Audio and other tracks are skipped; the first track whose MIME type starts with
            // video/ wins.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    return format;
                }
            }
            return null;
        } finally {
            extractor.release();
        }
    }

    /**
     * Uses the smaller of width and height, so 1920x1080 and 1080x1920 both map to 1080.
     */
    private int computeResolution(String path) throws IOException {
        int originalWidth = 0;
        int originalHeight = 0;

        MediaFormat format = readVideoFormat(path);
        if (format != null) {
            originalWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            originalHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        int shortSide = Math.min(originalWidth, originalHeight);
        return roundToStandardResolution(shortSide);
    }


    // Snaps the short side to a standard resolution, stepping down one level
    // when the next standard is more than 25% larger.
    private int roundToStandardResolution(int value) {
        int[] standards = {240, 360, 480, 720, 1080};

        for (int i = 0; i < standards.length; i++) {
            int current = standards[i];

            // The first standard at or above the value is chosen, unless it is over 25% larger.
            // For example, 700 gives 720 (ratio ≈ 1.03), while 500 reaches 720 with ratio 1.44 and
            // drops to 480.
            if (value <= current) {
                float ratio = (float) current / value;

                // The i > 0 guard keeps 240 for very small values. That includes 0, where float
                // division gives infinity instead of throwing.
                if (ratio > 1.25F && i > 0) {
                    return standards[i - 1];
                }

                return current;
            }
        }

        // Anything above 1080, such as a 2160 short side, is capped at 1080.
        return 1080;
    }

    private double computeAspectRatio(String path) throws IOException {
        int originalWidth = 0;
        int originalHeight = 0;

        int rotation = 0;

        MediaFormat format = readVideoFormat(path);
        if (format != null) {
            originalWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            originalHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                rotation = format.getInteger(MediaFormat.KEY_ROTATION);
            }
        }

        // With no video track, or a zero dimension, the method returns 0 instead of dividing, and
        // the call reports 0.0 as a success.
        if (originalWidth == 0 || originalHeight == 0) return 0;

        // A 1920x1080 track with KEY_ROTATION 90 gives 1080/1920 = 0.5625. Other rotation values
        // leave the sides as stored.
        boolean isRotated = rotation == 90 || rotation == 270;
        int displayWidth = isRotated ? originalHeight : originalWidth;
        int displayHeight = isRotated ? originalWidth : originalHeight;

        return (double) displayWidth / displayHeight;
    }
}
