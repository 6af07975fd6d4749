/*
 * Checks that StartActivityResult.launch starts its intent for a result on the given activity
 * under the given request code, as read back from Robolectric's activity shadow. A null intent
 * starts nothing.
 */
package app.launch

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartActivityResultTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun launchStartsTheIntentForItsRequestCode() {
        val intent = Intent(Intent.ACTION_PICK)
        StartActivityResult(intent, activity, 42).launch()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(intent, started.intent)
        assertEquals(42, started.requestCode)
    }

    @Test
    fun launchWithNoIntentStartsNothing() {
        StartActivityResult(null, activity, 42).launch()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
