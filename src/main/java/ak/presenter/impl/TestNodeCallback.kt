package ak.presenter.impl

import ak.im.utils.Log
import app.network.FileDownloader

/** Logs why the test node list (debug command "nodes#debug#URL") could not be downloaded. */
class TestNodeCallback : FileDownloader.ErrorHandler {
    override fun onError(url: String?, e: Exception?) {
        Log.w("TestNodeCallback", "test nodes not downloaded from $url, ${e?.message}")
    }
}
