package concurrent;

import android.os.Looper;

/**
 * Keeps work that may block, such as network calls, off the main (UI) thread.
 */
public class Guard {

	public static void checkBackgroundThread() {
		if (Looper.getMainLooper().isCurrentThread()) {
			throw new IllegalStateException("Must not be called on the main thread");
		}
	}
}
