/*
 * Answers three method channel calls with device memory and storage figures in bytes, and replies
 * notImplemented to any other method name.
 */
package app.camera

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DeviceStatsHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getTotalRAM" -> {
                val memoryInfo = ActivityManager.MemoryInfo()
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.getMemoryInfo(memoryInfo)
                result.success(memoryInfo.totalMem)
            }
            "getFreeStorage" -> {
                val stat = StatFs(Environment.getDataDirectory().path)
                // Counts only the blocks available to the app on the data partition, which can be
                // fewer than all free blocks; 1,000,000 blocks of 4096 bytes give 4,096,000,000.
                result.success(stat.availableBlocksLong * stat.blockSizeLong)
            }
            "getTotalStorage" -> {
                val stat = StatFs(Environment.getDataDirectory().path)
                // Uses the total block count of the same partition, so the figure includes space
                // already in use.
                result.success(stat.blockCountLong * stat.blockSizeLong)
            }
            else -> {
                result.notImplemented()
            }
        }
    }
}
