/*
 * Shows the diary's notes as a sectioned list loaded through a cursor loader from the diary
 * content provider, in either a plain listing mode or a full-text search mode chosen by the host
 * activity's intent action. The date-filter fields and the search text feed buildSelectionClause
 * and buildSelectionArgs when onCreateLoader runs. Those two methods also record the selection,
 * arguments and filtered flag, which onLoadFinished and onListItemClick read later. Filter
 * results, sort-dialog choices, new search intents and deletes all change that state and then
 * restart the same loader. A long press opens a contextual action mode for share, delete and edit.
 * The list stays disabled until that mode ends.
 */
package com.gardedex.android.diary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gardedex.android.diary.dal.DiaryContentProvider;
import com.gardedex.android.diary.dal.DiarySearchSuggestionsProvider;
import com.gardedex.android.diary.dal.NoteDao;
import com.gardedex.android.diary.domain.Note;
import com.gardedex.android.diary.domain.NoteQuery;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.ui.NoteEventCallback;
import com.gardedex.android.diary.ui.NoteSectionedCursorAdapter;
import com.gardedex.android.diary.util.Constant;
import com.gardedex.android.diary.util.DateUtil;
import com.gardedex.android.diary.util.StringUtil;

import java.util.Arrays;
import java.util.List;

public class ListNoteFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String LOG_TAG = "ListNoteFragment";

	/**
	 * Bundle key under which mFilterApplied is saved in onSaveInstanceState and read back in
	 * onActivityCreated.
	 */
	private static final String KEY_FILTERAPPLIED = "keyfilterapplied";

	/**
	 * Every initLoader and restartLoader call uses this one ID, so a restart replaces the running
	 * query instead of starting a second loader.
	 */
	private static final int NOTELIST_CURSOR_LOADER_ID = 0;

	/**
	 * Tag for the sort dialog, which selectSort uses to find an existing dialog before showing a
	 * new one.
	 */
	private static final String TAG_SORT = "sort";
	private static final String TAG_FILTER = "filter";

	private static final String TAG_FROMDATEPICKER = "fromdatepicker";
	private static final String TAG_TODATEPICKER = "todatepicker";

	/**
	 * Request code that selectFilter starts FilterActivity with and that onActivityResult matches.
	 */
	public static int REQ_CODE_FILTER_LISTALL = 2;
	/**
	 * Request code for the note viewer, whose result carries the cursor position to scroll back
	 * to.
	 */
	private static int REQUEST_CODE_CURSOR_POSITION = 1;

	// This is the Adapter being used to display the list's data.
	NoteSectionedCursorAdapter mAdapter;

	/**
	 * Projection for the plain listing; SQLite substr keeps only the first 200 characters of each
	 * note as a preview.
	 */
	static final String[] NOTE_SUMMARY_DB_FETCH = new String[] {
			"_id", "date",
			"substr(note,1,200) as note" };

	/**
	 * Same projection for the search URI, with _id qualified by the note table name.
	 */
	static final String[] NOTE_SUMMARY_DB_FETCH_SR = new String[] {
			"note._id", "date",
			"substr(note,1,200) as note" };

	static final String[] NOTE_SUMMARY_PROJECTION = new String[] {
			"date", "date",
			"note" };

	ActionMode mMode;

	/**
	 * Radio-option id chosen in the filter screen; it starts at the no-filter option.
	 */
	private int mSelectedDateFilterId = com.gardedex.android.diary.R.id.f_filter_rb_nofilter;
	/**
	 * Filter bounds as strings; null or empty means no bound, and when both are set they must
	 * parse as integers in buildSelectionArgs.
	 */
	private String mFilterFromDate;
	private String mFilterToDate;
	/**
	 * Recomputed by every buildSelectionClause call; onLoadFinished reads it to mark the subtitle
	 * as filtered.
	 */
	private boolean mFilterApplied = false;
	private String mFilterSubtitleAddon = "";
	/**
	 * Copies of the projection and arguments used by the latest loader, kept so onListItemClick
	 * can hand the same query to the detail screen.
	 */
	private List<String> projection, selectionArgs;
	private String selection;
	/**
	 * Search text; it stays empty unless a search intent supplied one.
	 */
	private String mQueryString = "";

	/**
	 * Set in onActivityCreated when the layout has a visible f_viewnote frame beside the list.
	 */
	boolean mDualPane = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Intent intent = getActivity().getIntent();

		// On a search launch the title shows the query, and the subtitle is cleared until
		// onLoadFinished fills in the count.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			mQueryString = query;

			getSherlockActivity().getSupportActionBar().setTitle(
					"Search:" + query);
			getSherlockActivity().getSupportActionBar().setSubtitle("");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter starts without a cursor; onLoadFinished supplies one through swapCursor.
		mAdapter = new NoteSectionedCursorAdapter(getActivity(), null, 0);

		getListView().setSelector(R.drawable.listnote_selector);

		setListAdapter(mAdapter);
		// Hides the list until the first load finishes.
		setListShown(false);

		// The saved filter is restored before the loader is prepared, which builds its query from it.
		if (savedInstanceState != null) {
			mFilterFromDate = savedInstanceState.getString(FilterFragment.KEY_FROMDATE);
			mFilterToDate = savedInstanceState.getString(FilterFragment.KEY_TODATE);
			mSelectedDateFilterId = savedInstanceState
					.getInt(FilterFragment.KEY_SELECTED_DATE_RANGE_ID);
			mFilterApplied = savedInstanceState
					.getBoolean(KEY_FILTERAPPLIED);
		}

		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(NOTELIST_CURSOR_LOADER_ID, null, this);

		// The row is checked before the action mode starts because
		// ListNoteActionMode.onCreateActionMode reads the checked position to title the mode.
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int pos, long id) {

						getListView().setItemChecked(pos, true);
						mMode = getSherlockActivity().startActionMode(
								new ListNoteActionMode());

						((NoteEventCallback) getActivity())
								.afterLongPress(id);

						// disable other list items clickables to prevent
						// multiinstantitation of context action mode as well as
						// to display clear state of current list item during
						// action mode.This also prevents onItemClick call when
						// CAB is displayed.
						getListView().setEnabled(false);
						// Returning true consumes the long press, so no ordinary item click
						// follows it.
						return true;
					}
				});

		// Single-choice mode keeps the checked position and id that the action mode reads.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		View viewNoteFrame = getActivity().findViewById(R.id.f_viewnote);

		mDualPane = viewNoteFrame != null
				&& viewNoteFrame.getVisibility() == View.VISIBLE;

		if (mDualPane) {

			ViewNoteFragment viewNoteFragment = (ViewNoteFragment) getFragmentManager()
					.findFragmentById(R.id.f_viewnote);
			// Adds a viewer pane only if none is attached, so a recreated activity does not stack
			// a second one over the restored fragment.
			if (viewNoteFragment == null) {
				ViewNoteFragment newFragment = new ViewNoteFragment();

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.add(R.id.f_viewnote, newFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		}
	}

	/**
	 * In dual pane the embedded viewer is updated in place. Otherwise the paging viewer is started
	 * with the NoteQuery so it can rerun the list's query, plus a flow constant picked by the host
	 * activity's exact class.
	 */
	void showNoteDetails(int index, long noteId, NoteQuery noteQuery) {

		if (mDualPane) {

			getListView().setItemChecked(index, true);

			ViewNoteFragment viewNoteFragment = (ViewNoteFragment) getFragmentManager()
					.findFragmentById(R.id.f_viewnote);
			viewNoteFragment.updateUiForId(noteId);
		} else {

			// Otherwise we need to launch a new activity to display
			// the selected note.
			Intent viewNoteIntent = new Intent();
			viewNoteIntent.setClass(getActivity(), ViewNoteHFlowActivity.class);
			viewNoteIntent.putExtra("_id", noteId);
			viewNoteIntent.putExtra("NoteQuery", noteQuery);

			if (getActivity().getClass() == SearchableActivity.class)
				viewNoteIntent.putExtra(ViewNoteHFlowFragment.FLOW, Constant.FLOW_SEARCH_RESULTS_BY_ID);
			else
				viewNoteIntent.putExtra(ViewNoteHFlowFragment.FLOW, Constant.FLOW_ALL_NOTES_BY_ID);

			// Started for a result so the viewer can report the row the user paged to;
			// onActivityResult scrolls there.
			startActivityForResult(viewNoteIntent, REQUEST_CODE_CURSOR_POSITION);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_CURSOR_POSITION) {

			if (data != null && data.getExtras() != null) {
				int cursorPosition = data.getExtras().getInt(ViewNoteHFlowActivity.EXTRA_CURSOR_POSITION);

				// Scrolls the list to the position the viewer returned.
				getListView().smoothScrollToPosition(cursorPosition);
			}

		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == REQ_CODE_FILTER_LISTALL) {

			// get fromdate and todate out of bundle
			mFilterFromDate = null;
			// Both bounds are cleared first, so the no-filter branch below leaves the query
			// without date limits.
			mFilterToDate = null;

			if (data != null && data.getExtras() != null) {
				mSelectedDateFilterId = data.getExtras().getInt(
						FilterFragment.KEY_SELECTED_DATE_RANGE_ID);

				// An explicit range takes the dates returned by the filter screen, the no-filter
				// option keeps them null, and any other preset option has FilterFragment compute
				// both bounds from its id.
				if (mSelectedDateFilterId == R.id.f_filter_rb_daterange) {
					mFilterFromDate = data.getExtras().getString(
							FilterFragment.KEY_FROMDATE);
					mFilterToDate = data.getExtras().getString(
							FilterFragment.KEY_TODATE);
				} else if (mSelectedDateFilterId == R.id.f_filter_rb_nofilter) {
					// nothing to be done
				} else {
					mFilterFromDate = FilterFragment
							.buildFromDateForSelectedFilter(mSelectedDateFilterId);
					mFilterToDate = FilterFragment
							.buildToDateForSelectedFilter(mSelectedDateFilterId);
				}
				// Restarting the loader runs onCreateLoader again, which rebuilds the selection
				// from the new bounds.
				filterResults();
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The NoteQuery bundles the projection, selection and arguments recorded by the last
		// onCreateLoader with the current sort, position, search text and filter state, so the
		// detail screen can reproduce this list and open at the tapped row.
		NoteQuery noteQuery = new NoteQuery();
		noteQuery.setProjection(projection);
		noteQuery.setSelection(selection);
		noteQuery.setSelectionArgs(selectionArgs);
		noteQuery.setSortOrder(getSortByString());
		noteQuery.setCursorPosition(position);
		noteQuery.setSearchQuery(mQueryString);
		noteQuery.setFilterFromDate(mFilterFromDate);
		noteQuery.setFilterToDate(mFilterToDate);
		noteQuery.setFiltered(mFilterApplied);
		noteQuery.setFilterOptionId(mSelectedDateFilterId);
		showNoteDetails(position, id, noteQuery);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		// Search mode queries the provider's search path with the qualified projection; otherwise
		// the plain note URI is used. Java evaluates the arguments left to right, so
		// buildSelectionClause runs before buildSelectionArgs, and both update the recorded query
		// fields before the load.
		if (Intent.ACTION_SEARCH.equals(getActivity().getIntent().getAction())) {

			projection = Arrays.asList(NOTE_SUMMARY_DB_FETCH_SR);

			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					getActivity(),
					DiarySearchSuggestionsProvider.AUTHORITY,
					DiarySearchSuggestionsProvider.MODE);
			// The query is saved to recent suggestions every time a search-mode loader is created,
			// including restarts for sorting or filtering.
			suggestions.saveRecentQuery(mQueryString, null);
			cursorLoader = new CursorLoader(getActivity(),
					DiaryContentProvider.CONTENT_URI_NOTE.buildUpon()
							.appendPath("search").build(),
					NOTE_SUMMARY_DB_FETCH_SR, buildSelectionClause(),
					buildSelectionArgs(), getSortByString());
		} else {
			projection = Arrays.asList(NOTE_SUMMARY_DB_FETCH);
			cursorLoader = new CursorLoader(getActivity(),
					DiaryContentProvider.CONTENT_URI_NOTE,
					NOTE_SUMMARY_DB_FETCH, buildSelectionClause(),
					buildSelectionArgs(), getSortByString());
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// For example, 12 rows give "12" followed by the entries string, with " (filtered)"
		// appended when a date bound is in effect.
		String subTitle = data.getCount() + getString(R.string.entries);
		if (mFilterApplied) {
			subTitle += " (filtered)";

			// A filter that matches nothing calls the host's afterNoteDelete with id 0, the same
			// callback a real delete uses.
			if (data.getCount() == 0) {
				((NoteEventCallback) getActivity()).afterNoteDelete(0);
			}
		}
		getSherlockActivity().getSupportActionBar().setSubtitle(subTitle);
		// swapCursor does not close the old cursor; the loader owns the cursors it delivers.
		mAdapter.swapCursor(data);
		getListView().setFastScrollEnabled(true);

		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The filter state saved here is restored in onActivityCreated before initLoader builds
		// the query from it.
		outState.putString(FilterFragment.KEY_FROMDATE, mFilterFromDate);
		outState.putString(FilterFragment.KEY_TODATE, mFilterToDate);
		outState.putInt(FilterFragment.KEY_SELECTED_DATE_RANGE_ID,
				mSelectedDateFilterId);
		outState.putBoolean(KEY_FILTERAPPLIED, mFilterApplied);
	}

	public void handleIntent(Intent newIntent) {

		// The activity's intent is replaced first because onCreateLoader, buildSelectionClause and
		// buildSelectionArgs choose search mode from getActivity().getIntent().
		getActivity().setIntent(newIntent);

		if (Intent.ACTION_SEARCH.equals(newIntent.getAction())) {

			Toast.makeText(getActivity(), "Searching", Toast.LENGTH_SHORT)
					.show();

			String query = newIntent.getStringExtra(SearchManager.QUERY);

			// An empty query keeps the previous search text; otherwise the trimmed text replaces
			// it, while the title shows the untrimmed query.
			if (!TextUtils.isEmpty(query)) {
				mQueryString = query.trim();
			}

			getLoaderManager().restartLoader(NOTELIST_CURSOR_LOADER_ID, null, this);
			((NoteSectionedCursorAdapter) getListAdapter())
					.notifyDataSetChanged();

			getSherlockActivity().getSupportActionBar().setTitle(
					"Search:" + query);
			getSherlockActivity().getSupportActionBar().setSubtitle("");

		}
	}

	/**
	 * Maps the stored sort preference to an ORDER BY clause; any unrecognised value falls back to
	 * "date DESC".
	 */
	private String getSortByString() {
		String sortBy;
		String preferredSort = DiaryPreferences.getSort(getActivity());

		if (preferredSort.equalsIgnoreCase(Constant.SORT_BY_DIARY_DATE_DESC)) {
			sortBy = "date DESC";
		} else if (preferredSort
				.equalsIgnoreCase(Constant.SORT_BY_DIARY_DATE_ASC)) {
			sortBy = "date ASC ";
		} else if (preferredSort
				.equalsIgnoreCase(Constant.SORT_BY_LAST_MOD_DESC)) {
			sortBy = "last_modified_ts DESC ";
		} else if (preferredSort
				.equalsIgnoreCase(Constant.SORT_BY_LAST_MOD_ASC)) {
			sortBy = "last_modified_ts ASC";
		} else
			sortBy = "date DESC";
		return sortBy;
	}

	/**
	 * Called from the sort dialog after it stores the new preference; the restart picks that
	 * preference up through getSortByString.
	 */
	final void sortResultsBy() {

		Toast.makeText(getActivity(), "Sorting", Toast.LENGTH_SHORT).show();
		getLoaderManager().restartLoader(NOTELIST_CURSOR_LOADER_ID, null, this);
		((NoteSectionedCursorAdapter) getListAdapter()).notifyDataSetChanged();
	}

	private void filterResults() {

		getLoaderManager().restartLoader(NOTELIST_CURSOR_LOADER_ID, null, this);
		((NoteSectionedCursorAdapter) getListAdapter()).notifyDataSetChanged();
	}

	public void selectSort() {

		// Check for existing dialog, presumably recreated
		// during rotation.
		Fragment sortDialogFrag = getActivity().getSupportFragmentManager()
				.findFragmentByTag(TAG_SORT);
		// A dialog already attached under the sort tag, such as one restored after rotation, is
		// reused instead of showing a second one.
		if (sortDialogFrag == null) {

			DialogFragment newFragment = SortDiaglogFragment.newInstance();
			newFragment.show(getFragmentManager(), TAG_SORT);
		}
	}

	public void selectFilter() {

		// The current bounds and option id are passed so the filter screen opens on the present
		// filter; the result returns under REQ_CODE_FILTER_LISTALL.
		Intent filterIntent = new Intent(getActivity(), FilterActivity.class);

		filterIntent.putExtra(FilterFragment.KEY_FROMDATE, mFilterFromDate);
		filterIntent.putExtra(FilterFragment.KEY_TODATE, mFilterToDate);
		filterIntent.putExtra(FilterFragment.KEY_SELECTED_DATE_RANGE_ID,
				mSelectedDateFilterId);
		startActivityForResult(filterIntent, REQ_CODE_FILTER_LISTALL);
	}

	/**
	 * Builds the WHERE clause from the bounds and the intent action. With both bounds in search
	 * mode it gives "date BETWEEN ? AND ? AND content MATCH ? ". Search text alone does not set
	 * mFilterApplied; only a date bound does. Placeholders come in the same order as
	 * buildSelectionArgs fills them: dates first, search text last.
	 */
	public String buildSelectionClause() {

		String selectionValue = null;

		mFilterApplied = false;
		if (!TextUtils.isEmpty(mFilterFromDate)
				&& !TextUtils.isEmpty(mFilterToDate)) {
			selectionValue = "date BETWEEN ? AND ?";
			mFilterSubtitleAddon = "(From:" + mFilterFromDate + " To:"
					+ mFilterToDate + ")";
		} else if (!TextUtils.isEmpty(mFilterFromDate)) {
			selectionValue = "date >= ?";
			mFilterSubtitleAddon = "(From:" + mFilterFromDate + ")";
		} else if (!TextUtils.isEmpty(mFilterToDate)) {
			selectionValue = "date <= ?";
			mFilterSubtitleAddon = "(To:" + mFilterToDate + ")";
		}

		// handling searchablemode case
		if (Intent.ACTION_SEARCH
				.equals(getActivity().getIntent().getAction())) {
			if (!TextUtils.isEmpty(selectionValue)) {
				mFilterApplied = true;
				selectionValue = selectionValue + " AND "
						+ "content" + " MATCH ? ";
			} else {

				selectionValue = "content MATCH ? ";
			}
		} else {
			if (!TextUtils.isEmpty(selectionValue)) {
				mFilterApplied = true;
			}
		}

		selection = selectionValue;

		return selectionValue;
	}

	public String[] buildSelectionArgs() {

		String[] selectionArgValue = null;

		if (!TextUtils.isEmpty(mFilterFromDate)
				&& !TextUtils.isEmpty(mFilterToDate)) {

			// Both bounds are parsed and reordered so BETWEEN gets the smaller value first: from
			// "30" and to "10" give the arguments "10", "30". Non-numeric text makes parseInt
			// throw NumberFormatException.
			int fromdate = Integer.parseInt(mFilterFromDate);
			int todate = Integer.parseInt(mFilterToDate);

			selectionArgValue = new String[] {
					String.valueOf(fromdate < todate ? fromdate : todate),
					String.valueOf(todate > fromdate ? todate : fromdate) };

		} else {
			if (!TextUtils.isEmpty(mFilterFromDate)) {

				selectionArgValue = new String[] { mFilterFromDate };
			} else if (!TextUtils.isEmpty(mFilterToDate)) {
				selectionArgValue = new String[] { mFilterToDate };
			}
		}

		// handling searchablemode case
		if (Intent.ACTION_SEARCH
				.equals(getActivity().getIntent().getAction())) {
			// In search mode the query text is appended as the last argument to match the trailing
			// MATCH placeholder, so {"10","30"} becomes {"10","30",query}; with no date bounds the
			// arguments hold only the query.
			if (selectionArgValue != null && selectionArgValue.length >= 1) {

				String[] tmp = new String[selectionArgValue.length + 1];
				System.arraycopy(selectionArgValue, 0, tmp, 0,
						selectionArgValue.length);
				tmp[tmp.length - 1] = mQueryString;
				selectionArgValue = tmp;
			} else {
				selectionArgValue = new String[] { mQueryString };
			}

		}

		// Recorded for the NoteQuery built in onListItemClick.
		if (selectionArgValue != null)
			selectionArgs = Arrays.asList(selectionArgValue);
		else
			selectionArgs = null;

		return selectionArgValue;
	}

	private void deleteNoteById(long noteId) {

		// Deletes the row by id through the content provider, then restarts the loader so the list
		// drops it and passes the id to the host.
		getActivity()
				.getContentResolver()
				.delete(DiaryContentProvider.CONTENT_URI_NOTE,
						"_id=?",
						new String[] { String.valueOf(noteId) });

		Toast.makeText(getActivity(), "Note deleted", Toast.LENGTH_SHORT)
				.show();

		getLoaderManager().restartLoader(NOTELIST_CURSOR_LOADER_ID, null, this);
		((NoteSectionedCursorAdapter) getListAdapter()).notifyDataSetChanged();
		((NoteEventCallback) getActivity()).afterNoteDelete(noteId);
	}

	/**
	 * Sort picker whose labels come from sortoptions and whose stored values come from
	 * sortoptions_values. The two arrays are matched by index, both for the preselected row and
	 * for the value saved when a row is picked.
	 */
	public static class SortDiaglogFragment extends DialogFragment {

		public static SortDiaglogFragment newInstance() {

			SortDiaglogFragment frag = new SortDiaglogFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select Sort type").setSingleChoiceItems(
					com.gardedex.android.diary.R.array.sortoptions,
					StringUtil
							.getPositionInStringArray(
									getResources().getStringArray(
											com.gardedex.android.diary.R.array.sortoptions_values),
									DiaryPreferences.getSort(getActivity())),
					new DialogInterface.OnClickListener() {
						// Stores the chosen value before calling sortResultsBy on the list
						// fragment found at f_listnote, so the restarted query reads the new
						// preference.
						public void onClick(DialogInterface dialog, int item) {

							DiaryPreferences.setSort(getActivity(),
									getResources()
											.getStringArray(
													com.gardedex.android.diary.R.array.sortoptions_values)[item]);

							((ListNoteFragment) getActivity()
									.getSupportFragmentManager()
									.findFragmentById(
											com.gardedex.android.diary.R.id.f_listnote))
									.sortResultsBy();
							dismiss();

						}
					});

			return builder.create();

		}

	}

	/**
	 * Contextual action bar shown for the long-pressed row; its menu depends on whether the host
	 * intent is a search.
	 */
	private final class ListNoteActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			Cursor cur = ((NoteSectionedCursorAdapter) getListAdapter())
					.getCursor();
			// Moves the adapter's cursor to the row checked by the long-press handler, so the
			// title can read that row's date.
			cur.moveToPosition(getListView().getCheckedItemPosition());

			String diaryDate = cur.getString(cur
					.getColumnIndex("date"));

			// The stored date is converted between the two date-format constants for display as
			// the mode's title.
			mode.setTitle(DateUtil.convertDateString(diaryDate,
					Constant.FORMAT_DATE_yyyyMMdd,
					Constant.FORMAT_DATE_ddMMMyyyy));

			MenuInflater menuInflater = getSherlockActivity()
					.getSupportMenuInflater();

			if (Intent.ACTION_SEARCH.equals(getActivity().getIntent()
					.getAction())) {
				menuInflater.inflate(
						com.gardedex.android.diary.R.menu.actionmode_search, menu);

			} else {
				menuInflater.inflate(
						com.gardedex.android.diary.R.menu.actionmode_home, menu);

			}

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// Retrieve the item ID that was checked when mode was
			// started
			long itemId = getListView().getCheckedItemIds()[0];

			final Note note = NoteDao.findNoteById(
					getActivity().getContentResolver(), itemId);

			final String noteDate = String.valueOf(note.getDiaryDate());

			getListView().setItemChecked(
					getListView().getCheckedItemPosition(), false);
			// The list is re-enabled here, and again in onDestroyActionMode when the mode closes
			// by other means.
			getListView().setEnabled(true);

			switch (item.getItemId()) {
			case com.gardedex.android.diary.R.id.menu_share:

				((BaseActivity) getActivity()).shareNote(note);
				break;

			case com.gardedex.android.diary.R.id.menu_delete:

				// A confirmation dialog is shown only when the confirm-delete preference is set;
				// otherwise the note is deleted at once.
				if (DiaryPreferences.isConfirmDelete(getActivity())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setMessage(getString(R.string.alert_dialog_delete_message));
					builder.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									deleteNoteById(note.getId());
								}
							});
					builder.setNegativeButton(R.string.alert_dialog_no, null);
					builder.show();
				} else {

					deleteNoteById(note.getId());
				}
				break;

			case com.gardedex.android.diary.R.id.menu_edit:

				// Edit opens the writer by the note's diary date rather than its id, using the
				// view-by-date flow.
				Intent writeNoteIntent = new Intent(getActivity(),
						WriteNoteActivity.class);
				writeNoteIntent.putExtra(
						"date",
						noteDate);
				writeNoteIntent
						.putExtra(
								WriteNoteFragment.FLOW,
								Constant.FLOW_VIEW_NOTE_BY_DATE);
				startActivity(writeNoteIntent);
				break;
			}

			// Close the CAB
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			getListView().setEnabled(true);
		}
	}
}
