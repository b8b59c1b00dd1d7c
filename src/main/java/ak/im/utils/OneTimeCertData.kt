package ak.im.utils

import ak.db.KeyValueStore

/**
 * The one-time client certificate that the server hands out for the mutual-TLS access of a new
 * device, as the key-value store holds it. load() reads it at start.
 */
object OneTimeCertData {
    private const val KEY = "one_time_cert_data"

    @Volatile
    var data: String? = null
        private set

    @JvmStatic
    fun load() {
        data = KeyValueStore.KV().getString(KEY, "").takeIf { it.isNotEmpty() }
    }
}
