package ak.im.uitls

import ak.im.listener.DownloadCompleteListener
import ak.im.utils.Log
import app.network.FileDownloader
import java.io.File

/** Logs why a download of the configuration's files failed. */
internal class DownloadListener : FileDownloader.ErrorHandler {
    override fun onError(url: String, e: Exception) {
        Log.e("AKCAppConfiguration", "download $url failed:${e.message}")
    }
}

/** The end of a download to path: a partial file is removed when it failed. */
internal class DownloadResultCallback(private val file: File, private val path: String) : DownloadCompleteListener {
    override fun onDownloadComplete(success: Boolean) {
        if (!success && file.exists()) file.delete()
        Log.i("AKCAppConfiguration", "download to $path " + if (success) "done" else "failed")
    }
}
