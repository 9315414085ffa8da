package com.gardedex.android.diary.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.gardedex.android.diary.dal.NoteDao;
import com.gardedex.android.diary.domain.Note;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public final class RestoreNote {

	private static final String LOG_TAG = "RestoreNote";
	/**
	 * A null namespace makes require() match the tag name in any namespace, which fits parsing
	 * with namespace processing turned off.
	 */
	private static final String ns = null;

	/**
	 * Returns the number of notes inserted. Any parse or database error yields 0, while notes
	 * inserted before the error stay in the database. Only the FileNotFoundException from opening
	 * the file reaches the caller.
	 */
	public static long restoreFromBackup(Context context, File restoreFile) throws Exception {
		InputStream input = new FileInputStream(restoreFile);
		long count = 0;
		try {
			count = parse(context, input);
		} catch(Exception e) {
			return count;
		} finally {
			IOUtilities.closeStream(input);
		}
		
		return count;
	}

	private static long parse(Context context, InputStream in) throws Exception {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Moves to the root element, past the XML declaration and leading whitespace.
			parser.nextTag();
			return readAllNotes(context, parser);
		} finally {
			in.close();
		}
	}

	private static long readAllNotes(Context context, XmlPullParser parser) throws Exception {
		long count = 0;
		// The root must be diary. The loop ends at its matching end tag, and any child other than
		// note is skipped whole.
		parser.require(XmlPullParser.START_TAG, ns, "diary");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for a 'note' tag
			if (name.equals("note")) {
				Note note = readNote(parser);
				Note existingNote = NoteDao.findNoteByUuid(context.getContentResolver(), note.getUuid());
				// insert only if the note matching the uuid is not found in DB
				if (existingNote == null) {
					NoteDao.insertNote(context.getContentResolver(), note);
					count++;
				}
				Log.d(LOG_TAG, note.getUuid());
			} else {
				skip(parser);
			}
		}
		
		return count;
	}

	// Parses the contents of a note. If it encounters an id, uuid, diarydate, lastmodified or content tag,
	// hands them off to their respective read methods for processing. Otherwise, skips the tag.
	private static Note readNote(XmlPullParser parser) throws Exception {
		// A missing child keeps its default: 0 for the numbers, null for uuid and content.
		parser.require(XmlPullParser.START_TAG, ns, "note");
		long id = 0;
		String uuid = null;
		long diarydate = 0;
		long lastmodified = 0;
		String content = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the specific tag
			if (name.equals("id")) {
				id = readId(parser);
			} else if (name.equals("uuid")) {
				uuid = readUuid(parser);
			} else if (name.equals("diarydate")) {
				diarydate = readDiarydate(parser);
			} else if (name.equals("lastmodified")) {
				lastmodified = readLastModified(parser);
			} else if (name.equals("content")) {
				content = readContent(parser);
			} else {
				skip(parser);
			}
		}
		
		return new Note(id, uuid, content, diarydate, lastmodified);
	}

	// Processes id tags in the backup.
	private static long readId(XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, ns, "id");
		// An empty or non-numeric value throws NumberFormatException, which aborts the whole
		// restore.
		long id = Long.parseLong(readText(parser));
		parser.require(XmlPullParser.END_TAG, ns, "id");
		return id;
	}

	// Processes uuid tags in the backup.
	private static String readUuid(XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, ns, "uuid");
		String uuid = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "uuid");
		return uuid;
	}

	// Processes diarydate tags in the backup.
	private static long readDiarydate(XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, ns, "diarydate");
		long diarydate = Long.parseLong(readText(parser));
		parser.require(XmlPullParser.END_TAG, ns, "diarydate");
		return diarydate;
	}

	// Processes lastmodified tags in the backup.
	private static long readLastModified(XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, ns, "lastmodified");
		long lastmodified = Long.parseLong(readText(parser));
		parser.require(XmlPullParser.END_TAG, ns, "lastmodified");
		return lastmodified;
	}

	// Processes content tags in the backup.
	private static String readContent(XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, ns, "content");
		String content = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "content");
		return content;
	}
	
	// Extracts the trimmed text value of the current tag.
	private static String readText(XmlPullParser parser) throws Exception {
		String result = "";
		// An empty element yields "" and leaves the parser on its END_TAG, so the caller's
		// require(END_TAG) still holds. Text followed by a child element fails that check.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		
		if (!TextUtils.isEmpty(result)) {
			result = result.trim();
		}
			
		return result;
	}

	// Skips tags the parser isn't interested in. Uses depth to handle nested tags. i.e.,
	// if the next tag after a START_TAG isn't a matching END_TAG, it keeps going until it
	// finds the matching END_TAG (as indicated by the value of "depth" being 0).
	private static void skip(XmlPullParser parser) throws Exception {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}
}
