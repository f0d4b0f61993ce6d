/*
 * Serves one of two fixed files from the cache's share directory to other apps, read only. The
 * companion supplies the file names and builds the content URI that points at them. openFile and
 * query both resolve that URI through file(), so a name outside the two known ones, or a file not
 * yet written, gives no file. getType decides from the name alone. Inserts, updates and deletes
 * change nothing.
 */
package io.dalnero.zap

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** Serves the shared photo or video from the cache's share directory, read only. */
class ZapShareProvider : ContentProvider() {

    /**
     * Returns null for an unknown last segment, for a missing context, or when the file does not
     * exist yet.
     */
    private fun file(uri: Uri): File? {
        // Only the two known file names are served.
        val name = uri.lastPathSegment?.takeIf { it == fileName(video = false) || it == fileName(video = true) }
            ?: return null
        val dir = context?.let { File(it.cacheDir, DIR) } ?: return null
        return File(dir, name).takeIf { it.exists() }
    }

    /**
     * Decided by name only, so an unknown or absent file still reports image/jpeg.
     */
    override fun getType(uri: Uri): String = when (uri.lastPathSegment) {
        fileName(video = true) -> "video/mp4"
        else -> "image/jpeg"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Read is the whole contract.
        if (mode != "r") throw SecurityException("read only")
        // A name that file() rejects ends here as FileNotFoundException.
        val file = file(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // Name and size of the file, or no rows when there is none.
        val file = file(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // One row when the file exists, none otherwise; the size is the file's current length
            // in bytes.
            file?.let { addRow(arrayOf(it.name, it.length())) }
        }
    }

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        const val DIR = "share"

        fun fileName(video: Boolean) = if (video) "zap-video.mp4" else "zap-photo.jpg"

        /**
         * The authority is the package name plus ".share". The last segment is the name that
         * file() accepts.
         */
        fun uri(context: Context, video: Boolean): Uri = Uri.parse(
            "content://${context.packageName}.share/${fileName(video)}",
        )
    }
}
