/*
 * Timer task that logs the heap's free and total sizes in units of 1000 bytes, plus the percentage
 * in use.
 */
package com.david.honey.utils;

import android.util.Log;

import java.util.TimerTask;

final class MemoryTrackerTask extends TimerTask {
	private static final String TAG = "MemoryTracker";

	@Override
	public void run() {
		long total = (Runtime.getRuntime().totalMemory() / 1000);
		long free = (Runtime.getRuntime().freeMemory() / 1000);
		// Example: total 8000 and free 2000 give 100 - 25 = 75 percent.
		long util = 100 - ((100 * free) / total);
		Log.v(TAG, "Free:" + free + "KB" + " Total:" + total + "KB " + util
				+ "%");
	}

}
