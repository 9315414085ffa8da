/*
 * Robolectric tests for the actions on the settings screen. Export writes every note as txt, csv
 * or xml to SagaDiary/export and posts a notification. Backup writes an xml file to
 * SagaDiary/backup, and restoring it adds only the notes that are missing. Other tests cover the
 * stop prompt shown while the service is busy, the report for unmounted storage, the email to the
 * developer and the About screen. Each action is started by clicking a preference, answering its
 * dialog, and then running the service the click started. The results are checked through files,
 * toasts, alerts and notifications.
 */
package com.gardedex.android.diary.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.DiaryTestCase;
import com.gardedex.android.diary.dal.DiaryContentProvider;

public class SettingsTest extends DiaryTestCase {

	/**
	 * External storage is marked as mounted before each test so that export and backup can write;
	 * the unmounted-storage test switches it off afterwards.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The first note contains a double quote and a newline, so every export format must show how
	 * it escapes them. The notes get ids 1 and 2 in insertion order.
	 */
	private static PreferencesActivity settingsWithTwoNotes() throws Exception {
		insertNote(20261130, "said \"hi\"\nthen left");
		insertNote(20261203, "plain");
		return settings(start(SagaDiaryActivity.class, new Intent(Intent.ACTION_MAIN)));
	}

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static List<Notification> notifications() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String title(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/**
	 * Picks export format index 0, 1 or 2 from the three listed and runs the service. It expects
	 * exactly one file, checks that its name has the form diary_<ext>_<14 digits>.<ext>, and
	 * returns "ext:content". For example, a file ending in ".csv" gives "csv:" followed by its
	 * text.
	 */
	private static String exportAs(PreferencesActivity settings, int format) throws Exception {
		clickPreference(settings, settings.getString(R.string.pref_key_export));
		assertEquals(3, latestAlert().getListView().getCount());
		shadowOf(latestAlert()).clickOnItem(format);
		runStartedService(settings);
		File[] files = new File(Environment.getExternalStorageDirectory(), "SagaDiary/export").listFiles();
		assertEquals(1, files.length);
		String content = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		String ext = files[0].getName().substring(files[0].getName().length() - 3);
		assertTrue(files[0].getName().matches("diary_" + ext + "_\\d{14}\\." + ext));
		// Deleting the file keeps the folder empty, so the next call can again expect exactly one
		// file.
		assertTrue(files[0].delete());
		return ext + ":" + content;
	}

	@Test
	public void exportWritesEveryNoteInTheChosenFormatAndNotifies() throws Exception {
		PreferencesActivity settings = settingsWithTwoNotes();
		String text = exportAs(settings, 0);
		// Text export lists the later diary date first and ends each note with a blank line; the
		// quote and the newline are written as they are.
		assertEquals("txt:Id: 2\nDiary date: Thu, 3 Dec 2026\nLast modified date: Thu, 3 Dec 2026 12:00\nplain\n\n"
				+ "Id: 1\nDiary date: Mon, 30 Nov 2026\nLast modified date: Mon, 30 Nov 2026 12:00\nsaid \"hi\"\nthen left\n\n", text);
		assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("SagaDiary/export"));
		Notification done = notifications().get(0);
		assertEquals("Export completed", title(done));
		// Tapping the completion notification opens SagaDiaryActivity.
		Intent tap = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(SagaDiaryActivity.class.getName(), tap.getComponent().getClassName());

		// CSV quotes every text field, doubles the inner quotes ("hi" becomes ""hi"") and keeps
		// the newline inside the quoted note.
		assertEquals("csv:ID,DIARY DATE,LAST MODIFIED,NOTE\n2,\"Thu, 3 Dec 2026\",\"Thu, 3 Dec 2026 12:00\",\"plain\"\n"
				+ "1,\"Mon, 30 Nov 2026\",\"Mon, 30 Nov 2026 12:00\",\"said \"\"hi\"\"\nthen left\"\n", exportAs(settings, 1));
		String xml = exportAs(settings, 2);
		// XML carries the note count as an attribute, with dates as yyyyMMdd and the modified time
		// as yyyyMMddHHmmss.
		assertTrue(xml, xml.startsWith("xml:<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><diary count=\"2\"><note><id>2</id>"));
		assertTrue(xml, xml.contains("<diarydate>20261130</diarydate><lastmodified>20261130120000</lastmodified><content>said \"hi\"\nthen left</content></note></diary>"));
	}

	private static void backup(PreferencesActivity settings) throws Exception {
		clickPreference(settings, settings.getString(R.string.pref_key_backup));
		runStartedService(settings);
	}

	@Test
	public void backupThenRestoreAddsOnlyTheNotesThatAreMissing() throws Exception {
		PreferencesActivity before = settingsWithTwoNotes();
		// Before any backup exists, restore only reports that none was found.
		clickPreference(before, before.getString(R.string.pref_key_restore));
		assertEquals("No backup files found", shadowOf(latestAlert()).getMessage());

		PreferencesActivity settings = settings(start(SagaDiaryActivity.class, new Intent(Intent.ACTION_MAIN)));
		backup(settings);
		File[] files = new File(Environment.getExternalStorageDirectory(), "SagaDiary/backup").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("diary_xml_\\d{14}\\.xml"));
		assertEquals("Backup completed", title(notifications().get(0)));

		// Deleting one note after the backup leaves exactly one note for the restore to add back.
		settings.getContentResolver().delete(DiaryContentProvider.CONTENT_URI_NOTE, "date=?", new String[] {"20261130"});
		clickPreference(settings, settings.getString(R.string.pref_key_restore));
		String name = files[0].getName();
		String friendly = shadowOf(latestAlert()).getItems()[0].toString();
		// The restore list shows each backup by a readable date and time, such as "Mon, 30 Nov
		// 2026 12:00", rather than by its file name.
		assertTrue(friendly, friendly.matches("\\w{3}, \\d{1,2} \\w{3} \\d{4} \\d{2}:\\d{2}"));
		shadowOf(latestAlert()).clickOnItem(0);
		runStartedService(settings);
		// Earlier notifications stay posted, so the last one belongs to this restore.
		assertEquals("Restored 1 entries", title(notifications().get(notifications().size() - 1)));
		Cursor restored = settings.getContentResolver().query(DiaryContentProvider.CONTENT_URI_NOTE,
				new String[] {"note"}, "date=?", new String[] {"20261130"}, null);
		assertTrue(restored.moveToFirst());
		assertEquals("said \"hi\"\nthen left", restored.getString(0));

		// Restoring the same file again adds 0 notes, because both are now present, and the backup
		// file is still there afterwards.
		clickPreference(settings, settings.getString(R.string.pref_key_restore));
		shadowOf(latestAlert()).clickOnItem(0);
		runStartedService(settings);
		assertEquals("Restored 0 entries", title(notifications().get(notifications().size() - 1)));
		assertTrue(new File(files[0].getParentFile(), name).exists());
	}

	@Test
	public void busyServiceOffersStopWhichCancelsTheExport() throws Exception {
		// Swaps in a provider whose query signals `querying` and then blocks until `release`
		// opens, before delegating to the real provider. This holds the export at a known point
		// while the test interacts with the busy service.
		final PreferencesActivity settings = settingsWithTwoNotes();
		final DiaryContentProvider real = (DiaryContentProvider) settings.getContentResolver()
				.acquireContentProviderClient(DiaryContentProvider.AUTHORITY).getLocalContentProvider();
		final CountDownLatch querying = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// Holds the service's export query until the test has pressed stop.
		ShadowContentResolver.registerProviderInternal(DiaryContentProvider.AUTHORITY, new DiaryContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
				querying.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return real.query(uri, projection, selection, args, sortOrder);
			}
		});
		clickPreference(settings, settings.getString(R.string.pref_key_export));
		shadowOf(latestAlert()).clickOnItem(0);
		// The service is started by hand; querying.await() returns only once the export has
		// reached its query.
		service.onStartCommand(shadowOf(settings).getNextStartedService(), 0, 1);
		querying.await();

		// While busy, backup, restore and export each show the stop-service prompt instead of
		// starting another service.
		for (int key : new int[] {R.string.pref_key_backup, R.string.pref_key_restore, R.string.pref_key_export}) {
			clickPreference(settings, settings.getString(key));
			assertEquals(settings.getString(R.string.alert_dialog_stop_service), shadowOf(latestAlert()).getMessage());
		}
		assertEquals(null, shadowOf(settings).getNextStartedService());
		// Stop is pressed before the query is released, so the export has its notes but must not
		// write a file or post a notification.
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		release.countDown();
		idleService();
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "SagaDiary/export").listFiles().length);
		assertEquals(0, notifications().size());
	}

	@Test
	public void unmountedStorageIsReportedAndNothingWritten() throws Exception {
		PreferencesActivity settings = settingsWithTwoNotes();
		// Storage is removed after the notes exist, so only the write step can fail. It reports
		// the failure with a toast and leaves no file and no notification.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		backup(settings);
		assertEquals("Unable to write to storage.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, notifications().size());
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "SagaDiary/backup").listFiles().length);
	}

	@Test
	public void emailDeveloperSendsLabelAndVersionAsSubject() throws Exception {
		PreferencesActivity settings = settingsWithTwoNotes();
		clickPreference(settings, settings.getString(R.string.pref_key_emaildeveloper));
		// The started activity wraps the send intent in EXTRA_INTENT. The subject joins the label
		// and the version name 1.0.
		Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {settings.getString(R.string.email_developer)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Diary - 1.0", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void aboutOpensFromSettingsWithVersionTermsAndNotices() throws Exception {
		PreferencesActivity settings = settingsWithTwoNotes();
		// The About entry is found by its title and by having an intent, then clicked by its
		// position in the list.
		for (int i = 0; i < settings.getListView().getAdapter().getCount(); i++) {
			Object item = settings.getListView().getAdapter().getItem(i);
			if (item instanceof android.preference.Preference && "About".equals(String.valueOf(((android.preference.Preference) item).getTitle()))
					&& ((android.preference.Preference) item).getIntent() != null) {
				settings.getListView().performItemClick(null, i, 0);
			}
		}
		PreferencesAboutActivity about = follow(settings, PreferencesAboutActivity.class);
		// Lets pending work finish before the version summary is read.
		idle();
		assertEquals("1.0", about.findPreference(about.getString(R.string.pref_key_app_versionname)).getSummary());
		clickPreference(about, about.getString(R.string.pref_key_about_terms_of_service));
		assertEquals("Terms of service", shadowOf(latestAlert()).getTitle());
		assertTrue(shadowOf(latestAlert()).getMessage().toString().startsWith("This diary keeps your notes"));
		clickPreference(about, about.getString(R.string.pref_key_about_legal_notice));
		assertEquals("License notices", shadowOf(latestAlert()).getTitle());
		assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("ActionBarSherlock"));
	}
}
