package app

import android.os.Looper
import java.time.Duration
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as Android does; the tests then play the Dart side through its engine. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.dart: BinaryMessenger get() = flutterEngine.k().l()

/** Runs the main looper, as time passes on the app's main thread, until the reply has come. */
fun BinaryMessenger.Reply.await(seconds: Long = 30): BinaryMessenger.Reply {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done) {
        if (System.currentTimeMillis() > end) fail("no reply in $seconds s")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (!done) Thread.sleep(5)
    }
    return this
}

fun BinaryMessenger.call(channel: String, method: String, arguments: Map<String, Any?>? = null) =
    invokeMethod(channel, method, arguments).await()
