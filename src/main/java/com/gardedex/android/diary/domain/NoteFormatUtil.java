/*
 * Renders one Note in three export shapes: a labelled plain-text block, one CSV row matching
 * buildCSVHeader's four columns, and a note element written into a caller-supplied XmlSerializer.
 * The text and CSV forms build a new string on each call and return an empty string for a null
 * note. The XML form writes straight into the serializer's open stream, so each call must sit
 * between the caller's start and end of the enclosing document.
 */
package com.gardedex.android.diary.domain;

import android.text.TextUtils;

import com.gardedex.android.diary.util.Constant;
import com.gardedex.android.diary.util.DateUtil;

import org.xmlpull.v1.XmlSerializer;

public class NoteFormatUtil {
	public static String formatToText(Note note) {
		StringBuilder strBuilder = new StringBuilder();
		if (note != null) {
			strBuilder.append("Id: ").append(note.getId()).append("\n");

			strBuilder.append("Diary date: ");
			// A zero diary date counts as unset and leaves the label with an empty value.
			// Otherwise the stored value is converted from the FORMAT_DATE_yyyyMMdd pattern to
			// FORMAT_DATE_EEEdMMMyyyy.
			if (note.getDiaryDate() != 0) {
				strBuilder.append(DateUtil.convertDateString(note.getDiaryDate(), Constant.FORMAT_DATE_yyyyMMdd, Constant.FORMAT_DATE_EEEdMMMyyyy));
			}
			strBuilder.append("\n");

			strBuilder.append("Last modified date: ");
			if (note.getLastModifiedTimestamp() != 0) {
				strBuilder.append(DateUtil.convertDateString(note.getLastModifiedTimestamp(), Constant.FORMAT_TIMESTAMP_yyyyMMddHHmmss, Constant.FORMAT_TIMESTAMP_EASY1));
			}
			strBuilder.append("\n");

			strBuilder.append(note.getNote() == null ? "" : note.getNote());
		}
		return strBuilder.toString();
	}

	/** NOTE: the serializer must be initialized before this function is called. */
	public static void formatToXML(Note note, XmlSerializer serializer) throws Exception {
		// Child elements are written in a fixed order: id, uuid, diarydate, lastmodified, content.
		// Unlike the text and CSV forms, the date and timestamp are written as their raw stored
		// numbers.
		serializer.startTag("", "note");

		serializer.startTag("", "id");
		serializer.text(String.valueOf(note.getId()));
		serializer.endTag("", "id");

		serializer.startTag("", "uuid");
		serializer.text(note.getUuid());
		serializer.endTag("", "uuid");

		serializer.startTag("", "diarydate");
		serializer.text(String.valueOf(note.getDiaryDate()));
		serializer.endTag("", "diarydate");

		serializer.startTag("", "lastmodified");
		serializer.text(String.valueOf(note.getLastModifiedTimestamp()));
		serializer.endTag("", "lastmodified");

		serializer.startTag("", "content");
		serializer.text(note.getNote() == null ? "" : note.getNote());
		serializer.endTag("", "content");

		serializer.endTag("", "note");
	}

	public static String formatToCSV(Note note) {
		StringBuilder strBuilder = new StringBuilder();
		if (note != null) {
			// The date and timestamp columns are always quoted, and each is empty when its value
			// is zero. For id 5 with no dates and an empty note, the row is 5,"","", with nothing
			// after the last comma.
			strBuilder.append(note.getId()).append(",\"");

			if (note.getDiaryDate() != 0) {
				strBuilder.append(DateUtil.convertDateString(note.getDiaryDate(), Constant.FORMAT_DATE_yyyyMMdd, Constant.FORMAT_DATE_EEEdMMMyyyy));
			}
			strBuilder.append("\",\"");

			if (note.getLastModifiedTimestamp() != 0) {
				strBuilder.append(DateUtil.convertDateString(note.getLastModifiedTimestamp(), Constant.FORMAT_TIMESTAMP_yyyyMMddHHmmss, Constant.FORMAT_TIMESTAMP_EASY1));
			}
			strBuilder.append("\",");

			if (!TextUtils.isEmpty(note.getNote())) {
				// The note column is quoted only when it is non-empty, and each embedded quote is
				// doubled, so He said "hi" becomes "He said ""hi""". Commas and newlines inside
				// the quotes stay literal.
				strBuilder.append("\"").append(note.getNote().replaceAll("\"", "\"\"")).append("\"");
			}
		}
		return strBuilder.toString();
	}

	/**
	 * This column order must match the field order that formatToCSV writes.
	 */
	public static String buildCSVHeader() {
		return "ID,DIARY DATE,LAST MODIFIED,NOTE";
	}
}
