package com.amazonaws.mobilehelper.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A helper object to run code on the UI thread as needed by the
 * content of this application
 */
public final class ThreadUtils {

	/**
	 * Runs the runnable on the UI thread: at once when called from it, otherwise
	 * posted to the main looper.
	 *
	 * @param runnable the code to run.
	 */
	public static void runOnUiThread(final Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

}
