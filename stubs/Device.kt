/*
 * Stand-ins for the parts of an Android device that Robolectric (the device here) lacks:
 * - DeviceIdentity: every device has a Settings.Secure.ANDROID_ID, read by App and MainActivity at
 *   start; it is set before the Application is created (src/test/resources/META-INF/services).
 * - MediaStoreStandIn: a plain media provider for MediaStore's authority, keeping each inserted row
 *   and writing its file under the app's files/media.
 * - DeviceDownloadManager: Robolectric's DownloadManager records requests; this one also ends them as
 *   the download service does (status, reason, ACTION_DOWNLOAD_COMPLETE) and, for the start, performs
 *   them (a GET into the destination file). Registered in robolectric.properties.
 */
package stubs

import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.CursorWrapper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

class DeviceIdentity : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID)
    }

    companion object {
        /**
         * A fixed value, whereas on a real device ANDROID_ID differs by device, user and app
         * signing key.
         */
        const val ANDROID_ID = "a1b2c3d4e5f60102"
    }
}

class MediaStoreStandIn : ContentProvider() {
    val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows.add(ContentValues(values))
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    fun file(uri: Uri) = File(context!!.filesDir, "media/${uri.lastPathSegment}").apply { parentFile!!.mkdirs() }

    /**
     * Queries give null, and update and delete change nothing, whereas MediaStore answers them
     * with rows and counts.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

@Implements(DownloadManager::class)
class DeviceDownloadManager : ShadowDownloadManager() {
    private val reasons = mutableMapOf<Long, Int>()
    private val toPerform = ConcurrentLinkedQueue<Long>()

    /** The id of each download enqueued, in order. */
    val enqueued = CopyOnWriteArrayList<Long>()

    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long =
        super.enqueue(request).also { enqueued.add(it); toPerform.add(it) }

    /** Ends download [id] as the download service does. */
    fun finish(context: Context, id: Long, status: Int, reason: Int = 0) {
        Shadow.extract<ShadowRequest>(getRequest(id)).status = status
        reasons[id] = reason
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    val hasNew get() = toPerform.isNotEmpty()

    /** Performs the downloads enqueued since the last call; a failure's reason is the HTTP status. */
    fun performNew(context: Context) {
        // Downloads run only when this is called, not in the background on their own as with the
        // download service.
        while (toPerform.isNotEmpty()) {
            val id = toPerform.remove()
            val request = Shadow.extract<ShadowRequest>(getRequest(id))
            try {
                val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
                if (connection.responseCode !in 200..299) {
                    finish(context, id, DownloadManager.STATUS_FAILED, connection.responseCode)
                    continue
                }
                File(request.destination.path!!).apply { parentFile!!.mkdirs() }.outputStream().use { connection.inputStream.copyTo(it) }
                finish(context, id, DownloadManager.STATUS_SUCCESSFUL)
            } catch (e: IOException) {
                finish(context, id, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR)
            }
        }
    }

    @Implementation
    override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
        override fun getInt(column: Int): Int =
            if (column == getColumnIndex(DownloadManager.COLUMN_REASON)) reasons[getLong(getColumnIndex(DownloadManager.COLUMN_ID))] ?: 0
            else super.getInt(column)
    }
}
