package features;

import android.hardware.camera2.CaptureRequest;

import plugin.CameraProperties;

/**
 * A camera feature that sets its value on a capture request.
 */
public abstract class CameraFeature {

    protected final CameraProperties cameraProperties;

    protected CameraFeature(CameraProperties cameraProperties) {
        this.cameraProperties = cameraProperties;
    }

    public abstract void updateBuilder(CaptureRequest.Builder requestBuilder);
}
