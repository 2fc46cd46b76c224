/*
 * Drives the app from the command line as one JUnit test, printing what a user would see. System
 * properties choose the Gmail compose activity the device has, a list of settings-screen steps and
 * an optional intent to start afterwards. When steps are given or no action is, the settings
 * screen opens first, the steps run in order, the nine address titles are printed and the window
 * is saved as a PNG. After each action, report drains the started intents and the new toasts and
 * prints the dialog still showing, so the console reads as a running log.
 */
package com.talberio.togmail;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Starts the app as a user would, playing the device and the user (see README):
 * mvn -q test -Dtest=Launch [-Dgmail=CLASS] [-Dsteps="set KEY=VALUE; menu ID; button positive"]
 * [-Daction=ACTION -Dtype=TYPE -Dextras=key=value,...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class Launch {
	/**
	 * Counts the toasts already printed; the shown-toast list only grows, so report prints entries
	 * from this index on and each toast appears once.
	 */
	private int toastsSeen;

	@Test
	public void run() throws Exception {
		// Passing -Dgmail= with an empty value installs no compose activity, so the app's no-Gmail
		// path can be watched.
		String gmail = System.getProperty("gmail", "com.android.mail.compose.ComposeActivityGmail");
		if (!gmail.isEmpty()) {
			Device.addGmail(gmail);
		}
		// This also deletes any earlier backup file, so each run starts with storage mounted and
		// no backup.
		Device.mountStorage();
		String steps = System.getProperty("steps");
		String action = System.getProperty("action");
		// A bare run, with neither property, still opens the settings screen; with only an action,
		// the settings screen is skipped.
		if (steps != null || action == null) {
			settings(steps == null ? "" : steps);
		}
		if (action != null) {
			Intent intent = new Intent(action);
			if (System.getProperty("type") != null) {
				intent.setType(System.getProperty("type"));
			}
			// Pairs are split at their first '=', so "a=b=c,x" puts extra a with the string "b=c"
			// and drops x; an absent property gives one empty piece, which is skipped too. Every
			// extra is put as a String.
			for (String extra : System.getProperty("extras", "").split(",")) {
				if (extra.contains("=")) {
					intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
				}
			}
			// The intent is resolved through the manifest, so its action and type must match one
			// of the app's intent filters.
			System.out.println("started " + Device.start(intent).getClass().getSimpleName());
			report();
		}
	}

	private void settings(String steps) throws Exception {
		PreferenceActivity settings = Device.openSettings();
		System.out.println("opened settings");
		report();
		for (String step : steps.split(";")) {
			// Each step splits into a verb and the rest at the first space; a blank step, such as
			// the piece after a trailing ';', gives an empty verb and is skipped.
			String[] words = step.trim().split(" ", 2);
			if (words[0].isEmpty()) {
				continue;
			}
			System.out.println("step: " + step.trim());
			if (words[0].equals("set")) {
				// Splitting at the first '=' lets the value itself contain '='.
				String[] keyValue = words[1].split("=", 2);
				Device.enter(settings, keyValue[0], keyValue[1]);
			} else if (words[0].equals("menu")) {
				// The id is looked up by resource name, so "menu menu_backup" clicks
				// R.id.menu_backup.
				shadowOf(settings).clickMenuItem(settings.getResources().getIdentifier(words[1], "id", settings.getPackageName()));
			} else {
				// Any other verb counts as a button click: only "positive" picks the positive
				// button, every other word picks the negative one.
				Device.click(words[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
			}
			report();
		}
		for (String key : Device.KEYS) {
			System.out.println("  " + key + ": " + settings.findPreference(key).getTitle());
		}
		// The decor view is drawn at its laid-out size; NATIVE graphics mode makes the drawing
		// produce real pixels. The PNG path is relative to the working directory.
		View screen = settings.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screen.png");
	}

	/** Prints the intents started and toasts shown since the last report, and the dialog showing. */
	private void report() {
		// Idling first runs any posted work, such as a click's result or a toast, before the
		// queues are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Each call removes the intent it returns, so this loop empties the queue and the next
		// report prints only newer intents.
		while ((intent = Device.nextStarted()) != null) {
			System.out.println("  intent " + describe(intent));
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			// The toast text is read by reflection from the shadow's field named "text".
			System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest dialog is checked, and only while it is still showing, so a dismissed
		// one is not printed again.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + "\n    " + shadowOf(dialog).getMessage());
		}
	}

	/**
	 * Builds one line of action, short component name, data and type, then one indented line per
	 * extra; String arrays go through Arrays.toString so their elements are printed.
	 */
	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder("action=" + intent.getAction() + " component="
				+ (intent.getComponent() == null ? null : intent.getComponent().flattenToShortString())
				+ " data=" + intent.getData() + " type=" + intent.getType());
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
			Object value = extras.get(key);
			text.append("\n    ").append(key).append('=').append(value instanceof String[]
					? Arrays.toString((String[]) value) : value);
		}
		return text.toString();
	}
}
