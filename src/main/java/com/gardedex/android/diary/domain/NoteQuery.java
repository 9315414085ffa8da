/*
 * Records the arguments of a content query (projection, selection and its arguments, sort order)
 * together with the picked row, the search text and the date filter, so the whole state can travel
 * in a Parcel from the list to the viewer. writeToParcel and createFromParcel walk the ten fields
 * in the same order, and that order is the only link between them: a field added on one side must
 * be added at the same place on the other. Some fields, such as the filter dates and
 * filterOptionId, have setters but no getters here and are only read back by CREATOR.
 */
package com.gardedex.android.diary.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The query behind the note list and the row picked in it, so that the note viewer can rebuild
 * the same cursor and step through it.
 */
public class NoteQuery implements Parcelable {

	private List<String> projection;
	private String selection;
	private List<String> selectionArgs;
	private String sortOrder;
	/**
	 * Position of the picked row in the cursor this query gives; 0 on a new instance.
	 */
	private int cursorPosition;
	private String searchQuery;
	private String filterFromDate;
	private String filterToDate;
	private boolean filtered;
	private int filterOptionId;

	public NoteQuery() {
	}

	public List<String> getProjection() {
		return projection;
	}

	public void setProjection(List<String> projection) {
		this.projection = projection;
	}

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public List<String> getSelectionArgs() {
		return selectionArgs;
	}

	public void setSelectionArgs(List<String> selectionArgs) {
		this.selectionArgs = selectionArgs;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getCursorPosition() {
		return cursorPosition;
	}

	public void setCursorPosition(int cursorPosition) {
		this.cursorPosition = cursorPosition;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public void setFilterFromDate(String filterFromDate) {
		this.filterFromDate = filterFromDate;
	}

	public void setFilterToDate(String filterToDate) {
		this.filterToDate = filterToDate;
	}

	public boolean isFiltered() {
		return filtered;
	}

	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	public void setFilterOptionId(int filterOptionId) {
		this.filterOptionId = filterOptionId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(projection);
		dest.writeString(selection);
		dest.writeStringList(selectionArgs);
		dest.writeString(sortOrder);
		dest.writeInt(cursorPosition);
		dest.writeString(searchQuery);
		dest.writeString(filterFromDate);
		dest.writeString(filterToDate);
		// The flag is written as an int: 1 for true, 0 for false.
		dest.writeInt(filtered ? 1 : 0);
		dest.writeInt(filterOptionId);
	}

	public static final Parcelable.Creator<NoteQuery> CREATOR = new Parcelable.Creator<NoteQuery>() {
		public NoteQuery createFromParcel(Parcel in) {
			NoteQuery noteQuery = new NoteQuery();
			noteQuery.projection = in.createStringArrayList();
			noteQuery.selection = in.readString();
			noteQuery.selectionArgs = in.createStringArrayList();
			noteQuery.sortOrder = in.readString();
			noteQuery.cursorPosition = in.readInt();
			noteQuery.searchQuery = in.readString();
			noteQuery.filterFromDate = in.readString();
			noteQuery.filterToDate = in.readString();
			// Any value other than 1 reads back as false.
			noteQuery.filtered = in.readInt() == 1;
			noteQuery.filterOptionId = in.readInt();
			return noteQuery;
		}

		public NoteQuery[] newArray(int size) {
			return new NoteQuery[size];
		}
	};
}
