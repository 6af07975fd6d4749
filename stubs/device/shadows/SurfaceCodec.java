/*
 * Stand-in for the phone's surface path between a video decoder and a video encoder, a device
 * function that Robolectric's codec shadow lacks: there createInputSurface() gives null, and an
 * encoder fed through a surface never emits output or END_OF_STREAM. With this shadow an encoder's
 * input surface exists; a decoder configured with it passes each frame that it releases with
 * render=true on to the encoder as input; and signalEndOfInputStream makes the encoder end its
 * output with END_OF_STREAM, as the hardware codec does. Everything else stays Robolectric's
 * codec. Named in the README; tests add it with @Config(shadows = SurfaceCodec.class).
 */
package shadows;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.os.IHwBinder;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class SurfaceCodec extends ShadowMediaCodec {
    private static final Map<Surface, SurfaceCodec> encodersByInputSurface = new ConcurrentHashMap<>();

    private Surface outputSurface;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        encodersByInputSurface.put(surface, this);
        return surface;
    }

    @Implementation
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            IHwBinder descramblerBinder, int flags) {
        outputSurface = surface;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        SurfaceCodec encoder = render && outputSurface != null ? encodersByInputSurface.get(outputSurface) : null;
        if (encoder != null) {
            MediaCodec.BufferInfo info = ((MediaCodec.BufferInfo[]) ReflectionHelpers.getField(this, "outputBufferInfos"))[index];
            if (info.size > 0) {
                encoder.queueInput(getBuffer(false, index), info.presentationTimeUs, 0);
            }
        }
        super.releaseOutputBuffer(index, render);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueInput(ByteBuffer.allocate(0), 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void queueInput(ByteBuffer frame, long presentationTimeUs, int flags) {
        int index = native_dequeueInputBuffer(-1);
        ByteBuffer input = getBuffer(true, index);
        input.clear();
        input.put(frame);
        native_queueInputBuffer(index, 0, input.position(), presentationTimeUs, flags);
    }
}
