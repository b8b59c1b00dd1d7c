/*
 * Resolves a server search key into a reachable server, then delivers a DiscoverServerResponse to
 * a callback whose error code is -1 on success. getServer carries the main path. It checks the TLS
 * configuration, can try a cached instance, treats dotted keys as direct addresses, and otherwise
 * asks each discovery node in turn. Node failures are collected and uploaded through
 * upLoadDiscoverError. When enough failures pile up, the node list is refreshed online or from the
 * downloaded id list in updateIDInfo. checkServer, refreshServer and updateServer are entry points
 * into that lookup. The EventBus handler starts background node detection once the app reports it
 * is online.
 */
package ak.im.sdk.manager


import ak.application.AKApplication
import ak.im.event.TextWrapper
import ak.im.module.AKCDiscoverGlobal.DiscoverError
import ak.im.module.AKCDiscoverGlobal.DiscoverGlobalException
import ak.im.module.AKCDiscoverGlobal.DiscoverServerResponse
import ak.im.module.AKCDiscoverInstance
import ak.im.module.AKCDiscoverNode
import ak.im.module.DiscoverInstanceStatusF
import ak.im.module.ServerGetPolicyF
import ak.im.module.ServerNetInfo
import ak.im.module.hasFlag
import ak.im.module.needStopParse
import ak.im.module.removeFlag
import ak.im.module.toServerID
import ak.im.net.AkApiFactory
import app.network.NetworkUtils
import ak.im.res.BroadcastHelper
import ak.im.R
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.os.Looper
import io.reactivex.android.schedulers.AndroidSchedulers
import app.network.NodeData
import app.network.NodeRegisterBody
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

class AKCDiscoverManager {
    /**
     * Becomes true only when the "start-on-line" event arrives, and it is never reset here;
     * network-change events are ignored until then.
     */
    var isOnLine = false
    /**
     * Set once the mode 0 node load has started detection on every node, not when those detections
     * have finished. It is volatile because the Rx map that sets it may run on another thread.
     */
    @Volatile
    var nodesHadInit = false
    /**
     * Replaced with the caller's list on each checkServer call; the previous contents are
     * discarded.
     */
    val forceAccess = mutableListOf<String>()
    /**
     * Holds the normalised key of the most recent getServer call, overwritten even if that lookup
     * later fails.
     */
    var lastServerSearchKey = ""

    /**
     * The holder object is initialised on its first access, so the single instance is created on
     * the first getInstance call.
     */
    private object SingletonHolder {
        val INSTANCE = AKCDiscoverManager()
    }

    companion object {
        /** The login screen, named here so this manager does not depend on the screens. */
        private const val LAUNCHER_CLASS = "ak.im.ui.activity.AKeyLauncherActivity"
        /**
         * Sends failed-node scores to the count server as a JSON body. The request runs on the io
         * scheduler; a failure is only logged and no result reaches the caller. An empty list
         * sends nothing.
         */
        @SuppressLint("CheckResult")
        fun upLoadDiscoverError(id: String, url: String, data: List<NodeData>) {
            if (data.isEmpty()) return
            Log.i("DISCOVER|AKCDiscoverManager", "upLoadDiscoverError data is ${data.size}")
            val s = NodeRegisterBody().apply {
                serverId = id
                // The path segment gets a leading slash, so "detect" is sent as "/detect".
                this.url = "/$url"
                nodeData = data
            }
            val m = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8")
                , Gson().toJson(s))
            AkApiFactory(AccountManager2.getCountServerURL(), false, false).getAKAPI()
                    .upLoadDiscoverError(m)
                    .subscribeOn(Schedulers.io())
                    .subscribe({ _ -> }, { e -> Log.i("DISCOVER|AKCDiscoverManager", "upLoadDiscoverError failed," + e.message) })
        }

        fun getInstance(): AKCDiscoverManager = SingletonHolder.INSTANCE
    }

    /**
     * Reports only true or false: true needs error code -1 and a non-null server in the response.
     * The lookup always uses the stored account serverId with policy 0.
     */
    @SuppressLint("CheckResult")
    fun checkServer(callback: (Boolean) -> Unit, forceaccess: List<String> = listOf()) {
        Log.d("DISCOVER|AKCDiscoverManager", "CHECK SERVER--> IN")
        // Whether the caller is on the main thread fills getServer's randomDelay slot. That slot
        // decides whether the result is observed on the main thread.
        val mainThread = Thread.currentThread() == Looper.getMainLooper().thread
        val doIdParse = {
            forceAccess.clear()
            forceAccess.addAll(forceaccess)
            getServer(AccountManager2.getInstance().serverId, 0, { response ->
                callback(response.error.code == -1 && response.server != null)
            }, mainThread)
        }
        doIdParse()
    }

    /**
     * The mode picks how nodes are loaded. 0 detects every node and reports failures, 1 sorts by
     * detect score, 2 schedules a delayed background detection. Any other value yields one empty
     * list.
     */
    fun getDiscoverNodes(mode: Int): Observable<List<AKCDiscoverNode>> = when (mode) {
        // detect every node and report the failed ones
        0 -> {
            val a = mutableListOf<NodeData>()
            // Registers this manager for EventBus events such as the network-change and online
            // events handled in onEventMainThread.
            EventBusUtils.register(this)
            AKCDiscoverNode.loadNodes().map {
                it.forEachIndexed {
                    i, n ->
                    HttpURLTools.initIdNodeHosts(n.ip)
                    // last detect
                    val last = i == it.size - 1
                    // Each detect subscription runs on its own. Only its error handler acts,
                    // adding the node id and score to the shared list.
                    n.detect(AKCAppConfiguration.changeToMainForBn())
                        .subscribe({ _ -> }, { _ ->
                            a.add(NodeData(n.id, n.detectScore))
                            // The batch is uploaded and cleared from the error handler of the node
                            // at the last index of the list, using the enterprise id when a server
                            // is known and the raw serverId otherwise.
                            if (last) {
                                upLoadDiscoverError(
                                    if (AccountManager2.getInstance().server != null)
                                        AccountManager2.getInstance().server.enterpriseId
                                    else AccountManager2.getInstance().serverId,
                                    "detect", a)
                                a.clear()
                            }
                        })
                }
                // The list is passed on unchanged; detection results arrive later through the
                // subscriptions above.
                nodesHadInit = true
                it
            }
        }
        // sorted by detect score
        1 -> {
            // Ascending order puts the lowest detectScore first, the same order getServer uses
            // when it walks the nodes.
            AKCDiscoverNode.loadNodes().map { n -> n.sortedBy { it.detectScore } }
        }
        // detect in background after a random delay
        2 -> {
            Log.d("DISCOVER|AKCDiscoverManager", "DiscoverNodeLoadMode_BackgroundDetect will start")
            // The delay is a random whole number of seconds from 60 to 180 inclusive, counted on
            // the io scheduler, before detectBackground(60, true) runs.
            Observable.timer(
                    (60L..180L).random(), TimeUnit.SECONDS, Schedulers.io()
            ).subscribe {
                Log.d("DISCOVER|AKCDiscoverManager", "DiscoverNodeLoadMode_BackgroundDetect started")
                AKCDiscoverNode.detectBackground(60, true)
            }
            // Returns right away with a single empty list and never calls onComplete; the real
            // work happens in the timer above.
            Observable.create<List<AKCDiscoverNode>> { result -> result.onNext(listOf()) }
        }
        else -> Observable.create<List<AKCDiscoverNode>> { result -> result.onNext(listOf()) }
    }

    /**
     * Uploads under the "discovery" path and then clears the caller's list, so the same entries
     * are not sent twice.
     */
    fun dealCollection(id: String, list: MutableList<NodeData>) {
        if (list.size > 0) {
            upLoadDiscoverError(id, "discovery", list)
            list.clear()
        }
    }

    /**
     * Runs the whole lookup inside Observable.create. Codes 600000 to 600003 and 300001 steer the
     * flow as traced below. The callback is not called for 600002, and it may be replaced by a
     * single retry when the login screen is on top.
     */
    @SuppressLint("CheckResult")
    fun getServer(
        serverSearchKeyIn: String, element: Int,
        callback: (DiscoverServerResponse) -> Unit, randomDelay: Boolean = false,
        forceUpdate: Boolean = false
    ) {
        // The exception is thrown on the calling thread before any Observable exists, so the
        // callback never runs for an empty key.
        if (serverSearchKeyIn.isEmpty()) {
            throw IllegalArgumentException("serverSearchKeyIn isempty")
        }
        // A mutable copy of the policy; the create block below may clear flag 2 from it, and every
        // later discoverHandler run, retries included, sees the changed value.
        var ServerGetPolicy = element
        val searchKey = serverSearchKeyIn.toServerID()
        lastServerSearchKey = searchKey
        Log.d(
            "DISCOVER|AKCDiscoverManager", "serversearchkeyIn:" + serverSearchKeyIn + ",searchKey:" +
                searchKey
                    + ",ServerGetPolicy:" + ServerGetPolicy.ServerGetPolicyF()
        )
        Log.d("DISCOVER|AKCDiscoverManager", "RUN IN0: " + Thread.currentThread().name)
        Observable.create<DiscoverServerResponse> { next ->
            Log.d("DISCOVER|AKCDiscoverManager", "RUN IN1: " + Thread.currentThread().name)
            // When mTLSIsValid() fails, the lookup emits 600002 right away. The subscriber then
            // skips the callback for that code.
            if (!AKCAppConfiguration.mTLSIsValid()) {
                next.onNext(DiscoverServerResponse(false, null, DiscoverError(600002, "")))
                return@create
            }
            // try the cached instance first
            if (ServerGetPolicy.hasFlag(2)) {
                // With policy flag 2, a cached instance that yields code -1 from
                // bestAccessServer(true) ends the lookup. Otherwise flag 2 is removed and the
                // lookup goes on below.
                AKCDiscoverInstance.queryDiscoverInstanceBy(searchKey)?.let {
                    it.bestAccessServer(true).apply {
                        if (this.error.code == -1) {
                            next.onNext(this)
                            return@create
                        }
                    }
                }
                // remove flag and try again
                ServerGetPolicy = ServerGetPolicy.removeFlag(2)
            }
            // Any key containing a dot skips the discovery nodes. A one-off instance with one
            // "main" network entry is built, saved and asked directly.
            if (searchKey.contains(".")) {// host or ip, optionally followed by ":port"
                AKCDiscoverInstance().let {
                    it.searchKey = searchKey
                    it.server_id = searchKey
                    it.network_type = "normal"

                    ServerNetInfo().apply {
                        node_type = "main"
                        public_ip = if (searchKey.contains(":"))
                            searchKey.split(":").first() else searchKey
                        discovery_port =
                            if (searchKey.contains(":")) searchKey.split(":").last() else "30149"
                        net_type = "normal"
                        server_id = public_ip
                        HttpURLTools.initMainServerHosts(public_ip)
                        it.server_net_info.add(this)
                        // The best network entry is chosen before save, so the stored instance
                        // already points at the single entry added above.
                        it.configBestAccessServerNetInfo()
                        it.save()
                    }

                    // A discoverServer error is emitted as is; on success the instance's best
                    // access server is emitted.
                    it.discoverServer().let {
                        result ->
                        if (result.error.code != -1) {
                            next.onNext(result)
                        } else {
                            next.onNext(it.bestAccessServer())
                        }
                    }
                }
                return@create
            }

            // Collects id and score of nodes whose query failed, for one upload after the node
            // loop.
            val c = mutableListOf<NodeData>()
            // Once true it stays true for the rest of this lookup, and it is what allows the
            // online node refresh further down.
            var needUpdateNodes = false
            // Starts with code 0, so if the node list is empty the lookup reports code 0 with an
            // empty description.
            var d = DiscoverServerResponse(false, null, DiscoverError(0, ""))
            // An anonymous function rather than a lambda, so the bare return in the box-net check
            // leaves the whole handler and stops the node loop.
            val discoverHandler = fun() {
                // Nodes are tried in ascending detectScore order, and the loop stops at the first
                // success or stop-worthy error.
                for (node in AKCDiscoverNode.loadNodesSync().sortedBy { it.detectScore }) {
                    val instanceResponse = node.queryDiscoverInstance(ServerGetPolicy, searchKey)
                    when {
                        instanceResponse.error.code != -1 -> {// query instanceError
                            when {
                                // For 300001 the report code adds the HTTP status, so a 404 is
                                // reported as 310404.
                                instanceResponse.error.code == 300001 -> {
                                    node.report(310000 + instanceResponse.error.httpStatusCode)
                                    c.add(NodeData(node.id, node.detectScore))
                                }
                                // Codes 600000 and 600001 are neither reported nor collected;
                                // every other error is reported with its own code.
                                instanceResponse.error.code != 600000 &&
                                        instanceResponse.error.code != 600001 -> {
                                    node.report(instanceResponse.error.code)
                                    c.add(NodeData(node.id, node.detectScore))
                                }
                            }
                            // d keeps only the latest node's error, so after a full loop of
                            // failures the caller sees the last node's code and text.
                            d.error.code = instanceResponse.error.code
                            d.error.description =
                                instanceResponse.error.description
                            // Node refresh is wanted when a reported-type error hits a node that
                            // has failed detection at least five times.
                            if (!needUpdateNodes) {
                                needUpdateNodes =
                                        (instanceResponse.error.code != 600000 &&
                                                instanceResponse.error.code != 600001 &&
                                                node.detectFailedCount >= 5)
                            }
                        }
                        // found the server
                        else -> {
                            // A failed require inside Observable.create reaches the subscriber's
                            // error handler, which sends code 0 with the unknown-exception text.
                            require(instanceResponse.instance != null) { "instance is null" }
                            instanceResponse.instance.let {
                                inst ->
                                AccountManager2.getInstance().boxRootId =
                                    inst!!.server_net_info[inst.bestAccessServerNetInfo]
                                        .boxnet_private_network_id
                                // The box root id comes from the instance's best network entry; if
                                // that network is not ready, the lookup stops with the offline
                                // error.
                                AKApplication.joinBoxNet(AccountManager2.getInstance().boxRootId)
                                if (!AccountManager2.getInstance().ztListener
                                        .isNetworkReady(AccountManager2.getInstance().boxRootId)
                                ) {
                                    Log.i(
                                        "DISCOVER|AKCDiscoverManager", "join boxnet failed , id is " +
                                                AccountManager2.getInstance().boxRootId
                                    )
                                    // Sets 600000 with the offline text for the search key, then
                                    // returns; no other node is tried.
                                    d.error.code = 600000
                                    d.error.description =
                                        ResourceUtils.getString(
                                            BroadcastHelper.getResource(),
                                            R.string.boxtalk_off_line, searchKey
                                        )
                                    return
                                }
                            }
                            // A successful query is reported as 0 for this node.
                            node.report(0)
                            Log.d(
                                "DISCOVER|AKCDiscoverManager", "DiscoverInstanceStatusF:" +
                                        instanceResponse.status.DiscoverInstanceStatusF()
                            )
                            Log.d(
                                "DISCOVER|AKCDiscoverManager", "ServerGetPolicyF:" +
                                        ServerGetPolicy.ServerGetPolicyF()
                            )

                            // When the status has flag 2 or the policy has flag 4, the cache is
                            // bypassed. The server is rediscovered, and the best entry is only
                            // chosen if that succeeds.
                            if (instanceResponse.status.hasFlag(2) ||
                                ServerGetPolicy.hasFlag(4)) {
                                // no need to test ids, force or updated
                                d = instanceResponse.instance!!.discoverServer()
                                if (d.error.code != -1) {
                                    Log.e("DISCOVER|AKCDiscoverManager", "discoverServer:" + d.error)
                                } else {
                                    d = instanceResponse.instance!!.bestAccessServer(false)
                                }
                            } else {
                                // first, try the cache
                                d = instanceResponse.instance!!.bestAccessServer(true)
                                // A cache result of -1 or 600003 is kept as the result; any other
                                // cache error leads to a fresh discoverServer and, on success, a
                                // non-cached bestAccessServer.
                                if (d.error.code != -1 && d.error.code != 600003) {
                                    // no such data in cache
                                    d = instanceResponse.instance!!.discoverServer()
                                    if (d.error.code == -1) {
                                        d = instanceResponse.instance!!.bestAccessServer(false)
                                    } else {
                                        Log.e("DISCOVER|AKCDiscoverManager", "discoverServer:" + d.error)
                                    }
                                }
                            }
                        }
                    }
                    // Whether needStopParse ends the loop depends on that extension; otherwise a
                    // short background detection starts before the next node.
                    if (d.error.code == -1 || d.error.code.needStopParse()) {
                        break
                    }
                    AKCDiscoverNode.detectBackground(10, false)
                }
            }
            discoverHandler()
            // Uploads the collected failures once, after the first pass; failures gathered by
            // later retry passes are not sent here.
            dealCollection(searchKey, c)
            if (d.error.code == -1) {
                // A success is emitted only with a non-null server.
                require(d.server != null) { "server is null" }
                next.onNext(d)
            } else if (needUpdateNodes && d.error.code != 600003) {
                // After the nodes are updated online, the whole node loop runs again and the
                // result it leaves in d is emitted.
                val nextF = {
                    discoverHandler()
                    next.onNext(d)
                }
                // If the online update fails, updateIDInfo reloads the list. When it reports a
                // change, the loop is rerun; otherwise the error is copied into d, a
                // DiscoverGlobalException keeping its own code and others becoming 200007. d is
                // emitted in both cases.
                val errorF = { e: Throwable ->
                    Log.debug("DISCOVER|AKCDiscoverManager", "do errorF")
                    // if updating the nodes failed, reload the id info and try again
                    updateIDInfo().let {
                        updateSuccess ->
                        if (updateSuccess) {
                            discoverHandler()
                        } else {
                            when (e) {
                                is DiscoverGlobalException -> {
                                    d.error.code = e.error.code
                                    d.error.description = e.error.description
                                }
                                else -> {
                                    d.error.code = 200007
                                    d.error.description =
                                        ResourceUtils.getString(BroadcastHelper.getResource(),
                                                R.string.login_failed_hint_17)
                                }
                            }
                        }
                        next.onNext(d)
                    }
                }
                // One of nextF or errorF is expected to emit the final response for this branch.
                AKCDiscoverNode.updateNodesOnline(nextF, errorF)
            } else {
                // Covers success already emitted, 600003, or no node reaching the failure
                // threshold; d is emitted unchanged.
                Log.i("DISCOVER|AKCDiscoverManager", "drop updateNodesOnline,needUpdateNodes:$needUpdateNodes")
                next.onNext(d)
            }
        }.let {
            // On the main thread the work moves to the io scheduler; elsewhere it runs
            // synchronously on the calling thread. In both cases randomDelay decides whether the
            // result comes back on the main thread.
            if (Thread.currentThread().id == Looper.getMainLooper().thread.id) {// main thread
                if (randomDelay) {
                    it.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                } else {
                    it.subscribeOn(Schedulers.io())
                }
            } else {
                if (randomDelay) {
                    it.observeOn(AndroidSchedulers.mainThread())
                } else {
                    it
                }
            }
        }.subscribe(
            {
                response ->
                Log.d(
                    "DISCOVER|AKCDiscoverManager", "getServer over:" + response.error.code + ",thread:"
                            + Thread.currentThread().name
                )
                // On success the search key is linked to the server's enterprise id through
                // setTempServerInfo before the callback runs.
                if (response.error.code == -1) {
                    response.server?.let {
                        AccountManager2.getInstance().setTempServerInfo(searchKey, it.enterpriseId)
                    }
                } else {
                    // Example: a failed lookup with element 0 and forceUpdate true on the launcher
                    // screen retries once with policy 2 and skips the callback. The retry leaves
                    // forceUpdate false, so it cannot loop.
                    val ts = AKApplication.getTopActivity()
                    // 当用户处于登录页却没有通过根部区域查找自有区域时，尝试查找自己离线区域
                    if (ts != null && ts.javaClass.name == LAUNCHER_CLASS &&
                        !element.hasFlag(2) && forceUpdate) {
                        getServer(serverSearchKeyIn, 2, callback, randomDelay)
                        return@subscribe
                    }
                    // Ends a running login checkpoint and logs the error code and text with "ls"
                    // set to "0".
                    if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                        AKCCheckPoint.endCheckAction("CHECKPOINT_LOGIN")
                            ?.let { AKCCheckPoint.aliyunLog(it.info(mapOf("ls" to "0", "fr" to response.error.code.toString(),
                                    "tex" to response.error.description)),
                                    AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN.value) }
                    }
                }

                // Every response except 600002 reaches the callback, failures included.
                if (response.error.code != 600002) {
                    callback(response) // tls is valid
                }
            },
            { e ->
                Log.e("DISCOVER|AKCDiscoverManager", "getServer error is " + e.message)
                e.printStackTrace()
                // Any exception escaping the pipeline becomes code 0 with the unknown-exception
                // text, so callers still get a response.
                val error = DiscoverError(0, ResourceUtils.getString(BroadcastHelper.getResource(),
                        R.string.unkown_excp))
                val serverResponse =
                        DiscoverServerResponse(false, null, error)
                callback(serverResponse)
            }
        )
    }

    /**
     * EventBus delivers these on the main thread; it is registered only by getDiscoverNodes mode
     * 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(m: TextWrapper?) {
        Log.d("DISCOVER|AKCDiscoverManager", "NetChangeEvent:" + m?.text)
        if (isOnLine) {
            // Physical connectivity is checked before a 60-second background detection starts;
            // without connectivity nothing happens.
            if (m?.text == "cmr-action") {// network had been changed
                NetworkUtils.isNetWorkAvailableInPhysical().let {
                    available -> Log.d("DISCOVER|AKCDiscoverManager", "available:$available")
                    if (available) {
                        AKCDiscoverNode.detectBackground(60)
                    }
                }
            }
        }
        // Checked after the online test above, so the first "start-on-line" event does not also
        // count as a network change. Each such event schedules another delayed background
        // detection.
        if (m?.text == "start-on-line") {
            isOnLine = true
            // loadnodes background
            getDiscoverNodes(2).subscribe()
        }
    }

    /**
     * Same lookup as checkServer with policy 0 but hands back the full response. The main-thread
     * flag and randomDelay fill getServer's randomDelay and forceUpdate slots, in that order.
     */
    @SuppressLint("CheckResult")
    fun refreshServer(
        callback: (DiscoverServerResponse) -> Unit,
        randomDelay: Boolean = false
    ) {
        Log.d("DISCOVER|AKCDiscoverManager", "REFRESH SERVER--> randomDelay:$randomDelay")
        val serverId = AccountManager2.getInstance().serverId
        val mainThread = Thread.currentThread() == Looper.getMainLooper().thread
        val doIdParse = {
            getServer(serverId, 0, callback, mainThread, randomDelay)
        }
        doIdParse()
    }

    /**
     * Rediscovers the stored instance for the account serverId and returns its best non-cached
     * access server on success, or the discovery error.
     */
    fun updateServer(callback: (DiscoverServerResponse) -> Unit) {
        Log.d("DISCOVER|AKCDiscoverManager", "UPDATE SERVER--> IN")
        (Thread.currentThread() == Looper.getMainLooper().thread).let {
            val discoverServer = { instance: AKCDiscoverInstance ->
                instance.discoverServer().let {
                    r ->
                    callback(if (r.error.code == -1) instance.bestAccessServer(false) else r)
                }
            }
            // When no stored instance matches, the callback is never invoked.
            AKCDiscoverInstance.queryDiscoverInstanceBy(
                AccountManager2.getInstance().serverId
            )?.let {
                instance ->
                if (it) {
                    // From the main thread the discovery runs in doAsync, so the callback then
                    // runs on a background thread; otherwise it runs on the calling thread.
                    doAsync {
                        discoverServer(instance)
                    }
                } else discoverServer(instance)
            }
        }
    }

    // download and decrypt the id node list, then save it
    fun updateIDInfo(): Boolean {
        // Defaults to false, and stays false whenever any step below throws.
        var hadChanged = false
        try {
            val a = AKCAppConfiguration
            // The downloaded JSON must have "meta" with string kid, share and iv, and "data" with
            // a string idps; any other shape fails a cast and lands in the catch.
            @Suppress("UNCHECKED_CAST")
            val map = Gson().fromJson(String(HttpURLTools.getBytesFromHttpsUrl(a.ossFile(), 15000, null, null)
                    , Charsets.UTF_8), MutableMap::class.java) as MutableMap<String, Any>
            @Suppress("UNCHECKED_CAST")
            val metaMap = map["meta"] as MutableMap<String, Any>
            @Suppress("UNCHECKED_CAST")
            val dataMap = map["data"] as MutableMap<String, Any>
            // The four strings feed decrypBySecretShares; a null result fails the non-null
            // assertion and is caught below.
            val json = String(a.decrypBySecretShares(
                    metaMap["kid"] as String,
                    metaMap["share"] as String,
                    metaMap["iv"] as String,
                    dataMap["idps"] as String
            )!!, Charsets.UTF_8)
            Log.i("DISCOVER|AKCDiscoverManager", "updateIDInfo json :$json")

            val type = object : TypeToken<List<AKCDiscoverNode>>() {

            }.type
            Gson().fromJson<List<AKCDiscoverNode>>(json, type).let {
                // The return value is the negation of saveNodes' result for the parsed list.
                hadChanged = !AKCDiscoverNode.saveNodes(it.toMutableList())
                Log.i("DISCOVER|AKCDiscoverManager", "updateIDInfo hadChanged:$hadChanged")
            }
        } catch (t: Throwable) {
            // Download, parse, cast and decrypt failures are all logged here instead of thrown, so
            // getServer's error path can rely on a plain Boolean.
            AkeyChatUtils.logException(t)
        }
        return hadChanged
    }
}
