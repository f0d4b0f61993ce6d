package io.dalnero.zap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Log
import android.util.Size
import io.dalnero.zap.core.GalleryKey
import java.io.ByteArrayOutputStream

/**
 * Photos made ready for the glasses: the image behind a gallery key or a message's image, scaled
 * down to what the hub's image and notice surfaces take, as JPEG.
 */
object ZapPhotos {

    private const val TAG = "ZapPhotos"

    /** Longest side, in pixels, of a photo sent to the glasses. */
    private const val MAX_SIDE = 640

    private const val QUALITY = 80

    class Photo(val width: Int, val height: Int, val bytes: ByteArray)

    /**
     * The photo behind [key]: a gallery key (a video gives a still of it) or the uri of a
     * message's image. Null when it is gone or can't be read.
     */
    fun loadAny(context: Context, key: String): Photo? = runCatching {
        val item = GalleryKey.parse(key)
        val bitmap = if (item?.video == true) {
            context.contentResolver.loadThumbnail(ZapGallery.uri(item), Size(MAX_SIDE, MAX_SIDE), null)
        } else {
            val uri = item?.let { ZapGallery.uri(it) } ?: Uri.parse(key)
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(info.size.width, info.size.height))
                decoder.setTargetSize(
                    (info.size.width * scale).toInt().coerceAtLeast(1),
                    (info.size.height * scale).toInt().coerceAtLeast(1),
                )
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }
        // A still larger than asked for (a thumbnail can be) is scaled down here.
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val fitted = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else bitmap
        val out = ByteArrayOutputStream()
        fitted.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        Photo(fitted.width, fitted.height, out.toByteArray())
    }.onFailure { Log.w(TAG, "could not load $key", it) }.getOrNull()
}
