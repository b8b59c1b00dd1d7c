package ak.im.listener

/**
 * Progress of a file download (the update apk): the name the file is saved under, the bytes received
 * so far (returning false stops the download), and the end result with the saved path.
 */
interface DownloadProgressListener {
    fun receiveFileName(fileName: String?)
    fun onRecvProgress(curLen: Long, totalLen: Long, fileName: String?): Boolean
    fun onRecvResult(result: Boolean, fileName: String?, path: String?)
}
