/*
 * Builds fake camera hardware for Robolectric tests. Characteristics are filled in through the
 * shadow, registered with the shadowed CameraManager under an id, and returned so tests can reuse
 * them. Camera and microphone permissions are granted on the running application.
 */
package app

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Size
import android.util.SizeF
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The phone's cameras and permissions, set up through Robolectric's shadows as a device has them. */
object Phone {
    const val JPEG = 0x21

    /**
     * A getter, so each read fetches the service from the current test's application.
     */
    val cameraManager get() =
        RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager

    fun grantCameraPermissions() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * Starts from empty characteristics and lets the caller set keys on their shadow.
     */
    fun characteristics(set: ShadowCameraCharacteristics.() -> Unit): CameraCharacteristics =
        ShadowCameraCharacteristics.newCameraCharacteristics().also { Shadow.extract<ShadowCameraCharacteristics>(it).set() }

    fun addCamera(
        id: String,
        facing: Int,
        level: Int = CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
        focalLengths: FloatArray? = floatArrayOf(4.3f),
        sizes: List<Size> = listOf(Size(1920, 1080), Size(1280, 960), Size(640, 480)),
    ): CameraCharacteristics = characteristics {
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level)
        set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        set(CameraCharacteristics.SENSOR_ORIENTATION, if (facing == CameraMetadata.LENS_FACING_FRONT) 270 else 90)
        set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        // Passing null leaves the focal-length key out altogether.
        if (focalLengths != null) set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, focalLengths)
        val map = StreamConfigurationMapBuilder.newBuilder()
        // Each size is offered both as a plain output size and for the JPEG format.
        sizes.forEach { map.addOutputSize(it).addOutputSize(JPEG, it) }
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
    }.also { shadowOf(cameraManager).addCamera(id, it) }
}
