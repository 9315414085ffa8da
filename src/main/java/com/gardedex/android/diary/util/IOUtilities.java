package com.gardedex.android.diary.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class IOUtilities {
	private static final String LOG_TAG = "IOUtilities";
	public static final int IO_BUFFER_SIZE = 4 * 1024;
	public static final String SAGA_DIARY_HOME_EXT = "SagaDiary";
	public static final String SAGA_DIARY_EXPORT_EXT = "export";
	public static final String SAGA_DIARY_BACKUP_EXT = "backup";
	/**
	 * Offsets of the 14-digit timestamp in a backup name. The prefix is 10 characters long, so SID
	 * is 10 and EID is 24.
	 */
	public static final int SAGA_DIARY_BACKUP_FILE_FORMAT_TS_SID = "diary_xml_".length();
	public static final int SAGA_DIARY_BACKUP_FILE_FORMAT_TS_EID = "diary_xml_".length() + "20100901132430".length();
	public static final String SAGA_DIARY_BACKUP_FILE_FORMAT = "diary_xml_\\d{14}.xml";

	/**
	 * @param path
	 *            relative to sdcard root directory.
	 */
	public static File getExternalFile(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/**
	 * Copy the content of the input stream into the output stream, using a temporary byte array buffer whose size is defined by {@link #IO_BUFFER_SIZE}.
	 *
	 * @param in
	 *            The input stream to copy from.
	 * @param out
	 *            The output stream to copy to.
	 *
	 * @throws java.io.IOException
	 *             If any error occurs during the copy.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Neither stream is closed here; the caller owns both.
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Closes 'closeable', logging any IOException. Does nothing if 'closeable' is null.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Could not close stream", e);
			}
		}
	}
	
	/**
	 * For FILE_TYPE_XML this gives diary_xml_ plus the 14-digit timestamp plus .xml, the same
	 * shape BackupFilenameFilter accepts. Any unknown type keeps the txt default.
	 */
	public static String getExportFileName(int exportFileType) {
		String ts = Constant.FORMAT_TIMESTAMP_yyyyMMddHHmmss.format(new Date());
		String ext = "txt";
		switch (exportFileType) {
			case Constant.FILE_TYPE_TEXT:
				ext = "txt";
				break;
			case Constant.FILE_TYPE_CSV:
				ext = "csv";
				break;
			case Constant.FILE_TYPE_XML:
				ext = "xml";
				break;
			default:
				break;
		}

		return "diary_" + ext + "_" + ts + "." + ext;
	}
	
	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWriteable() {
	    // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
	    String state = Environment.getExternalStorageState();
	    boolean mExternalStorageWriteable = false;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can read but not write the media
	    	mExternalStorageWriteable = false;
	    } else {
	    	mExternalStorageWriteable = false;
	    }
	    
	    return mExternalStorageWriteable;
	}

	/* Checks if external storage is available to at least read */
	public static boolean isExternalStorageReadable() {
	    // True for both MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY, false for every other state.
	    String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	    	mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	    	mExternalStorageAvailable = true;
	    	mExternalStorageWriteable = false;
	    } else {
	    	// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
	    	mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	    
	    return mExternalStorageAvailable;
	}
	
	/**
	 * Gets the Saga diaries home directory from the external storage directory.
	 * 
	 * @return Not null
	 */
	public static File getExternalHomeDir() {
		// A mkdirs failure is only logged, so the returned directory may not exist. The export and
		// backup getters below behave the same way.
		File homeDir = new File(Environment.getExternalStorageDirectory() + File.separator + SAGA_DIARY_HOME_EXT);
		if (!homeDir.exists()) {
			// doesn't exists so lets create one
			boolean success = homeDir.mkdirs();
			if (success) {
				Log.d(LOG_TAG, "saga diary home created");
			} else {
				Log.d(LOG_TAG, "saga diary home was not created");
			}
		}
		
		return homeDir;
	}
	
	/**
	 * Gets the diaries export directory from the external storage directory.
	 * 
	 * @return Not null
	 */
	public static File getExternalExportDir() {
		File baseHomeDir = getExternalHomeDir();
		File exportDir = new File(baseHomeDir + File.separator + SAGA_DIARY_EXPORT_EXT);
		if (!exportDir.exists()) {
			// doesn't exists so lets create one
			boolean success = exportDir.mkdirs();
			if (success) {
				Log.d(LOG_TAG, "saga export directory created");
			} else {
				Log.d(LOG_TAG, "saga export directory was not created");
			}
		}
		
		return exportDir;
	}
	
	/**
	 * Gets the diaries backup directory from the external storage directory.
	 * 
	 * @return Not null
	 */
	public static File getExternalBackupDir() {
		File baseHomeDir = getExternalHomeDir();
		File backupDir = new File(baseHomeDir + File.separator + SAGA_DIARY_BACKUP_EXT);
		if (!backupDir.exists()) {
			// doesn't exists so lets create one
			boolean success = backupDir.mkdirs();
			if (success) {
				Log.d(LOG_TAG, "saga backup directory created");
			} else {
				Log.d(LOG_TAG, "saga backup directory was not created");
			}
		}
		
		return backupDir;
	}
	
	public static List<String> getAllBackupFileNames() {
		 List<String> fileNamesList = new ArrayList<String>();
		 File backUpDir = getExternalBackupDir();
		 // list() returns null when the directory is missing or cannot be read. The result is
		 // always a non-null mutable list, empty in that case, in the order File.list gives.
		 String[] fileNamesArray = backUpDir.list(new BackupFilenameFilter());
		 if (fileNamesArray != null && fileNamesArray.length > 0) {
			 fileNamesList = new ArrayList<String>(Arrays.asList(fileNamesArray));
		 }
		 
		return fileNamesList;
	}
	
	/**
	 * Returns null for null or empty input, otherwise one friendly timestamp per name in the same
	 * order. Every name must be at least 24 characters long and hold the timestamp at offsets 10
	 * to 24, as names from getAllBackupFileNames do. A timestamp that fails to parse comes back as
	 * its raw digits.
	 */
	public static String[] getAllBackupFileNamesFriendlyFormat(String[] fileNamesArrayOrg) {
		String[] fileNamesArray = null;
		if (fileNamesArrayOrg != null && fileNamesArrayOrg.length >= 1) {
			fileNamesArray = new String[fileNamesArrayOrg.length];
			for (int index=0; index < fileNamesArrayOrg.length; index++) {
				fileNamesArray[index] = 
					DateUtil.convertDateString(
							fileNamesArrayOrg[index].substring(
									IOUtilities.SAGA_DIARY_BACKUP_FILE_FORMAT_TS_SID, 
									IOUtilities.SAGA_DIARY_BACKUP_FILE_FORMAT_TS_EID), 
							Constant.FORMAT_TIMESTAMP_yyyyMMddHHmmss, 
							Constant.FORMAT_TIMESTAMP_EASY1);
			}
		}
		
		return fileNamesArray;
	}
	
	/**
	 * Returns "" on any failure, including a missing resource. Bytes are decoded with the platform
	 * default charset.
	 */
	public static String getRawResourceContent(Context context, int resId) {
		String content = "";
		InputStream ins = null;
		ByteArrayOutputStream outputStream = null;
		try {
			ins = context.getResources().openRawResource(resId);
			outputStream = new ByteArrayOutputStream();
			
			byte buf[] = new byte[1024];
			int len;
			while ((len = ins.read(buf, 0, buf.length)) >= 0) {
				outputStream.write(buf, 0, len);
			}
			content = outputStream.toString();
		} catch (Exception e) {
		} finally {
			closeStream(ins);
			closeStream(outputStream);
		}
		
		return content;
	}
}
