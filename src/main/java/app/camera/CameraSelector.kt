/*
 * Picks the first front-facing and first rear-facing camera ids and decides whether the legacy
 * camera path should be used. The decision rests on those two cameras' hardware support levels and
 * on the device manufacturer. shouldUseLegacyCamera calls findCameraIds, then getHardwareLevel for
 * each id, so the camera service is queried several times per decision and nothing is cached.
 */
package app.camera

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Log
import io.flutter.plugin.common.MethodChannel

class CameraSelector(context: Context, channel: MethodChannel?) {
    private val channel: MethodChannel?;
    private val context: Context;
    private var errorMethod: String = "onError";
    /**
     * Obtained once at construction and used by findCameraIds.
     */
    private val cameraManager: CameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    init {
        this.context = context;
        this.channel = channel;
    }

    /**
     * Returns null when the characteristic is not reported. Exceptions from
     * getCameraCharacteristics, such as for an unknown id, are not caught here and reach the
     * caller.
     */
    fun getHardwareLevel(context: Context, cameraId: String): Int? {
        val cameraManager =
            context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        return characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
    }

    fun shouldUseLegacyCamera(): Boolean {
        val MANUFACTURER_BLACKLIST = listOf("realme", "oppo", "vivo", "xiaomi", "nothing", "CMF by Nothing")
        val MANUFACTURER_BLACKLIST_ALL_CAMERAS = listOf("CMF by Nothing")
        // Both lists are matched against the manufacturer string ignoring case, so differences in
        // capitalisation still match.
        val isBlacklisted = MANUFACTURER_BLACKLIST.any { android.os.Build.MANUFACTURER.equals(it, ignoreCase = true) }
        val hasAllCamerasBlacklist = MANUFACTURER_BLACKLIST_ALL_CAMERAS.any { android.os.Build.MANUFACTURER.equals(it, ignoreCase = true) }
        val (fc, rc) = findCameraIds()

        // Without both a front and a rear id, the answer is always false.
        if (fc != null && rc != null) {
            val hlF = getHardwareLevel(context, fc)
            val hlR = getHardwareLevel(context, rc)

            // Returns true in only two cases. Both cameras are at level 3 and the manufacturer is
            // not in the second list, or the rear is at level 3, the front at FULL and the
            // manufacturer not in the first list. A level 3 front with a rear below level 3 falls
            // through to false.
            if (hlF == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                if (hlR == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                    return !hasAllCamerasBlacklist
                }
            } else if (hlR == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                if (hlF == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                    return !isBlacklisted
                }
            }
        }
        return false
    }

    fun findCameraIds(): Pair<String?, String?> {
        var front: String? = null
        var rear: String? = null

        try {
            // Ids are scanned in the order the service lists them, and the null checks keep the
            // first match per direction. External cameras are ignored, and the logical flag is
            // only logged.
            for (id in cameraManager.cameraIdList) {
                val chars = cameraManager.getCameraCharacteristics(id)
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                val capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                val isLogical = capabilities?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) ?: false

                when (facing) {
                    CameraCharacteristics.LENS_FACING_FRONT -> {
                        if (front == null) {
                            front = id;
                            Log.d("CameraSelector", "Front camera selected: $id (Logical: $isLogical)")
                        }
                    }
                    CameraCharacteristics.LENS_FACING_BACK -> {
                        if (rear == null) {
                            rear = id
                            Log.d("CameraSelector", "Rear camera selected: $id (Logical: $isLogical)")
                        }
                    }
                }
            }

        } catch (e: CameraAccessException) {
            // On failure, the ids found before the error are still returned, possibly with one or
            // both null.
            Log.e("CameraSelector", "Error accessing camera: ${e.message}")
        } catch (e: Exception) {
            Log.e("CameraSelector", "Unexpected error: ${e.message}")
        }

        return Pair(front, rear)
    }
}
