/*
 * Stand-in for the camera's still capture, a device function that Robolectric's shadows lack:
 * there a capture delivers nothing to an ImageReader, and a JPEG image's planes cannot be read.
 * With these shadows a capture aimed at an ImageReader's surface encodes a frame of the reader's
 * size as JPEG, hands it to the reader as its next image (the bytes are that image's single
 * plane) and fires the reader's listener, as the camera would. Named in the README; tests add it
 * with @Config(shadows = {StillCapture.Session.class, StillCapture.JpegImage.class}).
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

public final class StillCapture {
    private static final Map<ImageReader, Queue<byte[]>> frames = new HashMap<>();
    /** The last still capture request, as the camera got it. */
    public static volatile CaptureRequest lastRequest;

    private StillCapture() {
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) throws CameraAccessException {
            lastRequest = request;
            for (Surface surface : request.getTargets()) {
                if (!surface.getClass().getSimpleName().equals("FakeSurface")) {
                    continue;
                }
                // The surface that Robolectric gives an ImageReader belongs to the reader's shadow.
                ImageReader reader = ReflectionHelpers.getField(
                        ReflectionHelpers.getField(surface, "this$0"), "imageReader");
                Bitmap frame = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.GRAY);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                synchronized (frames) {
                    frames.computeIfAbsent(reader, r -> new ArrayDeque<>()).add(jpeg.toByteArray());
                }
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
            return super.capture(request, callback, handler);
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;

        @Implementation
        protected @ClassName("android.media.ImageReader$SurfaceImage$SurfacePlane[]") Object nativeCreatePlanes(
                int numPlanes, int format, long usage) throws ReflectiveOperationException {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            byte[] bytes;
            synchronized (frames) {
                bytes = frames.get(reader).poll();
            }
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = planeClass.getDeclaredConstructor(
                    image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, plane.newInstance(image, 0, 0, ByteBuffer.wrap(bytes)));
            return planes;
        }
    }
}
