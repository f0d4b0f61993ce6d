/*
 * MediaRows imitates MediaStore with one SQLite table shared by the files, images and video uris,
 * with bytes kept as cache files per row. Against it, ZapGalleryTest checks four things:
 * ZapGallery lists the glasses and camera folders newest first, saves a snapshot as a new row, and
 * shares photos under the app's authority, and ZapPhotos loads a scaled JPEG. Keys take the form
 * g, folder letter, media letter and row id; rows without bytes and keys that name nothing give
 * null.
 */
package io.dalnero.zap

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Files.FileColumns
import android.provider.MediaStore.MediaColumns
import io.dalnero.zap.core.GalleryKey
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MediaStore as the gallery queries it: one SQLite table behind the files, images and video uris. */
class MediaRows : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database that lives only as long as the provider.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, relative_path TEXT, date_added INTEGER," +
                " datetaken INTEGER, _display_name TEXT, mime_type TEXT, is_pending INTEGER DEFAULT 0)",
        )
        return true
    }

    private fun type(uri: Uri) = when (uri.pathSegments[1]) {
        "images" -> FileColumns.MEDIA_TYPE_IMAGE
        "video" -> FileColumns.MEDIA_TYPE_VIDEO
        else -> null
    }

    /**
     * Conditions are joined with AND, and the caller's selection is wrapped in parentheses. With
     * no conditions, "1" matches every row; a files uri adds no type filter.
     */
    private fun where(uri: Uri, selection: String?): String = listOfNotNull(
        type(uri)?.let { "media_type = $it" },
        uri.pathSegments.getOrNull(3)?.let { "_id = $it" },
        selection?.let { "($it)" },
    ).joinToString(" AND ").ifEmpty { "1" }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        db.query("files", p, where(uri, s), a, null, null, o)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The media type comes from the uri, so rows inserted through the images or video uri
        // match the typed queries.
        values!!.put(FileColumns.MEDIA_TYPE, type(uri))
        return ContentUris.withAppendedId(uri, db.insert("files", null, values))
    }

    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = db.update("files", v, where(uri, s), a)
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = db.delete("files", where(uri, s), a)
    override fun getType(uri: Uri): String? = null

    /**
     * Bytes live outside the table, in cacheDir/media-<row id>, so a row whose file was never
     * written cannot be opened.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "media-${uri.lastPathSegment}"), ParcelFileDescriptor.parseMode(mode))
}

@RunWith(RobolectricTestRunner::class)
class ZapGalleryTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun row(media: Int, dir: String, added: Long) = context.contentResolver.insert(
        if (media == FileColumns.MEDIA_TYPE_VIDEO) android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply {
            put(MediaColumns.RELATIVE_PATH, dir)
            put(MediaColumns.DATE_ADDED, added)
        },
    )

    @Test
    fun listsGlassesAndCameraMediaNewestFirstAndLoadsSavesAndSharesPhotos() {
        Robolectric.setupContentProvider(MediaRows::class.java, "media")
        // These inserts get row ids 1 to 5 in order.
        row(FileColumns.MEDIA_TYPE_IMAGE, ZapGallery.GLASSES_DIR, 100)
        row(FileColumns.MEDIA_TYPE_VIDEO, ZapGallery.CAMERA_DIR, 200)
        row(FileColumns.MEDIA_TYPE_IMAGE, "Pictures/WhatsApp/", 300)
        row(FileColumns.MEDIA_TYPE_IMAGE, ZapGallery.GLASSES_DIR + "2026/", 250)
        row(FileColumns.MEDIA_TYPE_VIDEO, ZapGallery.GLASSES_DIR, 400)

        // Newest first by date_added: 5 (400), 4 (250, in a subfolder of the glasses folder), 2
        // (200, camera video) and 1 (100). Row 3 is outside both folders and is left out. Glasses
        // rows take o and camera rows c; i and v mark image and video.
        assertEquals(listOf("g:o:v:5", "g:o:i:4", "g:c:v:2", "g:o:i:1"), ZapGallery.recent(context))
        // The newest glasses photo, not video; without a taken time it counts from its arrival.
        assertEquals(Triple(GalleryKey(true, false, 4), 250L, 250_000L), ZapGallery.newestGlassesPhotoTimes(context))

        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // The saved snapshot becomes row 6.
        val key = ZapGallery.saveSnapshot(context, jpeg)!!
        assertEquals("g:o:i:6", key)
        val photo = ZapPhotos.loadAny(context, key)!!
        // The 1000x500 image is scaled to 640x320, keeping the 2:1 ratio. FF D8 as the first two
        // bytes shows the result is a JPEG.
        assertEquals(640 to 320, photo.width to photo.height)
        assertEquals(0xFF.toByte() to 0xD8.toByte(), photo.bytes[0] to photo.bytes[1])

        val shared = ZapGallery.shareable(context, key)!!
        // Served by the provider the manifest declares under that authority.
        assertEquals("content://io.dalnero.zap.share/zap-photo.jpg", shared.toString())
        // The share uri serves exactly the bytes that were saved.
        assertArrayEquals(jpeg, context.contentResolver.openInputStream(shared)!!.use { it.readBytes() })

        // Rows whose bytes are gone, and keys that name nothing, give nothing.
        assertNull(ZapPhotos.loadAny(context, "g:o:i:1"))
        assertNull(ZapGallery.shareable(context, "g:o:i:1"))
        assertNull(ZapGallery.shareable(context, "not-a-key"))
    }
}
