/*
 * Binds diary-note cursor rows into list items and shows a month header above each row that starts
 * a new month. It finds that row by comparing the column-1 date (yyyyMMdd) of each row with the
 * date of the previous row. Each position's decision is cached in mCellStates, so later binds skip
 * the look-back. The array is reallocated to the cursor's row count whenever the cursor changes.
 * newView inflates the row layout and stores a NoteViewHolder in the view tag, which bindView
 * reads back.
 */
package com.gardedex.android.diary.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.util.Constant;
import com.gardedex.android.diary.util.DateUtil;

public class NoteSectionedCursorAdapter extends CursorAdapter {
	
	/**
	 * STATE_UNKNOWN equals Java's default int value, so every entry of a new array means the
	 * decision is not made yet.
	 */
	private static final int STATE_UNKNOWN=0;
	private static final int STATE_SECTIONED_CELL=1;
    private static final int STATE_REGULAR_CELL=2;
    
    private int[] mCellStates; // See STATE_* constants above for possible values.
    /**
     * Holds the previous row's date during the look-back in bindView.
     */
    private String mBuffer;
    
	public NoteSectionedCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		// A null cursor leaves no array, and bindView creates one on first bind.
		mCellStates = c == null ? null : new int[c.getCount()];
	}
 
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Cached decisions belong to the old rows, so a fresh zeroed array is needed for the new
		// cursor.
		mCellStates = cursor == null ? null : new int[cursor.getCount()];
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
                mCellStates = newCursor == null ? null : new int[newCursor.getCount()];
		return super.swapCursor(newCursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    
		if (mCellStates == null) {
			// No state array yet for this cursor, so create one sized to it.
		mCellStates = new int[cursor.getCount()];
		} 
		
		NoteViewHolder holder = (NoteViewHolder) view.getTag();
		boolean sectioned =false;
		// Captured before the look-back moves the cursor, so the cursor can be returned to this
		// row afterwards.
		final int position =cursor.getPosition();
	    // Column 1 holds the note date as a yyyyMMdd string.
	    holder.diaryDateBuffer=cursor.getString(1);
	    
	    // A cached state is reused as is, and only STATE_UNKNOWN reaches the default branch, which
	    // computes the state and stores it.
	    switch (mCellStates[position]) {
	    case STATE_SECTIONED_CELL:
	    	sectioned = true;
	    	break;
	    case STATE_REGULAR_CELL:
	    	sectioned = false;
	    	break;
	    	
	        default:
	        	if (position == 0) 
	        	{ // First item is always a section.
	        		sectioned = true;
	        	}
	        	else
	        	{
		            // Start a new section when the month (yyyyMM) differs
		            // from the one of the previous row.
	        		cursor.moveToPosition(position - 1);
	        		mBuffer = cursor.getString(1);
	        		// Rows in the same month share their first six characters, so only the first
	        		// row of each month, in cursor order, gets a header. A cursor whose months are
	        		// interleaved would show repeated headers.
	        		if (!mBuffer.substring(0, 6).equals(holder.diaryDateBuffer.substring(0, 6))) 
	        		{
	        			sectioned = true;
	        		}
	                
	                // Reset cursor back to this row.
	                cursor.moveToPosition(position);
	        	}
	        	
	        	mCellStates[position] = sectioned ? STATE_SECTIONED_CELL
                        : STATE_REGULAR_CELL;
	        	break;
	    }
	    
	    if (sectioned) 
	    {
	    	// The header shows the full month name and the year.
	    	String sep = DateUtil.convertDateString(cursor.getString(1), Constant.FORMAT_DATE_yyyyMMdd, Constant.FORMAT_DATE_MMMMyyyy);
	    	holder.separator.setText(sep);
	    	holder.separator.setVisibility(View.VISIBLE);
	    } 
	    else 
	    {
	    	holder.separator.setVisibility(View.GONE);
	    }
		
		// Column 2 holds the note text.
		holder.note.setText(cursor.getString(2));
		
		// Characters 6 to 8 of yyyyMMdd are the day of the month.
		holder.diaryDate.setText(cursor.getString(1).substring(6, 8));
		String mmmyyyy = DateUtil.convertDateString(cursor.getString(1), Constant.FORMAT_DATE_yyyyMMdd, Constant.FORMAT_DATE_MMMyyyy);
		holder.diaryMonth.setText(mmmyyyy);
		
		String eee = DateUtil.convertDateString(cursor.getString(1), Constant.FORMAT_DATE_yyyyMMdd, Constant.FORMAT_DATE_EEE);
		// The abbreviated weekday is shown in upper case.
		holder.diaryDay.setText(eee.toUpperCase());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		// Passing false lets the list attach the inflated row itself.
		View v = LayoutInflater.from(context).inflate(R.layout.notelistitem, parent, false);
		NoteViewHolder holder = new NoteViewHolder();
		holder.separator = (TextView) v.findViewById(R.id.separator);
		holder.diaryDate = (TextView) v.findViewById(R.id.nli_tv_date);
		holder.diaryMonth = (TextView) v.findViewById(R.id.nli_tv_month);
		holder.diaryDay = (TextView) v.findViewById(R.id.nli_tv_day);
		holder.note = (TextView) v.findViewById(R.id.nli_tv_note);
		
		// The tag lets bindView reach the child views without calling findViewById again.
		v.setTag(holder);
		return v;
	}

	/**
	 * Caches a row's views, and diaryDateBuffer keeps the bound row's raw date for the month
	 * comparison.
	 */
	private static class NoteViewHolder 
	{
		public TextView diaryDate;
		public TextView diaryMonth;
		public TextView diaryDay;
		public TextView note;
		public TextView separator;
		public String diaryDateBuffer;
	}
}
