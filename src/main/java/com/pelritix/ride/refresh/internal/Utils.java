/*
 * Shared constant and a helper that logs a warning through Timber when a deprecated attribute is
 * used.
 */
package com.pelritix.ride.refresh.internal;

import timber.log.Timber;

public class Utils {

	static final String LOG_TAG = "PullToRefresh";

	public static void warnDeprecation(String deprecated, String replacement) {
		Timber.w("You're using the deprecated " + deprecated + " attr, please switch over to " + replacement);
	}

}
