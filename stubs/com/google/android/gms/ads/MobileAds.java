// Stand-in for Google's mobile ads SDK, which is not served here: no network, no ads; it only logs the call.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
	public static void initialize(Context context, String applicationCode) {
		Log.i("Ads", "MobileAds initialized for " + applicationCode);
	}
}
