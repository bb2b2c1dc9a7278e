/*
 * Exposes a Capacitor download method that saves either a data: URL or a remote file to shared
 * storage, reporting the outcome with a toast and by settling the JS call. download stores the
 * call and requests write-storage permission when it is missing. startDownload reads the url back
 * from the saved call, and handleRequestPermissionsResult re-enters startDownload after a grant
 * under request code 1002. data: URLs are decoded on an IO coroutine and written to Pictures,
 * while other URLs are queued with DownloadManager into Downloads and settled by a one-shot
 * broadcast receiver. Each path captures the saved call first so that a later request does not
 * settle the wrong one.
 */
package info.norvilix.pollich.plugins

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.getcapacitor.JSObject
import com.getcapacitor.NativePlugin
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

/**
 * Request code 1002 must match the check in handleRequestPermissionsResult, or a granted
 * permission would never restart the download.
 */
@NativePlugin(permissionRequestCode = 1002, permissions = ["android.permission.WRITE_EXTERNAL_STORAGE"])
class DownloadPlugin: Plugin() {
    @PluginMethod
    fun download(call: PluginCall) {
        // The call is stored first, because startDownload reads its url back through savedCall,
        // including when handleRequestPermissionsResult re-enters it after a permission grant.
        this.saveCall(call)
        if (this.hasRequiredPermissions()) {
            startDownload()
        } else {
            this.pluginRequestAllPermissions()
        }
    }

    /**
     * Always resolves with value true, telling the web side that data: URLs may be passed to
     * download.
     */
    @PluginMethod
    fun downloadIsSupportBase64(call: PluginCall) {
        val result = JSObject()
        result.put("value", true)
        call.resolve(result)
    }

    private fun startDownload() {
        // A missing url rejects the saved call at once; the url text itself is not validated here.
        val data = savedCall?.getString("url")

        if(data==null){
            rejectDownload("wrong url", "下载失败")
            return
        }

        // Only the data: prefix selects the Base64 path; any other string goes to DownloadManager,
        // which rejects non-http(s) URLs.
        if(data.startsWith("data:")){
            handleBase64(data)
        }else{
            downloadFile(data)
        }
    }

    private fun handleBase64(data: String) {
        // Captured before launch, because savedCall may be replaced by another download call while
        // the coroutine runs.
        val call = savedCall
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 提取 MIME 类型和 Base64 数据
                val mimeType = data.substringAfter("data:").substringBefore(";")
                // For a data URL shaped like data:image/jpeg;base64,<payload>, the previous line
                // yields image/jpeg and this one the text after the first comma; a decode failure
                // lands in the catch below as a Base64Error rejection.
                val base64Data = data.substringAfter(",")
                val bytes = Base64.decode(base64Data, Base64.DEFAULT)

                // 提取扩展名
                val extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mimeType) ?: "png"
                // The extension comes from the MIME type, so image/jpeg gives image_<millis>.jpg;
                // an unmapped type falls back to png.
                val fileName = "image_${System.currentTimeMillis()}.$extension"

                // 根据系统版本进行存储处理
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Android 9 或更低：用 File API
                  // 获取外部存储公共目录
                  val picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    // This branch writes straight to the public Pictures folder, which needs the
                    // WRITE_EXTERNAL_STORAGE permission requested by download.
                    File(picDir, fileName).writeBytes(bytes)
                } else {
                    // Android 10+：使用 MediaStore
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                        put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }
                    // insert may return null, and the next step turns that into an exception so
                    // the catch rejects the call.
                    val collection = context.contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                    )

                    // 确保 collection 不为 null 并打开 OutputStream
                    val outputStream = collection?.let { context.contentResolver.openOutputStream(it) }
                        ?: throw Exception("MediaStore insert failed")

                    // 写入文件
                    outputStream.use { it.write(bytes) }
                }

                // 如果没有错误，调用 onDownloadFinished
                withContext(Dispatchers.Main) {
                    // The toast and resolve are switched to the main thread because Toast must be
                    // shown from a Looper thread.
                    onDownloadFinished(call)
                }
            } catch (e: Exception) {
                // 错误处理
                withContext(Dispatchers.Main) {
                    // ENOSPC is reported as DownloadManager.ERROR_INSUFFICIENT_SPACE, so Base64
                    // and DownloadManager space failures log the same code.
                    if (e.message?.contains("ENOSPC")==true) {
                      rejectDownload("DownloadManagerError: ${DownloadManager.ERROR_INSUFFICIENT_SPACE}", "空间不足，下载失败", call)
                    } else {
                      rejectDownload("Base64Error: ${e.message}", "下载失败", call)
                    }
                }
            }
        }
    }

  /**
   * Defaults to savedCall for the synchronous callers; the async paths pass the call they
   * captured. A null call still shows the toast.
   */
  private fun rejectDownload(errorLog: String, errorToast: String, call: PluginCall? = this.savedCall){
    Toast.makeText(this.activity, errorToast, Toast.LENGTH_SHORT).show()
    call?.reject(errorLog)
  }

  private fun onDownloadFinished(call: PluginCall?){
    Toast.makeText(this.activity, "下载完成",Toast.LENGTH_SHORT).show()
    call?.resolve()
  }

  private fun downloadFile(data: String){
    // Each download settles its own call; a later download call replaces savedCall.
    val call = savedCall
    val request = try {
      DownloadManager.Request(Uri.parse(data))
    } catch (e: IllegalArgumentException) {
      // DownloadManager takes only http and https URLs.
      rejectDownload("wrong url", "下载失败", call)
      return
    }

    val guessFileName = URLUtil.guessFileName(data, null,
      MimeTypeMap.getFileExtensionFromUrl(data))
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    request.setTitle(guessFileName)
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessFileName)

    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // enqueue returns the id that the receiver below compares against to ignore completions of
    // other downloads.
    val downloadId = manager.enqueue(request)

    val onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        //检查ID
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
        // Completion broadcasts arrive for every download, so a non-matching id returns early and
        // leaves the receiver registered for its own download.
        if (id != downloadId)
          return

        // 查询刚才下载的文件状态
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = manager.query(query)

        try {
          if (cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if(columnIndex == -1){
              rejectDownload("DownloadManagerError: unknown", "下载失败", call)
              return
            }

            val status = cursor.getInt(columnIndex)
            // Statuses other than successful or failed settle nothing, though the receiver is
            // still unregistered below.
            when (status) {
              DownloadManager.STATUS_SUCCESSFUL -> {
                onDownloadFinished(call)
              }
              DownloadManager.STATUS_FAILED -> {
                val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                if(columnIndex == -1){
                  rejectDownload("DownloadManagerError: unknown", "下载失败", call)
                  return
                }
                val reason = cursor.getInt(columnIndex)
                when (reason) {
                  // Both insufficient space and a missing storage device show the out-of-space
                  // toast, while the logged reason code keeps them apart.
                  DownloadManager.ERROR_INSUFFICIENT_SPACE,
                  DownloadManager.ERROR_DEVICE_NOT_FOUND -> {
                    rejectDownload("DownloadManagerError: ${reason}", "空间不足，下载失败", call)
                  }

                  else -> {
                    rejectDownload("DownloadManagerError: ${reason}", "下载失败", call)
                  }
                }
              }
            }
          } else {
            // A download cancelled from its notification has no row left.
            rejectDownload("DownloadManagerError: unknown", "下载失败", call)
          }
        } finally {
          cursor.close()
        }

        // Unregistering makes the receiver one-shot; each downloadFile call registers its own
        // receiver.
        context.unregisterReceiver(this)

      }
    }

    // The receiver is registered after enqueue and keeps manager, downloadId and call in its
    // closure.
    this.context.registerReceiver(onDownloadComplete, IntentFilter(
      DownloadManager.ACTION_DOWNLOAD_COMPLETE))

  }

  override fun handleRequestPermissionsResult(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray?) {
    // Check if user has denied permission
    super.handleRequestPermissionsResult(requestCode, permissions, grantResults)
    // Any denied entry rejects the saved call and stops here; only when all are granted does the
    // request code get checked.
    for (result in grantResults!!) {
      if (result == PackageManager.PERMISSION_DENIED) {
        rejectDownload("DownloadManagerError: User denied permission", "未打开保存空间权限，下载失败")
        return
      }
    }
    if (requestCode == 1002) {
      // User gave permission to external storage, try starting the download again
      startDownload()
    }
  }
}
