/*
 * Forwards shared content to a Gmail compose screen, with recipients taken from the app's saved
 * To, Cc and Bcc slots. onCreate reads the incoming extras into mSentedSubject and mSentedText,
 * either from a plain ACTION_SEND share or by formatting a tweet's fields into a mail body.
 * sendGmailActivity then loads the saved addresses, builds the Gmail intent, starts it and
 * finishes. prepareGmailSendIntent probes three compose activity names in turn. A missing Gmail
 * app is handled through ERROR_DIALOG_ID, or through a generic email chooser when the launch
 * itself fails.
 */
package com.talberio.togmail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ToGmailActivity extends FragmentActivity {
	
	//send email address.
	final ArrayList<String> mToArrayList = new ArrayList<String>();
	/**
	 * Like the To list, these lists are filled by prepareSendAddressList with only the non-empty
	 * saved addresses, in slot order 1 to 3.
	 */
	final ArrayList<String> mCcArrayList = new ArrayList<String>();
	final ArrayList<String> mBccArrayList = new ArrayList<String>();
	/**
	 * Subject and body are passed on as EXTRA_SUBJECT and EXTRA_TEXT; they stay null until
	 * onCreate sets them.
	 */
	CharSequence mSentedSubject = null;
	CharSequence mSentedText = null;
	/**
	 * Id passed to showDialog when no Gmail compose activity is found; onCreateDialog maps it to
	 * the error alert.
	 */
	private static final int ERROR_DIALOG_ID = 0;
	
	@SuppressLint("WorldReadableFiles")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		// An intent with no extras has nothing to forward, so the activity shows a toast and
		// closes at once.
		if (extras == null) {
			returnWithErrorToast();		
		} else {
			// A plain share forwards the given subject and text unchanged; either may be null if
			// the sender left it out.
			if (Intent.ACTION_SEND.equals(action)) {
				mSentedSubject = extras.getCharSequence(Intent.EXTRA_SUBJECT);
				mSentedText = extras.getCharSequence(Intent.EXTRA_TEXT);
				sendGmailActivity();
			} else if ("jp.r246.twicca.ACTION_SHOW_TWEET".equals(action)) {
				
				// The show-tweet action carries the tweet's fields as string extras under these
				// keys.
				final String USER_SCREEN_NAME = "user_screen_name";
				final String USER_NAME = "user_name";
				final String ID = "id";
				final String SOURCE = "source";
				final String CREATED_AT= "created_at";
				final String userScreenName = extras.getString(USER_SCREEN_NAME);
				// Combines display name and handle, e.g. user_name N and user_screen_name s give
				// N(s); a missing extra concatenates as the text null.
				final String userName = extras.getString(USER_NAME) + "(" + userScreenName + ")";
				final String id = extras.getString(ID);
				final String source = extras.getString(SOURCE);
				final String text = extras.getString(Intent.EXTRA_TEXT);
				// created_at is passed as epoch milliseconds
				final long createdAt =  Long.valueOf(extras.getString(CREATED_AT)); 
				// Body is the name line, the tweet text, the creation time in the device locale,
				// the source, and a status link built from handle and id. createdAt above needs
				// created_at to be present and numeric, or Long.valueOf throws before this is
				// built.
				final String mailBody = 
					userName + "\n\n" +
					text + "\n\n" + 
					new Date(createdAt).toLocaleString() + "\nfrom:" + source + "\n" + 
					String.format("http://twitter.com/%s/status/%s", userScreenName, id);
					// Example: name N(s) and text hi give the subject Twitter / N(s) / hi.
					mSentedSubject = "Twitter / " + userName + " / " + text;
				mSentedText = mailBody;
				sendGmailActivity();
			}
		}
	}
	
	/**
	 * Runs the whole send in order: load addresses, build the Gmail intent, launch it, then
	 * finish.
	 */
	private void sendGmailActivity() {
		prepareSendAddressList();
		Intent sendIntent = new Intent();
		prepareGmailSendIntent(sendIntent);
		try {
			startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
			// The fallback reuses the same intent, so the recipient, subject and text extras carry
			// over. It switches to ACTION_SEND with text/plain so that any email app can be
			// offered in a chooser.
			sendIntent.setClassName("", "");
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "Please select email app to send email"));
			FirebaseCrash.report(e);
		} catch (Exception e) {
			// Any other launch failure is only reported to Firebase Crash; finish still runs
			// below.
			FirebaseCrash.report(e);
		}
		finish();
	}

	/**
	 * Used when the intent has no extras: shows a long toast and closes without sending.
	 */
	private void returnWithErrorToast() {
		final String ERROR_MASSAGE = getString(R.string.error_intent_data_empty);
		Toast.makeText(this, ERROR_MASSAGE, Toast.LENGTH_LONG).show();
		finish();
	}
	
	/**
	 * Reads the nine saved address slots, where missing keys read as empty strings. Because it
	 * appends to the member lists, it is meant to run once per instance.
	 */
	@SuppressLint("WorldReadableFiles")
	private void prepareSendAddressList(){
		
		final String PREFERENCE_NAME = "com.talberio.togmail_preferences";
		SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		final String TO_MAIL_ADDRESS_1 = settings.getString("ToMailAddress1", "");
		final String TO_MAIL_ADDRESS_2 = settings.getString("ToMailAddress2", "");
		final String TO_MAIL_ADDRESS_3 = settings.getString("ToMailAddress3", ""); 
		final String CC_MAIL_ADDRESS_1 = settings.getString("CcMailAddress1", "");
		final String CC_MAIL_ADDRESS_2 = settings.getString("CcMailAddress2", "");
		final String CC_MAIL_ADDRESS_3 = settings.getString("CcMailAddress3", "");
		final String BCC_MAIL_ADDRESS_1 = settings.getString("BccMailAddress1", "");
		final String BCC_MAIL_ADDRESS_2 = settings.getString("BccMailAddress2", "");
		final String BCC_MAIL_ADDRESS_3 = settings.getString("BccMailAddress3", "");
		mToArrayList.add(TO_MAIL_ADDRESS_1);
		mToArrayList.add(TO_MAIL_ADDRESS_2);
		mToArrayList.add(TO_MAIL_ADDRESS_3);
		mCcArrayList.add(CC_MAIL_ADDRESS_1);
		mCcArrayList.add(CC_MAIL_ADDRESS_2);
		mCcArrayList.add(CC_MAIL_ADDRESS_3);
		mBccArrayList.add(BCC_MAIL_ADDRESS_1);
		mBccArrayList.add(BCC_MAIL_ADDRESS_2);
		mBccArrayList.add(BCC_MAIL_ADDRESS_3);
		// Drops unset slots so only real addresses reach the intent, e.g. To slots a, empty, b
		// become [a, b]. removeAll removes every empty entry, not just the first.
		mToArrayList.removeAll(Collections.singleton(""));
		mCcArrayList.removeAll(Collections.singleton(""));
		mBccArrayList.removeAll(Collections.singleton(""));
	}

	/**
	 * The class name set here is a first guess, which the PackageManager probe below confirms or
	 * replaces.
	 */
	private void prepareGmailSendIntent(Intent sendIntent) {
		sendIntent.setAction(Intent.ACTION_SENDTO);
		sendIntent.setClassName("com.google.android.gm",
				"com.android.mail.compose.ComposeActivityGmail");

		final String[] TO_ARRAY = mToArrayList.toArray(new String[0]);
		// Each recipient extra is added only when its list is non-empty, so Gmail never gets an
		// empty To, Cc or Bcc array.
		if(TO_ARRAY.length >= 1){
			sendIntent.putExtra(Intent.EXTRA_EMAIL, TO_ARRAY);
		}
		final String[] CC_ARRAY = mCcArrayList.toArray(new String[0]);
		if(CC_ARRAY.length >= 1){
			sendIntent.putExtra(Intent.EXTRA_CC, CC_ARRAY);
		}
		final String[] BCC_ARRAY = mBccArrayList.toArray(new String[0]);
		if(BCC_ARRAY.length >= 1){
			sendIntent.putExtra(Intent.EXTRA_BCC, BCC_ARRAY);
		}
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, mSentedSubject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, mSentedText);
		
		// Probes three compose activity names in order and keeps the first one the package
		// declares; getActivityInfo throws NameNotFoundException when the component is absent.
		PackageManager packageManager = getPackageManager();
		try {
			packageManager.getActivityInfo(new ComponentName("com.google.android.gm", "com.android.mail.compose.ComposeActivityGmail"), 0);
			Util.logv("com.android.mail.compose.ComposeActivityGmail is found.");
			sendIntent.setClassName("com.google.android.gm",
					"com.android.mail.compose.ComposeActivityGmail");
		} catch (PackageManager.NameNotFoundException e_android_mail) {
			Util.loge("com.android.mail.compose.ComposeActivityGmail is not found.");
			try {
				packageManager.getActivityInfo(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmailExternal"), 0);
				Util.logv("com.google.android.gm.ComposeActivityGmailExternal is found.");
				sendIntent.setClassName("com.google.android.gm",
						"com.google.android.gm.ComposeActivityGmailExternal");
			} catch (PackageManager.NameNotFoundException e_gm_external) {
				Util.loge("com.google.android.gm.ComposeActivityGmailExternal is not found.");
				try {
					packageManager.getActivityInfo(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"), 0);
					Util.logv("com.google.android.gm.ComposeActivityGmail is found.");
					sendIntent.setClassName("com.google.android.gm",
							"com.google.android.gm.ComposeActivityGmail");
				} catch (PackageManager.NameNotFoundException e_gm) {
					// None of the three names exist, so the no-Gmail alert is requested and the
					// activity finishes.
					showDialog(ERROR_DIALOG_ID);
					Util.loge("com.google.android.gm.ComposeActivityGmail");
					finish();
				}
			}
		}
	}
	
	/**
	 * Builds the alert for ERROR_DIALOG_ID; other ids get whatever the superclass returns. The OK
	 * listener is empty because the button press alone dismisses the alert.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog retDialog = super.onCreateDialog(id);
		
		switch(id) {
		case ERROR_DIALOG_ID:
		{	
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("This device does not have Gmail app.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			return builder.create();
		}
		default:
			break;	
		}
		return retDialog;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
