/*
 * Checks how the note list is queried: the sort dialog, the date filter screen and its presets,
 * search with saved suggestions, the two-pane layout on large screens, and clearing the search
 * history from settings. Each test inserts notes straight through NoteDao, starts a screen, and
 * compares the list by its note texts joined in row order. Results from FilterActivity go back by
 * hand through receiveResult, with the request intent captured before the filter screen is
 * followed.
 */
package com.gardedex.android.diary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gardedex.android.diary.DiaryTestCase;
import com.gardedex.android.diary.dal.DiarySearchSuggestionsProvider;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.util.Constant;

public class ListQueryTest extends DiaryTestCase {

	/** The note texts of the rows, in list order. */
	private static String rows(SherlockFragmentActivity activity) {
		// Builds each row view through the adapter and joins the nli_tv_note texts with commas, so
		// an empty list gives "" and three notes give for example "tea in december,tea
		// again,coffee in november".
		ListView listView = list(activity);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			View row = listView.getAdapter().getView(i, null, listView);
			texts.append(i == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.nli_tv_note)).getText());
		}
		return texts.toString();
	}

	private static void waitForRows(final SherlockFragmentActivity activity, final String expected) throws Exception {
		try {
			// Polls until the rows match; if they never do, the assertEquals in the catch replaces
			// the plain timeout with a message that shows expected and actual rows.
			waitFor(() -> list(activity).getAdapter() != null && expected.equals(rows(activity)));
		} catch (AssertionError e) {
			assertEquals(expected, rows(activity));
		}
	}

	private static void threeNotes() {
		// Three dates over two months, inserted out of list order, so the newest-date-first list
		// differs from insertion order; two of the texts contain "tea" for the search tests.
		insertNote(20261210, "tea in december");
		insertNote(20261130, "coffee in november");
		insertNote(20261203, "tea again");
	}

	@Test
	public void sortDialogStoresChoiceAndReordersList() throws Exception {
		threeNotes();
		SagaDiaryActivity home = start(SagaDiaryActivity.class, new Intent(Intent.ACTION_MAIN));
		waitForRows(home, "tea in december,tea again,coffee in november");
		clickMenu(home, R.id.menu_sort);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog offers four sort choices and starts on the first, which gives the
		// newest-first order seen above.
		assertEquals(4, dialog.getListView().getCount());
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		// Picking row 1 stores SORT_BY_DIARY_DATE_ASC in the preferences and the list reloads
		// oldest first.
		dialog.getListView().performItemClick(null, 1, 1);
		assertEquals(Constant.SORT_BY_DIARY_DATE_ASC, DiaryPreferences.getSort(home));
		waitForRows(home, "coffee in november,tea again,tea in december");
	}

	private static FilterActivity openFilter(Activity from, Intent[] request) {
		clickMenu(from, R.id.menu_filter);
		// peek leaves the start intent in place for follow to consume, and receiveResult later
		// needs that same request to route the result back.
		request[0] = shadowOf(from).peekNextStartedActivity();
		return follow(from, FilterActivity.class);
	}

	private static void pickDate(FilterActivity filter, int button, int year, int month, int day) throws Exception {
		// DatePickerDialog months are zero-based, so month 11 is December; the dialog is confirmed
		// with its positive button and the main looper idled so the button text updates.
		filter.findViewById(button).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void dateFilterKeepsNotesInRangeAndReopensWithTheChoice() throws Exception {
		threeNotes();
		SagaDiaryActivity home = start(SagaDiaryActivity.class, new Intent(Intent.ACTION_MAIN));
		waitForRows(home, "tea in december,tea again,coffee in november");
		Intent[] request = new Intent[1];
		FilterActivity filter = openFilter(home, request);
		assertEquals(R.id.f_filter_rb_nofilter, ((RadioGroup) filter.findViewById(R.id.f_filter_rg)).getCheckedRadioButtonId());
		// a range given from the later to the earlier date
		pickDate(filter, R.id.f_filter_b_fromdate, 2026, 11, 5);
		pickDate(filter, R.id.f_filter_b_todate, 2026, 10, 30);
		// Month 11 shows as 12 and month 10 as 11 in the MM/dd/yyyy labels; picking a date also
		// switches the radio group to the date range option.
		assertEquals("12/05/2026", ((TextView) filter.findViewById(R.id.f_filter_b_fromdate)).getText());
		assertEquals("11/30/2026", ((TextView) filter.findViewById(R.id.f_filter_b_todate)).getText());
		assertEquals(R.id.f_filter_rb_daterange, ((RadioGroup) filter.findViewById(R.id.f_filter_rg)).getCheckedRadioButtonId());
		clickMenu(filter, R.id.menu_done);
		shadowOf(home).receiveResult(request[0], shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		// Between 30 Nov and 5 Dec lie only the notes of 3 Dec and 30 Nov, so 10 Dec drops out,
		// the order stays, and the subtitle marks the count as filtered.
		waitForRows(home, "tea again,coffee in november");
		assertEquals("2 entries (filtered)", home.getSupportActionBar().getSubtitle());
		// The filter must survive a rebuild from saved state: the same two rows and subtitle come
		// back.
		home = restoreAfterProcessDeath(home);
		waitForRows(home, "tea again,coffee in november");
		assertEquals("2 entries (filtered)", home.getSupportActionBar().getSubtitle());

		// Reopening shows the chosen from date; menu_clear resets the choice to no filter and the
		// button to its "From date" hint before done sends the result.
		filter = openFilter(home, request);
		assertEquals("12/05/2026", ((TextView) filter.findViewById(R.id.f_filter_b_fromdate)).getText());
		clickMenu(filter, R.id.menu_clear);
		assertEquals(R.id.f_filter_rb_nofilter, ((RadioGroup) filter.findViewById(R.id.f_filter_rg)).getCheckedRadioButtonId());
		assertEquals("From date", ((TextView) filter.findViewById(R.id.f_filter_b_fromdate)).getText());
		clickMenu(filter, R.id.menu_done);
		shadowOf(home).receiveResult(request[0], shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		// With the filter cleared all three notes return and the subtitle loses "(filtered)".
		waitForRows(home, "tea in december,tea again,coffee in november");
		assertEquals("3 entries", home.getSupportActionBar().getSubtitle());
	}

	private static Intent search(String query) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	@Test
	public void searchListsMatchesSavesTheQueryAndOpensTheViewerInTheSearchFlow() throws Exception {
		threeNotes();
		// The search text travels in SearchManager.QUERY; the title shows it as "Search:tea" and
		// only the two tea notes are listed.
		final SearchableActivity results = start(SearchableActivity.class, search("tea"));
		assertEquals("Search:tea", results.getSupportActionBar().getTitle());
		waitForRows(results, "tea in december,tea again");
		// The query is saved as a search suggestion; the suggestions table is polled until its
		// first row holds "tea".
		waitFor(() -> {
			Cursor saved = results.getContentResolver().query(
					Uri.parse("content://" + DiarySearchSuggestionsProvider.AUTHORITY + "/suggestions"),
					new String[] {"query"}, null, null, null);
			return saved.moveToFirst() && "tea".equals(saved.getString(0));
		});

		ListView listView = list(results);
		// Tapping the second result opens the horizontal-flow viewer on the search cursor, so it
		// counts 2 of 2 within the results, keeps the search title, names 12/10 as the previous
		// date and hides next at the end.
		listView.performItemClick(null, 1, listView.getAdapter().getItemId(1));
		final ViewNoteHFlowActivity viewer = follow(results, ViewNoteHFlowActivity.class);
		waitFor(() -> "at 2 of 2".equals(String.valueOf(viewer.getSupportActionBar().getSubtitle())));
		assertEquals("Search:tea", viewer.getSupportActionBar().getTitle());
		assertEquals("12/10", ((TextView) viewer.findViewById(R.id.vinf_prev)).getText());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.vinf_next).getVisibility());

		// A new search intent to the same activity replaces the list; a query with no match gives
		// an empty list, which rows() renders as "".
		results.onNewIntent(search("nothing"));
		waitForRows(results, "");
		assertEquals("Search:nothing", results.getSupportActionBar().getTitle());
		results.onNewIntent(search("november"));
		waitForRows(results, "coffee in november");
	}

	@Test
	public void sortAndFilterApplyToSearchResults() throws Exception {
		threeNotes();
		SearchableActivity results = start(SearchableActivity.class, search("tea"));
		waitForRows(results, "tea in december,tea again");
		DiaryPreferences.setSort(results, Constant.SORT_BY_DIARY_DATE_ASC);
		((ListNoteFragment) results.getSupportFragmentManager().findFragmentById(R.id.f_listnote)).sortResultsBy();
		waitForRows(results, "tea again,tea in december");

		Intent[] request = new Intent[1];
		FilterActivity filter = openFilter(results, request);
		// Only a to date of 5 Dec is set; of the two tea notes only 3 Dec lies on or before it, so
		// one filtered entry remains.
		pickDate(filter, R.id.f_filter_b_todate, 2026, 11, 5);
		clickMenu(filter, R.id.menu_done);
		shadowOf(results).receiveResult(request[0], shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		waitForRows(results, "tea again");
		assertEquals("1 entries (filtered)", results.getSupportActionBar().getSubtitle());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsTheNoteBesideTheList() throws Exception {
		threeNotes();
		// With the large qualifier the layout holds the note viewer beside the list: a tap shows
		// the note in place and starts no activity.
		final SagaDiaryActivity home = start(SagaDiaryActivity.class, new Intent(Intent.ACTION_MAIN));
		waitForRows(home, "tea in december,tea again,coffee in november");
		final ListView listView = list(home);
		listView.performItemClick(null, 2, listView.getAdapter().getItemId(2));
		waitFor(() -> "coffee in november".equals(((TextView) home.findViewById(R.id.vinf_tv_note)).getText().toString()));
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		// A long press both shows row 0 in the side pane and starts the action mode; with delete
		// confirmation off the note goes at once, the pane falls back to "None" and the list
		// shrinks to two rows.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, listView.getAdapter().getItemId(0));
		waitFor(() -> "tea in december".equals(((TextView) home.findViewById(R.id.vinf_tv_note)).getText().toString()));
		DiaryPreferences.setDefaultConfirmDelete(home, false);
		ListNoteFragment fragment = (ListNoteFragment) home.getSupportFragmentManager().findFragmentById(R.id.f_listnote);
		fragment.mMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		waitFor(() -> "None".equals(((TextView) home.findViewById(R.id.vinf_tv_note)).getText().toString()));
		waitForRows(home, "tea again,coffee in november");

		// Search results on a large screen use the same two-pane layout, and the shown note comes
		// back after a rebuild from saved state.
		final SearchableActivity results = start(SearchableActivity.class, search("tea"));
		waitForRows(results, "tea again");
		list(results).performItemClick(null, 0, list(results).getAdapter().getItemId(0));
		waitFor(() -> "tea again".equals(((TextView) results.findViewById(R.id.vinf_tv_note)).getText().toString()));
		assertTrue(results.getSupportFragmentManager().findFragmentById(R.id.f_viewnote).isInLayout());
		final SearchableActivity restored = restoreAfterProcessDeath(results);
		waitFor(() -> "tea again".equals(((TextView) restored.findViewById(R.id.vinf_tv_note)).getText().toString()));
	}

	@Test
	public void presetFilterKeepsOnlyTheLastSevenDays() throws Exception {
		// Dates are taken relative to today, so the seven-day preset keeps the note of three days
		// ago and drops the one of 33 days ago whenever the test runs.
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DATE, -3);
		insertNote(Long.parseLong(com.gardedex.android.diary.util.Constant.FORMAT_DATE_yyyyMMdd.format(day.getTime())), "recent");
		day.add(java.util.Calendar.DATE, -30);
		insertNote(Long.parseLong(com.gardedex.android.diary.util.Constant.FORMAT_DATE_yyyyMMdd.format(day.getTime())), "old");
		SagaDiaryActivity home = start(SagaDiaryActivity.class, new Intent(Intent.ACTION_MAIN));
		waitForRows(home, "recent,old");
		Intent[] request = new Intent[1];
		FilterActivity filter = openFilter(home, request);
		filter.findViewById(R.id.f_filter_rb_sevendays).performClick();
		clickMenu(filter, R.id.menu_done);
		shadowOf(home).receiveResult(request[0], shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		waitForRows(home, "recent");
		filter = openFilter(home, request);
		// Reopening shows the preset still checked while the from date button keeps its "From
		// date" hint.
		assertEquals(R.id.f_filter_rb_sevendays, ((RadioGroup) filter.findViewById(R.id.f_filter_rg)).getCheckedRadioButtonId());
		assertEquals("From date", ((TextView) filter.findViewById(R.id.f_filter_b_fromdate)).getText());
	}

	@Test
	public void deletingSearchHistoryInSettingsClearsSavedQueries() throws Exception {
		// Running one search saves one suggestion; settings() binds the data service to the
		// settings screen, and clicking the delete search history preference empties the table and
		// shows a toast.
		final SearchableActivity results = start(SearchableActivity.class, search("tea"));
		final Uri suggestions = Uri.parse("content://" + DiarySearchSuggestionsProvider.AUTHORITY + "/suggestions");
		waitFor(() -> results.getContentResolver().query(suggestions, null, null, null, null).getCount() == 1);
		PreferencesActivity settings = settings(start(SagaDiaryActivity.class, new Intent(Intent.ACTION_MAIN)));
		clickPreference(settings, settings.getString(R.string.delete_search_history));
		waitFor(() -> results.getContentResolver().query(suggestions, null, null, null, null).getCount() == 0);
		assertEquals("Cleared search history", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
