/*
 * Groups independent static helpers: most build a platform object, read or write one property, or
 * look a value up in a class-keyed cache, and none keep state, so calls may come in any order.
 */
package kotlin.streams.jdk8

import android.graphics.SurfaceTexture
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`
import org.qtproject.qt.android.QtActivityBase

/** Static wrappers, each around a single platform or library call. */
object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    /**
     * The boolean goes straight to SurfaceTexture's single-buffer-mode constructor.
     */
    @JvmStatic
    fun newSurfaceTexture(singleBufferMode: Boolean): SurfaceTexture {
        return SurfaceTexture(singleBufferMode)
    }

    @JvmStatic
    fun newCollectionInfo(rowCount: Int, columnCount: Int, hierarchical: Boolean): AccessibilityNodeInfo.CollectionInfo {
        return AccessibilityNodeInfo.CollectionInfo(rowCount, columnCount, hierarchical)
    }

    /**
     * Returns the cache's value for the class untyped, so callers must cast it.
     */
    @JvmStatic
    fun getCached(cache: `ClassValueCtorCache$cache$1`, type: Class<*>): Any? {
        return cache.get(type)
    }

    /**
     * The three nullable strings keep the constructor's order: file, other file, reason.
     */
    @JvmStatic
    fun newFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
        return FileSystemException(file, other, reason)
    }

    @JvmStatic
    fun newNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
        return NoSuchFileException(file, other, reason)
    }

    @JvmStatic
    fun noOp() {}

    /**
     * Writes the mode into the caller's params object in place.
     */
    @JvmStatic
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    /**
     * Reads the activity's multi-window state at call time without caching it.
     */
    @JvmStatic
    fun isInMultiWindowMode(base: QtActivityBase): Boolean {
        return base.isInMultiWindowMode
    }
}
