/*
 * Settings screen whose preferences live in the named file that DiaryPreferences uses. Clicks on
 * the search-history, export, backup, restore and email entries are routed through
 * onPreferenceClick, and a change listener watches the PIN-enabled switch. Export, backup and
 * restore are sent to SagaDiaryDataService as action intents through startService. A separate
 * binding, held from onStart to onStop, lets the screen ask whether the service is busy and offer
 * to stop it. Dialogs are created lazily through the legacy showDialog/onCreateDialog ids. If the
 * screen is destroyed while the PIN switch is on but no PIN is stored, the switch is turned off.
 */
package com.gardedex.android.diary.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.dal.DiarySearchSuggestionsProvider;
import com.gardedex.android.diary.service.SagaDiaryDataService;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.util.ApplicationState;
import com.gardedex.android.diary.util.Constant;
import com.gardedex.android.diary.util.IOUtilities;
import com.gardedex.android.diary.util.UIUtil;
import com.gardedex.android.diary.util.ValidationUtil;

import java.util.Calendar;
import java.util.List;

/**
 * DiaryPreferences activity.
 * 
 */
public class PreferencesActivity extends PreferenceActivity implements
	Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog; each
	 * value must be distinct, or one id would open the wrong dialog.
	 */
	static final int DIALOG_RESTORE = 0;
	static final int DIALOG_PIN_PREFERENCES = 1;
	static final int DIALOG_PICK_EXPORT_FORMAT = 2;
	static final int DIALOG_DISPLAY_SERVICE_WORK = 3;
	static final int DIALOG_EXPORT_INFO = 4;
	static final int DIALOG_BACKUP_INFO = 5;
	static final int DIALOG_RESTORE_INFO = 6;
	static final int DIALOG_PIN_CONFIRMATION = 7;

	/**
	 * Set only in onServiceConnected; mBound is checked before mService is read in export, backup
	 * and restore, and it stays false until the asynchronous connection arrives.
	 */
	SagaDiaryDataService mService;
	boolean mBound = false;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before addPreferencesFromResource; otherwise the screen would read and write
		// the default preferences file instead of the one DiaryPreferences reads.
		getPreferenceManager().setSharedPreferencesName(DiaryPreferences.SHARED_PREFERENCES_NAME);
		addPreferencesFromResource(R.xml.preferences);

		// Each key looked up here must exist in R.xml.preferences, since findPreference returns
		// null for an unknown key; onPreferenceClick compares against the same strings.
		findPreference(getString(R.string.delete_search_history))
				.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.pref_key_export))
				.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.pref_key_backup))
				.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.pref_key_restore))
				.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.pref_key_emaildeveloper))
				.setOnPreferenceClickListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bind to SagaDiaryService
		Intent intent = new Intent(this, SagaDiaryDataService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the binder is delivered later
		// to mConnection, so a click right after start sees mBound false and skips the busy check.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		BaseActivity.authenticate(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The binding made in onStart is released even if the connection has not arrived yet.
		// Clearing mBound makes export, backup and restore treat the service as absent until the
		// next onStart.
		unbindService(mConnection);
		mBound = false;

		ApplicationState.getInstance().decrementActivityCount();
	}

	/** Called when the activity is resumed. */
	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so PIN switch changes are only handled
		// while the screen is in the foreground; the two calls must stay paired.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Called when the activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

		if (ApplicationState.getInstance().isAuthenticated()) {
			DiaryPreferences.setLastLoginTime(this, Calendar.getInstance()
					.getTimeInMillis());
		}
	}

	/**
	 * Called when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers leaving the PIN setup dialog without pressing OK or Cancel (for example, the
		// activity being destroyed while it is open), so the switch is never left on with an empty
		// stored PIN.
		if (DiaryPreferences.isPinEnabled(this)
				&& TextUtils.isEmpty(DiaryPreferences.getPin(this))) {
			DiaryPreferences.setPinEnabled(this, false);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// An id not listed below returns null from onCreateDialog.
		Dialog dialog = null;

		switch (id) {
		case DIALOG_RESTORE:
			dialog = getRestoreDialog();
			break;

		case DIALOG_PIN_PREFERENCES:
			dialog = getPinPreferencesDialog();
			break;

		case DIALOG_PICK_EXPORT_FORMAT:
			dialog = getPickExportFormatDialog();
			break;

		case DIALOG_DISPLAY_SERVICE_WORK:
			dialog = getDisplayServiceWorkDialog();
			break;

		case DIALOG_EXPORT_INFO:
			dialog = getExportInfoDialog();
			break;

		case DIALOG_BACKUP_INFO:
			dialog = getBackupInfoDialog();
			break;

		case DIALOG_RESTORE_INFO:
			dialog = getRestoreInfoDialog();
			break;

		case DIALOG_PIN_CONFIRMATION:
			dialog = getPinConfirmationDialog();
			break;

		default:
			break;
		}

		return dialog;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning true marks the click as handled; keys matching none of the five entries return
		// false and fall back to default preference handling.
		boolean result = false;

		if (getString(R.string.delete_search_history).equals(preference.getKey())) {
			clearSearchHistory();
			result = true;
		} else if (getString(R.string.pref_key_export).equals(preference.getKey())) {
			export();
			result = true;
		} else if (getString(R.string.pref_key_backup).equals(preference.getKey())) {
			backup();
			result = true;
		} else if (getString(R.string.pref_key_restore).equals(preference.getKey())) {
			restore();
			result = true;
		} else if (getString(R.string.pref_key_emaildeveloper).equals(preference.getKey())) {
			emailDeveloper();
			result = true;
		}

		return result;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Called for every key written to the file, but only the PIN switch is acted on. Turning
		// it on opens the setup dialog; turning it off erases the PIN, the recovery question and
		// the recovery answer.
		if (key.equals(getString(R.string.pref_key_pin_enabled))) {
			if (DiaryPreferences.isPinEnabled(this)) {
				showDialog(DIALOG_PIN_PREFERENCES);
			} else {
				clearPinPreferences();
			}
		}
	}

	public void clearPinPreferences() {
		DiaryPreferences.removePin(this);
		DiaryPreferences.removePinRecoveryQuestion(this);
		DiaryPreferences.removePinRecoveryAnswer(this);
	}

	/**
	 * Construct the PIN preferences.
	 * 
	 * Input valid data and click "OK" to enable PIN.
	 */
	@SuppressWarnings("deprecation")
	private Dialog getPinPreferencesDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_pinpreference);
		dialog.setTitle("Setup PIN");

		// EditText: PIN1 (editable)
		// TODO: Use Mask to input PIN
		final EditText pin1 = (EditText) dialog
				.findViewById(R.id.d_pin_et_pin1);
		// Both PIN fields are prefilled with any stored PIN, so reopening setup shows the current
		// value in each and it passes the match check unchanged.
		if (!TextUtils.isEmpty(DiaryPreferences.getPin(this))) {
			pin1.setText(DiaryPreferences.getPin(this));
		}

		// EditText: PIN2 (editable)
		final EditText pin2 = (EditText) dialog
				.findViewById(R.id.d_pin_et_pin2);
		if (!TextUtils.isEmpty(DiaryPreferences.getPin(this))) {
			pin2.setText(DiaryPreferences.getPin(this));
		}

		// Spinner: Recovery question (selectable)
		final Spinner pinRecoveryQuestionSpinner = (Spinner) dialog
				.findViewById(R.id.d_pin_recoveryhintquestion);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.pinhintquestions,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pinRecoveryQuestionSpinner.setAdapter(adapter);
		// The recovery question is stored as a spinner position, not as text, so the stored value
		// must be a valid index into R.array.pinhintquestions.
		pinRecoveryQuestionSpinner.setSelection(DiaryPreferences
				.getPinRecoveryQuestion(this));

		// EditText: Recovery answer (editable)
		final EditText recoveryAnswer = (EditText) dialog
				.findViewById(R.id.d_pin_et_recoveryhintanswer);
		recoveryAnswer.setText(DiaryPreferences.getPinRecoveryAnswer(this));

		// Button: Cancel
		View cancel = dialog.findViewById(R.id.d_pin_button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Writes false through DiaryPreferences and also unchecks the on-screen
				// CheckBoxPreference, keeping the visible box in step with the stored value;
				// removeDialog discards the cached dialog so the next open rebuilds it from stored
				// values.
				DiaryPreferences.setPinEnabled(getApplicationContext(), false);
				CheckBoxPreference pinEnabledPreference = (CheckBoxPreference) getPreferenceScreen()
						.findPreference(
								getString(R.string.pref_key_pin_enabled));
				pinEnabledPreference.setChecked(false);
				removeDialog(DIALOG_PIN_PREFERENCES);
			}
		});

		// Button: OK
		View ok = dialog.findViewById(R.id.d_pin_button_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// TODO: Not a good practice to code UI validation in app.
				// Refactor to use validation frameworks
				if (TextUtils.isEmpty(pin1.getText().toString())
						|| pin1.getText().length() < 4) {
					pin1.setError("Input 4 digit PIN");
				} else if (TextUtils.isEmpty(pin2.getText().toString())
						|| pin2.getText().length() < 4) {
					pin2.setError("Input 4 digit PIN");
				} else if (!pin1.getText().toString()
						.equals(pin2.getText().toString())) {
					pin1.setError("PIN numbers does not match");
				} else {
					String recoveryAnswerString = recoveryAnswer.getText()
							.toString();
					// The answer is validated after trimming, but the untrimmed text is what gets
					// stored below.
					if (recoveryAnswerString == null
							|| TextUtils.isEmpty(recoveryAnswerString)) {
						recoveryAnswer.setError("Not a valid input");
					} else if (!ValidationUtil
							.isAlphaNumericSpace(recoveryAnswerString.trim())) {
						recoveryAnswer.setError("Special characters not allowed");
					} else {
						// Runs only when all checks pass. It stores the PIN, the question position
						// and the answer, marks the shared ApplicationState as authenticated, then
						// replaces the setup dialog with the timeout confirmation.
						DiaryPreferences.setPin(getApplicationContext(), pin1
								.getText().toString());
						DiaryPreferences.setPinRecoveryQuestion(
								getApplicationContext(),
								pinRecoveryQuestionSpinner
										.getSelectedItemPosition());
						DiaryPreferences.setPinRecoveryAnswer(
								getApplicationContext(), recoveryAnswer
										.getText().toString());

						ApplicationState.getInstance().setAuthenticated(true);
						removeDialog(DIALOG_PIN_PREFERENCES);
						showDialog(DIALOG_PIN_CONFIRMATION);
					}
				}
			}
		});

		return dialog;
	}

	/**
	 * Clear the search history.
	 */
	private void clearSearchHistory() {
		// The authority and mode must match those the suggestions provider declares; otherwise
		// clearHistory would not target its stored queries.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
				this,
				DiarySearchSuggestionsProvider.AUTHORITY,
				DiarySearchSuggestionsProvider.MODE);
		suggestions.clearHistory();
		Toast.makeText(this, "Cleared search history", Toast.LENGTH_SHORT)
				.show();
	}

	private void export() {
		// The && short-circuits, so mService is not read while unbound; when unbound, the busy
		// check is skipped and the format picker opens.
		if (mBound && mService.isWorking()) {
			showDialog(DIALOG_DISPLAY_SERVICE_WORK);
		} else {
			showDialog(DIALOG_PICK_EXPORT_FORMAT);
		}
	}

	/**
	 * Start a backup of the application data in the data service.
	 * 
	 * TODO: Add option to provide a comment for each backup
	 */
	private void backup() {
		if (mBound && mService.isWorking()) {
			showDialog(DIALOG_DISPLAY_SERVICE_WORK);
		} else {
			Intent backupIntent = new Intent(getApplicationContext(),
					SagaDiaryDataService.class);
			backupIntent.setAction(SagaDiaryDataService.ACTION_BACKUP);
			// The backup runs in the service. The info dialog appears at once and does not wait
			// for completion. showDialog caches it after first creation, so its location text is
			// the one read on first display.
			startService(backupIntent);
			showDialog(DIALOG_BACKUP_INFO);
		}
	}

	/**
	 * Restore application data from a backup file picked by the user.
	 */
	private void restore() {
		// Same busy guard as export and backup: while the bound service reports work in progress,
		// the stop-or-wait dialog is shown instead of the backup list.
		if (mBound && mService.isWorking()) {
			showDialog(DIALOG_DISPLAY_SERVICE_WORK);
		} else {
			// The dialog is built anew on each open, so it lists the backups there are now.
			removeDialog(DIALOG_RESTORE);
			showDialog(DIALOG_RESTORE);
		}
	}

	private void emailDeveloper() {
		String versionName = UIUtil.getVersionName(this);
		String appName = UIUtil.getApplicationLabel(this);

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.email_developer) });
		// Subject is the application label, " - ", then the version name; for a label "MyApp" and
		// version "1.2" it becomes "MyApp - 1.2".
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, new StringBuilder(appName.toString()).append(" - ").append(versionName).toString());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		// The chooser lets the user pick which installed app sends the message.
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	/**
	 * Construct a Dialog with options to Restore a backup file from the
	 * device.
	 * 
	 * @return Dialog containing all the restore options
	 */
	private Dialog getRestoreDialog() {
		// restore() removes the kept dialog first, so the backup list is read on each open.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The raw file names are kept in an array so a tapped row index maps back to a real name.
		// This relies on the friendly-format array keeping the same order and length as its input.
		final List<String> backupFileNamesList = IOUtilities
				.getAllBackupFileNames();
		final String[] backupFileNamesArray = backupFileNamesList
				.toArray(new String[backupFileNamesList.size()]);
		String[] backupFileNamesFriendlyArray = IOUtilities
				.getAllBackupFileNamesFriendlyFormat(backupFileNamesArray);

		// A null or empty list produces a message dialog with only an OK button, and no restore
		// can be started from it.
		if (backupFileNamesFriendlyArray != null
				&& backupFileNamesFriendlyArray.length > 0) {
			builder.setTitle("Pick backup file");
			builder.setPositiveButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			// The rows shown come from a second call with the same input array, so row item
			// corresponds to backupFileNamesArray[item].
			builder.setItems(IOUtilities
					.getAllBackupFileNamesFriendlyFormat(backupFileNamesArray),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							Intent restoreIntent = new Intent(
									getApplicationContext(),
									SagaDiaryDataService.class);
							restoreIntent.setAction(SagaDiaryDataService.ACTION_RESTORE);
							restoreIntent.putExtra(Constant.EXT_RESTORE_FILE_NAME,
									backupFileNamesArray[item]);
							startService(restoreIntent);
							// Opens the restore-started notice as soon as the service intent is
							// sent; completion is reported elsewhere.
							showDialog(DIALOG_RESTORE_INFO);
							dialog.dismiss();
						}
					});
		} else {
			builder.setMessage("No backup files found");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
		}
		return builder.create();
	}

	private Dialog getPickExportFormatDialog() {
		final String[] exportFormats = getResources().getStringArray(
				R.array.exportoptions_array);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select the format");
		builder.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		// -1 means no row is preselected, and tapping a row starts the export immediately without
		// a confirm step.
		builder.setSingleChoiceItems(exportFormats, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						Intent exportIntent = new Intent(
								getApplicationContext(),
								SagaDiaryDataService.class);
						exportIntent.setAction(SagaDiaryDataService.ACTION_EXPORT_ALL);
						// menu item order starts with 0 and FILE_TYPE order
						// starts with 1.
						exportIntent.putExtra(Constant.EXT_FILE_TYPE, item + 1);
						startService(exportIntent);
						// Like the backup notice, this dialog is cached after first creation, so
						// the export path shown is the one read the first time.
						showDialog(DIALOG_EXPORT_INFO);
						dialog.dismiss();
					}
				});

		return builder.create();
	}

	private Dialog getExportInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Export started");
		builder.setMessage("Export file location: \n"
				+ IOUtilities.getExternalExportDir().getAbsolutePath()
				+ "\n\nYou will be notified upon completion.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	private Dialog getPinConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("PIN timeout info");
		// Shown once after the PIN is saved; its text only describes the timeout behaviour and
		// changes no state.
		builder.setMessage("If you use back button to exit the app, then it will timeout immediately and you will have to enter PIN again."
				+ "\n If you use any other way to exit the app (like using Home key), the app will ask for PIN after timeout minutes "
				+ "."
				+ "\n\nYou can change PIN timeout minutes in Settings screen.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	private Dialog getBackupInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Backup started");
		builder.setMessage("Backup file location: \n"
				+ IOUtilities.getExternalBackupDir().getAbsolutePath()
				+ "\n\nYou will be notified upon completion.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	private Dialog getRestoreInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Restore started");
		builder.setMessage("You will be notified upon completion.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	private Dialog getDisplayServiceWorkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Shown only when export, backup or restore found mService bound and working. Stop asks
		// the service to stop its current work; Wait only dismisses.
		builder.setMessage(R.string.alert_dialog_stop_service);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.alert_dialog_stop,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						mService.stopWorking();
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(R.string.alert_dialog_wait,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		return builder.create();
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to SagaDiaryDataService, cast the IBinder and get
			// the service instance
			SagaDiaryDataService.SagaDiaryServiceBinder binder = (SagaDiaryDataService.SagaDiaryServiceBinder) service;
			// The cast assumes a local binder from the in-process SagaDiaryDataService; a binder
			// of another type would throw ClassCastException.
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called when the connection is lost unexpectedly; mService keeps its old reference,
			// but clearing mBound keeps the three actions from reading it.
			mBound = false;
		}
	};
}
