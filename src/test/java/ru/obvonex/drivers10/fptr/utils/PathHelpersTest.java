/*
 * Checks the folders PathHelpers hands to the native core, and its file listing. Every folder lies
 * under the home directory, ends with a separator and exists once it is asked for. When
 * getExternalFilesDir gives null, the logs folder falls back to drivers10/logs under the internal
 * files directory. listFiles is checked with "*", an extension, null and a missing folder.
 */
package ru.obvonex.drivers10.fptr.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PathHelpers as the driver's native core calls it. */
@RunWith(RobolectricTestRunner.class)
public class PathHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void foldersExistAndEndWithSeparator() {
        String home = PathHelpers.homeDirectory(context);
        for (String folder : new String[]{home, PathHelpers.logsDirectory(context), PathHelpers.tablesDirectory(context),
                PathHelpers.picturesDirectory(context, "logo"), PathHelpers.updaterCacheDirectory(context),
                PathHelpers.cacheDirectory(context)}) {
            // The folder is passed as the assertion message so that a failure names it.
            assertTrue(folder, folder.startsWith(home) && folder.endsWith(File.separator) && new File(folder).isDirectory());
        }
        assertTrue(PathHelpers.picturesDirectory(context, "logo").endsWith("/pictures/logo/"));
        // The log configuration file is fptr10_log.properties in the home directory.
        assertEquals(new File(home, "fptr10_log.properties"), new File(PathHelpers.configFile(context)));

        // with external storage unavailable, the folders go to internal storage
        Context noExternal = new ContextWrapper(context) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        assertEquals(new File(context.getFilesDir(), "drivers10/logs"), new File(PathHelpers.logsDirectory(noExternal)));
        assertTrue(new File(PathHelpers.logsDirectory(noExternal)).isDirectory());
    }

    @Test
    public void listsFilesWithAndWithoutExtension() throws Exception {
        String folder = PathHelpers.tablesDirectory(context);
        assertTrue(new File(folder, "a.json").createNewFile());
        assertTrue(new File(folder, "b.txt").createNewFile());

        // "*" lists every file and null does the same, while ".txt" keeps only names ending in it.
        // File listing order is not fixed, so the full list is sorted before it is compared.
        String[] all = PathHelpers.listFiles(context, folder, "*");
        Arrays.sort(all);
        assertArrayEquals(new String[]{"a.json", "b.txt"}, all);
        assertArrayEquals(new String[]{"b.txt"}, PathHelpers.listFiles(context, folder, ".txt"));
        assertEquals(2, PathHelpers.listFiles(context, folder, null).length);
        // A folder that doesn't exist gives an empty array, not null.
        assertEquals(0, PathHelpers.listFiles(context, folder + "missing", "").length);
    }
}
