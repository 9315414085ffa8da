package com.gardedex.android.diary.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gardedex.android.diary.dal.DiaryContentProvider;
import com.gardedex.android.diary.dal.DiaryDatabase;
import com.gardedex.android.diary.dal.NoteDao;
import com.gardedex.android.diary.domain.Note;
import com.gardedex.android.diary.domain.NoteQuery;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.ui.NoteEventCallback;
import com.gardedex.android.diary.ui.view.DeleteDialogFragment;
import com.gardedex.android.diary.util.Constant;
import com.gardedex.android.diary.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class ViewNoteHFlowFragment extends SherlockFragment implements DatePickerDialog.OnDateSetListener,
	View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, NoteEventCallback {
	private static final String LOG_TAG = "ViewNoteHFlowFragment";

	/**
	 * Extra key for the flow. Flows 1 and 2 read "_id" and "NoteQuery", 3 reads "_id", 4 reads
	 * "date", and 0 throws. Titles exist only for 1 (list) and 2 (search).
	 */
	public static final String FLOW = "ListNoteHFlowFragmentFlow";

	/**
	 * Loader ids must differ within this fragment's LoaderManager.
	 */
	private static final int LOADER_NOTELIST_CURSOR = 1;
	private static final int LOADER_NOTE_BY_ID = 2;
	private static final int LOADER_NOTE_BY_DATE = 3;

	/**
	 * Order matters: rows are read as column 0 for _id and column 1 for date.
	 */
	static final String[] NOTE_SUMMARY_DB_FETCH = { "_id", "date" };

	private static final String TAG_DATEPICKER = "datepicker";
	private static final String TAG_DELETE_DIALOG = "deletedialog";

	private Note mNote;
	private NoteQuery mNoteQuery;

	/**
	 * What flow user has requested from the calling Activity
	 */
	private int mCurrentFlow = 0;

	private Cursor mCursor;

	/**
	 * The date of the note that is currently being displayed
	 */
	private String mDisplayingNoteDate = "";

	/**
	 * The id of the note that is currently being displayed
	 */
	private long mDisplayingNoteId = 0;

	/**
	 * The current index position of the cursor for the note that is currently being displayed
	 */
	private int mDisplayingNoteCursorPos = 0;

	/**
	 * A neighbour counts as present only with a non-empty date and a non-zero id; moveTo* and
	 * deleteNote test both.
	 */
	private String mPrevNoteDate = "";
	private long mPrevNoteId = 0;
	private int mPrevNoteCursorPos = 0;

	private String mNextNoteDate = "";
	private long mNextNoteId = 0;
	private int mNextNoteCursorPos = 0;

	Button mPrevButton = null;
	Button mNextButton = null;

	Button mDisplayedNoteDateButton = null;
	TextView mDisplayedNoteTextView = null;
	TextView mLastModifiedTextView = null;

	ScrollView mNoteTextScrollView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true); // need this otherwise onCreateOptionsMenu never gets called

		if (savedInstanceState != null) {
			if (savedInstanceState.getParcelable("NoteQuery") != null) {
				// The saved NoteQuery, with the cursor position last stored by navigation, is
				// written back into the activity intent because onCreateView rebuilds state only
				// from intent extras. Without it a recreated fragment would jump back to the note
				// it was first opened on.
				getActivity().getIntent().putExtra("NoteQuery",
						(Parcelable) savedInstanceState.getParcelable("NoteQuery"));
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Intent state is read before the views and before onActivityCreated starts the loaders,
		// which rely on flow and NoteQuery.
		updateStateOfFragmentFromIntentExtras();

		View root = inflater.inflate(R.layout.fragment_viewnote_hflow, container, false);

		updateStateOfFragmentFromWidgets(root);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Cleared here; updateTitle sets it once the note list loads.
		getSherlockActivity().getSupportActionBar().setTitle("");

		initializeLoaders();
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
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keeps the navigated cursor position across recreation.
		outState.putParcelable("NoteQuery", mNoteQuery);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// The edit, delete and share menu is shown only when hosted by ViewNoteHFlowActivity.
		if (getActivity() instanceof ViewNoteHFlowActivity) {
			menuInflater.inflate(R.menu.menu_hflow, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP returns to an existing SagaDiaryActivity and drops the activities above
			// it.
			startActivity(new Intent(getActivity(), SagaDiaryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK));
			break;
		case R.id.menu_hflow_edit:
			editCurrentlyViewingNote();
			break;
		case R.id.menu_hflow_delete:
			deleteCurrentlyViewingItem();
			break;
		case R.id.menu_hflow_share:
			((BaseActivity) getActivity()).shareNote(mNote);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void editCurrentlyViewingNote() {
		if (!TextUtils.isEmpty(mDisplayingNoteDate)) {
			Intent writeNoteIntent = new Intent(getActivity(), WriteNoteActivity.class);
			writeNoteIntent.putExtra("date", mDisplayingNoteDate);
			writeNoteIntent.putExtra(WriteNoteFragment.FLOW, mCurrentFlow);

			startActivityForResult(writeNoteIntent, WriteNoteFragment.REQ_CODE_GET_DATE);
		}
	}

	private void deleteCurrentlyViewingItem() {
		if (!TextUtils.isEmpty(mDisplayingNoteDate)) {
			// if default deletion confirmation option is set, open up the deletion dialog for confirmation
			if (DiaryPreferences.isConfirmDelete(getActivity())) {
				// Repeated taps find the existing dialog by tag and do not stack a second one.
				Fragment deleteDialogFrag = getActivity().getSupportFragmentManager().findFragmentByTag(
						TAG_DELETE_DIALOG);
				if (deleteDialogFrag == null) { // no previously opened dialog's frag was found
					DialogFragment newFragment = DeleteDialogFragment.newInstance();
					newFragment.show(getFragmentManager(), TAG_DELETE_DIALOG);
				}
			} else {
				deleteNote();
			}
		}
	}

	@Override
	public void deleteNote() {
		// The count is taken before the delete, while mCursor still holds the pre-delete rows. A
		// null mCursor never counts as the last entry.
		boolean isLastEntry = false;
		if (mCursor != null && mCursor.getCount() == 1) {
			isLastEntry = true;
		}
		// The delete matches on date, so every note stored under that date is removed.
		getActivity().getContentResolver().delete(DiaryContentProvider.CONTENT_URI_NOTE, "date=?",
				new String[] { String.valueOf(mDisplayingNoteDate) });

		Toast.makeText(getActivity(), "Note deleted", Toast.LENGTH_SHORT).show();

		// if the currently displayed note was removed and the Fragment's flow is
		// the note list or the search flow, another note needs to be displayed
		// ... unless the current note was the last one
		if (mCurrentFlow == Constant.FLOW_ALL_NOTES_BY_ID || mCurrentFlow == Constant.FLOW_SEARCH_RESULTS_BY_ID) {
			// Nothing is left to show, so the activity closes.
			if (isLastEntry) {
				getActivity().finish();
			} else {
				// The next note is preferred over the previous one. If neither exists, no reload
				// is started.
				if (!TextUtils.isEmpty(mNextNoteDate) && mNextNoteId != 0) {
					mDisplayingNoteDate = mNextNoteDate;
					mDisplayingNoteId = mNextNoteId;

					// now that we have set the currentNoteId field, tell the loader to query by _id
					updateUiCurrentNoteById();
				} else if (!TextUtils.isEmpty(mPrevNoteDate) && mPrevNoteId != 0) {
					mDisplayingNoteDate = mPrevNoteDate;
					mDisplayingNoteId = mPrevNoteId;

					// now that we have set the currentNoteId field, tell the loader to query by _id
					updateUiCurrentNoteById();
				}
			}
		}
	}

	/**
	 * Gets the Fragment's current state from the activity intent used to start this activity
	 */
	private void updateStateOfFragmentFromIntentExtras() {
		// Reset first, so a missing extra leaves id 0 and an empty date.
		mDisplayingNoteId = 0;
		mDisplayingNoteDate = "";

		if (getActivity().getIntent().getExtras() != null) {
			mCurrentFlow = getActivity().getIntent().getExtras().getInt(FLOW);
			if (mCurrentFlow == Constant.FLOW_VIEW_NOTE_BY_ID) {
				mDisplayingNoteId = getActivity().getIntent().getExtras().getLong("_id");
			} else if (mCurrentFlow == Constant.FLOW_VIEW_NOTE_BY_DATE) {
				mDisplayingNoteDate = getActivity().getIntent().getExtras().getString("date");
			} else if (mCurrentFlow == Constant.FLOW_SEARCH_RESULTS_BY_ID || mCurrentFlow == Constant.FLOW_ALL_NOTES_BY_ID) {
				mDisplayingNoteId = getActivity().getIntent().getExtras().getLong("_id");
				mNoteQuery = getActivity().getIntent().getExtras().getParcelable("NoteQuery");
			} else if (mCurrentFlow == Constant.FLOW_NOFLOW) {
				// Only reached when extras exist. Without extras the flow keeps its current value
				// and nothing is thrown.
				throw new RuntimeException("Flow needs to be defined");
			}
		}
	}

	private void updateStateOfFragmentFromWidgets(View root) {
		mNoteTextScrollView = (ScrollView) root.findViewById(R.id.vinf_scroller);

		mDisplayedNoteTextView = (TextView) root.findViewById(R.id.vinf_tv_note);
		mLastModifiedTextView = (TextView) root.findViewById(R.id.vinf_tv_modified_date);

		mDisplayedNoteDateButton = (Button) root.findViewById(R.id.vinf_tv_date);
		mDisplayedNoteDateButton.setOnClickListener(this);

		mPrevButton = ((Button) root.findViewById(R.id.vinf_prev));
		mPrevButton.setOnClickListener(this);
		mNextButton = ((Button) root.findViewById(R.id.vinf_next));
		mNextButton.setOnClickListener(this);

		hideNavButton(mPrevButton);
		hideNavButton(mNextButton);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String updatedDate = "";
		// Both OK and CANCELED results are accepted; the editor may report a date either way. The
		// note is reloaded by date because its date may have changed.
		if (requestCode == WriteNoteFragment.REQ_CODE_GET_DATE
				&& (resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_OK) && data != null) {
			if (data.getExtras() != null) {
				updatedDate = data.getExtras().getString("date");
			}
		}
		// A missing or empty date leaves the display unchanged.
		if (!TextUtils.isEmpty(updatedDate)) {
			mDisplayingNoteDate = updatedDate;
			updateUiCurrentNoteByDate();
		}
	}

	private void updateTitle() {
		if (mCurrentFlow == Constant.FLOW_ALL_NOTES_BY_ID) {
			getSherlockActivity().getSupportActionBar().setTitle(R.string.listnote_label);
		} else if (mCurrentFlow == Constant.FLOW_SEARCH_RESULTS_BY_ID) {
			getSherlockActivity().getSupportActionBar().setTitle(
					getString(R.string.search_label) + ":" + mNoteQuery.getSearchQuery());
		}
		updateSubtitle();
	}

	private void updateSubtitle() {
		// mCursor must be non-null here. Example: position 0 of 5 rows shows "at 1 of 5".
		String subTitle = "at " + (mDisplayingNoteCursorPos + 1) + " of " + mCursor.getCount();
		if (mNoteQuery != null && mNoteQuery.isFiltered()) {
			subTitle += " (filtered)";
		}
		getSherlockActivity().getSupportActionBar().setSubtitle(subTitle);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.vinf_tv_date) {
			displayDatePicker();
		} else if (v.getId() == R.id.vinf_prev || v.getId() == R.id.vinf_next) {

			if (v.getId() == R.id.vinf_prev) {
				moveToPreviousNote();
			} else if (v.getId() == R.id.vinf_next) {
				moveToNextNote();
			}
		}
	}

	private void displayDatePicker() {
		// Same tag check as the delete dialog, so only one picker is open at a time.
		Fragment datePickerDialogFrag = getActivity().getSupportFragmentManager().findFragmentByTag(TAG_DATEPICKER);
		if (datePickerDialogFrag != null) {
			Log.d(LOG_TAG, "found datepicker dialog fragment, so not opening a new one");
		} else {
			String defaultDate = mDisplayingNoteDate;
			if (TextUtils.isEmpty(defaultDate)) {
				// With no note shown, the picker defaults to today in yyyyMMdd form.
				defaultDate = Constant.FORMAT_DATE_yyyyMMdd.format(new Date());
			}

			DialogFragment newFragment = DatePickerDiaglogFragment.newInstance(defaultDate);

			newFragment.show(getFragmentManager(), TAG_DATEPICKER);
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Calendar also uses a zero-based month, so DatePicker values pass through unchanged.
		calendar.set(year, monthOfYear, dayOfMonth);

		String selectedDate = Constant.FORMAT_DATE_yyyyMMdd.format(calendar.getTime());
		// Picking the date already shown opens nothing. Any other date opens a separate
		// ViewNoteActivity in flow 4, under the key "ViewNoteFragmentFlow".
		if (!selectedDate.equals(mDisplayingNoteDate)) {
			Intent viewNoteIntent = new Intent(getActivity(), ViewNoteActivity.class);
			viewNoteIntent.putExtra("date", selectedDate);
			viewNoteIntent.putExtra(ViewNoteFragment.FLOW, Constant.FLOW_VIEW_NOTE_BY_DATE);

			startActivity(viewNoteIntent);
		}
	}

	private void initializeLoaders() {
		getLoaderManager().initLoader(LOADER_NOTELIST_CURSOR, null, this);
		// Flows 3 and 4 have no list, so their note is loaded directly.
		if (mCurrentFlow == Constant.FLOW_VIEW_NOTE_BY_ID) {
			getLoaderManager().initLoader(LOADER_NOTE_BY_ID, null, this);
		} else if (mCurrentFlow == Constant.FLOW_VIEW_NOTE_BY_DATE) {
			getLoaderManager().initLoader(LOADER_NOTE_BY_DATE, null, this);
		}
	}

	private void updateUiCurrentNoteByDate() {
		getLoaderManager().restartLoader(LOADER_NOTE_BY_DATE, null, this);
	}

	private void updateUiCurrentNoteById() {
		getLoaderManager().restartLoader(LOADER_NOTE_BY_ID, null, this);
	}

	private void updateUiWithBlank() {
		mDisplayedNoteTextView.setText(R.string.none);

		if (TextUtils.isEmpty(mDisplayingNoteDate)) {
			mDisplayedNoteDateButton.setText("Pick a date");
		} else {
			// mDisplayingNoteDate must be in yyyyMMdd form for this conversion.
			String dateStr = DateUtil.convertDateString(mDisplayingNoteDate, Constant.FORMAT_DATE_yyyyMMdd,
					Constant.FORMAT_DATE_EEEdMMMyyyy);
			mDisplayedNoteDateButton.setText(dateStr);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		if (id == LOADER_NOTELIST_CURSOR) {
			String[] selectionArgs = null;
			String[] projection = null;
			String selection = null;
			String sortOrder = null;

			if (mNoteQuery != null) {
				if (mNoteQuery.getSelectionArgs() != null) {
					selectionArgs = mNoteQuery.getSelectionArgs().toArray(
							new String[mNoteQuery.getSelectionArgs().size()]);
				}
				if (mNoteQuery.getProjection() != null) {
					projection = mNoteQuery.getProjection().toArray(new String[mNoteQuery.getProjection().size()]);
				}
				selection = mNoteQuery.getSelection();
				sortOrder = mNoteQuery.getSortOrder();
			}
			// Only flows 1 and 2 build a list loader. For any other id or flow this method returns
			// null.
			if (mCurrentFlow == Constant.FLOW_ALL_NOTES_BY_ID) {
				cursorLoader = new CursorLoader(getActivity(), DiaryContentProvider.CONTENT_URI_NOTE, projection,
						selection, selectionArgs, sortOrder);
			} else if (mCurrentFlow == Constant.FLOW_SEARCH_RESULTS_BY_ID) {
				// The search flow queries the note URI with an extra "search" path segment.
				cursorLoader = new CursorLoader(getActivity(), DiaryContentProvider.CONTENT_URI_NOTE.buildUpon()
						.appendPath("search").build(), projection, selection, selectionArgs, sortOrder);
			}
		} else if (id == LOADER_NOTE_BY_ID) {
			String selection = "_id=?";
			String[] selectionArgs = { String.valueOf(mDisplayingNoteId) };
			cursorLoader = new CursorLoader(getActivity(), DiaryContentProvider.CONTENT_URI_NOTE,
					DiaryDatabase.NoteTable.ALL_COLUMNS, selection, selectionArgs, null);
		} else if (id == LOADER_NOTE_BY_DATE) {
			String selection = "date=?";
			String[] selectionArgs = { String.valueOf(mDisplayingNoteDate) };
			cursorLoader = new CursorLoader(getActivity(), DiaryContentProvider.CONTENT_URI_NOTE,
					DiaryDatabase.NoteTable.ALL_COLUMNS, selection, selectionArgs, null);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == LOADER_NOTELIST_CURSOR) {
			updateUiAfterNoteListLoaderFinished(data);
		} else if (loader.getId() == LOADER_NOTE_BY_ID || loader.getId() == LOADER_NOTE_BY_DATE) {
			// On an empty result moveToFirst fails, and the null note falls back to the blank display.
			Note note = data.moveToFirst()
					? NoteDao.buildNoteFromCurrentCursorPosition(getActivity().getContentResolver(), data) : null;
			if (note != null) {
				mNote = note;
				// update the note date
				mDisplayingNoteDate = String.valueOf(note.getDiaryDate());

				// update the note id
				mDisplayingNoteId = note.getId();

				mDisplayedNoteTextView.setText(note.getNote());

				// update date button
				String dateStr = DateUtil.convertDateString(note.getDiaryDate(), Constant.FORMAT_DATE_yyyyMMdd,
						Constant.FORMAT_DATE_EEEdMMMyyyy);
				mDisplayedNoteDateButton.setText(dateStr);

				// update last modified timestamp
				mLastModifiedTextView.setText(getString(R.string.last_modified)
						+ DateUtil.convertDateString(note.getLastModifiedTimestamp(),
								Constant.FORMAT_TIMESTAMP_yyyyMMddHHmmss, Constant.FORMAT_TIMESTAMP_EASY1));

				// scroll back up to the top
				mNoteTextScrollView.scrollTo(0, 0);
			} else {
				updateUiWithBlank();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCursor = null;
	}

	private void updateUiAfterNoteListLoaderFinished(Cursor newDataCursor) {
		try {
			// if the number of notes changed, or the notes are sorted by last modification,
			// the current cursor index position needs to be adjusted to the new result set

			if ((mCursor != null && mCursor.getCount() != newDataCursor.getCount())
					|| DiaryPreferences.getSort(getActivity()).equalsIgnoreCase(Constant.SORT_BY_LAST_MOD_ASC)
					|| DiaryPreferences.getSort(getActivity()).equalsIgnoreCase(Constant.SORT_BY_LAST_MOD_DESC)) {

				// find where the currently displayed note item is in the new resultset
				boolean foundDisplayingNoteItem = false;
				boolean foundPrevNoteItem = false;
				boolean foundNextNoteItem = false;

				// The scan starts from the cursor's current position and stops at the displayed
				// note, so only neighbours that come before it are recorded.
				while (newDataCursor.moveToNext()) {
					// Column 0 is read as _id and column 1 as date, so any NoteQuery projection
					// must list _id then date first.
					long id = newDataCursor.getLong(0);
					if (id == mDisplayingNoteId) {
						foundDisplayingNoteItem = true;
						mDisplayingNoteCursorPos = newDataCursor.getPosition();

						// update mNoteQuery's cursor position since it might have changed
						mNoteQuery.setCursorPosition(mDisplayingNoteCursorPos);
						break;
					} else if (id == mPrevNoteId) {
						foundPrevNoteItem = true;
						mPrevNoteCursorPos = newDataCursor.getPosition();
					} else if (id == mNextNoteId) {
						foundNextNoteItem = true;
						mNextNoteCursorPos = newDataCursor.getPosition();
					}
				}

				// if current note item was not found, then set it to the note item taking its place
				if (!foundDisplayingNoteItem && foundNextNoteItem) {
					// currently viewing note item was not found but the next note item was found
					mDisplayingNoteCursorPos = mNextNoteCursorPos;

					mNoteQuery.setCursorPosition(mDisplayingNoteCursorPos);
				} else if (!foundDisplayingNoteItem && !foundNextNoteItem && foundPrevNoteItem) {
					// currently viewing note item was not found, next note item was not found, but prev note item
					// was found
					mDisplayingNoteCursorPos = mPrevNoteCursorPos;

					mNoteQuery.setCursorPosition(mDisplayingNoteCursorPos);
				} else {
					// go back to the original cursor position
					int i = mNoteQuery.getCursorPosition();

					// Fallback when neither the note nor a neighbour was found. For example,
					// stored position 7 with five rows tries 7, 6, 5, then lands on 4.
					boolean canMove = newDataCursor.moveToPosition(i);

					// if that position no longer exists, step back until a record is found
					for (int j = i; j > -1 && !canMove; j--) {
						canMove = newDataCursor.moveToPosition(j);
					}

					mDisplayingNoteCursorPos = newDataCursor.getPosition();
					mNoteQuery.setCursorPosition(mDisplayingNoteCursorPos);
				}
			}

			mCursor = newDataCursor;

			// get the currently displaying note item
			if (mCursor.moveToPosition(mNoteQuery.getCursorPosition())) {
				mDisplayingNoteCursorPos = mCursor.getPosition();

				mDisplayingNoteId = mCursor.getLong(0);
				// The date column holds a yyyyMMdd number, read as long and kept as its decimal
				// string.
				mDisplayingNoteDate = String.valueOf(mCursor.getLong(1));
				updateUiCurrentNoteById();
			}

			// get the prev note item and populate fragment field
			if (mCursor.moveToPrevious()) {
				// populatePrevData and showNavButton read the row the cursor is on, so they must
				// run before the cursor is moved again.
				populatePrevData();
				showNavButton(mPrevButton);
			} else {
				hideNavButton(mPrevButton);
			}
			// moveToPrevious above moved the cursor, or parked it at -1 on the first row, so it is
			// put back on the current row before the next lookup.
			mCursor.moveToPosition(mNoteQuery.getCursorPosition()); // set the position back to current view

			// get the next note item and populate fragment field
			if (mCursor.moveToNext()) {
				populateNextData();
				showNavButton(mNextButton);
			} else {
				hideNavButton(mNextButton);
			}
			mCursor.moveToPosition(mNoteQuery.getCursorPosition()); // set the position back to current view

			updateTitle();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void populatePrevData() {
		long noteId = mCursor.getLong(mCursor.getColumnIndex("_id"));
		long diaryDate = mCursor.getLong(mCursor.getColumnIndex("date"));

		mPrevNoteDate = String.valueOf(diaryDate);
		mPrevNoteId = noteId;
		mPrevNoteCursorPos = mCursor.getPosition();
	}

	private void populateNextData() {
		long noteId = mCursor.getLong(mCursor.getColumnIndex("_id"));
		long diaryDate = mCursor.getLong(mCursor.getColumnIndex("date"));

		mNextNoteDate = String.valueOf(diaryDate);
		mNextNoteId = noteId;
		mNextNoteCursorPos = mCursor.getPosition();
	}

	private boolean moveToPreviousNote() {
		boolean moved = false;
		if (!TextUtils.isEmpty(mPrevNoteDate) && mPrevNoteId != 0) {
			mDisplayingNoteDate = mPrevNoteDate;
			mDisplayingNoteId = mPrevNoteId;
			mDisplayingNoteCursorPos = mPrevNoteCursorPos;

			// Neighbour ids and dates are cleared so a stale neighbour cannot be reused; the
			// populate calls below refill only the ones that exist.
			mPrevNoteDate = "";
			mPrevNoteId = 0;
			mNextNoteDate = "";
			mNextNoteId = 0;

			// The loader restart is asynchronous. Note text arrives later in onLoadFinished, while
			// the nav buttons below are updated now from mCursor.
			updateUiCurrentNoteById();

			// Entry rule: mCursor sits on the displayed row. This step lands on the new current
			// row, the walk below reads its neighbours, and the method ends back on it. A failed
			// move parks the cursor at -1 or at the row count, so the next opposite move still
			// lands on the current row.
			mCursor.moveToPrevious(); // move the cursor onto the record we just made current

			// get the prev note item and populate fragment field
			boolean ableToMove = mCursor.moveToPrevious();
			if (ableToMove) {
				populatePrevData();
				showNavButton(mPrevButton);
			} else {
				hideNavButton(mPrevButton);
			}

			// get the next note item and populate fragment field
			mCursor.moveToNext();
			if (mCursor.moveToNext()) {
				populateNextData();
				showNavButton(mNextButton);
			} else {
				hideNavButton(mNextButton);
			}

			// update notequery object's cursor position so that if Fragment gets recreated, this
			// Fragment does not get reset back to original position
			mCursor.moveToPrevious();
			mNoteQuery.setCursorPosition(mCursor.getPosition());

			moved = true;
		}
		updateSubtitle();
		return moved;
	}

	private boolean moveToNextNote() {
		boolean moved = false;
		if (!TextUtils.isEmpty(mNextNoteDate) && mNextNoteId != 0) {
			mDisplayingNoteDate = mNextNoteDate;
			mDisplayingNoteId = mNextNoteId;
			mDisplayingNoteCursorPos = mNextNoteCursorPos;

			mNextNoteDate = "";
			mNextNoteId = 0;
			mPrevNoteDate = "";
			mPrevNoteId = 0;

			updateUiCurrentNoteById();

			// Same walk as moveToPreviousNote, mirrored: after this step the old current row is
			// the new previous one.
			mCursor.moveToNext(); // move the cursor onto the record we just made current

			// get the prev note item and populate fragment field
			boolean ableToMove = mCursor.moveToPrevious();
			if (ableToMove) {
				populatePrevData();
				showNavButton(mPrevButton);
			} else {
				hideNavButton(mPrevButton);
			}

			// get the next note item and populate fragment field
			mCursor.moveToNext();
			if (mCursor.moveToNext()) {
				populateNextData();
				showNavButton(mNextButton);
			} else {
				hideNavButton(mNextButton);
			}

			// update notequery object's cursor position so that if Fragment gets recreated, this
			// Fragment does not get reset back to original position
			mCursor.moveToPrevious();
			mNoteQuery.setCursorPosition(mCursor.getPosition());

			moved = true;
		}
		updateSubtitle();
		return moved;
	}

	private void hideNavButton(Button button) {
		button.setText("N/A");
		button.setEnabled(false);
		// INVISIBLE keeps the button's layout space, so the date button does not shift.
		button.setVisibility(View.INVISIBLE);
	}

	private void showNavButton(Button button) {
		// put the date of the cursor's current record in the button's text
		long noteDate = mCursor.getLong(mCursor.getColumnIndex("date"));
		String dateStr = DateUtil.convertDateString(noteDate, Constant.FORMAT_DATE_yyyyMMdd, Constant.FORMAT_DATE_MMdd);
		button.setText(dateStr);
		button.setEnabled(true);
		button.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemSelected(long noteId, NoteQuery noteQuery) {
		// do nothing - this is just to satisfy the interface
	}

	@Override
	public void afterNoteDelete(long noteId) {
		// do nothing - this is just to satisfy the interface
	}

	@Override
	public void afterLongPress(long noteId) {
		// do nothing - this is just to satisfy the interface
	}

	/**
	 * Position within the list cursor, not a note id.
	 */
	public int getCursorPosition() {
		return mDisplayingNoteCursorPos;
	}

	public static class DatePickerDiaglogFragment extends DialogFragment {

		public static DatePickerDiaglogFragment newInstance(String defaultDate) {
			DatePickerDiaglogFragment frag = new DatePickerDiaglogFragment();

			Bundle args = new Bundle();
			args.putString("defaultdate", defaultDate);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String defaultDate = getArguments().getString("defaultdate");

			// DatePickerDialog takes a zero-based month, so the month digits are reduced by one:
			// "yyyyMMdd" month "04" becomes 3. defaultDate must have at least eight digits in that
			// form. The listener is whatever fragment holds R.id.fragment_listnote_hflow, and it
			// must implement OnDateSetListener or the cast fails.
			return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity()
					.getSupportFragmentManager().findFragmentById(R.id.fragment_listnote_hflow),
					Integer.valueOf(defaultDate.substring(0, 4)), Integer.valueOf(defaultDate.substring(4, 6)) - 1,
					Integer.valueOf(defaultDate.substring(6, 8)));
		}
	}

}
