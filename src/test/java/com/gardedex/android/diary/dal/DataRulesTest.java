/*
 * Robolectric tests for rules below the screens. The note provider refuses unknown paths, takes
 * null projection, selection and arguments, and notifies an observer on each change. Restoring a
 * broken backup is checked up to the error. Filter presets must give the right date ranges, and an
 * enabled PIN lock with no PIN must switch itself off. All the tests share one application content
 * resolver.
 */
package com.gardedex.android.diary.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.DiaryTestCase;
import com.gardedex.android.diary.activity.BaseActivity;
import com.gardedex.android.diary.activity.FilterFragment;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.util.Constant;
import com.gardedex.android.diary.util.RestoreNote;

public class DataRulesTest extends DiaryTestCase {

	private static final ContentResolver RESOLVER = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void providerRefusesUnknownUris() {
		Uri unknown = Uri.parse("content://" + DiaryContentProvider.AUTHORITY + "/other");
		// Each of the four calls on an unknown path must throw IllegalArgumentException. The
		// AssertionError raised when a call succeeds is not caught by the catch clause, so that
		// case fails the test.
		Runnable[] calls = {
			() -> RESOLVER.query(unknown, new String[] {"_id"}, null, null, null),
			() -> RESOLVER.insert(unknown, new ContentValues()),
			() -> RESOLVER.update(unknown, new ContentValues(), "_id=?", new String[] {"1"}),
			() -> RESOLVER.delete(unknown, "_id=?", new String[] {"1"}),
		};
		for (Runnable call : calls) {
			try {
				call.run();
				throw new AssertionError("accepted " + unknown);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void providerTakesNullProjectionAndSelectionArguments() throws Exception {
		insertNote(20261130, "november");
		insertNote(20261203, "december");
		// The counter is an array so that the anonymous observer can change it.
		final int[] changes = {0};
		RESOLVER.registerContentObserver(DiaryContentProvider.CONTENT_URI_NOTE, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		// A null projection returns every column, and sorting by date puts november first.
		Cursor all = RESOLVER.query(DiaryContentProvider.CONTENT_URI_NOTE, null, null, null, "date");
		assertEquals(2, all.getCount());
		assertTrue(all.moveToFirst());
		assertEquals("november", all.getString(all.getColumnIndex("note")));
		ContentValues values = new ContentValues();
		values.put("note", "same");
		// A null selection reaches both rows, so the update and the delete each report 2.
		assertEquals(2, RESOLVER.update(DiaryContentProvider.CONTENT_URI_NOTE, values, null, null));
		assertEquals("same", NoteDao.findNoteByDiaryDate(RESOLVER, "20261203").getNote());
		assertEquals(2, RESOLVER.delete(DiaryContentProvider.CONTENT_URI_NOTE, null, null));
		idle();
		// The observer was registered after the inserts, so it counts one change for the update
		// and one for the delete.
		assertEquals(2, changes[0]);
	}

	@Test
	public void brokenBackupRestoresNothingPastTheError() throws Exception {
		File backup = File.createTempFile("diary_xml_", ".xml");
		try (FileWriter writer = new FileWriter(backup)) {
			// The first note is valid, an unknown element follows it, and the second note has a
			// date that cannot be read.
			writer.write("<diary><note><uuid>a</uuid><diarydate>20261130</diarydate><content>kept</content></note>"
					+ "<other><x/></other>"
					+ "<note><uuid>b</uuid><diarydate>not a date</diarydate></note></diary>");
		}
		// The call reports 0 restored, yet note "a" is stored and note "b" is not.
		assertEquals(0, RestoreNote.restoreFromBackup(RuntimeEnvironment.getApplication(), backup));
		assertEquals("kept", NoteDao.findNoteByUuid(RESOLVER, "a").getNote());
		assertNull(NoteDao.findNoteByUuid(RESOLVER, "b"));
	}

	@Test
	public void filterPresetsSpanTheirDays() {
		// Seven days means from today minus 7 to today, and this year starts on yyyy0101. Last
		// month runs from its first day to its last, so a day in March gives 0201 to 0228, or 0229
		// in a leap year.
		Calendar now = Calendar.getInstance();
		String today = Constant.FORMAT_DATE_yyyyMMdd.format(now.getTime());
		Calendar week = (Calendar) now.clone();
		week.add(Calendar.DATE, -7);
		assertEquals(Constant.FORMAT_DATE_yyyyMMdd.format(week.getTime()), FilterFragment.buildFromDateForSelectedFilter(R.id.f_filter_rb_sevendays));
		assertEquals(today, FilterFragment.buildToDateForSelectedFilter(R.id.f_filter_rb_sevendays));
		assertEquals(today.substring(0, 4) + "0101", FilterFragment.buildFromDateForSelectedFilter(R.id.f_filter_rb_thisyear));
		Calendar lastMonth = (Calendar) now.clone();
		lastMonth.set(Calendar.DATE, 1);
		lastMonth.add(Calendar.MONTH, -1);
		String month = Constant.FORMAT_DATE_yyyyMMdd.format(lastMonth.getTime()).substring(0, 6);
		assertEquals(month + "01", FilterFragment.buildFromDateForSelectedFilter(R.id.f_filter_rb_lastmonth));
		assertEquals(month + lastMonth.getActualMaximum(Calendar.DATE), FilterFragment.buildToDateForSelectedFilter(R.id.f_filter_rb_lastmonth));
	}

	@Test
	public void enabledPinWithoutAPinIsSwitchedOffInsteadOfLocking() {
		// No PIN is ever set in this test. Enabling the lock and then authenticating turns the
		// lock off and starts no login screen.
		DiaryPreferences.setPinEnabled(RuntimeEnvironment.getApplication(), true);
		BaseActivity.authenticate(RuntimeEnvironment.getApplication());
		assertFalse(DiaryPreferences.isPinEnabled(RuntimeEnvironment.getApplication()));
		assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
