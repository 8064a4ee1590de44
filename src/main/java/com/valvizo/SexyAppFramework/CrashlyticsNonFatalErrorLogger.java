/*
 * Sends non-fatal errors to Firebase Crashlytics, each on a freshly started thread so the caller
 * returns without waiting, and switches Crashlytics collection on or off.
 */
package com.valvizo.SexyAppFramework;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsNonFatalErrorLogger {
	public static void LogNonFatalError(final String message) {
		// Wrapping the text in a new Exception captures this call's stack trace with the report.
		new NonFatalSubmitThread(new Exception(message));
	}

	public static void LogNonFatalError(final Throwable throwable) {
		new NonFatalSubmitThread(throwable);
	}

	public static void SetCollectionEnabled(final boolean isEnabled) {
		// Sets the shared Crashlytics instance, so later reports follow this setting.
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isEnabled);
	}

	// Reports the throwable to Crashlytics on its own thread; starts as soon as it is constructed.
	private static class NonFatalSubmitThread extends Thread {
		public NonFatalSubmitThread(Throwable throwable) {
			// Must be assigned before start, so that run sees the throwable.
			m_throwable = throwable;
			this.start();
		}

		public void run() {
			FirebaseCrashlytics.getInstance().recordException(m_throwable);
		}

		private final Throwable m_throwable;
	}
}
