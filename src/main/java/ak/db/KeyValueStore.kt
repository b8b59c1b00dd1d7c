package ak.db

import ak.im.loginDB.AppLoginDBHelper
import ak.im.res.BroadcastHelper

/**
 * The app-wide key/value store (configuration caches, debug switches, discovery nodes), shared by
 * every account of the install.
 */
object KeyValueStore {
    private val store: AppLoginDBHelper by lazy { AppLoginDBHelper(BroadcastHelper.get(), "ak_kv.db") }

    @JvmStatic
    fun KV(): AppLoginDBHelper = store
}

fun KV(): AppLoginDBHelper = KeyValueStore.KV()
