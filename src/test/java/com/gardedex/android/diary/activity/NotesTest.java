/*
 * Walks through writing, viewing, editing and deleting notes as a user would: from the home menu,
 * through WriteNoteActivity and the two viewers, and through the long-press action mode on the
 * list. Notes are read back straight from NoteDao by their yyyyMMdd date, so each check sees what
 * was stored rather than what a screen shows. Started activities are followed from the intents
 * each screen sends, and results go back to the caller by hand with receiveResult.
 * DatePickerDialog and onDateSet take zero-based months, so month 11 is December.
 */
package com.gardedex.android.diary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.DiaryTestCase;
import com.gardedex.android.diary.dal.NoteDao;
import com.gardedex.android.diary.domain.Note;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.util.Constant;

public class NotesTest extends DiaryTestCase {

	private static Note noteOn(String date) {
		// Gives null when no note is stored on that date, which the empty-note and delete checks
		// rely on.
		return NoteDao.findNoteByDiaryDate(RuntimeEnvironment.getApplication().getContentResolver(), date);
	}

	private static SagaDiaryActivity homeWith(final int rows) throws Exception {
		final SagaDiaryActivity home = start(SagaDiaryActivity.class, new Intent(Intent.ACTION_MAIN));
		// The list fills from a loader, so this waits on the subtitle, which is the count followed
		// by " entries", for example "1 entries".
		waitFor(() -> (rows + " entries").equals(home.getSupportActionBar().getSubtitle()));
		return home;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void writesTodaysNoteFromHomeMenuAndListsItUnderItsMonth() throws Exception {
		SagaDiaryActivity home = homeWith(0);
		clickMenu(home, R.id.menu_addnote);
		WriteNoteActivity writer = follow(home, WriteNoteActivity.class);
		((EditText) writer.findViewById(R.id.wrnf_et_note)).setText("  First day  ");
		// The text is saved trimmed ("  First day  " becomes "First day") on today's date with a
		// "Saved" toast, and the writer finishes.
		clickMenu(writer, R.id.menu_done);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(writer.isFinishing());
		String today = Constant.FORMAT_DATE_yyyyMMdd.format(new Date());
		assertEquals("First day", noteOn(today).getNote());

		// A second home screen is started so its list loads the new note.
		final SagaDiaryActivity homeAgain = homeWith(1);
		ListView listView = list(homeAgain);
		View row = listView.getAdapter().getView(0, null, listView);
		// The first row of a month shows the month separator; the date field holds the day of
		// month, the last two digits of yyyyMMdd.
		assertEquals(View.VISIBLE, row.findViewById(R.id.separator).getVisibility());
		assertEquals(Constant.FORMAT_DATE_MMMMyyyy.format(new Date()), ((TextView) row.findViewById(R.id.separator)).getText());
		assertEquals(today.substring(6), ((TextView) row.findViewById(R.id.nli_tv_date)).getText());
		assertEquals(Constant.FORMAT_DATE_MMMyyyy.format(new Date()), ((TextView) row.findViewById(R.id.nli_tv_month)).getText());
		assertEquals(Constant.FORMAT_DATE_EEE.format(new Date()).toUpperCase(), ((TextView) row.findViewById(R.id.nli_tv_day)).getText());
		assertEquals("First day", ((TextView) row.findViewById(R.id.nli_tv_note)).getText());
	}

	@Test
	public void emptyNewNoteSavesNothing() throws Exception {
		SagaDiaryActivity home = homeWith(0);
		clickMenu(home, R.id.menu_addnote);
		WriteNoteActivity writer = follow(home, WriteNoteActivity.class);
		// Done on untouched text stores nothing for today.
		clickMenu(writer, R.id.menu_done);
		assertNull(noteOn(Constant.FORMAT_DATE_yyyyMMdd.format(new Date())));
	}

	private static WriteNoteActivity writerOn(String date) {
		// Opens the writer on a yyyyMMdd date in the by-date flow, which loads any note already
		// stored on that date.
		return start(WriteNoteActivity.class, new Intent().putExtra("date", date).putExtra(WriteNoteFragment.FLOW, Constant.FLOW_VIEW_NOTE_BY_DATE));
	}

	@Test
	public void editsUpdatesDeletesAndCancelsTheNoteOfADate() throws Exception {
		insertNote(20261130, "old text");
		WriteNoteActivity writer = writerOn("20261130");
		EditText editor = (EditText) writer.findViewById(R.id.wrnf_et_note);
		assertEquals("old text", editor.getText().toString());
		editor.setText("new text");
		clickMenu(writer, R.id.menu_done);
		// Saving over a stored note toasts "Updated" and returns the date in the result intent.
		assertEquals("Updated", ShadowToast.getTextOfLatestToast());
		assertEquals("new text", noteOn("20261130").getNote());
		assertEquals("20261130", shadowOf(writer).getResultIntent().getStringExtra("date"));

		writer = writerOn("20261130");
		((EditText) writer.findViewById(R.id.wrnf_et_note)).setText("discarded");
		// Cancel followed by a pause leaves the stored text as it was, so the pause does not save
		// the discarded edit.
		clickMenu(writer, R.id.menu_cancel);
		pause(writer);
		assertEquals("new text", noteOn("20261130").getNote());

		writer = writerOn("20261130");
		((EditText) writer.findViewById(R.id.wrnf_et_note)).setText("");
		// Saving an empty text on a stored note deletes it.
		clickMenu(writer, R.id.menu_done);
		assertNull(noteOn("20261130"));
	}

	@Test
	public void autoSavesOnLeavingAndBeforePickingAnotherDate() throws Exception {
		SagaDiaryActivity home = homeWith(0);
		insertNote(20261203, "third of december");
		WriteNoteActivity writer = writerOn("20261130");
		EditText editor = (EditText) writer.findViewById(R.id.wrnf_et_note);
		editor.setText("typed on the 30th");
		// Tapping the date opens the picker, then onDateSet is called straight with 3 Dec: the
		// text typed for 30 Nov is saved first, and the editor then loads the note already on 3
		// Dec.
		writer.findViewById(R.id.wrnf_tv_date).performClick();
		idle();
		WriteNoteFragment fragment = (WriteNoteFragment) writer.getSupportFragmentManager().findFragmentById(R.id.wrn_writenotefragment);
		fragment.onDateSet(null, 2026, 11, 3);
		assertEquals("typed on the 30th", noteOn("20261130").getNote());
		assertEquals("third of december", editor.getText().toString());
		assertEquals("Thu, 3 Dec 2026", ((Button) writer.findViewById(R.id.wrnf_tv_date)).getText().toString());

		editor.setText("changed the 3rd");
		// A pause alone, without done, saves the edit.
		pause(writer);
		assertEquals("changed the 3rd", noteOn("20261203").getNote());

		writer = writerOn("20261201");
		editor = (EditText) writer.findViewById(R.id.wrnf_et_note);
		editor.setText("begun");
		// The pause after "begun" stores the note; after resume, done with more text updates that
		// same date.
		pause(writer);
		resume(writer);
		editor.setText("begun and finished");
		clickMenu(writer, R.id.menu_done);
		assertEquals("begun and finished", noteOn("20261201").getNote());
	}

	private static ViewNoteHFlowActivity viewerOfRow(SagaDiaryActivity home, int position) throws Exception {
		ListView listView = list(home);
		// Taps a row and follows the viewer it starts, waiting until the subtitle shows the "at N
		// of M" position from the loaded cursor.
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, listView.getAdapter().getItemId(position));
		final ViewNoteHFlowActivity viewer = follow(home, ViewNoteHFlowActivity.class);
		waitFor(() -> viewer.getSupportActionBar().getSubtitle() != null
				&& viewer.getSupportActionBar().getSubtitle().toString().startsWith("at "));
		idle();
		return viewer;
	}

	private static SagaDiaryActivity homeWithThreeNotes() throws Exception {
		insertNote(20261130, "november");
		insertNote(20261203, "early december");
		insertNote(20261210, "mid december");
		return homeWith(3);
	}

	@Test
	public void viewerShowsTappedNoteAndStepsThroughTheListOrder() throws Exception {
		SagaDiaryActivity home = homeWithThreeNotes();
		ListView listView = list(home);
		// Rows 0 and 2 begin a month (December, then November) and carry the separator; row 1
		// shares December with row 0, so its separator is gone.
		int[] headers = {View.VISIBLE, View.GONE, View.VISIBLE};
		for (int i = 0; i < 3; i++) {
			assertEquals(headers[i], listView.getAdapter().getView(i, null, listView).findViewById(R.id.separator).getVisibility());
		}
		Intent request = new Intent(home, ViewNoteHFlowActivity.class);
		final ViewNoteHFlowActivity viewer = viewerOfRow(home, 1);
		assertEquals("early december", text(viewer, R.id.vinf_tv_note));
		assertEquals("Thu, 3 Dec 2026", text(viewer, R.id.vinf_tv_date));
		// insertNote stores the diary date followed by 120000 as the modification time, so
		// 20261203 becomes 20261203120000 and shows as 12:00.
		assertEquals("Last modified: Thu, 3 Dec 2026 12:00", text(viewer, R.id.vinf_tv_modified_date));
		assertEquals("Diary", viewer.getSupportActionBar().getTitle());
		assertEquals("at 2 of 3", viewer.getSupportActionBar().getSubtitle());
		// In newest-first list order, previous names the later date 12/10 and next the earlier
		// 11/30, as MM/dd.
		assertEquals("12/10", text(viewer, R.id.vinf_prev));
		assertEquals("11/30", text(viewer, R.id.vinf_next));

		// Stepping to the last row hides next, and previous now names 12/03.
		viewer.findViewById(R.id.vinf_next).performClick();
		waitFor(() -> "november".equals(text(viewer, R.id.vinf_tv_note)));
		assertEquals("at 3 of 3", viewer.getSupportActionBar().getSubtitle());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.vinf_next).getVisibility());
		assertEquals("12/03", text(viewer, R.id.vinf_prev));

		// Two taps of previous go from row 3 back to row 1, where previous is hidden.
		viewer.findViewById(R.id.vinf_prev).performClick();
		viewer.findViewById(R.id.vinf_prev).performClick();
		waitFor(() -> "mid december".equals(text(viewer, R.id.vinf_tv_note)));
		assertEquals("at 1 of 3", viewer.getSupportActionBar().getSubtitle());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.vinf_prev).getVisibility());

		viewer.onBackPressed();
		// Back puts the final cursor position, 0 here, in the result under EXTRA_CURSOR_POSITION.
		assertEquals(0, shadowOf(viewer).getResultIntent().getIntExtra(ViewNoteHFlowActivity.EXTRA_CURSOR_POSITION, -1));
		shadowOf(home).receiveResult(request, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

		// The viewer also opens by note id or by date; a date with no note shows "None" with that
		// date.
		final ViewNoteHFlowActivity byId = start(ViewNoteHFlowActivity.class,
				new Intent().putExtra(ViewNoteHFlowFragment.FLOW, Constant.FLOW_VIEW_NOTE_BY_ID).putExtra("_id", noteOn("20261130").getId()));
		waitFor(() -> "november".equals(text(byId, R.id.vinf_tv_note)));
		final ViewNoteHFlowActivity byDate = start(ViewNoteHFlowActivity.class,
				new Intent().putExtra(ViewNoteHFlowFragment.FLOW, Constant.FLOW_VIEW_NOTE_BY_DATE).putExtra("date", "20261203"));
		waitFor(() -> "early december".equals(text(byDate, R.id.vinf_tv_note)));
		final ViewNoteHFlowActivity emptyDay = start(ViewNoteHFlowActivity.class,
				new Intent().putExtra(ViewNoteHFlowFragment.FLOW, Constant.FLOW_VIEW_NOTE_BY_DATE).putExtra("date", "20261101"));
		waitFor(() -> "None".equals(text(emptyDay, R.id.vinf_tv_note)));
		assertEquals("Sun, 1 Nov 2026", text(emptyDay, R.id.vinf_tv_date));
	}

	@Test
	public void viewerEditsSharesAndDeletesThenShowsTheNextNote() throws Exception {
		SagaDiaryActivity home = homeWithThreeNotes();
		final ViewNoteHFlowActivity viewer = viewerOfRow(home, 1);

		// Edit opens the writer; handing its result back to the viewer makes it show the new text.
		clickMenu(viewer, R.id.menu_hflow_edit);
		Intent editIntent = shadowOf(viewer).peekNextStartedActivity();
		WriteNoteActivity writer = follow(viewer, WriteNoteActivity.class);
		((EditText) writer.findViewById(R.id.wrnf_et_note)).setText("edited december");
		clickMenu(writer, R.id.menu_done);
		shadowOf(viewer).receiveResult(editIntent, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
		waitFor(() -> "edited december".equals(text(viewer, R.id.vinf_tv_note)));

		// Share opens a chooser wrapping an ACTION_SEND whose text ends with a newline and the
		// note.
		clickMenu(viewer, R.id.menu_hflow_share);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nedited december"));

		// Delete shows a confirmation; yes removes 3 Dec and the viewer moves on to 30 Nov, now at
		// 2 of 2.
		clickMenu(viewer, R.id.menu_hflow_delete);
		idle();
		android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(noteOn("20261203"));
		waitFor(() -> "november".equals(text(viewer, R.id.vinf_tv_note)));
		waitFor(() -> "at 2 of 2".equals(String.valueOf(viewer.getSupportActionBar().getSubtitle())));
	}

	@Test
	public void viewerDeletesAtOnceWithoutConfirmAndClosesAfterTheLast() throws Exception {
		insertNote(20261203, "only note");
		SagaDiaryActivity home = homeWith(1);
		// Without confirmation the delete happens at once, and after the only note is gone the
		// viewer finishes.
		com.gardedex.android.diary.ui.DiaryPreferences.setDefaultConfirmDelete(home, false);
		ViewNoteHFlowActivity viewer = viewerOfRow(home, 0);
		clickMenu(viewer, R.id.menu_hflow_delete);
		assertNull(noteOn("20261203"));
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void viewerDatePickerOpensThatDateWithItsOwnMenu() throws Exception {
		insertNote(20261203, "early december");
		insertNote(20261130, "november");
		SagaDiaryActivity home = homeWith(2);
		ViewNoteHFlowActivity viewer = viewerOfRow(home, 0);
		// Tapping the date opens a picker on the shown note's day, 3; picking 30 Nov starts
		// ViewNoteActivity for that date instead of stepping within the flow.
		viewer.findViewById(R.id.vinf_tv_date).performClick();
		idle();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(3, picker.getDatePicker().getDayOfMonth());
		picker.updateDate(2026, 10, 30);
		picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		final ViewNoteActivity byDate = follow(viewer, ViewNoteActivity.class);
		waitFor(() -> "november".equals(text(byDate, R.id.vinf_tv_note)));
		assertEquals("Mon, 30 Nov 2026", text(byDate, R.id.vinf_tv_date));

		// ViewNoteActivity uses its own menu ids for share, edit and delete; delete after yes
		// removes the note and finishes the screen.
		clickMenu(byDate, R.id.menu_view_share);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(byDate).getNextStartedActivity().getAction());
		clickMenu(byDate, R.id.menu_view_edit);
		WriteNoteActivity writer = follow(byDate, WriteNoteActivity.class);
		assertEquals("november", ((EditText) writer.findViewById(R.id.wrnf_et_note)).getText().toString());
		clickMenu(byDate, R.id.menu_view_delete);
		idle();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(noteOn("20261130"));
		assertTrue(byDate.isFinishing());

		// A date without a note shows "None" and the date.
		final ViewNoteActivity blank = start(ViewNoteActivity.class, new Intent().putExtra("date", "20261101").putExtra(ViewNoteFragment.FLOW, Constant.FLOW_VIEW_NOTE_BY_DATE));
		waitFor(() -> "None".equals(text(blank, R.id.vinf_tv_note)));
		assertEquals("Sun, 1 Nov 2026", text(blank, R.id.vinf_tv_date));
	}

	@Test
	public void longPressStartsActionModeForTheRowWithShareDeleteAndEdit() throws Exception {
		insertNote(20261203, "early december");
		insertNote(20261130, "november");
		final SagaDiaryActivity home = homeWith(2);
		ListNoteFragment fragment = (ListNoteFragment) home.getSupportFragmentManager().findFragmentById(R.id.f_listnote);
		ListView listView = list(home);
		// A long press on row 1 starts an action mode titled with that row's date and disables the
		// list; share ends the mode and the list is enabled again.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 1, listView.getAdapter().getItemId(1));
		assertEquals("30 Nov 2026", fragment.mMode.getTitle());
		assertFalse(listView.isEnabled());
		assertTrue(fragment.mMode.getMenu().performIdentifierAction(R.id.menu_share, 0));
		Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nnovember"));
		assertTrue(listView.isEnabled());

		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, listView.getAdapter().getItemId(0));
		// Edit from the action mode opens the writer on the pressed note.
		fragment.mMode.getMenu().performIdentifierAction(R.id.menu_edit, 0);
		WriteNoteActivity writer = follow(home, WriteNoteActivity.class);
		assertEquals("early december", ((EditText) writer.findViewById(R.id.wrnf_et_note)).getText().toString());

		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, listView.getAdapter().getItemId(0));
		// Delete asks first; after yes the home subtitle drops to "1 entries".
		fragment.mMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		idle();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(noteOn("20261203"));
		waitFor(() -> "1 entries".equals(home.getSupportActionBar().getSubtitle()));
	}

	@Test
	public void upInViewersAndWriterReturnsHome() throws Exception {
		insertNote(20261203, "early december");
		SagaDiaryActivity home = homeWith(1);
		ViewNoteHFlowActivity viewer = viewerOfRow(home, 0);
		// Each of the flow viewer, the writer and the by-date viewer answers the home item by
		// starting SagaDiaryActivity.
		android.app.Activity[] screens = {viewer, writerOn("20261203"),
				start(ViewNoteActivity.class, new Intent().putExtra("date", "20261203").putExtra(ViewNoteFragment.FLOW, Constant.FLOW_VIEW_NOTE_BY_DATE))};
		for (android.app.Activity screen : screens) {
			clickMenu(screen, android.R.id.home);
			follow(screen, SagaDiaryActivity.class);
		}
	}

	@Test
	public void viewerFollowsLastModifiedOrderAndEditToAnotherDateOpensThatDate() throws Exception {
		// Last-modified times run in another order than diary dates: 10 Dec was changed on 16 Dec,
		// 30 Nov on 15 Dec, 3 Dec on 1 Dec.
		for (long[] note : new long[][] {{20261130, 20261215090000L}, {20261203, 20261201090000L}, {20261210, 20261216090000L}}) {
			NoteDao.insertNote(RuntimeEnvironment.getApplication().getContentResolver(),
					new Note(0, "uuid-" + note[0], "note " + note[0], note[0], note[1]));
		}
		SagaDiaryActivity home = homeWith(3);
		// A second home screen started after the preference change lists by last modified, newest
		// first: 10 Dec, 30 Nov, 3 Dec.
		DiaryPreferences.setSort(home, Constant.SORT_BY_LAST_MOD_DESC);
		final SagaDiaryActivity sorted = homeWith(3);
		// Row 1 is then 30 Nov, and the viewer's neighbours follow that same order: 12/10 before
		// it, 12/03 after.
		final ViewNoteHFlowActivity viewer = viewerOfRow(sorted, 1);
		assertEquals("note 20261130", text(viewer, R.id.vinf_tv_note));
		assertEquals("12/10", text(viewer, R.id.vinf_prev));
		assertEquals("12/03", text(viewer, R.id.vinf_next));

		clickMenu(viewer, R.id.menu_hflow_edit);
		WriteNoteActivity writer = follow(viewer, WriteNoteActivity.class);
		WriteNoteFragment fragment = (WriteNoteFragment) writer.getSupportFragmentManager().findFragmentById(R.id.wrn_writenotefragment);
		// Moving the edit to 3 Dec, a date other than the one opened, makes done start
		// ViewNoteActivity on the new date.
		fragment.onDateSet(null, 2026, 11, 3);
		clickMenu(writer, R.id.menu_done);
		Intent opened = shadowOf(writer).getNextStartedActivity();
		assertEquals(ViewNoteActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("20261203", opened.getStringExtra("date"));
	}
}
