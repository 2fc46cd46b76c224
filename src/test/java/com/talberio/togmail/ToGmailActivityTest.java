/*
 * Checks the share activity on a simulated device: a shared intent should become an ACTION_SENDTO
 * aimed at a Gmail compose activity with the saved addresses, subject and body, after which the
 * activity finishes. Other tests cover which compose class is chosen, the twicca tweet format, an
 * intent without extras, a device without Gmail and a Gmail start that fails. Each test prepares
 * the device through Device before starting, since the whole round trip happens inside
 * Device.start and its results are read straight afterwards.
 */
package com.talberio.togmail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToGmailActivityTest {
	private static final String COMPOSE = "com.android.mail.compose.ComposeActivityGmail";

	/**
	 * The plain share used by most tests: text/plain with a subject of Hi and a body of Hello.
	 */
	private static Intent shareText() {
		return new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "Hi").putExtra(Intent.EXTRA_TEXT, "Hello");
	}

	@Test
	public void sharedTextOpensGmailWithTheSavedAddresses() throws Exception {
		Device.addGmail(COMPOSE);
		// Only three of the nine keys are saved, one per group in different slots, so each group
		// must gather its own keys and leave empty slots out, giving arrays of length one.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ToMailAddress1", "to@x.org").putString("CcMailAddress2", "cc@x.org")
				.putString("BccMailAddress3", "bcc@x.org").commit();

		Activity activity = Device.start(shareText());

		Intent sent = Device.nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals(new ComponentName("com.google.android.gm", COMPOSE), sent.getComponent());
		assertArrayEquals(new String[] {"to@x.org"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] {"cc@x.org"}, sent.getStringArrayExtra(Intent.EXTRA_CC));
		assertArrayEquals(new String[] {"bcc@x.org"}, sent.getStringArrayExtra(Intent.EXTRA_BCC));
		assertEquals("Hi", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Exactly one activity is started; the queue is empty after the Gmail intent.
		assertNull(Device.nextStarted());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theFirstComposeActivityTheDeviceHasIsNamed() throws Exception {
		// Starting again after ComposeActivityGmailExternal is added alongside
		// ComposeActivityGmail sends to the External one, so with both installed that one is
		// chosen.
		Device.addGmail("com.google.android.gm.ComposeActivityGmail");
		Device.start(shareText());
		assertEquals("com.google.android.gm.ComposeActivityGmail", Device.nextStarted().getComponent().getClassName());

		Device.addGmail("com.google.android.gm.ComposeActivityGmailExternal");
		Device.start(shareText());
		assertEquals("com.google.android.gm.ComposeActivityGmailExternal", Device.nextStarted().getComponent().getClassName());
	}

	@Test
	public void tweetFromTwiccaBecomesSubjectAndBody() throws Exception {
		Device.addGmail(COMPOSE);
		// created_at is in milliseconds and lies in 2011; only the year is asserted, leaving the
		// body's date format and time zone open.
		Device.start(new Intent("jp.r246.twicca.ACTION_SHOW_TWEET")
				.putExtra("user_screen_name", "neko").putExtra("user_name", "Neko")
				.putExtra("id", "42").putExtra("source", "web")
				.putExtra("created_at", "1300000000000").putExtra(Intent.EXTRA_TEXT, "meow"));

		Intent sent = Device.nextStarted();
		// Subject format: "Twitter / " then name(screen name), then " / " and the tweet text.
		assertEquals("Twitter / Neko(neko) / meow", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The body opens with name(screen name), a blank line, the text and another blank line,
		// and closes with from:source and a status link built from the screen name and id.
		assertTrue(body, body.startsWith("Neko(neko)\n\nmeow\n\n"));
		assertTrue(body, body.contains("2011"));
		assertTrue(body, body.endsWith("\nfrom:web\nhttp://twitter.com/neko/status/42"));
	}

	@Test
	public void noExtrasToastsAnErrorAndFinishes() throws Exception {
		// Neither subject nor text is given, so the activity toasts the empty-data error, starts
		// nothing and finishes.
		Activity activity = Device.start(new Intent(Intent.ACTION_SEND).setType("text/plain"));

		assertEquals(activity.getString(R.string.error_intent_data_empty), ShadowToast.getTextOfLatestToast());
		assertNull(Device.nextStarted());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deviceWithoutGmailShowsTheErrorDialog() throws Exception {
		// No compose activity is added here, so the package manager knows no Gmail activity.
		Device.start(shareText());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("This device does not have Gmail app.", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void failedGmailStartOpensTheChooserAndReportsTheCrash() throws Exception {
		// With checkActivities on, starting an intent that no registered activity matches throws
		// instead of being recorded, so the Gmail start fails.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		// A system chooser with an ACTION_CHOOSER and DEFAULT filter is registered so the fallback
		// start can resolve.
		shadowOf(packageManager).addActivityIfNotPresent(chooser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(packageManager).addIntentFilterForActivity(chooser, filter);

		Device.start(shareText());

		Intent started = Device.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		// The chooser must wrap a plain ACTION_SEND carrying the same type and text as the share.
		Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
		// Exactly one crash report is logged under the FirebaseCrash tag.
		assertEquals(1, ShadowLog.getLogsForTag("FirebaseCrash").size());
	}
}
