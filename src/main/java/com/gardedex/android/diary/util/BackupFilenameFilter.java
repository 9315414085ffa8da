/*
 * Filters directory listings down to names that wholly match the backup-file pattern defined in
 * IOUtilities.
 */
package com.gardedex.android.diary.util;

import java.io.File;
import java.io.FilenameFilter;

public class BackupFilenameFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String filename) {
        return (filename.matches(IOUtilities.SAGA_DIARY_BACKUP_FILE_FORMAT));
    }
}
