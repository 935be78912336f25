/*
 * Builds the app's storage paths and lists files within them. Every directory getter starts from
 * homeDirectory, which prefers app-specific external storage and otherwise uses internal storage.
 * Each getter creates its directory on the way and returns an absolute path ending in a separator,
 * ready for a file name to be appended. listFiles returns bare names from a directory, optionally
 * filtered by a suffix.
 */
package ru.obvonex.drivers10.fptr.utils;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

public class PathHelpers {
    public static String nativeLibraryPath(Context context) {
        // Directory where the installed app's native libraries were extracted.
        return context.getApplicationInfo().nativeLibraryDir ;
    }

    /**
     * App-specific external storage under "drivers10", or internal storage while that is not
     * available; mkdirs is idempotent, and the returned path ends with a separator.
     */
    public static String homeDirectory(Context context) {
        File storageDirectory = context.getExternalFilesDir("drivers10");
        if (storageDirectory == null) {
            storageDirectory = new File(context.getFilesDir(), "drivers10");
        }
        storageDirectory.mkdirs();
        return storageDirectory.getAbsolutePath() + File.separator;
    }

    public static String configFile(Context context) {
        return homeDirectory(context) + "/fptr10_log.properties";
    }

    public static String logsDirectory(Context context) {
        // Calling homeDirectory first ensures the parent exists before mkdirs creates the child;
        // the same pattern repeats in the getters below.
        File directory = new File(homeDirectory(context), "logs");
        directory.mkdirs();
        return directory.getAbsolutePath() + File.separator;
    }

    public static String tablesDirectory(Context context) {
        File directory = new File(homeDirectory(context), "tables");
        directory.mkdirs();
        return directory.getAbsolutePath() + File.separator;
    }

    public static String picturesDirectory(Context context, String tag) {
        File directory = new File(homeDirectory(context), "pictures");
        // The tag becomes its own nested folder, e.g. tag "logo" gives
        // .../drivers10/pictures/logo/.
        directory = new File(directory, tag);
        directory.mkdirs();
        return directory.getAbsolutePath() + File.separator;
    }

    public static String updaterCacheDirectory(Context context) {
        File directory = new File(homeDirectory(context), "updater_cache");
        directory.mkdirs();
        return directory.getAbsolutePath() + File.separator;
    }

    public static String cacheDirectory(Context context) {
        File directory = new File(homeDirectory(context), "cache");
        directory.mkdirs();
        return directory.getAbsolutePath() + File.separator;
    }

    /**
     * Returns names only, not full paths; a missing path, a non-directory or a failed listing
     * gives an empty array rather than null.
     */
    public static String[] listFiles(Context context, String path, final String ext) {
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()) {
            // A null, empty or "*" extension means no filtering.
            if (ext == null || ext.equals("*") || ext.isEmpty()) {
                String res[] = folder.list();
                return res != null ? res : new String[0];
            } else {
                String res[] = folder.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        // Plain case-sensitive suffix match with no implied dot: ext "txt" also
                        // matches "atxt", so pass ".txt" to match the extension only.
                        return s.endsWith(ext);
                    }
                });
                return res != null ? res : new String[0];
            }
        } else {
            return new String[0];
        }
    }
}
