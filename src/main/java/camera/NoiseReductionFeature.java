/*
 * A camera feature that writes a noise reduction mode into capture requests. The current mode
 * starts as fast and is turned into its request value through modeValues. updateBuilder leaves the
 * request untouched when the camera properties report no available noise reduction modes.
 */
package camera;

import features.CameraFeature;
import plugin.CameraProperties;
import plugin.DeviceSupport;

import android.hardware.camera2.CaptureRequest;

import java.util.HashMap;

/**
 * 降噪功能.
 */
public class NoiseReductionFeature extends CameraFeature {

    /**
     * The mode written by updateBuilder; it is set to fast in the constructor.
     */
    private NoiseReductionMode noiseReductionMode;
    /**
     * The request value of each mapped NoiseReductionMode.
     */
    private final HashMap<NoiseReductionMode, Integer> modeValues;

    // constructor
    public NoiseReductionFeature(CameraProperties cameraProperties) {
        super(cameraProperties);
        this.noiseReductionMode = NoiseReductionMode.fast;
        this.modeValues = new HashMap<>();
        this.modeValues.put(NoiseReductionMode.off, 0);
        this.modeValues.put(NoiseReductionMode.fast, 1);
        this.modeValues.put(NoiseReductionMode.highQuality, 2);
        // The minimal and zero-shutter-lag modes are only mapped where supported.
        if (DeviceSupport.supportsExtendedNoiseReductionModes()) {
            this.modeValues.put(NoiseReductionMode.minimal, 3);
            this.modeValues.put(NoiseReductionMode.zeroShutterLag, 4);
        }
    }

    @Override
    public void updateBuilder(CaptureRequest.Builder requestBuilder) {
        if (!this.isNoiseReductionSupported()) {
            return;
        }
        // The mode is looked up in modeValues only. It is not checked against the camera's list of
        // available modes.
        requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, modeValues.get(noiseReductionMode));
    }

    public boolean isNoiseReductionSupported() {
        int[] availableNoiseReductionModes = cameraProperties.getAvailableNoiseReductionModes();
        // A null or empty array counts as unsupported.
        return availableNoiseReductionModes != null
                && availableNoiseReductionModes.length > 0;
    }

}
