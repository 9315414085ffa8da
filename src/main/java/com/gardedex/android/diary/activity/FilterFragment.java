/*
 * Lets the user choose a date filter, either one of several preset radio options or a manual
 * from/to range picked through date dialogs, and hands the choice back to the calling activity as
 * a result. State lives in three fields: the from and to dates as yyyyMMdd strings (shown on the
 * buttons as MMddyyyy) and the checked radio button id. It is restored from the saved instance
 * bundle, else from the launching intent's extras, and saved back under the same keys. Picking a
 * date checks the date-range button, while checking any other button clears both manual dates; the
 * static build methods turn a preset button id into concrete yyyyMMdd bounds.
 */
package com.gardedex.android.diary.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gardedex.android.diary.util.Constant;
import com.gardedex.android.diary.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class FilterFragment extends SherlockFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
	private static final String LOG_TAG = "FilterFragment";
	private static final String TAG_FROMDATEPICKER = "fromdatepicker";
	private static final String TAG_TODATEPICKER = "todatepicker";
	private static final String TAG_FRAGMENT_FROMDATEPICKER = "fromdatepickerfragment";
	private static final String TAG_FRAGMENT_TODATEPICKER = "todatepickerfragment";
	public static final String KEY_FROMDATE = "keyfromdate";
	public static final String KEY_TODATE = "keytodate";
	public static final String KEY_SELECTED_DATE_RANGE_ID = "keydaterangeid";
	
	/**
	 * Manual range bounds as yyyyMMdd strings; null means no bound was picked.
	 */
	private String mFromDate;
	private String mToDate;
	/**
	 * Id of the checked radio button; 0 means nothing was restored, and onCreateView replaces it
	 * with the no-filter button.
	 */
	private int mSelectedDateRangeFilter = 0;
	private RadioGroup mDateFilterRadioGroup;
	private Button mFromDateButton;
	private Button mToDateButton;
	/**
	 * Date picker callbacks, created in onCreateView and fetched by DatePickerDiaglogFragment
	 * through the getters below, so they exist only once the view has been built.
	 */
	private DatePickerDialog.OnDateSetListener mFromDateSetListener;
	private DatePickerDialog.OnDateSetListener mToDateSetListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final View root = inflater.inflate(R.layout.fragment_filter, container, false);
	
		// A saved bundle takes priority over the intent extras, so choices made before a
		// configuration change are not overwritten by the values the screen was launched with.
		if(null != savedInstanceState) {
			mFromDate = savedInstanceState.getString(KEY_FROMDATE);
			mToDate = savedInstanceState.getString(KEY_TODATE);
            mSelectedDateRangeFilter = savedInstanceState.getInt(KEY_SELECTED_DATE_RANGE_ID);
		} else if(null != getActivity().getIntent().getExtras()) {
			mFromDate = getActivity().getIntent().getExtras().getString(KEY_FROMDATE);
			mToDate = getActivity().getIntent().getExtras().getString(KEY_TODATE);
            mSelectedDateRangeFilter = getActivity().getIntent().getExtras().getInt(KEY_SELECTED_DATE_RANGE_ID);
		}
		
		mFromDateButton = (Button)root.findViewById(R.id.f_filter_b_fromdate);
		mFromDateButton.setOnClickListener(this);
		mToDateButton = (Button)root.findViewById(R.id.f_filter_b_todate);
		mToDateButton.setOnClickListener(this);
		
		// getInt returns 0 when the key is absent, which falls back to the no-filter option.
		if(mSelectedDateRangeFilter ==0) {
			mSelectedDateRangeFilter = R.id.f_filter_rb_nofilter;
		}
		// A preset filter and manual dates exclude each other, so any restored dates are dropped
		// here; this has to come after the button lookups because resetManualDateRanges sets their
		// text.
		if(mSelectedDateRangeFilter != R.id.f_filter_rb_daterange) { //Means this is some date predefined filter
			resetManualDateRanges();
		}
		mDateFilterRadioGroup = (RadioGroup)root.findViewById(R.id.f_filter_rg);
		// The initial check is made before the listener is attached, so it does not run
		// onCheckedChanged.
		mDateFilterRadioGroup.check(mSelectedDateRangeFilter);
		mDateFilterRadioGroup.setOnCheckedChangeListener(this);
		
		if(null != mFromDate) {
			mFromDateButton.setText(DateUtil.convertDateString(mFromDate, Constant.FORMAT_DATE_yyyyMMdd, Constant.FORMAT_DATE_MMddyyyy));
		}
		if(null != mToDate) {
			mToDateButton.setText(DateUtil.convertDateString(mToDate, Constant.FORMAT_DATE_yyyyMMdd, Constant.FORMAT_DATE_MMddyyyy));
		}
		
		// Calendar.set keeps the current time of day, which the date-only formats ignore; checking
		// the date-range button then runs onCheckedChanged, which records that id without clearing
		// the dates.
		mFromDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				
				calendar.set(year, monthOfYear, dayOfMonth);
				mFromDate = Constant.FORMAT_DATE_yyyyMMdd.format(calendar.getTime());
				mFromDateButton.setText(Constant.FORMAT_DATE_MMddyyyy.format(calendar.getTime()));
				
				//check the daterange radio button
				((RadioButton)root.findViewById(R.id.f_filter_rb_daterange)).setChecked(true);
			}
		};
		
		mToDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				
				calendar.set(year, monthOfYear, dayOfMonth);
				mToDate = Constant.FORMAT_DATE_yyyyMMdd.format(calendar.getTime());
				mToDateButton.setText(Constant.FORMAT_DATE_MMddyyyy.format(calendar.getTime()));
				
				//check the daterange radio button
				((RadioButton)root.findViewById(R.id.f_filter_rb_daterange)).setChecked(true);
			}
		};
		
		return root;
	}
	
	/**
	 * Saves under the same keys that onCreateView reads, so a recreated fragment picks up where it
	 * left off.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_FROMDATE, mFromDate);
		outState.putString(KEY_TODATE, mToDate);
		outState.putInt(KEY_SELECTED_DATE_RANGE_ID, mSelectedDateRangeFilter);
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	// actionbar items and their actions
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_filter, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Done returns the current state; Clear drops the manual dates and checks the no-filter
		// button, which also updates mSelectedDateRangeFilter through onCheckedChanged.
		case R.id.menu_done:{
			saveAndReturn();
			break;
		}
		case R.id.menu_clear:{
			resetManualDateRanges();
			((RadioButton)getView().findViewById(R.id.f_filter_rb_nofilter)).setChecked(true);
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears both manual bounds and restores the placeholder text; callers must run it only after
	 * the buttons have been looked up.
	 */
	private void resetManualDateRanges() {
		mFromDate = null;
		mFromDateButton.setText(getString(R.string.pick_from_date));
		mToDate = null;
		mToDateButton.setText(getString(R.string.pick_to_date));
	}

	/**
	 * Sends the two dates, possibly null, and the checked button id back as an OK result, then
	 * closes the host activity; the receiver has to turn a preset id into dates itself, for
	 * example with the static build methods.
	 */
	public void saveAndReturn() {
		Intent doneIntent = new Intent();
		doneIntent.putExtra(KEY_FROMDATE, mFromDate);
		doneIntent.putExtra(KEY_TODATE, mToDate);
		doneIntent.putExtra(KEY_SELECTED_DATE_RANGE_ID, mSelectedDateRangeFilter);
		getActivity().setResult(Activity.RESULT_OK, doneIntent);
		getActivity().finish();
	}
	
	@Override
	public void onClick(View v) {
		// An existing fragment under the dialog's tag means a picker is already showing, so a
		// second tap opens no duplicate.
		if(v.getId() == R.id.f_filter_b_fromdate) {
			Fragment datePickerDialogFrag =
					getActivity().getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_FROMDATEPICKER);
			if(null != datePickerDialogFrag) {
				Log.d(LOG_TAG, "found datepicker dialog fragment, so not opening a new one");
				return;
			}
			
			// The picker starts at the chosen date, or at today when none is set.
			String dateStr = null;
			if(null != mFromDate) {
				dateStr = mFromDate;
			} else {
				dateStr = Constant.FORMAT_DATE_yyyyMMdd.format(new Date());
			}
			DialogFragment newFragment =
					DatePickerDiaglogFragment.newInstance(dateStr, TAG_FROMDATEPICKER);
			newFragment.show(getFragmentManager(), TAG_FRAGMENT_FROMDATEPICKER);
		} else if(v.getId() == R.id.f_filter_b_todate) {
			Fragment datePickerDialogFrag =
					getActivity().getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_TODATEPICKER);
			if(null != datePickerDialogFrag) {
				Log.d(LOG_TAG, "found datepicker dialog fragment, so not opening a new one");
				return;
			}
			
			String dateStr = null;
			if(null != mToDate) {
				dateStr = mToDate;
			} else {
				dateStr = Constant.FORMAT_DATE_yyyyMMdd.format(new Date());
			}
			DialogFragment newFragment =
					DatePickerDiaglogFragment.newInstance(dateStr, TAG_TODATEPICKER);
			newFragment.show(getFragmentManager(), TAG_FRAGMENT_TODATEPICKER);
		}
	}
	
	public static class DatePickerDiaglogFragment extends DialogFragment {
		
		/**
		 * The mode travels in the arguments rather than in a field, so it survives the dialog
		 * fragment being recreated.
		 */
		public static DatePickerDiaglogFragment newInstance(String dateStr, String mode) {
			DatePickerDiaglogFragment frag = new DatePickerDiaglogFragment();
	        Bundle args = new Bundle();
	        args.putString("defaultdate", dateStr);
	        args.putString("tag", mode);
	        frag.setArguments(args);
	        return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// default date is given as yyyyMMdd
			String dateStr = getArguments().getString("defaultdate");
			String tag = getArguments().getString("tag");
			DatePickerDialog datePickerDialog = null;
			// The listener comes from the FilterFragment found by its layout id rather than from a
			// stored reference, so after recreation the picker reports to the current instance.
			// The yyyyMMdd string is cut by position: characters 0-3 are the year, 4-5 the month
			// and 6-7 the day. The month is lowered by one because DatePickerDialog counts months
			// from 0, so "07" becomes 6.
			if (tag.equals(TAG_FROMDATEPICKER)) {
				datePickerDialog = new DatePickerDialog(getActivity(),
						((FilterFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.filter_fragment)).getFromDateSetListener(),
						Integer.valueOf(dateStr.substring(0, 4)),
						Integer.valueOf(dateStr.substring(4, 6))-1,
						Integer.valueOf(dateStr.substring(6, 8)));
			} else if (tag.equals(TAG_TODATEPICKER)) {
				datePickerDialog = new DatePickerDialog(getActivity(),
						((FilterFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.filter_fragment)).getToDateSetListener(),
						Integer.valueOf(dateStr.substring(0, 4)),
						Integer.valueOf(dateStr.substring(4, 6))-1,
						Integer.valueOf(dateStr.substring(6, 8)));
			}
			return datePickerDialog;
		}
	}

	public DatePickerDialog.OnDateSetListener getFromDateSetListener() {
		return mFromDateSetListener;
	}

	public DatePickerDialog.OnDateSetListener getToDateSetListener() {
		return mToDateSetListener;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any preset or no-filter choice clears the manual dates; the date-range choice keeps
		// them.
		if(checkedId != R.id.f_filter_rb_daterange) {
			resetManualDateRanges();
		}
		mSelectedDateRangeFilter = checkedId;
	}
	
	/**
	 * Turns a preset button id into a start date as yyyyMMdd: seven days back from today, the
	 * first day of last month, or January 1 of this year; any other id gives today. Adding -1
	 * month clamps the day, so on the 31st of March it lands on February's last day, before the
	 * day is set to 1.
	 */
	public static String buildFromDateForSelectedFilter(int selectedFilter) {
		Calendar cal = Calendar.getInstance();
		if(selectedFilter == R.id.f_filter_rb_sevendays) {
			cal.add(Calendar.DATE, -7);
		} else if(selectedFilter == R.id.f_filter_rb_lastmonth) {
			cal.add(Calendar.MONTH, -1);
			cal.set(Calendar.DATE, 1);
		} else if(selectedFilter == R.id.f_filter_rb_thisyear) {
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DATE, 1);
		}
		return Constant.FORMAT_DATE_yyyyMMdd.format(cal.getTime());
	}
	
	/**
	 * Gives the matching end date: the last day of last month for that preset, and today for every
	 * other id, the seven-day one included. getActualMaximum yields 28 or 29 for February,
	 * depending on the year.
	 */
	public static String buildToDateForSelectedFilter(int selectedFilter) {
		Calendar cal = Calendar.getInstance();
		if(selectedFilter == R.id.f_filter_rb_sevendays) {
		} else if(selectedFilter == R.id.f_filter_rb_lastmonth) {
			cal.add(Calendar.MONTH, -1);
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		}
		return Constant.FORMAT_DATE_yyyyMMdd.format(cal.getTime());
	}
}
