/*
 * Runs diary export, backup and restore jobs one intent at a time on the IntentService worker
 * thread, and reports each finished job with a status-bar notification. Export and backup read all
 * notes through the content provider and write them to a file as text, CSV or XML; restore passes
 * a named backup file to RestoreNote. Bound clients reach the same instance through
 * SagaDiaryServiceBinder, where they can poll isWorking or call stopWorking, which the write loops
 * check once per note. A stopped export or backup deletes its partial file and sends no
 * notification.
 */
package com.gardedex.android.diary.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.activity.SagaDiaryActivity;
import com.gardedex.android.diary.dal.DiaryContentProvider;
import com.gardedex.android.diary.dal.DiaryDatabase;
import com.gardedex.android.diary.dal.NoteDao;
import com.gardedex.android.diary.domain.Note;
import com.gardedex.android.diary.domain.NoteFormatUtil;
import com.gardedex.android.diary.util.Constant;
import com.gardedex.android.diary.util.IOUtilities;
import com.gardedex.android.diary.util.RestoreNote;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.xmlpull.v1.XmlSerializer;

public class SagaDiaryDataService extends IntentService {
	private static final String LOG_TAG = "SagaDiaryDataService";

	public static final String ACTION_EXPORT_ALL = "ACTION_EXPORT_ALL";
	public static final String ACTION_BACKUP = "ACTION_BACKUP";
	public static final String ACTION_RESTORE = "ACTION_RESTORE";

	private static final int NOTIFICATION_ID_EXPORT = 1;
	private static final int NOTIFICATION_ID_BACKUP = 2;
	private static final int NOTIFICATION_ID_RESTORE = 3;

	/**
	 * These flags are volatile because the worker thread writes them while binder callers on other
	 * threads read or set them. working covers one onHandleIntent call, and stopWorking is cleared
	 * only when the next intent starts.
	 */
	private volatile boolean working;
	private volatile boolean stopWorking;

	// properties used to store shared data and used to display notification.
	CharSequence notifyTickerText = "";
	CharSequence notifyTitleText = "";
	CharSequence notifyDetailText = "";
	/**
	 * Holds one of the NOTIFICATION_ID_* values, so a repeat of the same job replaces its earlier
	 * notification instead of adding a second one.
	 */
	int notificationId = 0;

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new SagaDiaryServiceBinder();

	/**
	 * Local binder that returns the service instance itself, so clients in the same process call
	 * isWorking and stopWorking on it directly.
	 */
	public class SagaDiaryServiceBinder extends Binder {
		public SagaDiaryDataService getService() {
			return SagaDiaryDataService.this;
		}
	}

	public SagaDiaryDataService() {
		super("SagaDiaryDataService");
	}

	/**
	 * Runs first for every intent, so a stop request left over from the previous job cannot cancel
	 * this one and old notification text is not reused.
	 */
	private void resetState() {
		working = true;
		stopWorking = false;

		// reset shared data
		notifyTickerText = "";
		notifyTitleText = "";
		notifyDetailText = "";
		notificationId = 0;
	}

	/**
	 * Dispatches on the intent action, and an unrecognised action does nothing. Any Throwable from
	 * a job is only logged, and the finally block clears working whether the job succeeds or
	 * fails.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		resetState();
		try {
			// Export all notes
			if (intent.getAction().equals(ACTION_EXPORT_ALL)) {
				Log.d(LOG_TAG, "exporting all notes");
				int exportFileType = intent.getExtras().getInt(Constant.EXT_FILE_TYPE);
				if (IOUtilities.isExternalStorageWriteable()) {
					exportAll(exportFileType);
				} else {
					Toast.makeText(this, "Unable to write to storage.", Toast.LENGTH_SHORT).show();
				}
			}
			// Backup all notes
			else if (intent.getAction().equals(ACTION_BACKUP)) {
				if (IOUtilities.isExternalStorageWriteable()) {
					backup();
				} else {
					Toast.makeText(this, "Unable to write to storage.", Toast.LENGTH_SHORT).show();
				}
			}
			// Restore backup file
			else if (intent.getAction().equals(ACTION_RESTORE)) {
				if (IOUtilities.isExternalStorageReadable()) {
					// restore looks this name up inside the external backup directory, so the
					// extra holds a bare file name, not a path.
					String restoreFileName = intent.getExtras().getString(Constant.EXT_RESTORE_FILE_NAME);
					restore(restoreFileName);
				} else {
					Toast.makeText(this, "Unable to read from storage.", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Throwable t) {
			Log.e(LOG_TAG, "unable to handle service request", t);
		} finally {
			working = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean isWorking() {
		return working;
	}

	/**
	 * Only raises the flag; a running export or backup sees it at the next note in its write loop.
	 * restore in this class never reads it.
	 */
	public void stopWorking() {
		stopWorking = true; // HINT: other threads/methods/loops will check the working state and break out
	}

	private void exportAll(int exportFileType) throws Exception {
		String resultMessage = "";

		// 1 = text, 2 = CSV, 3 = XML
		switch (exportFileType) {
		case Constant.FILE_TYPE_TEXT:
			resultMessage = exportAllToText();
			break;
		case Constant.FILE_TYPE_CSV:
			resultMessage = exportAllToCSV();
			break;
		case Constant.FILE_TYPE_XML:
			resultMessage = exportAllToXML(false);
			break;
		default:
		}

		// After a stop, resultMessage holds the absolute path of the partial file, so that file is
		// removed instead of being left as an incomplete export. A failed delete is not reported.
		if (stopWorking) {
			File file = new File(resultMessage);
			if (file.exists()) {
				boolean deleted = file.delete();
				if (deleted) {
					Log.d(LOG_TAG, "deleted file:" + resultMessage);
				}
			}
		} else {
			notifyTickerText = "Export done";
			notifyTitleText = "Export completed";
			notifyDetailText = resultMessage;
			notificationId = NOTIFICATION_ID_EXPORT;
			sendNotification();
		}
	}

	/**
	 * Follows the same stop-and-delete flow as exportAll, but always writes XML into the backup
	 * directory, which is the directory restore reads from.
	 */
	private void backup() throws Exception {
		String resultMessage = exportAllToXML(true);

		if (stopWorking) {
			File file = new File(resultMessage);
			if (file.exists()) {
				boolean deleted = file.delete();
				if (deleted) {
					Log.d(LOG_TAG, "deleted file:" + resultMessage);
				}
			}
		} else {
			notifyTickerText = "Backup done";
			notifyTitleText = "Backup completed";
			notifyDetailText = resultMessage;
			notificationId = NOTIFICATION_ID_BACKUP;
			sendNotification();
		}
	}

	private void restore(String restoreFileName) throws Exception {
		File restoreFile = new File(IOUtilities.getExternalBackupDir() + File.separator + restoreFileName);
		long restoredCount = 0;
		// A missing file does not raise an error: the notification is still posted and reports 0
		// entries restored.
		if (restoreFile.exists()) {
			restoredCount = RestoreNote.restoreFromBackup(getApplicationContext(), restoreFile);
		}
		notifyTickerText = "Restore done";
		notifyTitleText = "Restored " + restoredCount + " entries";
		notifyDetailText = restoreFileName;
		notificationId = NOTIFICATION_ID_RESTORE;
		sendNotification();
	}

	private Cursor getExportAllCursor() {
		// Returns every column of every note, sorted by the date column in descending order, so
		// exported files list the newest entries first.
		return this.getContentResolver().query(DiaryContentProvider.CONTENT_URI_NOTE, DiaryDatabase.NoteTable.ALL_COLUMNS, null, null, "date DESC");
	}

	/**
	 * @param isBackupOperation
	 *            a flag to distinct backup operation from export operation
	 * */
	private String exportAllToXML(boolean isBackupOperation) throws Exception {
		ContentResolver cr = getContentResolver();
		Cursor cursor = getExportAllCursor();
		// One Note object is reused for every row; it is cleared before each populate so values
		// from the previous row do not carry over.
		Note note = new Note();
		long totalCount = (cursor != null) ? cursor.getCount() : 0;

		XmlSerializer serializer = Xml.newSerializer();
		File file = (isBackupOperation) ? getBackupFile() : getExportFile(Constant.FILE_TYPE_XML);
		BufferedWriter buf = new BufferedWriter(new FileWriter(file));
		try {
			serializer.setOutput(buf);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "diary");
			// count is the cursor's total row count, taken before writing. A stopped job writes
			// fewer notes than this number, but its file is deleted afterwards.
			serializer.attribute("", "count", String.valueOf(totalCount));

			// The stop flag is checked after moveToNext, so a stop skips the current row while the
			// closing tags below are still written.
			while (cursor.moveToNext() && !stopWorking) {
				note.clear();
				NoteDao.populateNoteFromCurrentCursorPosition(cr, cursor, note);
				NoteFormatUtil.formatToXML(note, serializer);
			}

			serializer.endTag("", "diary");
			serializer.endDocument();
		} finally {
			// Closing the writer flushes buffered output to the file, and the finally block also
			// closes the cursor if serialization throws.
			IOUtilities.closeStream(buf);
			cursor.close();
		}
		return file.getAbsolutePath();
	}

	private String exportAllToText() throws Exception {
		ContentResolver cr = getContentResolver();
		Cursor cursor = getExportAllCursor();
		Note note = new Note();

		File file = getExportFile(Constant.FILE_TYPE_TEXT);
		BufferedWriter buf = new BufferedWriter(new FileWriter(file));
		try {
			while (cursor.moveToNext() && !stopWorking) {
				note.clear();
				NoteDao.populateNoteFromCurrentCursorPosition(cr, cursor, note);
				buf.write(NoteFormatUtil.formatToText(note));
				// formatToText ends right after the note body, so this blank line is what
				// separates one entry from the next.
				buf.write("\n\n");
			}
		} finally {
			IOUtilities.closeStream(buf);
			cursor.close();
		}
		return file.getAbsolutePath();
	}

	private String exportAllToCSV() throws Exception {
		ContentResolver cr = getContentResolver();
		Cursor cursor = getExportAllCursor();
		Note note = new Note();

		File file = getExportFile(Constant.FILE_TYPE_CSV);
		BufferedWriter buf = new BufferedWriter(new FileWriter(file));
		try {
			// The header goes first so the file's column names line up with the field order of
			// each formatToCSV row.
			buf.write(NoteFormatUtil.buildCSVHeader());
			buf.write("\n");
			while (cursor.moveToNext() && !stopWorking) {
				note.clear();
				NoteDao.populateNoteFromCurrentCursorPosition(cr, cursor, note);
				buf.write(NoteFormatUtil.formatToCSV(note));
				buf.write("\n");
			}
		} finally {
			IOUtilities.closeStream(buf);
			cursor.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Returns null when external storage is not writable at the time of the call. The file name
	 * comes from IOUtilities according to the file type.
	 */
	private File getExportFile(int exportFileType) throws Exception {
		File file = null;
		if (IOUtilities.isExternalStorageWriteable()) {
			file = new File(IOUtilities.getExternalExportDir(), IOUtilities.getExportFileName(exportFileType));
		}
		return file;
	}

	private File getBackupFile() throws Exception {
		File file = null;
		if (IOUtilities.isExternalStorageWriteable()) {
			// Backups use the XML export file name pattern but are placed in the backup directory,
			// where restore looks up its file names.
			file = new File(IOUtilities.getExternalBackupDir(), IOUtilities.getExportFileName(Constant.FILE_TYPE_XML));
		}
		return file;
	}

	/**
	 * Posts one auto-cancelling notification built from the current notify* fields, and tapping it
	 * opens SagaDiaryActivity.
	 */
	private void sendNotification() {
		// Get instance of Notification Manager
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher, notifyTickerText, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(this, SagaDiaryActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this.getApplicationContext(), notifyTitleText, notifyDetailText, contentIntent);
		mNotificationManager.notify(notificationId, notification);
	}
}
