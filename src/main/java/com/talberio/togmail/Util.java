/*
 * Shared helpers for debug-only logging, opening a Gmail compose screen addressed to the
 * developer, and opening the app's market page for rating. The mail helper probes two compose
 * activity names before launching and falls back to a plain ACTION_SEND chooser.
 */
package com.talberio.togmail;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

public class Util {
	
	/**
	 * Both log helpers print only while DEBUG is true; with false they do nothing.
	 */
	private static boolean DEBUG = false;
	private static String TAG = "toGmail";
	
	public static void logv(String s){
		if(DEBUG)Log.v(TAG, s);
	}

	public static void loge(String s){
		if(DEBUG)Log.e(TAG, s);
	}
	
	/**
	 * Keeps the first compose class name if the package manager finds it, otherwise tries the
	 * second. If neither exists, the intent becomes ACTION_SEND with an empty class name.
	 */
	public static void sendMailToDeveloper(Context context) {
		final Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SENDTO);
		sendIntent.setClassName("com.google.android.gm",
				"com.android.mail.compose.ComposeActivityGmail");
		final String[] TO_ARRAY = new String[]{"developer+togmail_menu@mail.example"};
		sendIntent.putExtra(Intent.EXTRA_EMAIL, TO_ARRAY);
		final String subject = context.getResources().getString(R.string.send_mail_subject);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		
		//check intent open activity or not.
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getActivityInfo(new ComponentName("com.google.android.gm", "com.android.mail.compose.ComposeActivityGmail"), 0);
			Util.logv("com.android.mail.compose.ComposeActivityGmail is found.");
		} catch (PackageManager.NameNotFoundException e_android_mail) {
			Util.loge("com.android.mail.compose.ComposeActivityGmail is not found.");
			try {
				packageManager.getActivityInfo(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"), 0);
				sendIntent.setClassName("com.google.android.gm",
						"com.google.android.gm.ComposeActivityGmail");
			} catch (PackageManager.NameNotFoundException e_gm) {
				Util.loge("com.google.android.gm.ComposeActivityGmail");
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setClassName("", "");
			}
		}
		
		try {
			context.startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
			// On a failed launch, builds a fresh text/plain ACTION_SEND intent with the same
			// recipient, subject and empty body, and offers it in a chooser.
			Intent sendIntent2 = new Intent();
			sendIntent2.setAction(Intent.ACTION_SEND);
			sendIntent2.setType("text/plain");
			sendIntent2.putExtra(Intent.EXTRA_EMAIL, TO_ARRAY);
			sendIntent2.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent2.putExtra(Intent.EXTRA_TEXT, "");
			context.startActivity(Intent.createChooser(sendIntent2, "Please select email app to send email"));
		} catch (Exception e) {
			// Any other failure is only reported to Firebase Crash.
			FirebaseCrash.report(e);
		}
		
	}
	
	/**
	 * Opens this app's page in the market app so the user can rate it.
	 */
	public static void startMarketApplicationForRating(Context context) {
		// Builds the details URI from this app's package name. If no app can open it, the catch
		// below only logs, which prints nothing unless DEBUG is true.
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			Util.loge("No app opens " + uri);
		}
	}

}
