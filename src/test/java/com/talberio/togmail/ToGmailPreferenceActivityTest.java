/*
 * Checks the settings screen that keeps nine addresses under Device.KEYS: three To, three Cc and
 * three Bcc. Titles must show saved values or the no_setting text, and entered values are trimmed,
 * saved and confirmed by a toast. Menu items mail the developer, open the market page, show the
 * about box, and back up or restore the addresses through a text file on external storage with one
 * line per key in KEYS order. Backup and restore tests mount storage first, then answer the
 * confirmation dialog with Device.click, which idles the main looper so the result is in place
 * before the asserts.
 */
package com.talberio.togmail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ToGmailPreferenceActivityTest {
	/**
	 * Nine different addresses in KEYS order, so any shift of position in backup or restore shows
	 * up as a mismatched line.
	 */
	private static final List<String> NINE = Arrays.asList("t1@x.org", "t2@x.org", "t3@x.org",
			"c1@x.org", "c2@x.org", "c3@x.org", "b1@x.org", "b2@x.org", "b3@x.org");

	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Writes addresses.get(i) under KEYS[i] with a synchronous commit, so the values are stored
	 * before the screen opens; the list needs at least nine entries.
	 */
	private static void saveAll(List<String> addresses) {
		SharedPreferences.Editor editor = preferences().edit();
		for (int i = 0; i < Device.KEYS.length; i++) {
			editor.putString(Device.KEYS[i], addresses.get(i));
		}
		editor.commit();
	}

	/**
	 * Reads each preference's title in KEYS order, the text the screen shows for that address.
	 */
	private static String[] titles(PreferenceActivity settings) {
		String[] titles = new String[Device.KEYS.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = settings.findPreference(Device.KEYS[i]).getTitle().toString();
		}
		return titles;
	}

	@Test
	public void settingsShowSavedAddressesAndSaveEnteredOnes() throws Exception {
		// CcMailAddress2 is the fifth key, so only index 4 shows the address and every other title
		// shows no_setting.
		preferences().edit().putString("CcMailAddress2", "cc@x.org").commit();
		PreferenceActivity settings = Device.openSettings();
		String none = settings.getString(R.string.no_setting);
		assertArrayEquals(new String[] {none, none, none, none, "cc@x.org", none, none, none, none}, titles(settings));

		// Device.enter runs the change listener, then saves the value; the title, the stored
		// preference and the save toast must all follow.
		assertEquals("to@x.org", Device.enter(settings, "ToMailAddress1", "to@x.org").getTitle());
		assertEquals("to@x.org", preferences().getString("ToMailAddress1", null));
		assertEquals(settings.getString(R.string.toast_save_mail_address), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void enteredAddressIsTrimmedAndClearedOneShowsNoSetting() throws Exception {
		PreferenceActivity settings = Device.openSettings();

		// Surrounding spaces are trimmed before the title is set; entering an empty string then
		// clears the slot, shows no_setting and toasts the delete message.
		assertEquals("to@x.org", Device.enter(settings, "BccMailAddress3", "  to@x.org ").getTitle());
		assertEquals(settings.getString(R.string.no_setting), Device.enter(settings, "BccMailAddress3", "").getTitle());
		assertEquals(settings.getString(R.string.toast_delete_mail_address), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuMailsTheDeveloper() throws Exception {
		Device.addGmail("com.android.mail.compose.ComposeActivityGmail");
		PreferenceActivity settings = Device.openSettings();
		// With a compose activity installed, this menu item sends an ACTION_SENDTO with the
		// developer's address and the subject resource.
		shadowOf(settings).clickMenuItem(R.id.menu_send_mail_to_developer);

		Intent sent = Device.nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertArrayEquals(new String[] {"developer+togmail_menu@mail.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(settings.getString(R.string.send_mail_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void menuOpensTheMarketPage() throws Exception {
		PreferenceActivity settings = Device.openSettings();
		// The rating item opens the app's own market details page with ACTION_VIEW.
		shadowOf(settings).clickMenuItem(R.id.menu_rating_to_market);

		Intent view = Device.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("market://details?id=com.talberio.togmail"), view.getData());

		// With checkActivities on, no activity matches the market URI, so the start fails; the
		// test needs it to record nothing and let no exception escape the menu click.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(settings).clickMenuItem(R.id.menu_rating_to_market);
		assertNull(Device.nextStarted());
	}

	@Test
	public void menuShowsTheAboutBox() throws Exception {
		PreferenceActivity settings = Device.openSettings();
		shadowOf(settings).clickMenuItem(R.id.menu_info);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		// Only the opening of the about message is checked.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Copyright(c) 2011 Sample Author\n\n■Special Thanks"));
	}

	@Test
	public void backupWritesNineLinesAndCancelWritesNone() throws Exception {
		File backup = Device.mountStorage();
		saveAll(NINE);
		PreferenceActivity settings = Device.openSettings();

		shadowOf(settings).clickMenuItem(R.id.menu_backup);
		// The negative button must toast cancel and leave the backup absent; mountStorage deleted
		// it, so exists() proves nothing was written.
		Device.click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(settings.getString(R.string.cancel), ShadowToast.getTextOfLatestToast());
		assertFalse(backup.exists());

		shadowOf(settings).clickMenuItem(R.id.menu_backup);
		Device.click(AlertDialog.BUTTON_POSITIVE);
		// The positive button writes the nine saved addresses, one per line in KEYS order.
		assertEquals(NINE, Files.readAllLines(backup.toPath()));
		assertEquals(settings.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreReadsTheBackupBack() throws Exception {
		File backup = Device.mountStorage();
		PreferenceActivity settings = Device.openSettings();
		// The file is written after the screen has opened, so no backup exists while it starts up.
		Files.write(backup.toPath(), NINE);

		shadowOf(settings).clickMenuItem(R.id.menu_restore);
		Device.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("b3@x.org", preferences().getString("BccMailAddress3", null));
		// Titles on the screen are refreshed too, not just the stored preferences.
		assertArrayEquals(NINE.toArray(), titles(settings));
		assertEquals(settings.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreBlanksMissingLinesAndRefusesWithoutFileOrStorage() throws Exception {
		File backup = Device.mountStorage();
		saveAll(NINE);
		PreferenceActivity settings = Device.openSettings();
		// Three lines only: line two is empty and lines four to nine are missing, while all nine
		// keys already hold addresses.
		Files.write(backup.toPath(), Arrays.asList("new@x.org", "", "t3@x.org"));

		shadowOf(settings).clickMenuItem(R.id.menu_restore);
		Device.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("new@x.org", preferences().getString("ToMailAddress1", null));
		// CcMailAddress1 is the fourth key and BccMailAddress3 the ninth; both lines are missing,
		// so restore writes empty strings over the old values instead of keeping them.
		assertEquals("", preferences().getString("CcMailAddress1", null));
		assertEquals("", preferences().getString("BccMailAddress3", null));
		assertEquals(settings.getString(R.string.no_setting), titles(settings)[8]);

		backup.delete();
		((ToGmailPreferenceActivity) settings).restoreMailAddress();
		assertEquals("new@x.org", preferences().getString("ToMailAddress1", null));
		assertEquals(settings.getString(R.string.restore_failure), ShadowToast.getTextOfLatestToast());

		shadowOf(settings).clickMenuItem(R.id.menu_restore);
		Device.click(AlertDialog.BUTTON_POSITIVE);
		// Through the menu a missing file is reported instead as no_restore_file, then
		// restore_from, a colon and the backup path.
		assertEquals(settings.getString(R.string.no_restore_file) + "\n" + settings.getString(R.string.restore_from)
				+ ":" + backup.getPath(), ShadowToast.getTextOfLatestToast());

		// With storage unmounted, the restore confirmation toasts dialog_unmount.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(settings).clickMenuItem(R.id.menu_restore);
		Device.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.dialog_unmount), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreIsOfferedAtStartWhenNoAddressIsSet() throws Exception {
		// A backup exists and no address is saved when the screen opens, so it offers a restore at
		// once in a dialog titled restore.
		Files.write(Device.mountStorage().toPath(), NINE);
		PreferenceActivity settings = Device.openSettings();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(settings.getString(R.string.restore), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void settingsInitialiseAdsAndLoadTheBanner() throws Exception {
		Device.openSettings();

		// The list must hold exactly these two messages, initialisation before the banner load;
		// the second carries the banner view's id entry name, ad.
		assertEquals(Arrays.asList("MobileAds initialized for ca-app-pub-0000000000000000", "AdView ad asked to load an ad"),
				ShadowLog.getLogsForTag("Ads").stream().map(log -> log.msg).toList());
	}
}
