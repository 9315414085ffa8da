/*
 * Holds one diary note and carries it through an Android Parcel. writeToParcel writes the five
 * fields in a fixed order, and CREATOR reads them back in that same order through the full
 * constructor, so adding or moving a field means changing both sides at the same place. The
 * no-argument constructor and clear() both leave every field at zero or null.
 */
package com.gardedex.android.diary.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One diary note. diaryDate holds yyyyMMdd and lastModifiedTimestamp yyyyMMddHHmmss as numbers.
 */
public class Note implements Parcelable {

	private long id;
	private String uuid;
	private String note;
	private long diaryDate;
	private long lastModifiedTimestamp;

	public Note() {
	}

	public Note(long id, String uuid, String note, long diaryDate, long lastModifiedTimestamp) {
		this.id = id;
		this.uuid = uuid;
		this.note = note;
		this.diaryDate = diaryDate;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	/**
	 * Returns the note to the state of the no-argument constructor: zero id and dates, null uuid
	 * and text.
	 */
	public void clear() {
		id = 0;
		uuid = null;
		note = null;
		diaryDate = 0;
		lastModifiedTimestamp = 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getDiaryDate() {
		return diaryDate;
	}

	public void setDiaryDate(long diaryDate) {
		this.diaryDate = diaryDate;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(uuid);
		dest.writeString(note);
		dest.writeLong(diaryDate);
		dest.writeLong(lastModifiedTimestamp);
	}

	/**
	 * Each read matches one write in writeToParcel; the two strings come back as uuid then note
	 * because the constructor takes them in that order.
	 */
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		public Note createFromParcel(Parcel in) {
			return new Note(in.readLong(), in.readString(), in.readString(), in.readLong(), in.readLong());
		}

		public Note[] newArray(int size) {
			return new Note[size];
		}
	};
}
