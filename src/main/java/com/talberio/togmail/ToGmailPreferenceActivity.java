/*
 * Lets the user edit nine saved address slots (To, Cc and Bcc, three each) and saves or reloads
 * them as a plain text file on external storage. The slots are EditTextPreferences loaded from a
 * resource. updateUI runs on every resume and after a restore; it shows each saved address as its
 * preference title and hooks a listener that retitles and toasts on change. The options menu opens
 * dialog ids 0 (about), 1 (backup) and 2 (restore). Backup writes the slots one per line in a
 * fixed order, and restore maps lines back to keys in that same order. onCreate also offers the
 * restore dialog unprompted when every slot is empty and a backup file exists, and it loads a
 * banner ad.
 */
package com.talberio.togmail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ToGmailPreferenceActivity extends PreferenceActivity {
	
	/**
	 * Root of external storage; the backup file is always togmail_backup.txt directly under it.
	 */
	private static final File EXTERNAL_STORAGE_DIRECTORY =
		Environment.getExternalStorageDirectory();
	/**
	 * Application context, set first in onCreate and used for toasts raised from dialog button
	 * listeners.
	 */
	protected Context mContext;
	private String mClassNameForAnalitics;
	
	/**
	 * Builds the dialogs opened by showDialog: 0 is the about box, 1 asks to back up, 2 asks to
	 * restore; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the backup case uses this builder, to assemble its message.
		StringBuilder sb = new StringBuilder();
		
		switch(id) {
		case 0:
		{	
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.app_name));
			builder.setMessage("Copyright(c) 2011 Sample Author" + "\n\n" +
					"■Special Thanks" + "\n" +
					"Translator One(Russian translator)" + "\n" + 
					"Translator Two(portuguese translator)");
			// Empty listener: the button press alone closes the about box.
			builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setIcon(R.drawable.icon);
			return builder.create();
		}
		
		case 1: // BACKUP_DIALOG
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// On both backup and restore, Cancel shows a toast confirming the cancel.
			setCancelListener(builder, getResources().getString(R.string.cancel));
			
			String title = getResources().getString(R.string.backup);
			String buttonTitle = getResources().getString(R.string.save);
			// The message names the target, e.g. the backup prompt followed by the save_as label,
			// a colon, the storage root and /togmail_backup.txt in parentheses.
			String msg = sb.append(getResources().getString(R.string.dialog_backup_message)).
					append("\n(").
					append(getResources().getString(R.string.save_as)).
					append(":").append(EXTERNAL_STORAGE_DIRECTORY).
					append("/").append("togmail_backup.txt").
					append(")").toString();
			
			createBackupDialog(builder, msg, title);
			
			builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
					// Writing needs mounted storage; otherwise only a toast is shown and nothing
					// is written.
					if(isExternalStorageUnmounted()){
						String unmounted = getResources().getString(R.string.dialog_unmount);
						Toast.makeText(mContext, unmounted, Toast.LENGTH_LONG).show();
					} else {
						backupMailAddress();
					}
				}
			});
			return builder.create();
		}
		
		case 2: //RESTORE_DIALOG
		{	
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			setCancelListener(builder, getResources().getString(R.string.cancel));
			String title = getResources().getString(R.string.restore);
			String buttonTitle = getResources().getString(R.string.ok);
			String restoreFromTitle = getResources().getString(R.string.restore_from);
			// This holds the localized restore_from label in front of the path, so it is display
			// text for the message and toast, not a path to open.
			final String FILE_PATH = restoreFromTitle + ":" + EXTERNAL_STORAGE_DIRECTORY + "/togmail_backup.txt";
				
			String msg = getResources().getString(R.string.dialog_restore_message)
								+ "\n(" + FILE_PATH + ")";
			createBackupDialog(builder, msg, title);
			
			builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
					// Checks run in order: storage mounted, then backup file present, and only
					// then are the preferences overwritten.
					if(isExternalStorageUnmounted()){
						final String msg = getResources().getString(R.string.dialog_unmount);
						Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
					} else if(!isRestoreFileAvailable()){
						final String msg = getResources().getString(R.string.no_restore_file);
						Toast.makeText(mContext, msg + "\n" + FILE_PATH, Toast.LENGTH_LONG).show();	
					} else {
						restoreMailAddress();
					}
				}
			});
			return builder.create();
		}
		default:
			break;	
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * True only when the backup path exists and is a regular file, so a directory of that name
	 * counts as absent.
	 */
	protected boolean isRestoreFileAvailable(){
		String filePath = EXTERNAL_STORAGE_DIRECTORY + "/togmail_backup.txt";
		File backupFile = new File(filePath);
		if(backupFile.exists() && backupFile.isFile()){
			return true;
		}
		return false;
	}
	
	/**
	 * Overwrites all nine slots from the backup file: line i goes to the i-th key of To1..3,
	 * Cc1..3, Bcc1..3.
	 */
	@SuppressLint("WorldWriteableFiles")
	protected void restoreMailAddress(){
		final String PREFERENCE_NAME = "com.talberio.togmail_preferences";
		SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		ArrayList<String> backupAddressList = new ArrayList<String>();
		ArrayList<String> backupAddressKeyList = new ArrayList<String>();

		backupAddressKeyList.add("ToMailAddress1");
		backupAddressKeyList.add("ToMailAddress2");
		backupAddressKeyList.add("ToMailAddress3");
		backupAddressKeyList.add("CcMailAddress1");
		backupAddressKeyList.add("CcMailAddress2");
		backupAddressKeyList.add("CcMailAddress3");
		backupAddressKeyList.add("BccMailAddress1");
		backupAddressKeyList.add("BccMailAddress2");
		backupAddressKeyList.add("BccMailAddress3");
		
		// The leading slash in the child name is harmless, since File places it under the parent,
		// giving the same path backupMailAddress writes.
		File backupFile = new File(EXTERNAL_STORAGE_DIRECTORY, "/togmail_backup.txt");
		
		//Read backed-up addresses, one per line, from external storage
		try(BufferedReader br = new BufferedReader(new FileReader(backupFile))){
			String fileStr;
			
			while((fileStr = br.readLine()) != null) {
				backupAddressList.add(fileStr);
			}
		}catch(IOException ex){
			ex.printStackTrace();
			// Any IOException returns before the editor is opened, so a partial read never reaches
			// the preferences.
			final String TOAST_MESSAGE = getResources().getString(R.string.restore_failure);
			Toast.makeText(this, TOAST_MESSAGE, Toast.LENGTH_LONG).show();
			return;
		}
		
		//write key=value to preference.
		SharedPreferences.Editor editor = settings.edit();
		int backupAddressListSize = backupAddressList.size();

		// Lines beyond the ninth are ignored; e.g. a 12-line file fills all nine keys and drops
		// the last three.
		for(int i=0;i<backupAddressListSize && i<backupAddressKeyList.size();i++){
			editor.putString(backupAddressKeyList.get(i), backupAddressList.get(i));
		}
		
		// A short file clears the remaining slots instead of keeping old values. For example, 4
		// lines set keys 1 to 4 and empty keys 5 to 9; an empty file clears all nine.
		if(backupAddressListSize < 9){
			for(int i = backupAddressListSize;i<9;i++){
				editor.putString(backupAddressKeyList.get(i), "");
			}
		}
		
		// commit writes synchronously, so updateUI below reads the restored values.
		editor.commit();
		
		final String TOAST_MESSAGE =  getResources().getString(R.string.restore_success);
		Toast.makeText(this, TOAST_MESSAGE, Toast.LENGTH_LONG).show();
		// Refreshes the titles so the restored addresses show without leaving the screen.
		updateUI();
	}
	
	/**
	 * Adds a negative button whose press toasts the cancel text; cancelString only labels the
	 * button.
	 */
	private void setCancelListener(AlertDialog.Builder builder, String cancelString){
		builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which) {
				final String cancel = getResources().getString(R.string.cancel);
				Toast.makeText(mContext, cancel, Toast.LENGTH_LONG).show();
			}
	    });
	}
	
	/**
	 * Sets only title and message; the caller adds the buttons.
	 */
	private void createBackupDialog(AlertDialog.Builder builder, String message, String title){
		builder.setTitle(title);
		builder.setMessage(message);
	}
	
	/**
	 * Any state other than MEDIA_MOUNTED counts as unmounted, including read-only storage, which
	 * blocks both backup and restore.
	 */
	protected boolean isExternalStorageUnmounted(){
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Writes the nine slots one per line in key order, with empty slots as blank lines, so line
	 * positions match the keys restoreMailAddress expects. FileWriter replaces any earlier backup.
	 */
	@SuppressLint("WorldReadableFiles")
	protected void backupMailAddress(){
		
		ArrayList<String> registeredEmailAddressList = getRegisteredEmailAddressList();
		
		File backupFile = new File(EXTERNAL_STORAGE_DIRECTORY, "/togmail_backup.txt");
		
		try{
			// The inner try-with-resources closes the writer before the success toast, so a
			// failure while flushing on close also lands in the catch below.
			try(BufferedWriter bw = new BufferedWriter(new FileWriter(backupFile))){
				for(String email:registeredEmailAddressList){
					bw.write(email);
					bw.newLine();
				}
			}
			final String TOAST_MESSAGE = getResources().getString(R.string.backup_success);
			Toast.makeText(this, TOAST_MESSAGE, Toast.LENGTH_LONG).show();
		}catch(IOException ex){
			ex.printStackTrace();
			final String TOAST_MESSAGE = getResources().getString(R.string.backup_failure);
			Toast.makeText(this, TOAST_MESSAGE, Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Returns all nine slots in the fixed order To1..3, Cc1..3, Bcc1..3, with empty strings for
	 * unset keys and no filtering, because backup depends on the positions.
	 */
	private ArrayList<String> getRegisteredEmailAddressList() {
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
		
		ArrayList<String> addressArrayList = new ArrayList<String>();
		
		addressArrayList.add(TO_MAIL_ADDRESS_1);
		addressArrayList.add(TO_MAIL_ADDRESS_2);
		addressArrayList.add(TO_MAIL_ADDRESS_3);
		addressArrayList.add(CC_MAIL_ADDRESS_1);
		addressArrayList.add(CC_MAIL_ADDRESS_2);
		addressArrayList.add(CC_MAIL_ADDRESS_3);
		addressArrayList.add(BCC_MAIL_ADDRESS_1);
		addressArrayList.add(BCC_MAIL_ADDRESS_2);
		addressArrayList.add(BCC_MAIL_ADDRESS_3);
		
		return addressArrayList;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	/**
	 * Menu items map to dialog ids 0, 1 and 2 for about, backup and restore; unknown items go to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menu_send_mail_to_developer:
	    	Util.sendMailToDeveloper(this);
	        return true;
	    case R.id.menu_rating_to_market:
	    	Util.startMarketApplicationForRating(this);
	        return true;
	    case R.id.menu_info:
	    	showDialog(0);
			return true;
		case R.id.menu_backup:
			showDialog(1);
			return true;
		case R.id.menu_restore:
			showDialog(2);
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// mContext is set ahead of any dialog this method may show, since the dialog listeners
		// toast with it.
		mContext = this.getApplicationContext();
		mClassNameForAnalitics = getClass().getSimpleName();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_preference_list_content);
		//Initialize the Google Mobile Ads SDK.
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000");
		
		// Preferences must be loaded before updateUI runs in onResume, because it looks up each
		// slot key with findPreference.
		addPreferencesFromResource(R.xml.pref);
		
		// Restore is offered unprompted only for a fresh setup: all nine slots empty and a backup
		// file present.
		if(isRegisteredEmailEmpty() && 
				isRestoreFileAvailable()){
			showDialog(2);
		}
		//show Admob
		AdView adView = (AdView)findViewById(R.id.ad);
		//load ad form AdMob.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	
	private boolean isRegisteredEmailEmpty() {
		ArrayList<String> registeredList = getRegisteredEmailAddressList();
		return isRegisteredEmailEmptyFromArrayList(registeredList);
	}
	
	/**
	 * True when every entry equals the empty string; an empty list also yields true.
	 */
	private boolean isRegisteredEmailEmptyFromArrayList(ArrayList<String> registeredList){
		for (String email:registeredList){
			if (!email.equals("")) return false;
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}

	/**
	 * Reads the default shared preferences. These are the same file as
	 * com.talberio.togmail_preferences, used by backup and restore, only when the app's package
	 * name is com.talberio.togmail.
	 */
	private void updateUI() {
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		///////////////////set saved addresses/////////////////////////
		setSavedMailAddress("ToMailAddress1", sharedPrefs);
		setSavedMailAddress("ToMailAddress2", sharedPrefs);
		setSavedMailAddress("ToMailAddress3", sharedPrefs);
		setSavedMailAddress("CcMailAddress1", sharedPrefs);
		setSavedMailAddress("CcMailAddress2", sharedPrefs);
		setSavedMailAddress("CcMailAddress3", sharedPrefs);
		setSavedMailAddress("BccMailAddress1", sharedPrefs);
		setSavedMailAddress("BccMailAddress2", sharedPrefs);
		setSavedMailAddress("BccMailAddress3", sharedPrefs);
	}
	
	/**
	 * Each key must name an EditTextPreference in the loaded XML, or the cast or the call on its
	 * result fails. Setting the listener replaces any earlier one, so repeated calls from onResume
	 * don't stack listeners.
	 */
	private void setSavedMailAddress(String mailType, SharedPreferences sharedPrefs) {
		final EditTextPreference mailPreference = (EditTextPreference) findPreference(mailType);
		
		mailPreference.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						final EditTextPreference editTextPreference = (EditTextPreference)preference;
						// The trimmed text drives only the title and the save/delete choice; e.g.
						// a value of spaces shows the no_setting title and the delete toast. The
						// preference still stores newValue as entered.
						final String mailAddress = ((String)newValue).trim();
						String toastSaveMailAddress = getString(R.string.toast_save_mail_address).toString();
						String toastDeleteMailAddress = getString(R.string.toast_delete_mail_address).toString();
						if(!"".equals(mailAddress)) {
							editTextPreference.setTitle(mailAddress);
							String message = toastSaveMailAddress;
							final Context context = getApplicationContext();
							final int duration = Toast.LENGTH_SHORT;
							Toast toast = Toast.makeText(context, message, duration);
							toast.show();
						} else {
							editTextPreference.setTitle(getString((R.string.no_setting)));
							String message = toastDeleteMailAddress;
							final Context context = getApplicationContext();
							final int duration = Toast.LENGTH_SHORT;
							Toast toast = Toast.makeText(context, message, duration);
							toast.show();
						}
						//return true so the new value is saved.
						return true;
					}
				});
		
		// The initial title comes from the stored value, and an unset or empty slot shows the
		// no_setting text.
		final String mailTitle = sharedPrefs.getString(mailType, "");
		if("".equals(mailTitle)){
			mailPreference.setTitle(getString((R.string.no_setting)));
		} else {
			mailPreference.setTitle(mailTitle);
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
