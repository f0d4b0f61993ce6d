package io.dalnero.zap

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import io.dalnero.zap.core.GalleryKey
import java.io.File

/**
 * The photos and videos the wearer can send: those the hub synced from the glasses and those of
 * the phone's camera, read from MediaStore and named by [GalleryKey].
 */
object ZapGallery {

    private const val TAG = "ZapGallery"

    /** Where the hub puts the media it syncs from the glasses. */
    const val GLASSES_DIR = "DCIM/Glasses/"

    /** Where the phone's own camera saves. */
    const val CAMERA_DIR = "DCIM/Camera/"

    /** Where snapshots taken through the hub are saved. */
    const val SNAPSHOT_DIR = "Pictures/Zap/"

    /** How many items the chooser is offered. */
    private const val RECENT_MAX = 30

    /** The gallery keys of the newest photos and videos from the glasses and the camera, newest first. */
    fun recent(context: Context): List<String> = runCatching {
        val out = ArrayList<String>()
        context.contentResolver.query(
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.RELATIVE_PATH),
            "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?) AND " +
                "(${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? OR ${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?)",
            arrayOf(
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
                "$GLASSES_DIR%",
                "$CAMERA_DIR%",
            ),
            "${MediaStore.MediaColumns.DATE_ADDED} DESC",
        )?.use { c ->
            while (out.size < RECENT_MAX && c.moveToNext()) {
                val video = c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                out.add(GalleryKey(c.getString(2).orEmpty().startsWith(GLASSES_DIR), video, c.getLong(0)).toString())
            }
        }
        out
    }.onFailure { Log.w(TAG, "could not list the gallery", it) }.getOrDefault(emptyList())

    /** The newest photo from the glasses and when it arrived (epoch seconds). */
    fun newestGlassesPhoto(context: Context): Pair<GalleryKey, Long>? =
        newestGlassesPhotoTimes(context)?.let { it.first to it.second }

    /**
     * The newest photo from the glasses, when it arrived (epoch seconds) and when it was taken
     * (epoch ms; the arrival when the photo does not say).
     */
    fun newestGlassesPhotoTimes(context: Context): Triple<GalleryKey, Long, Long>? = runCatching {
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_TAKEN),
            "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?",
            arrayOf("$GLASSES_DIR%"),
            "${MediaStore.MediaColumns.DATE_ADDED} DESC",
        )?.use { c ->
            if (!c.moveToFirst()) return@use null
            val arrived = c.getLong(1)
            val taken = if (c.isNull(2)) arrived * 1000L else c.getLong(2)
            Triple(GalleryKey(true, false, c.getLong(0)), arrived, taken)
        }
    }.onFailure { Log.w(TAG, "could not read the newest glasses photo", it) }.getOrNull()

    /** Saves a snapshot from the glasses as a photo; its gallery key, or null when it could not be saved. */
    fun saveSnapshot(context: Context, jpeg: ByteArray): String? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "zap-${System.currentTimeMillis()}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, SNAPSHOT_DIR)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = runCatching { resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) }.getOrNull()
            ?: return null
        return runCatching {
            resolver.openOutputStream(uri)!!.use { it.write(jpeg) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            GalleryKey(true, false, ContentUris.parseId(uri)).toString()
        }.onFailure {
            // A row without its bytes is removed, so the gallery never lists a broken photo.
            Log.w(TAG, "could not save the snapshot", it)
            runCatching { resolver.delete(uri, null, null) }
        }.getOrNull()
    }

    /** Where the item behind [key] is read from. */
    fun uri(key: GalleryKey): Uri = ContentUris.withAppendedId(
        if (key.video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        key.id,
    )

    /**
     * Copies the item behind [key] into the cache's share folder and returns the uri
     * [ZapShareProvider] serves it under; null when the key is not a gallery key or the item is gone.
     */
    fun shareable(context: Context, key: String): Uri? {
        val item = GalleryKey.parse(key) ?: return null
        return runCatching {
            val dir = File(context.cacheDir, ZapShareProvider.DIR).apply { mkdirs() }
            val file = File(dir, ZapShareProvider.fileName(item.video))
            context.contentResolver.openInputStream(uri(item))!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            ZapShareProvider.uri(context, item.video)
        }.onFailure { Log.w(TAG, "could not share $key", it) }.getOrNull()
    }

    /** The type the shared copy of [key] is served as. */
    fun mimeType(key: String): String = if (GalleryKey.isVideo(key)) "video/mp4" else "image/jpeg"
}
