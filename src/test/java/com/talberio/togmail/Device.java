package com.talberio.togmail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** Plays the device and the user for the tests and Launch. */
final class Device {
	static final String[] KEYS = {"ToMailAddress1", "ToMailAddress2", "ToMailAddress3",
			"CcMailAddress1", "CcMailAddress2", "CcMailAddress3",
			"BccMailAddress1", "BccMailAddress2", "BccMailAddress3"};

	/** Installs one of Gmail's compose activities. */
	static void addGmail(String className) {
		ActivityInfo info = new ActivityInfo();
		info.packageName = "com.google.android.gm";
		info.name = className;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
	}

	/** Mounts external storage where the settings screen keeps its backup; returns the (absent) backup file. */
	static File mountStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Field field = ToGmailPreferenceActivity.class.getDeclaredField("EXTERNAL_STORAGE_DIRECTORY");
		field.setAccessible(true);
		File dir = (File) field.get(null);
		dir.mkdirs();
		File file = new File(dir, "togmail_backup.txt");
		file.delete();
		return file;
	}

	/** Starts the activity that the manifest resolves the intent to. */
	static Activity start(Intent intent) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static PreferenceActivity openSettings() throws Exception {
		return (PreferenceActivity) start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** Enters an address as the edit dialog does: the change listener, then the value saved. */
	@SuppressWarnings("deprecation")
	static EditTextPreference enter(PreferenceActivity settings, String key, String value) {
		EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			preference.setText(value);
		}
		return preference;
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Clicks a button (AlertDialog.BUTTON_POSITIVE or _NEGATIVE) of the latest dialog. */
	static void click(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
