package ak.im.module

import ak.db.KV
import ak.im.module.AKCDiscoverGlobal.DiscoverError
import ak.im.module.AKCDiscoverGlobal.DiscoverServerResponse
import ak.im.res.BroadcastHelper
import ak.im.R
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * What discovery knows of one enterprise's server (searchKey): the addresses it can be reached
 * by (server_net_info) with a score for each, the best of them, and the server configuration
 * last fetched from it. Saved per searchKey.
 *
 * The JSON a node's /discovery returns in return_ob, and load reads: server_id, network_type,
 * box_online, box_use, overload, server_net_info (see ServerNetInfo); the node adds location,
 * geo, nodeId and deviceIp. The server's configuration comes from GET /server?serverId= on the
 * best address, as {return_code, description, return_ob: Server JSON}.
 */
class AKCDiscoverInstance {
    var searchKey: String = ""
    var server_id: String = ""
    var network_type: String = ""
    var location: String = "CN"
    var geo: String = ""
    var nodeId: String = ""
    var deviceIp: String = ""
    var overload: Boolean = false
    var box_online: Boolean = true
    var box_use: Boolean = true
    @get:JvmName("serverNetInfos")
    var server_net_info: MutableList<ServerNetInfo> = mutableListOf()

    fun getServer_net_info(): MutableList<ServerNetInfo> = server_net_info
    private var bestAccess: Int = -1

    /**
     * Index in server_net_info of the address to use, -1 when none can be used.
     */
    @get:JvmName("bestAccessIndex")
    val bestAccessServerNetInfo: Int
        get() = bestAccess

    fun getBestAccessServerNetInfo(): Int = bestAccess
    /**
     * The server's configuration JSON as last fetched, "" before the first fetch.
     */
    var server_data: String = ""

    /**
     * The copy that was saved before the last load, for isChange.
     */
    @Transient
    private var previous: AKCDiscoverInstance? = null

    fun isBoxOnline(): Boolean = box_online

    /**
     * False while the box has not been activated.
     */
    val isBoxUse: Boolean
        get() = box_use

    /**
     * Takes what a node answered. The copy saved before stays available to isChange.
     */
    fun load(json: JsonObject) {
        previous = queryDiscoverInstanceBy(searchKey)
        val n = Gson().fromJson(json, AKCDiscoverInstance::class.java)
        server_id = n.server_id
        network_type = n.network_type
        location = n.location
        geo = n.geo
        nodeId = n.nodeId
        deviceIp = n.deviceIp
        overload = n.overload
        box_online = n.box_online
        box_use = n.box_use
        server_net_info = n.server_net_info
        bestAccess = -1
        currentLocation = location
        KV().putString(CURRENT_LOCATION_KEY, location)
    }

    /**
     * Whether what the last load took differs from what was saved before it (true when nothing
     * was), and the copy saved before.
     */
    fun isChange(): Pair<Boolean, AKCDiscoverInstance?> {
        val p = previous ?: return Pair(true, null)
        val changed = p.server_id != server_id || p.network_type != network_type
                || p.server_net_info != server_net_info
        return Pair(changed, p)
    }

    /**
     * Whether the box network (ZeroTier) to join has changed since the copy saved before.
     */
    fun needRestartZt(): Boolean {
        val p = previous ?: return false
        val now = server_net_info.map { it.boxnet_private_network_id }.toSet()
        val before = p.server_net_info.map { it.boxnet_private_network_id }.toSet()
        val need = now != before
        if (need) Log.i(TAG, "box network changed for $searchKey: $before -> $now")
        return need
    }

    /**
     * Scores the addresses; lower is better. policy 1 scores what is known, 2 also rules out
     * addresses that have none, 8 keeps the current best unless another is clearly better, 16
     * (a forced refresh) doesn't.
     */
    fun scoreServerNetInfo(policy: Int) {
        for ((i, s) in server_net_info.withIndex()) {
            var score = s.failedCount * 5000 + s.responseTime
            if (s.node_type != "main") score += 100
            if (policy.hasFlag(2) && s.ip().isEmpty()) score = Int.MAX_VALUE / 2
            if (policy.hasFlag(8) && !policy.hasFlag(16) && i == bestAccess) score -= 50
            s.score = score
        }
    }

    /**
     * Takes the best scored address that can be used.
     */
    fun configBestAccessServerNetInfo() {
        var best = -1
        for ((i, s) in server_net_info.withIndex()) {
            if (s.ip().isEmpty()) continue
            if (best == -1 || s.score < server_net_info[best].score) best = i
        }
        bestAccess = best
    }

    fun save() {
        KV().putString(AKCDiscoverGlobal.DISCOVERINSTANCE_CACHE_PERFIX + searchKey, Gson().toJson(this))
    }

    /**
     * Fetches the server's configuration from the best address and keeps it.
     */
    fun discoverServer(): DiscoverServerResponse {
        val error = DiscoverError(-1, "")
        if (bestAccess !in server_net_info.indices) {
            error.code = 300004
            error.description = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.boxtalk_scan_failed_hint, searchKey)
            return DiscoverServerResponse(false, null, error)
        }
        val net = server_net_info[bestAccess]
        val start = System.currentTimeMillis()
        try {
            val params = hashMapOf("serverId" to server_id.ifEmpty { searchKey })
            val call = AKCDiscoverGlobal.apiCall("https://${net.ip()}:${net.discovery_port}", "/server", 0, "GET", params, false, 10L)
            if (call == null) {
                error.code = 300004
                error.description = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.boxtalk_scan_failed_hint, searchKey)
                return DiscoverServerResponse(false, null, error)
            }
            val response = call.execute()
            if (response.code() != 200) {
                net.failedCount++
                save()
                error.code = 300001
                error.httpStatusCode = response.code()
                response.close()
                error.description = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.login_failed_hint_20, response.code().toString())
                return DiscoverServerResponse(false, null, error)
            }
            val json = JsonParser.parseString(response.body()?.string()).asJsonObject
            val code = if (json.has("return_code")) json["return_code"].asInt else 300003
            if (code != 0 || !json.has("return_ob")) {
                error.code = if (code == 0) 300002 else code
                error.description = if (json.has("description")) json["description"].asString
                        else ResourceUtils.getString(BroadcastHelper.getResource(), R.string.login_failed_hint_5)
                return DiscoverServerResponse(false, null, error)
            }
            server_data = json["return_ob"].toString()
            val took = (System.currentTimeMillis() - start).toInt()
            net.responseTime = if (net.successCount == 0) took else (net.responseTime * net.successCount + took) / (net.successCount + 1)
            net.successCount++
            save()
            return DiscoverServerResponse(true, Server.loads(server_data), error)
        } catch (e: Exception) {
            Log.e(TAG, "discover server of $searchKey failed," + e.message)
            net.failedCount++
            save()
            error.code = 300007
            error.description = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.Login_failed_hint_23)
            return DiscoverServerResponse(false, null, error)
        }
    }

    /**
     * The kept server configuration, to be reached at the best address. fromCache tells that the
     * configuration comes from the saved copy rather than from a fetch just made; either way an
     * overloaded server gives 600003 and a missing configuration 300008.
     */
    fun bestAccessServer(fromCache: Boolean = false): DiscoverServerResponse {
        if (overload) {
            return DiscoverServerResponse(false, null, DiscoverError(600003,
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.boxtalk_off_line, searchKey)))
        }
        val server = if (server_data.isEmpty()) null else Server.loads(server_data)
        if (server == null) {
            Log.d(TAG, "no server kept for $searchKey, from cache $fromCache")
            return DiscoverServerResponse(false, null, DiscoverError(300008, ""))
        }
        if (bestAccess in server_net_info.indices) {
            val ip = server_net_info[bestAccess].ip()
            server.appSrvHost = ip
            server.xmppIP = ip
        }
        return DiscoverServerResponse(true, server, DiscoverError(-1, ""))
    }

    override fun toString(): String =
        "AKCDiscoverInstance(searchKey=$searchKey, server_id=$server_id, network=$network_type, best=$bestAccess, nets=$server_net_info)"

    companion object {
        private const val TAG = "DISCOVER|AKCDiscoverInstance"
        private const val CURRENT_LOCATION_KEY = "discover_current_location"
        private var currentLocation: String? = null

        /**
         * The saved instance of searchKey, null when there is none.
         */
        fun queryDiscoverInstanceBy(searchKey: String): AKCDiscoverInstance? {
            val saved = KV().getString(AKCDiscoverGlobal.DISCOVERINSTANCE_CACHE_PERFIX + searchKey, "")
            if (saved.isEmpty()) return null
            return try {
                Gson().fromJson(saved, AKCDiscoverInstance::class.java)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Where (country or region code) the last discovery placed this phone.
         */
        fun getCurrentLocation(): String {
            return currentLocation ?: KV().getString(CURRENT_LOCATION_KEY, "CN").also { currentLocation = it }
        }
    }
}
