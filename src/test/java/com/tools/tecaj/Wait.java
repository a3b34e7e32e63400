/*
 * Polls a condition for the tests, idling the main looper and sleeping between checks.
 */
package com.tools.tecaj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, as the phone would, until the app's background work has come back. */
class Wait {
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// After 1000 rounds of 10 ms, at least ten seconds, the test fails instead of hanging.
		assertTrue("timed out", done.getAsBoolean());
	}
}
