/*
 * Helpers shared by the screens: reformatting dates, finding media types from file names, and
 * writing images to the app cache for upload. Dates parse and format in the device locale, and a
 * failed parse falls back instead of throwing. getUri gives a camera app somewhere to write.
 * saveReducedPhotoToFile shrinks picked images to JPEG, and saveBitmapImageToCache stores drawings
 * as PNG. getExtensionFromUri supplies the extension that upload paths end with.
 */
package com.valvirix.sactin.Common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.valvirix.sactin.BuildConfig
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SMSUtils {

    /** The school this build serves; upload paths begin with it. */
    var school_Id = BuildConfig.FLAVOR

    // Media types are known here, so rows classify the same wherever MimeTypeMap is incomplete.
    private val mediaTypes = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
        "webp" to "image/webp", "bmp" to "image/bmp", "mp4" to "video/mp4", "3gp" to "video/3gpp",
        "mkv" to "video/x-matroska", "webm" to "video/webm", "mov" to "video/quicktime", "pdf" to "application/pdf"
    )

    /** value, read as [from], written as [to]; a value that doesn't parse comes back unchanged. */
    fun changeDateFormat(from: String, to: String, value: String): String {
        // A value that fails to parse, such as "abc" read as "yyyy", is returned as it was.
        val date = getDate(from, value) ?: return value
        return SimpleDateFormat(to, Locale.getDefault()).format(date)
    }

    fun getDate(format: String, value: String): Date? {
        return try {
            // SimpleDateFormat is lenient by default, and parse reads only from the start of the
            // text, so text left over after a match does not cause a failure.
            SimpleDateFormat(format, Locale.getDefault()).parse(value)
        } catch (e: ParseException) {
            null
        }
    }

    /** The media type of a file name or URL, from its extension. */
    fun getMimeType(url: String): String {
        // Query first, then folder, then extension: "a/photo.JPG?v=2" gives "photo.JPG", then
        // "jpg", then image/jpeg. A dot inside the query never counts, and a name without a dot
        // gives an empty extension, which the table lacks.
        val extension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)
        return mediaTypes[extension]
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: "application/octet-stream"
    }

    /** A content URI of a new file in [folder] of the app's cache that another app may write. */
    fun getUri(context: Context?, folder: String): Uri? {
        // With no context there is no cache to put the file in, so the result is null.
        if (context == null) return null
        // The folder is created first because it may not exist yet. The file itself is not
        // created; only its URI is handed out for another app to write.
        val file = File(File(context.cacheDir, folder).apply { mkdirs() }, "IMG_" + System.currentTimeMillis() + ".jpg")
        // The authority is packageName + ".fileprovider" and has to match a FileProvider the app
        // declares; the test expects com.valvirix.sactin.fileprovider.
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }

    /** Copies the image at [uri], scaled to at most 1280 px a side, to a JPEG in the cache. */
    fun saveReducedPhotoToFile(context: Context, uri: Uri): Uri {
        // The first pass reads only the image's size, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        // The sample size doubles until the longer side divided by it is at most 1280. For
        // 4000x3000: 4000 at 1, 2000 at 2, 1000 at 4, so the image decodes at about 1000x750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 1280) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // The second pass decodes the pixels at that power-of-two reduction.
        val bitmap = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, options) }
        val file = File(context.cacheDir, "IMG_" + System.currentTimeMillis() + ".jpg")
        // JPEG at quality 80, in a file named after the current milliseconds.
        file.outputStream().use { bitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return Uri.fromFile(file)
    }

    fun saveBitmapImageToCache(context: Context, bitmap: Bitmap): Uri {
        // PNG is lossless, so the quality of 100 makes no difference to the output.
        val file = File(context.cacheDir, "DRAW_" + System.currentTimeMillis() + ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    fun getExtensionFromUri(context: Context, uri: Uri): String {
        // The content resolver's type is tried first, so image/png gives png. Otherwise the text
        // after the last dot of the URI's last segment is used, or an empty string if there is no
        // dot.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))
            ?: uri.lastPathSegment.orEmpty().substringAfterLast('.', "")
    }
}
