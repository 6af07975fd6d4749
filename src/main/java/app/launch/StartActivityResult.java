/*
 * Starts an activity for a result using the stored intent and request code. launch() does nothing
 * when the intent is null.
 */
package app.launch;

import android.app.Activity;
import android.content.Intent;

final class StartActivityResult extends LaunchAction {

	private final Intent intent;
	private final Activity activity;
	private final int requestCode;

	StartActivityResult(Intent intent, Activity activity, int requestCode) {
		this.intent = intent;
		this.activity = activity;
		this.requestCode = requestCode;
	}

	@Override
	public final void launch() {
		if (intent != null) {
			activity.startActivityForResult(intent, requestCode);
		}
	}

}
