// Stand-in for Google's mobile ads SDK, which is not served here: an empty banner view that logs each load request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "AdView " + getResources().getResourceEntryName(getId()) + " asked to load an ad");
	}
}
