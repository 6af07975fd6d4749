package app

import android.os.Looper
import java.time.Duration
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as Android does; the tests then play the Dart side through its engine. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.dart: BinaryMessenger get() = flutterEngine.dartExecutor.binaryMessenger

/**
 * Runs the main looper, as time passes on the app's main thread, with real time for the work on
 * other threads, until [done]; fails after 30 s with [state].
 */
fun runUntil(state: () -> Any? = { null }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out; ${state()}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (!done()) Thread.sleep(5)
    }
}

/** Waits, as [runUntil], until the reply has come. */
fun BinaryMessenger.Reply.await(): BinaryMessenger.Reply = apply { runUntil { done } }

fun BinaryMessenger.call(channel: String, method: String, arguments: Map<String, Any?>? = null) =
    invokeMethod(channel, method, arguments).await()

/** A private field of the app's own objects, read as the tests look inside them. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** The handler that the app set on a channel. */
fun BinaryMessenger.handler(channel: String): Any? = (field("handlers") as Map<*, *>)[channel]
