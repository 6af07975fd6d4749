/*
 * Wraps one camera's CameraCharacteristics and reads its available noise reduction modes when
 * asked.
 */
package plugin;

import android.hardware.camera2.CameraCharacteristics;

/**
 * The properties of one camera, read from its characteristics.
 */
public class CameraProperties {

    private final CameraCharacteristics cameraCharacteristics;

    public CameraProperties(CameraCharacteristics cameraCharacteristics) {
        this.cameraCharacteristics = cameraCharacteristics;
    }

    public int[] getAvailableNoiseReductionModes() {
        // Null when the characteristics lack this key; HelpersTest covers both null and an empty
        // list.
        return cameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
    }
}
