// Stand-in for Firebase crash reporting, which is not served here: a report goes to the log, not to a server.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
	public static void report(Throwable throwable) {
		Log.e("FirebaseCrash", "crash report", throwable);
	}
}
