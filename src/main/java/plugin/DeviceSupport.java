package plugin;

import android.os.Build;

/**
 * What the running Android version supports.
 */
public class DeviceSupport {

    /**
     * The minimal and zero-shutter-lag noise reduction modes came with API 23.
     */
    public static boolean supportsExtendedNoiseReductionModes() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
