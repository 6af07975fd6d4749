/*
 * Stand-in for two of the phone's MediaRecorder rules that Robolectric's recorder shadow leaves
 * out: prepare() opens the output file, so a path that can't be written fails with IOException,
 * and stop() before start() throws IllegalStateException. Everything else stays Robolectric's
 * recorder. Named in the README; tests add it with @Config(shadows = [DeviceRecorder::class]).
 */
package shadows

import android.media.MediaRecorder
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class DeviceRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun prepare() {
        RandomAccessFile(outputPath, "rw").close()
        super.prepare()
    }

    @Implementation
    override fun stop() {
        if (state != STATE_RECORDING) throw IllegalStateException("stop() called before start()")
        super.stop()
    }
}
