/*
 * Builds a flat list of camera descriptions for every camera the system camera service reports,
 * one map per lens entry. For each camera id it reads the characteristics once and maps the lens
 * facing to a position label. A logical multi-camera is then expanded into its physical
 * sub-cameras, each inheriting the logical camera's position, while any other camera is described
 * from its own characteristics. Every described camera yields one entry per available focal
 * length, or a single fallback entry when no focal lengths are reported. All entries share the
 * same keys, and nothing is cached between calls.
 */
package app.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Size

/**
 * Stateless holder; each call queries the camera service afresh, so results reflect the cameras
 * present at call time.
 */
object CameraEnumerator {

    /**
     * Returns an empty list when the device reports no cameras. One try wraps the whole loop, so
     * the first exception stops enumeration, yet the entries collected so far are still returned.
     */
    fun listCameras(context: Context): List<Map<String, Any?>> {
        val cameraManager =
                context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Accumulates entries across all camera ids and is returned from outside the try, so
        // entries added before a failure are kept.
        val cameras = mutableListOf<Map<String, Any?>>()

        try {
            for (cameraId in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                // LENS_FACING may be absent, in which case facing is null and falls through to the
                // Unknown label below.
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)

                // The position string is compared against Front again further down to choose the
                // selfie labels, so changing this label also changes those branches.
                val position =
                        when (facing) {
                            CameraCharacteristics.LENS_FACING_FRONT -> "Front"
                            CameraCharacteristics.LENS_FACING_BACK -> "Back"
                            CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
                            else -> "Unknown"
                        }

                // Check for Logical Multi-Camera Support
                val capabilities =
                        characteristics.get(
                                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES
                        )
                // A missing capabilities array counts as not logical, which sends the camera down
                // the single-camera branch.
                val isLogicalMulti =
                        capabilities?.contains(
                                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA
                        )
                                ?: false

                if (isLogicalMulti) {
                    // The logical camera itself gets no entry of its own; only its physical
                    // members are listed.
                    val physicalIds = characteristics.physicalCameraIds
                    // When a logical camera reports no physical ids, nothing at all is added for
                    // it, since no fallback exists outside this check.
                    if (physicalIds.isNotEmpty()) {
                        for (physicalId in physicalIds) {
                            // Characteristics are read per physical id so that focal lengths and
                            // sizes describe the individual lens rather than the combined logical
                            // device.
                            val physicalChars = cameraManager.getCameraCharacteristics(physicalId)
                            val focalLengths =
                                    physicalChars.get(
                                            CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
                                    )
                            // The active array is a Rect, converted here to a Size of its width
                            // and height; it can be smaller than the full pixel array read just
                            // below.
                            val sensorSize =
                                    physicalChars
                                            .get(
                                                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
                                            )
                                            ?.let { Size(it.width(), it.height()) }
                            // Kept as the Size the platform returns; null when the key is absent,
                            // which later becomes a null maxResolution.
                            val maxRes =
                                    physicalChars.get(
                                            CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE
                                    )

                            // A null or empty focal length array takes the fallback branch. That
                            // branch adds exactly one entry for this physical camera, using the
                            // bare physical id, a null focal length and type Selfie or Main.
                            if (focalLengths != null && focalLengths.isNotEmpty()) {
                                for (focalLength in focalLengths) {
                                    // The dot in the float's text form is replaced so the id has
                                    // no periods; physical id 2 with focal length 4.38 gives
                                    // 2_4_38. Repeated focal length values in the array produce
                                    // repeated ids.
                                    val entryId =
                                            "${physicalId}_${focalLength.toString().replace(".", "_")}"
                                    // Assign type based on position and focal length
                                    // < 2.0mm: Ultra-Wide
                                    // 2.0mm - 4.0mm: Wide
                                    // 4.0mm - 6.0mm: Standard
                                    // >= 6.0mm: Telephoto
                                    val type =
                                            if (position == "Front") {
                                                // For a front lens with several focal lengths, only
                                                // values equal to the last array element are
                                                // labelled Wide Selfie; with [2.2, 3.0] the first is
                                                // Selfie and the second Wide Selfie. The test
                                                // compares values, so an earlier duplicate of the
                                                // last value is also labelled Wide Selfie.
                                                if (focalLengths.size > 1 &&
                                                                focalLength == focalLengths.last()
                                                ) {
                                                    "Wide Selfie"
                                                } else {
                                                    "Selfie"
                                                }
                                            } else {
                                                // Each range excludes its upper bound, so exactly
                                                // 2.0 is Wide, 4.0 is Standard and 6.0 is Telephoto;
                                                // 1.55 gives Ultra-Wide. Only NaN fails every test
                                                // and reaches Unknown.
                                                when {
                                                    focalLength < 2.0f -> "Ultra-Wide"
                                                    focalLength < 4.0f -> "Wide"
                                                    focalLength < 6.0f -> "Standard"
                                                    focalLength >= 6.0f -> "Telephoto"
                                                    else -> "Unknown"
                                                }
                                            }

                                    // Every entry carries the same six keys. sensorSize and
                                    // maxResolution become nested width and height maps, or null
                                    // when the characteristic is missing.
                                    cameras.add(
                                            mapOf(
                                                    "id" to entryId,
                                                    "position" to position,
                                                    "type" to type,
                                                    "focalLength" to focalLength,
                                                    "sensorSize" to
                                                            sensorSize?.let {
                                                                mapOf(
                                                                        "width" to it.width,
                                                                        "height" to it.height
                                                                )
                                                            },
                                                    "maxResolution" to
                                                            maxRes?.let {
                                                                mapOf(
                                                                        "width" to it.width,
                                                                        "height" to it.height
                                                                )
                                                            }
                                            )
                                    )
                                }
                            } else {
                                // Fallback for physical cameras without specific focal length info
                                cameras.add(
                                        mapOf(
                                                "id" to physicalId,
                                                "position" to position,
                                                "type" to if (position == "Front") "Selfie" else "Main",
                                                "focalLength" to null,
                                                "sensorSize" to
                                                        sensorSize?.let {
                                                            mapOf(
                                                                    "width" to it.width,
                                                                    "height" to it.height
                                                            )
                                                        },
                                                "maxResolution" to
                                                        maxRes?.let {
                                                            mapOf(
                                                                    "width" to it.width,
                                                                    "height" to it.height
                                                            )
                                                        }
                                        )
                                )
                            }
                        }
                    }
                } else {
                    // Single camera (not logical multi)
                    val focalLengths =
                            characteristics.get(
                                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
                            )
                    // Same readings as the physical branch, but taken from the camera's own
                    // characteristics, since a non-logical camera describes its single lens
                    // directly.
                    val sensorSize =
                            characteristics.get(
                                            CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
                                    )
                                    ?.let { Size(it.width(), it.height()) }
                    val maxRes =
                            characteristics.get(
                                    CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE
                            )

                    // As in the physical branch, a missing or empty array yields one fallback
                    // entry with the bare camera id, a null focal length and type Selfie or Main.
                    if (focalLengths != null && focalLengths.isNotEmpty()) {
                        for (focalLength in focalLengths) {
                            // For example, camera id 0 with focal length 5.96 gives 0_5_96.
                            val entryId =
                                    "${cameraId}_${focalLength.toString().replace(".", "_")}"
                            // Assign type based on position and focal length
                            // < 2.0mm: Ultra-Wide
                            // 2.0mm - 4.0mm: Wide
                            // 4.0mm - 6.0mm: Standard
                            // >= 6.0mm: Telephoto
                            val type =
                                    if (position == "Front") {
                                        // Same last-element rule as for physical front lenses;
                                        // with a single focal length, a front camera is always
                                        // Selfie.
                                        if (focalLengths.size > 1 &&
                                                        focalLength == focalLengths.last()
                                        ) {
                                            "Wide Selfie"
                                        } else {
                                            "Selfie"
                                        }
                                    } else {
                                        // Same thresholds as the physical branch; 3.99 gives Wide
                                        // and 7.0 gives Telephoto.
                                        when {
                                            focalLength < 2.0f -> "Ultra-Wide"
                                            focalLength < 4.0f -> "Wide"
                                            focalLength < 6.0f -> "Standard"
                                            focalLength >= 6.0f -> "Telephoto"
                                            else -> "Unknown"
                                        }
                                    }

                            // The entry shape matches the physical branch, so the keys alone do
                            // not show whether an entry came from a logical camera.
                            cameras.add(
                                    mapOf(
                                            "id" to entryId,
                                            "position" to position,
                                            "type" to type,
                                            "focalLength" to focalLength,
                                            "sensorSize" to
                                                    sensorSize?.let {
                                                        mapOf(
                                                                "width" to it.width,
                                                                "height" to it.height
                                                        )
                                                    },
                                            "maxResolution" to
                                                    maxRes?.let {
                                                        mapOf(
                                                                "width" to it.width,
                                                                "height" to it.height
                                                        )
                                                    }
                                    )
                            )
                        }
                    } else {
                        // Fallback for cameras without focal length info
                        cameras.add(
                                mapOf(
                                        "id" to cameraId,
                                        "position" to position,
                                        "type" to if (position == "Front") "Selfie" else "Main",
                                        "focalLength" to null,
                                        "sensorSize" to
                                                sensorSize?.let {
                                                    mapOf(
                                                            "width" to it.width,
                                                            "height" to it.height
                                                    )
                                                },
                                        "maxResolution" to
                                                maxRes?.let {
                                                    mapOf(
                                                            "width" to it.width,
                                                            "height" to it.height
                                                    )
                                                }
                                )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // The failure is only printed; the caller gets no error signal, just a shorter list.
            e.printStackTrace()
        }
        return cameras
    }
}
