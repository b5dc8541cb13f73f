/*
 * Replaces SystemClock.sleep with a real Thread.sleep, so waits in app code take wall-clock time
 * while the rest of the paused clock stays Robolectric's.
 */
package it.zab.bert.witransfer;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The phone's part in SystemClock.sleep: Robolectric only moves its own clock on, while a phone waits,
 * so the app's once-a-second announcement would go out without pause.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleep extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling loop still sees it.
			Thread.currentThread().interrupt();
		}
	}
}
