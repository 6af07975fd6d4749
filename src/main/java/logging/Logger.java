package logging;

import android.util.Log;

/**
 * One shared logger that writes its messages to Android's log.
 */
public class Logger {

	private static final Logger logger = new Logger();

	public static Logger getLogger() {
		return logger;
	}

	public void log(String message) {
		Log.d("Logger", message);
	}
}
