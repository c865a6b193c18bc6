// Stands in for the system's MediaStore provider (authority "media"): keeps inserted rows and a file for each.
package ir.ralnoro.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStub : ContentProvider() {
    val rows = linkedMapOf<Uri, ContentValues>()

    fun file(uri: Uri) = File(context!!.cacheDir, "media-" + uri.lastPathSegment)

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, rows.size + 1L).also { rows[it] = ContentValues(values) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (uri !in rows) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Queries give null and updates change nothing here, while the real MediaStore returns a
     * cursor and applies updates.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = rows[uri]?.getAsString("mime_type")
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (rows.remove(uri) != null) 1 else 0
}
