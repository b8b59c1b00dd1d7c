package ak.im.listener

/** Receives one key/value pair, e.g. a value handed back by a bound IPC service. */
interface KvCallback {
    fun handleKV(k: String, v: String)
}
