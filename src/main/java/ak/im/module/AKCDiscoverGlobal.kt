package ak.im.module

import ak.db.KV
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

/**
 * What the discovery of servers shares: its answers, its errors, its cache keys and its HTTP calls.
 * An error code of -1 means success.
 */
object AKCDiscoverGlobal {
    const val DISCOVERINSTANCE_CACHE_PERFIX = "discover_instance_"
    const val NODE_CACHE_PERFIX = "discover_node_"
    const val NODES_IDS_CACHE_KEY = "discover_nodes_ids"

    data class DiscoverError(var code: Int, var description: String) {
        /**
         * The HTTP status of a failed request, 0 when there was none.
         */
        var httpStatusCode: Int = 0
    }

    /**
     * Answer of a node's discovery: status is a set of DiscoverInstanceStatusF flags.
     */
    class DiscoverInstanceResponse(var status: Int, var instance: AKCDiscoverInstance?, var error: DiscoverError)

    /**
     * The server that was found (error.code -1), or why none was.
     */
    class DiscoverServerResponse(var success: Boolean, var server: Server?, var error: DiscoverError)

    class DiscoverGlobalException(val error: DiscoverError) : Exception(error.description)

    /**
     * Builds (but does not run) an HTTP call to baseUrl + path. GET sends params in the query;
     * other methods send them as JSON (json true) or as a form. retry is how many more times a
     * failed connection is tried, logBody logs the exchange. Null when the URL is not valid.
     */
    fun apiCall(
        baseUrl: String, path: String, retry: Int, method: String, params: Map<String, String>,
        logBody: Boolean, timeoutSeconds: Long, json: Boolean = false
    ): Call? {
        val url = HttpUrl.parse(baseUrl.trimEnd('/') + path) ?: run {
            Log.w("AKCDiscoverGlobal", "illegal url $baseUrl$path")
            return null
        }
        val client = HttpURLTools.getOkHttpClientBuilder(baseUrl, null, logBody)
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .retryOnConnectionFailure(retry > 0)
            .build()
        val request = if (method.equals("GET", true)) {
            val b = url.newBuilder()
            params.forEach { (k, v) -> b.addQueryParameter(k, v) }
            Request.Builder().url(b.build()).get().build()
        } else {
            val body = if (json) {
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(params))
            } else {
                val f = okhttp3.FormBody.Builder()
                params.forEach { (k, v) -> f.add(k, v) }
                f.build()
            }
            Request.Builder().url(url).method(method.uppercase(), body).build()
        }
        return client.newCall(request)
    }

    /**
     * The discovery instance saved under key, or the one create makes when none is saved.
     */
    fun getDiscoverInstance(key: String, create: () -> AKCDiscoverInstance): AKCDiscoverInstance? {
        val saved = KV().getString(key, "")
        if (saved.isNotEmpty()) {
            try {
                return Gson().fromJson(saved, AKCDiscoverInstance::class.java)
            } catch (e: Exception) {
                Log.w("AKCDiscoverGlobal", "drop unreadable instance $key," + e.message)
                KV().remove(key)
            }
        }
        return create()
    }
}
