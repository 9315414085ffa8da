/*
 * Edits the diary note for one day, identified by a yyyyMMdd string in mDateString. onCreateView
 * takes the date and flow from the launching intent and restores an unsaved edit from saved state.
 * onStart and onDateSet both call updateUiForDate, which loads the stored note for the date into
 * the editor. saveNote writes the trimmed text through the content provider only when it differs
 * from the loaded text. It runs on Done, before a date switch when auto-save is on, and in onPause
 * unless Done or Cancel was chosen. The Done choice either returns a result to the caller or opens
 * ViewNoteActivity.
 */
package com.gardedex.android.diary.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gardedex.android.diary.dal.DiaryContentProvider;
import com.gardedex.android.diary.dal.DiaryDatabase;
import com.gardedex.android.diary.dal.DiaryDatabase.NoteTable;
import com.gardedex.android.diary.dal.NoteDao;
import com.gardedex.android.diary.domain.Note;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.util.Constant;
import com.gardedex.android.diary.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class WriteNoteFragment extends SherlockFragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

	private static final String LOG_TAG = "WriteNoteFragment";
	
	Button mPickDateButton;
	EditText mNoteEditText;
	ScrollView mScrollView;
	
	public static final String FLOW = "WriteNoteFragmentFlow";
	/**
	 * One of the Constant flow values from the intent; onCreateView throws for any other value
	 * when extras are present, and it stays 0 when there are none.
	 */
	private int mCurrentFlow = 0;
	
	public static int REQ_CODE_GET_DATE = 1;

	/**
	 * Date the caller asked for, kept even after the user picks another date so Done and Cancel
	 * can compare against it or hand it back.
	 */
	private String mOriginalRequestDateString = "";
	/**
	 * Current date as yyyyMMdd; it must be numeric by the time onSaveInstanceState runs, because
	 * that method parses it with Long.parseLong.
	 */
	private String mDateString = "";
	private static final String KEY_PARCEL_NOTE = "note";
	private static final String TAG_DATEPICKER = "datepicker";
	/**
	 * True when a stored note existed for mDateString at the last updateUiForDate; saveNote uses
	 * it to choose between insert and update.
	 */
	private boolean mEditMode = false;
	boolean mDatePicked = false;
	
	/**
	 * Set by the Cancel and Done menu items so the auto-save in onPause does not write again once
	 * the user has finished.
	 */
	boolean isCancelled = false;
	boolean isDone = false;
	
	/**
	 * Text shown when the date was loaded; saveNote treats any different trimmed text as a change.
	 */
	String mOriginalNote = "";
	/**
	 * Unsaved edit restored from saved state; its text replaces the stored note whenever its date
	 * equals mDateString.
	 */
	private Note parcelNote;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the host never calls onCreateOptionsMenu, so the Done and Cancel items
		// would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(savedInstanceState!=null){
			parcelNote = savedInstanceState.getParcelable(KEY_PARCEL_NOTE);
		}
			
		if(getActivity().getIntent().getExtras()!=null) {
			mDateString = getActivity().getIntent().getExtras().getString("date");
			mOriginalRequestDateString = mDateString;
			// A restored date takes precedence over the intent's, so a date picked before
			// recreation survives it; intent 20130105 with a restored 20130110 shows 20130110.
			if(parcelNote!=null){
				mDateString = String.valueOf(parcelNote.getDiaryDate());
			}
			mCurrentFlow = getActivity().getIntent().getExtras().getInt(FLOW);
			if(mCurrentFlow == Constant.FLOW_ALL_NOTES_BY_ID || 
					mCurrentFlow == Constant.FLOW_SEARCH_RESULTS_BY_ID || 
					mCurrentFlow == Constant.FLOW_VIEW_NOTE_BY_DATE ||
					mCurrentFlow == Constant.FLOW_WRITE_NOTE_TODAY) {
				//OK
			} else {
				throw new RuntimeException("Flow needs to be defined");
			}
		}
		View root = inflater.inflate(R.layout.fragment_writenote, container, false);
		mPickDateButton = (Button) root.findViewById(R.id.wrnf_tv_date);
		mNoteEditText = (EditText) root.findViewById(R.id.wrnf_et_note);
		mScrollView = (ScrollView)root.findViewById(R.id.wrnf_scroller);
		mPickDateButton.setOnClickListener(this);
		return root;
	}
	
	

	@Override
	public void onStart() {
		super.onStart();
		updateUiForDate();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(DiaryPreferences.isAutoSaveNote(getActivity())
		&& !isCancelled
		&& !isDone) {
			saveNote();
		} 
	}

	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String noteText = mNoteEditText.getText().toString();
		Note noteParcel = new Note();
		// Stores the date as a number, e.g. "20130105" becomes 20130105L; updateUiForDate compares
		// it back through String.valueOf. The field is also set so a later onStart without
		// recreation still prefers this text.
		noteParcel.setDiaryDate(Long.parseLong(mDateString));
		noteParcel.setNote(noteText);
		outState.putParcelable(KEY_PARCEL_NOTE, noteParcel);
		parcelNote = noteParcel; 
	}

	@Override
	public void onClick(View v) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// Create and show the dialog.
		Fragment datePickerDialogFrag = fm.findFragmentByTag(TAG_DATEPICKER);
		// Looks the dialog up by tag so repeated taps on the date button do not stack several
		// pickers.
		if (datePickerDialogFrag != null) {
			Log.d(LOG_TAG, "found datepicker dialog fragment, so not opening a new one");
		} else {
			DialogFragment newFragment = DatePickerDiaglogFragment.newInstance(mDateString);
			newFragment.show(getFragmentManager(), TAG_DATEPICKER);
		}
		
	}

	/**
	 * The dialog's listener is looked up at build time as the fragment with id
	 * wrn_writenotefragment, cast to OnDateSetListener, rather than held in a field, so the
	 * hosting layout must declare this fragment under that id.
	 */
	public static class DatePickerDiaglogFragment extends DialogFragment  {
		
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
			// Splits the yyyyMMdd default date: "20130105" gives year 2013, month 0 and day 5; the
			// -1 is needed because DatePickerDialog months are zero-based.
			return new DatePickerDialog(getActivity(), ((DatePickerDialog.OnDateSetListener )getActivity().getSupportFragmentManager().findFragmentById(R.id.wrn_writenotefragment)),
					Integer.valueOf(defaultDate.substring(0,4)).intValue(), 
					Integer.valueOf(defaultDate.substring(4,6)).intValue()-1, 
					Integer.valueOf(defaultDate.substring(6,8)).intValue());
		}
		
	}

	@Override
	public void onDateSet(DatePicker picker, int year, int month, int day) {
		// Saves before mDateString changes, because saveNote writes under mDateString and would
		// otherwise store the old text under the new date.
		if(DiaryPreferences.isAutoSaveNote(getActivity())) {
			saveNote();
		}
		Calendar cal = Calendar.getInstance();
		// The month from the picker is zero-based, as Calendar expects: (2013, 0, 5) formats to
		// "20130105". mDatePicked stops the today flow from moving focus back into the editor.
		cal.set(year, month, day);
		mDateString = Constant.FORMAT_DATE_yyyyMMdd.format(cal.getTime());
		mDatePicked = true;
		updateUiForDate(); 
	}
	
	/**
	 * Falls back to today when no date is set, then marks edit mode by whether a row exists for
	 * the date. It shows the stored text, or the restored text when its date matches. That
	 * displayed text becomes the baseline for saveNote.
	 */
	private void updateUiForDate() {
		String noteText = "";
		if(TextUtils.isEmpty(mDateString)) {
			//go to today
			mDateString = Constant.FORMAT_DATE_yyyyMMdd.format(new Date());
		} 
		Note existingNote = NoteDao.findNoteByDiaryDate(getActivity().getContentResolver(), mDateString);
		if(existingNote!=null){
			mEditMode = true;
			noteText = existingNote.getNote();
		} else {
			mEditMode = false;
		}
		
		if(parcelNote != null && String.valueOf(parcelNote.getDiaryDate()).equals(mDateString)){
			noteText = parcelNote.getNote();//use parcel note if its the same date
			mDateString = String.valueOf(parcelNote.getDiaryDate());
		} 
		mPickDateButton.setText(DateUtil.convertDateString(mDateString, Constant.FORMAT_DATE_yyyyMMdd, Constant.FORMAT_DATE_EEEdMMMyyyy));
		mNoteEditText.setText(noteText);
		mOriginalNote = noteText;
		// In the today flow, before any date is picked, the editor takes focus with the cursor at
		// the end. Otherwise, non-empty text is scrolled to the top and focus moves to the date
		// button.
		if(mCurrentFlow == Constant.FLOW_WRITE_NOTE_TODAY && !mDatePicked) {
			mNoteEditText.requestFocus();
			if (mNoteEditText != null && !TextUtils.isEmpty(mNoteEditText.getText())) {
	            // Place cursor at the end
				mNoteEditText.setSelection(mNoteEditText.getText().length());
	        }
		} else {
			if (mNoteEditText != null 
					&& !TextUtils.isEmpty(mNoteEditText.getText())) {
				//Scroll to top unless its a new note
				mScrollView.fullScroll(ScrollView.FOCUS_UP);
				mNoteEditText.clearFocus();
				mPickDateButton.requestFocus();
			}
		}
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_write, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		
			case android.R.id.home:
				// CLEAR_TOP brings an existing SagaDiaryActivity to the front and removes the
				// activities above it instead of stacking a new one.
				startActivity(new Intent(getActivity(), SagaDiaryActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			
			case R.id.menu_done:
				// Set before saving because saveNote does not update mOriginalNote; without the
				// flag, the onPause that follows finish would save a second time.
				isDone = true;
				saveNote();
				// Returns to the caller in the view-by-date and today flows, and in the list flows
				// when the date is unchanged. A list flow with a changed date opens
				// ViewNoteActivity instead, e.g. opened from all notes on 20130105, then switched
				// to 20130110.
				if((mOriginalRequestDateString.equals(mDateString) 
						     && 
						     (
							     (mCurrentFlow == Constant.FLOW_ALL_NOTES_BY_ID || mCurrentFlow == Constant.FLOW_SEARCH_RESULTS_BY_ID)
							 )
						)
				|| mCurrentFlow == Constant.FLOW_VIEW_NOTE_BY_DATE 
				|| mCurrentFlow == Constant.FLOW_WRITE_NOTE_TODAY) {
					//return to caller
					Intent doneIntent = new Intent();
					doneIntent.putExtra("date", mDateString);
					getActivity().setResult(Activity.RESULT_OK, doneIntent);
					getActivity().finish();
					break;
				} else {
					//open view note
					Intent viewNoteIntent = new Intent(getActivity(), ViewNoteActivity.class);
					viewNoteIntent.putExtra("date", mDateString);
					viewNoteIntent.putExtra(ViewNoteFragment.FLOW, Constant.FLOW_VIEW_NOTE_BY_DATE);
					startActivity(viewNoteIntent);
					//kill the current activity
					getActivity().finish();
					break;
				}
				
				
			// Cancel skips the final save, but text already written by auto-save in onDateSet
			// stays written; the list flows get back the date they asked for.
			case R.id.menu_cancel:
				//return to caller
				isCancelled = true;
				Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
				Intent cancelIntent = new Intent();
				if(mCurrentFlow == Constant.FLOW_ALL_NOTES_BY_ID || mCurrentFlow == Constant.FLOW_SEARCH_RESULTS_BY_ID) {
					cancelIntent.putExtra("date", mOriginalRequestDateString);
				} else {
					cancelIntent.putExtra("date", mDateString);
				}
				getActivity().setResult(Activity.RESULT_CANCELED, cancelIntent);
				getActivity().finish();
				break;
		}
		// Every handled item still falls through to the superclass, and its return value is what
		// the menu receives.
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Returns true whenever the trimmed text differs from mOriginalNote, even when nothing is
	 * written, as with empty text on a date without a row. A new row is inserted only for a new
	 * date, non-empty text and no existing row. Otherwise, for an existing row, empty text deletes
	 * all rows for the date and other text updates them.
	 */
	private boolean saveNote() {
		boolean changesMade = false;
		
		String noteText = mNoteEditText.getText().toString();
		if(noteText!=null) {
			noteText = noteText.trim(); 
		}

		if(!mOriginalNote.equals(noteText)) {
			Date requestDate = new Date();
			Uri url = DiaryContentProvider.CONTENT_URI_NOTE; 
			ContentValues values = new ContentValues();
			// A fresh UUID is made on each call, so an update also replaces the row's uuid value.
			values.put(NoteTable.COLUMN_UUID, UUID.randomUUID().toString());
			values.put(NoteTable.COLUMN_NOTE, noteText);
			values.put(NoteTable.COLUMN_DATE, mDateString);
			values.put(NoteTable.COLUMN_LAST_MOD_TS, Constant.FORMAT_TIMESTAMP_yyyyMMddHHmmss.format(requestDate));
			boolean noteAlreadyExists = false;
			Note existingNote = NoteDao.findNoteByDiaryDate(getActivity().getContentResolver(), mDateString);
			if(existingNote!=null) {
				noteAlreadyExists = true;
			}
			
			// Also checks the table now, because a row for this date may have been written since
			// load, for example by an earlier auto-save. Such a row is updated, not inserted again.
			if(!mEditMode && !TextUtils.isEmpty(noteText) && !noteAlreadyExists){
				getActivity().getContentResolver().insert(url, values);
				Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT).show();
			} else if(mEditMode || noteAlreadyExists){
				if(TextUtils.isEmpty(noteText)){
					//delete the existing note
					getActivity().getContentResolver().delete(DiaryContentProvider.CONTENT_URI_NOTE, DiaryDatabase.NoteTable.COLUMN_DATE+"=?", new String[]{String.valueOf(mDateString)});
					getActivity().getContentResolver().notifyChange(DiaryContentProvider.CONTENT_URI_NOTE, null);
				} else {
					//update the existing note
					getActivity().getContentResolver().update(url, values, NoteTable.COLUMN_DATE+"=?", new String[]{String.valueOf(mDateString)});
				}
				// Shown after a delete as well as after an update.
				Toast.makeText(getActivity(), "Updated", Toast.LENGTH_SHORT).show();
			}
			changesMade = true;
		}
		return changesMade;
	}

	
}
