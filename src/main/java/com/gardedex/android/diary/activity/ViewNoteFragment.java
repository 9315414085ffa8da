/*
 * Shows one diary note, found either by row id or by a yyyyMMdd date string, through a
 * CursorLoader on the diary content provider. onCreateView chooses the lookup mode and key from
 * the host intent's FLOW extra or from a note saved before rotation. updateUi then restarts the
 * matching loader, and onLoadFinished fills the text, date and last-modified widgets. mNoteId,
 * mDateString and mCurrentFlow are shared state: the loaders, edit, delete and save paths read
 * them, while loads, date picks and editor results rewrite them. Delete removes notes by date and
 * then reports back to the host activity.
 */
package com.gardedex.android.diary.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

/**
 * Show note's details. A note is queried either by its ID or by its date.
 */
public class ViewNoteFragment extends SherlockFragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, NoteEventCallback {

	/**
	 * Bundle key for the Note that onSaveInstanceState stores, which carries only an id and a
	 * diary date.
	 */
	private static final String KEY_PARCEL_NOTE = "note";
	private static final String LOG_TAG = "ViewNoteFragment";
	/**
	 * Intent extra key read in onCreateView to choose between lookup by id and lookup by date; it
	 * is also passed to the editor.
	 */
	public static final String FLOW = "ViewNoteFragmentFlow";

	private static final String TAG_DATEPICKER = "datepicker";
	private static final String TAG_DELETE_DIALOG = "deletedialog";

	/**
	 * Loader ids: onCreateLoader and onLoadFinished branch on them, so each id selects its own
	 * query.
	 */
	private static final int LOADER_NOTE_BY_ID = 1;
	private static final int LOADER_NOTE_BY_DATE = 2;

	/**
	 * updateUi loads nothing when this matches none of the by-date or by-id flows, but it still
	 * scrolls to the top.
	 */
	private int mCurrentFlow = 0; //depends on how the user gets here
	private Note parcelNote; //for rotation purpose

	/**
	 * Last note loaded, kept whole so it can be shared; only onLoadFinished sets it.
	 */
	private Note mNote;

	TextView mWidgetNoteText;
	Button mWidgetNoteDate;
	TextView mWidgetLastModified;
	/**
	 * Diary date as yyyyMMdd digits. Empty means no date is known, which stops state from being
	 * saved and shows a prompt on the blank screen.
	 */
	private String mDateString = "";
	/**
	 * Row id of the note; onSaveInstanceState saves state only when this is above 0.
	 */
	private long mNoteId = 0;
	ScrollView mWidgetNoteScroller;

	public ViewNoteFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The saved note is only stored here, because onCreateView reads the intent extras again
		// and must apply the saved note after them.
		if (null != savedInstanceState) {
			this.parcelNote = savedInstanceState.getParcelable(KEY_PARCEL_NOTE);
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both keys are reset first, so a recreated view with no extras and no saved note does not
		// reuse keys from an earlier view.
		this.mNoteId = 0;
		this.mDateString = "";
		if (getActivity().getIntent().getExtras() != null) {
			mCurrentFlow = getActivity().getIntent().getExtras().getInt(FLOW);
			if (mCurrentFlow == Constant.FLOW_VIEW_NOTE_BY_ID) { // note looked up by ID
				this.mNoteId = getActivity().getIntent().getExtras().getLong("_id");
			} else if (mCurrentFlow == Constant.FLOW_VIEW_NOTE_BY_DATE) { // note looked up by date
				this.mDateString = getActivity().getIntent().getExtras().getString("date");
			}
		}
		// A note saved in onSaveInstanceState overrides the intent extras, so after rotation the
		// fragment reloads that note. Its diary date becomes the yyyyMMdd digits as a string. A note
		// shown without a flow from the intent, as through updateUiForId, is reloaded by its id.
		if (null != this.parcelNote) {
			this.mNoteId = parcelNote.getId();
			this.mDateString = String.valueOf(parcelNote.getDiaryDate());
			if (mCurrentFlow == Constant.FLOW_NOFLOW) {
				mCurrentFlow = Constant.FLOW_MP_ALL_NOTES_BY_ID;
			}
		}

		View rootView = inflater.inflate(R.layout.fragment_viewnote, container, false);
		// Widgets must be bound before updateUi, which scrolls the scroller and whose loader
		// callback writes to the text views.
		updateStateOfFragmentFromWidgets(rootView);
		updateUi();
		return rootView;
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
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		// The query args come from the fields at the moment the loader is created, so callers set
		// mNoteId or mDateString before restarting a loader; any other id returns null.
		if (id == LOADER_NOTE_BY_ID) {
			String selection = "_id=?";
			String[] selectionArgs = {String.valueOf(this.mNoteId)};
			cursorLoader = new CursorLoader(getActivity(), DiaryContentProvider.CONTENT_URI_NOTE,
					DiaryDatabase.NoteTable.ALL_COLUMNS, selection, selectionArgs, null);
		} else if (id == LOADER_NOTE_BY_DATE) {
			String selection = "date=?";
			String[] selectionArgs = {String.valueOf(this.mDateString)};
			cursorLoader = new CursorLoader(getActivity(), DiaryContentProvider.CONTENT_URI_NOTE,
					DiaryDatabase.NoteTable.ALL_COLUMNS, selection, selectionArgs, null);
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader != null && (loader.getId() == LOADER_NOTE_BY_ID || loader.getId() == LOADER_NOTE_BY_DATE)) {
			// Only the first row is used. An empty result, such as a date with no note, shows the
			// blank state.
			if (cursor.moveToFirst()) {
				Note note = NoteDao.buildNoteFromCurrentCursorPosition(getActivity().getContentResolver(), cursor);
				mNote = note;
				// Both keys are refreshed from the loaded row, so a note found by date also gets
				// its id, and the reverse; rotation and delete can then use both.
				this.mDateString = String.valueOf(note.getDiaryDate());
				this.mNoteId = note.getId();
				mWidgetNoteText.setText(note.getNote());
				String dateDisplay = DateUtil.convertDateString(note.getDiaryDate(), Constant.FORMAT_DATE_yyyyMMdd,
						Constant.FORMAT_DATE_EEEdMMMyyyy);
				mWidgetNoteDate.setText(dateDisplay);
				// The yyyyMMddHHmmss timestamp is converted to a display format and appended to
				// the label.
				mWidgetLastModified.setText(getString(R.string.last_modified)
						+ DateUtil.convertDateString(note.getLastModifiedTimestamp(),
								Constant.FORMAT_TIMESTAMP_yyyyMMddHHmmss, Constant.FORMAT_TIMESTAMP_EASY1));
			} else {
				updateUiWithBlank();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is added only when this fragment is hosted by ViewNoteActivity; other hosts get
		// no edit, delete or share items from it.
		if(getActivity() instanceof ViewNoteActivity) {
			inflater.inflate(R.menu.menu_view, menu);
		}
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
            // Goes back to SagaDiaryActivity; with CLEAR_TOP, if it is already in the task, the
            // activities above it are cleared.
            startActivity(new Intent(getActivity(), SagaDiaryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            break;
		case R.id.menu_view_edit:
			Intent intent = new Intent(getActivity(), WriteNoteActivity.class);
			// The editor gets the date and the current flow, and its result comes back to
			// onActivityResult under REQ_CODE_GET_DATE.
			intent.putExtra("date", this.mDateString);
			intent.putExtra(WriteNoteFragment.FLOW, this.mCurrentFlow);
			startActivityForResult(intent, WriteNoteFragment.REQ_CODE_GET_DATE);
			break;
		case R.id.menu_view_delete:
			if (DiaryPreferences.isConfirmDelete(getActivity())) {
				// The tag check stops repeated taps from stacking a second confirmation dialog.
				// Without the confirm preference, the note is deleted at once.
				Fragment deleteDialogFrag = getActivity().getSupportFragmentManager().findFragmentByTag(TAG_DELETE_DIALOG);
				if (null == deleteDialogFrag) {
					DialogFragment newFragment = DeleteDialogFragment.newInstance();
					newFragment.show(getFragmentManager(), TAG_DELETE_DIALOG);
				}
			} else {
				deleteNote();
			}
			break;
		case R.id.menu_view_share:
			((BaseActivity)getActivity()).shareNote(mNote);
			break;
		default:
			break;
		}
		// Every case falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == WriteNoteFragment.REQ_CODE_GET_DATE) {
			// A cancelled edit is handled the same way as a saved one. Any returned date becomes
			// the current key and the note is reloaded by date, even if it was shown by id before.
			if (resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_OK) {
				if (null != intent && null != intent.getExtras()) {
					this.mDateString = intent.getExtras().getString("date");
					updateUiCurrentNoteByDate();
				}
			}
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is saved only when both keys are known, and the date must be all digits for
		// parseLong. Example: date "20140315" and id 7 are stored as a Note with diary date
		// 20140315 and id 7.
		if (!TextUtils.isEmpty(this.mDateString) && this.mNoteId > 0) {
			Note note = new Note();
			note.setDiaryDate(Long.parseLong(this.mDateString));
			note.setId(this.mNoteId);
			outState.putParcelable(KEY_PARCEL_NOTE, note);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.vinf_tv_date) {
			// If a picker is found by tag, one is already showing, for example after a double tap,
			// so no second picker is opened.
			Fragment datePickerDialogFrag = getActivity().getSupportFragmentManager().findFragmentByTag(TAG_DATEPICKER);
			if (null != datePickerDialogFrag) {
				Log.d(LOG_TAG, "found datepicker dialog fragment, so not opening a new one");
			} else {
				String dateString = this.mDateString;
				// With no current date, the picker opens on today.
				if(TextUtils.isEmpty(dateString)) {
					dateString = Constant.FORMAT_DATE_yyyyMMdd.format(new Date());
				}
				DatePickerDiaglogFragment newFragment = DatePickerDiaglogFragment.newInstance(dateString);
				newFragment.show(getFragmentManager(), TAG_DATEPICKER);
			}
		}
	}

	// DatePickerDialog.OnDateSetListener
	@Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar selectedDate = Calendar.getInstance();
		// monthOfYear is 0-based, as Calendar expects
		selectedDate.set(year, monthOfYear, dayOfMonth);
		String newDateString = Constant.FORMAT_DATE_yyyyMMdd.format(selectedDate.getTime());
		
		// Picking the date already shown does not reload the note.
		if(!newDateString.equals(mDateString)) {
			this.mDateString = newDateString;
			updateUiCurrentNoteByDate();
		}
	}

	/**
	 * Lets a host switch this fragment to another note by id. The date is cleared here, and the
	 * loaded row fills it in again.
	 */
	public void updateUiForId(long id) {
		this.mNoteId = id;
		this.mDateString = "";
		this.mCurrentFlow = Constant.FLOW_MP_ALL_NOTES_BY_ID;
		updateUi();
	}

	private void updateStateOfFragmentFromWidgets(View rootView) {
		mWidgetNoteDate = (Button) rootView.findViewById(R.id.vinf_tv_date);
		mWidgetNoteDate.setOnClickListener(this);
		mWidgetNoteText = (TextView) rootView.findViewById(R.id.vinf_tv_note);
		mWidgetLastModified = (TextView) rootView.findViewById(R.id.vinf_tv_modified_date);
		mWidgetNoteScroller = (ScrollView) rootView.findViewById(R.id.vinf_scroller);
	}

	private void updateUi() {
		if (mCurrentFlow == Constant.FLOW_VIEW_NOTE_BY_DATE) { // look up by date
			updateUiCurrentNoteByDate();
		} else if (mCurrentFlow == Constant.FLOW_VIEW_NOTE_BY_ID || mCurrentFlow == Constant.FLOW_MP_ALL_NOTES_BY_ID) { // look up by ID
			updateUiCurrentNoteById();
		}
		// Scrolling is reset to the top for each new note, while the load itself finishes
		// asynchronously.
		mWidgetNoteScroller.scrollTo(0, 0);
	}

	private void updateUiCurrentNoteByDate() {
		// restartLoader is used rather than initLoader, so a new loader is built with the current
		// mDateString instead of keeping results for an older key.
		getLoaderManager().restartLoader(LOADER_NOTE_BY_DATE, null, this);
	}

	private void updateUiCurrentNoteById() {
		// Restarts for the same reason, so the current mNoteId is used.
		getLoaderManager().restartLoader(LOADER_NOTE_BY_ID, null, this);
	}

	private void updateUiWithBlank() {
		this.mWidgetNoteText.setText(R.string.none);
		// The date stays visible when one is known, so the user can tap it and pick another date.
		if (!TextUtils.isEmpty(this.mDateString)) {
			String dateDisplay = DateUtil.convertDateString(mDateString, Constant.FORMAT_DATE_yyyyMMdd,
					Constant.FORMAT_DATE_EEEdMMMyyyy);
			mWidgetNoteDate.setText(dateDisplay);
		} else {
			mWidgetNoteDate.setText("Pick a date");
		}
		// No note is shown, so no last-modified time either.
		mWidgetLastModified.setText("");
	}

	// NoteEventCallback
	@Override
	public void deleteNote() {
		// The selection is by date rather than id, and notifyChange lets observers of the note URI
		// refresh. The host activity must implement NoteEventCallback for the afterNoteDelete call
		// that follows.
		getActivity().getContentResolver().delete(DiaryContentProvider.CONTENT_URI_NOTE,
				"date=?", new String[]{String.valueOf(this.mDateString)});
		getActivity().getContentResolver().notifyChange(DiaryContentProvider.CONTENT_URI_NOTE, null);
		Toast.makeText(getActivity(), "Note deleted", Toast.LENGTH_SHORT).show();
		((NoteEventCallback) getActivity()).afterNoteDelete(mNoteId);
	}

	// NoteEventCallback
	@Override public void afterNoteDelete(long noteId) {
		// do nth
	}

    @Override
    public void afterLongPress(long noteId) {
        //do nth
    }

    @Override
    public void onItemSelected(long id, NoteQuery noteQuery) {
        //do nth
    }

	/**
	 * The date picker's result goes to the fragment at f_viewnote, which is looked up when the
	 * dialog is built, so a recreated dialog reaches the current fragment instance. The default
	 * date must be an 8-character yyyyMMdd string: "20140315" gives year 2014, month index 2 and
	 * day 15.
	 */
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
            String defaultDate = getArguments().getString("defaultdate");
            return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity().getSupportFragmentManager().findFragmentById(R.id.f_viewnote), 
                    Integer.valueOf(defaultDate.substring(0, 4)),
                    Integer.valueOf(defaultDate.substring(4, 6))-1,
                    Integer.valueOf(defaultDate.substring(6, 8)));
        }
    }
}
