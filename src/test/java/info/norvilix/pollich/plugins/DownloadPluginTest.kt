/*
 * Robolectric tests of DownloadPlugin. They cover data URLs saved as MediaStore images and other
 * http URLs handed to DownloadManager and settled by its completion broadcast. They also cover
 * failure reasons and their toasts, the storage permission request, and the base64 support query.
 * JUnit builds a new instance for each test, so every test gets a fresh WebApp and fresh handles
 * to the download manager shadow and the media provider. enqueue and finish drive the downloads
 * and wait on the plugin through webApp.runUntil.
 */
package info.norvilix.pollich.plugins

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.content.Intent
import android.provider.MediaStore
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import stubs.DeviceDownloadManager
import stubs.MediaStoreStandIn
import stubs.WebApp

@RunWith(RobolectricTestRunner::class)
class DownloadPluginTest {
    private val webApp = WebApp.start()
    private val activity = webApp.activity
    private val downloads = Shadow.extract<DeviceDownloadManager>(activity.getSystemService(DownloadManager::class.java))
    /**
     * The provider registered for MediaStore.AUTHORITY, whose rows and files the tests inspect.
     */
    private val media = activity.contentResolver.acquireContentProviderClient(MediaStore.AUTHORITY)!!.localContentProvider as MediaStoreStandIn

    /**
     * Without this grant, the plugin asks for the permission instead of downloading.
     */
    private fun grantStorage() = shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)

    private fun download(url: String) = webApp.await("DownloadPlugin", "download", JSONObject().put("url", url))

    private fun error(answer: JSONObject) = answer.getJSONObject("error").getString("message")

    /** Starts a download of an http URL; gives the call's id and the download's id. */
    private fun enqueue(url: String): Pair<String, Long> {
        val before = downloads.enqueued.size
        val call = webApp.call("DownloadPlugin", "download", JSONObject().put("url", url))
        // Waits up to 10 s for the plugin to enqueue one more download.
        assertTrue(webApp.runUntil(10_000) { downloads.enqueued.size > before })
        webApp.awaitPluginThread() // the call registers its completion receiver after enqueue
        // The newest enqueued id belongs to the call just made, because enqueue starts one call at
        // a time.
        return call to downloads.enqueued.last()
    }

    private fun finish(call: String, id: Long, status: Int, reason: Int = 0): JSONObject {
        // Ends the download with the given status and reason, then waits up to 5 s for the call to
        // settle.
        downloads.finish(activity, id, status, reason)
        assertTrue(webApp.runUntil(5_000) { webApp.answer(call) != null })
        return webApp.answer(call)!!
    }

    @Test
    fun aDataUrlIsSavedAsAnImageNamedByItsMimeType() {
        grantStorage()
        // Five bytes, base64-encoded without line breaks, form the data URL payload.
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val payload = Base64.encodeToString(bytes, Base64.NO_WRAP)
        assertTrue(download("data:image/jpeg;base64,$payload").getBoolean("success"))
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast())
        assertTrue(download("data:application/x-unknown;base64,$payload").getBoolean("success"))

        val (jpeg, unknown) = media.rows
        // A known image MIME type gives a file named image_<digits> with the matching extension,
        // stored under Pictures.
        assertTrue(jpeg.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("image_\\d+\\.jpg")))
        assertEquals("image/jpeg", jpeg.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures", jpeg.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // An unknown MIME type still saves, under a .png name.
        assertTrue(unknown.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".png"))
        // The first inserted row's file holds exactly the decoded bytes.
        assertArrayEquals(bytes, media.file(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build()).readBytes())

        // A one-character payload is not valid base64, so the call rejects and a failure toast
        // shows.
        assertEquals("Base64Error: bad base-64", error(download("data:image/png;base64,A")))
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anotherUrlGoesToDownloadManagerAndEndsWithItsDownload() {
        grantStorage()
        val (call, id) = enqueue("http://localhost:8780/files/report.pdf")
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(downloads.getRequest(id))
        // The title is the URL's last path segment, and the file goes to the Download folder under
        // that name.
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.path!!.endsWith("/Download/report.pdf"))

        // A completion broadcast for a different id must not settle this call.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 100))
        webApp.runUntil(100)
        assertNull(webApp.answer(call))

        // Only the broadcast for this download's own id resolves the call.
        assertTrue(finish(call, id, DownloadManager.STATUS_SUCCESSFUL).getBoolean("success"))
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast())

        // A blob URL is neither a data URL nor an http URL, so it is rejected.
        assertEquals("wrong url", error(download("blob:http://localhost/3f2a")))
    }

    @Test
    fun downloadsRunningTogetherEachSettleTheirOwnCallAndACancelledOneRejects() {
        grantStorage()
        val (first, firstId) = enqueue("http://localhost:8780/files/a.pdf")
        val (second, secondId) = enqueue("http://localhost:8780/files/b.pdf")
        val (cancelled, cancelledId) = enqueue("http://localhost:8780/files/c.pdf")
        // Three downloads run at once, and each settles its own call: success resolves, and a
        // failure rejects with its reason code.
        assertTrue(finish(first, firstId, DownloadManager.STATUS_SUCCESSFUL).getBoolean("success"))
        assertEquals("DownloadManagerError: 404", error(finish(second, secondId, DownloadManager.STATUS_FAILED, 404)))

        // the user cancels it from its notification: DownloadManager drops its row, then reports it ended
        activity.getSystemService(DownloadManager::class.java).remove(cancelledId)
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, cancelledId))
        assertTrue(webApp.runUntil(5_000) { webApp.answer(cancelled) != null })
        // With the row gone, the plugin reports the reason as unknown.
        assertEquals("DownloadManagerError: unknown", error(webApp.answer(cancelled)!!))
    }

    @Test
    fun aFailedDownloadRejectsWithItsReason() {
        grantStorage()
        // Insufficient space has its own toast; any other reason, such as 404, gets the general
        // failure toast.
        for ((reason, toast) in listOf(DownloadManager.ERROR_INSUFFICIENT_SPACE to "空间不足，下载失败", 404 to "下载失败")) {
            val (call, id) = enqueue("http://localhost:8780/files/big.zip")
            // The rejection message carries the numeric reason.
            assertEquals("DownloadManagerError: $reason", error(finish(call, id, DownloadManager.STATUS_FAILED, reason)))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun theStoragePermissionIsAskedForAndItsAnswerDecides() {
        val url = "data:image/png;base64,AQID"
        val denied = webApp.call("DownloadPlugin", "download", JSONObject().put("url", url))
        var asked: Array<String>? = null
        // Denies the first permission request as soon as it appears and keeps the permissions it
        // asked for.
        assertTrue(webApp.runUntil(10_000) { webApp.answerPermissionRequest(false).also { asked = it } != null })
        // The plugin asks with request code 1002, and only for WRITE_EXTERNAL_STORAGE.
        assertEquals(1002, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), asked!!.toList())
        assertTrue(webApp.runUntil(5_000) { webApp.answer(denied) != null })
        // A denial rejects the call without saving anything.
        assertEquals("DownloadManagerError: User denied permission", error(webApp.answer(denied)!!))

        val granted = webApp.call("DownloadPlugin", "download", JSONObject().put("url", url))
        assertTrue(webApp.runUntil(10_000) { webApp.answerPermissionRequest(true) != null })
        assertTrue(webApp.runUntil(10_000) { webApp.answer(granted) != null })
        assertTrue(webApp.answer(granted)!!.getBoolean("success"))
        // Only the call that got the permission saved a row.
        assertEquals(1, media.rows.size)
    }

    @Test
    fun downloadIsSupportBase64AnswersTrue() {
        // The plugin reports that it accepts base64 data URLs.
        assertTrue(webApp.await("DownloadPlugin", "downloadIsSupportBase64").getJSONObject("data").getBoolean("value"))
    }
}
