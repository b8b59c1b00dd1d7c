/*
 * Models one discovery node as read from node-list JSON. It probes the node, asks it to resolve a
 * server id into a discovery instance, and stores it in key-value storage with Gson. Instance
 * methods share mutable probe counters and a running-average score: detect and
 * queryDiscoverInstance update them and then call save, which writes the whole object under a
 * per-node key. The companion keeps a separate JSON list of node ids; loadNodesSync reads that
 * list and each node entry, falling back to a built-in list when nothing is cached.
 * detectBackground probes every loaded node on a staggered timer, reports the failed ones, and may
 * call updateNodesOnline to fetch a fresh list from the server.
 */
package ak.im.module

import ak.application.AKApplication
import ak.db.KV
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager2
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.AkeyChatUtils
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.os.Build
import android.text.TextUtils
import ak.im.net.AkApiFactory
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import app.network.DiscoverNodeResponse
import app.network.NodeData
import app.network.NetworkUtils
import ak.im.net.ApiObserver
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException
import ak.im.res.BroadcastHelper
import ak.im.R
import retrofit2.HttpException
import java.time.Instant
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers

/**
 * 此类里面主要是关于节点的检测
 */
class AKCDiscoverNode {

    /**
     * Identifier that forms the storage key suffix in save and clearNodesCache; the id-list
     * comparisons in both saveNodes overloads are built from it, and report sends it with each
     * record.
     */
    @field:SerializedName("nodeId")
    var id: String= ""
    /**
     * Host used in the https URLs built by detect and queryDiscoverInstance, and handed to
     * HttpURLTools.initIdNodeHosts on every save.
     */
    @field:SerializedName("nodeIp")
    var ip: String = ""
    @field:SerializedName("nodeLocation")
    var location: String = ""
    @field:SerializedName("nodeVendor")
    var vendor: String = ""

    var port: Map<String, Long> = mapOf("http" to 8336L, "https" to 8663L)
    @field:SerializedName("nodeParentId")
    var nodeParentId: String=""
    @field:SerializedName("nodeType")
    var nodeType: String=""
    @field:SerializedName("nodeName")
    var nodeName: String=""
    @field:SerializedName("nodeManageIp")
    var nodeManageIp: String=""
    @field:SerializedName("nodeManagePort")
    var nodeManagePort: String=""
    @field:SerializedName("nodeStatus")
    var nodeStatus: String=""
    @field:SerializedName("dataValid")
    var dataValid: String=""
    @field:SerializedName("creatTime")
    var creatTime: String=""
    @field:SerializedName("updateTime")
    var updateTime: String=""
    /**
     * Port pair the request URLs are built from through getServerNodePort and httpPort; the values
     * are strings and are parsed there.
     */
    @field:SerializedName("discoveryServerNodePort")
    var discoveryServerNodePort: DiscoverPort = DiscoverPort()

    /**
     * Probe attempts; detect raises it before the request is sent, so by the time
     * calculateTheDetectScoreByRule runs it already counts the current attempt.
     */
    var detectCount: Int = 0
    /**
     * Set back to 0 by a successful probe, so it counts consecutive failures; detectBackground
     * asks for a node-list refresh once any failed node reaches 5.
     */
    var detectFailedCount: Int = 0
    /**
     * Cumulative successes, never reset in this class; detectBackground probes nodes in ascending
     * order of this value.
     */
    var detectSuccessCount: Int = 0
    /**
     * Wall-clock milliseconds of the last successful probe, written only in the success branch of
     * detect.
     */
    var detectSuccessLastTime: Long = 0
    /**
     * Running mean of probe samples in milliseconds, with 5000 standing in for a failure. The
     * initial 300 only matters until the first scored sample: with detectCount 1 the formula gives
     * (300*0+x)/1 = x.
     */
    var detectScore = 300
    var detectSuccessType: String= ""

    /**
     * Folds one sample into detectScore as an integer running mean over detectCount samples, and
     * does nothing unless AKCAppConfiguration.changeToMainForBn() is true. Example: score 300,
     * detectCount 3, sample 120 gives (300*2+120)/3 = 240; a following failure with detectCount 4
     * gives (240*3+5000)/4 = 1430. detectCount is not raised here, so callers outside detect reuse
     * the current count.
     */
    fun calculateTheDetectScoreByRule(succTime: Int) {
        if (!AKCAppConfiguration.changeToMainForBn()) return

        // With a count of 0 the mean formula would divide by zero, so the sample becomes the score
        // outright.
        if (detectCount != 0) {
            detectScore = (detectScore * (detectCount - 1) + succTime) / detectCount
        } else {
            detectScore = succTime
        }
    }


    /**
     * Probes the node with one speed-test request and emits a single Boolean for it, updating
     * counters, score and the stored copy before emitting. need = false, the global skip flag, or
     * no physical network all return true without touching any counter or sending a request, so a
     * subscriber sees those cases the same as a real success.
     */
    fun detect(need: Boolean=true): Observable<Boolean> {
        if (!need) return Observable.just(true)

        if (AKApplication.skipNodeDetect) return Observable.just(true)
        if (!NetworkUtils.isNetWorkAvailableInPhysical())
            return Observable.just(true)

        // Counted before the request so the score mean below divides by a count that includes this
        // attempt.
        detectCount++
        val now = System.currentTimeMillis()

        // Always https, on the port httpPort resolves, which is the https entry of
        // discoveryServerNodePort.
        val dRetrofit = AkApiFactory("https://" + ip + ":" + httpPort(), false, false)

        val node = this
        // The request is sent only when the returned Observable is subscribed; detectCount was
        // already raised at the call, so a second subscription sends another request without
        // counting it again.
        return Observable.create<Boolean> { result ->
            dRetrofit
                .getAKAPI(5).speedTest()
                .subscribeOn(Schedulers.io())
                .subscribe(object : ApiObserver<retrofit2.Response<ResponseBody>>() {

                    // Only 200 and 204 count as success; any other status is handled as a failed
                    // probe.
                    override fun onNext(t: retrofit2.Response<ResponseBody>) {
                        if (204 != t.code() && 200 != t.code()) {
                            //fail
                            if (t.code() > 0)
                                // Failure type is 110000 plus the status, e.g. 503 reports 113503;
                                // a non-positive code falls back to 100002.
                                report(110000 + t.code())
                            else
                                report(100002)
                            node.detectFailedCount++
                            calculateTheDetectScoreByRule(5000)
                            Log.e(TAG, "lwxdetect fail ${node.id}")
                            // Stored before emitting, so anything that reloads nodes after seeing
                            // the result reads the updated counters.
                            node.save()

                            result.onNext(false)
                        } else {
                            //success
                            node.detectSuccessLastTime = System.currentTimeMillis()
                            // The sample is the elapsed time in milliseconds since detect was
                            // called, e.g. a reply after 180 ms feeds 180 into the mean.
                            calculateTheDetectScoreByRule((node.detectSuccessLastTime - now).toInt())

                            // Successes accumulate while the failure counter restarts at 0, which
                            // is what makes detectFailedCount a consecutive-failure count.
                            node.detectSuccessCount++
                            node.detectFailedCount = 0

                            Log.d(
                                TAG,
                                "${node.ip}:${node.httpPort()} lwxdetect success,detectScore:${node.detectScore},detectSuccessCount:${node.detectSuccessCount}"
                            )
                            node.save()
                            result.onNext(true)
                        }
                    }

                    // Errors raised by the call are counted and scored the same as a bad status,
                    // with a 5000 ms sample, but are reported only when the device has a physical
                    // network.
                    override fun onError(e: Throwable) {
                        Log.d(TAG, "lwxdetect onError ${node.ip}:${node.httpPort()}")

                        // 仅统计物理断网状态外的报错
                        if (NetworkUtils.isNetWorkAvailableInPhysical()) {
                            // Report codes, first match wins: 100002 for HttpException, 100006 for
                            // a certificate exception, 100007 for a certificate validity-date
                            // exception, 100008 for anything else.
                            if (e is HttpException) {
                                node.report(100002)
                            } else if (AkeyChatUtils.IsOrContainCertificateException(e)) {
                                node.report(100006)
                            } else if (AkeyChatUtils.IsCertificateDateValidException(e)) {
                                node.report(100007)
                            } else {
                                node.report(100008)
                            }
                        }

                        node.detectFailedCount++;
                        calculateTheDetectScoreByRule(5000)
                        node.save()

                        result.onNext(false)
                    }
                })
        }
    }

    /**
     * Resolves the port for this node's https URLs. Both maps built here carry an "https" key, so
     * the https value is the one returned; if discoveryServerNodePort holds non-numeric text such
     * as "", toLong throws and the fallback map yields 8663.
     */
    fun httpPort():Long{
        var portMap:Map<String,Long>
        try {
            portMap = getServerNodePort()
        }catch (e:Throwable){
            portMap = mapOf("http" to 8336L, "https" to 8663L)
            e.printStackTrace()
        }
        return if (portMap.containsKey("https")){
            portMap["https"] as Long
        }else{
            portMap["http"] as Long
        }
    }

    /**
     * Parses both port strings with toLong, which throws NumberFormatException on empty or
     * non-numeric text; httpPort catches that.
     */
    fun getServerNodePort():Map<String, Long>{
        return mapOf(
            "http" to discoveryServerNodePort.http.toLong(),
            "https" to discoveryServerNodePort.https.toLong()
        )
    }

    /**
     * Asks this node to resolve searchKey into a discovery instance, merges the answer into the
     * cached instance for that key, rescores its server entries and saves it. The request runs
     * synchronously through call.execute(). Every outcome is encoded in the returned response:
     * status starts at 1 and may gain flags 2 and 4, and error starts at code -1 and is
     * overwritten on each failure path; Exceptions do not escape. If apiCall returns null, the
     * initial response is returned unchanged.
     */
    fun queryDiscoverInstance(policys: Int, searchKey: String): AKCDiscoverGlobal.DiscoverInstanceResponse {
        Log.i(
            TAG,
            "discover server $searchKey in node $ip,in${Thread.currentThread().name}"
        )


        // Login checkpoint timing: the "idp" action spans from here to the response, and is
        // recorded only while a login check is active.
        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
            AKCCheckPoint.actionPointStart("CHECKPOINT_LOGIN", "idp")
        }
        val ret: AKCDiscoverGlobal.DiscoverInstanceResponse = AKCDiscoverGlobal.DiscoverInstanceResponse(1,null,AKCDiscoverGlobal.DiscoverError(-1, ""))
        try {
            val params = hashMapOf<String, String>()
            params["serverId"] = searchKey
            params["product"] = "boxtalk";
            params["deviceType"] = "android";
            params["deviceId"] = AccountManager2.getInstance().getmLoginCfg().uuid
            params["ver"] = AccountManager2.getInstance().version
            val call = AKCDiscoverGlobal.apiCall("https://$ip:${httpPort()}", "/discovery", 0, "GET", params, false, 5L)
            if (call != null) {
                Log.d(TAG, "discover instance will execute")
                val response = call.execute()
                Log.d(TAG, "discover instance executed." + response.code())
                if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                    AKCCheckPoint.actionPointEnd(
                        "CHECKPOINT_LOGIN","idp"
                    )
                }
                // Only status 200 reads the body; any other status counts as a node failure in the
                // else branch below.
                if (response.code() == 200) {
                    // Header fallbacks: x-ak-geo defaults to "CN" and x-ak-ip to an empty string.
                    val location = response.header("x-ak-geo", "CN")
                    val deviceIp = response.header("x-ak-ip", "")
                    // A missing body or a body that is not a JSON object makes parsing throw,
                    // which ends in the catch block below.
                    val json: JsonObject = JsonParser.parseString(response.body()?.string())
                        .getAsJsonObject()
                    Log.e("返回数据",json.toString())
                    // The body must carry both return_code and description; otherwise the result
                    // is error 300003.
                    if (json.has("return_code") && json.has("description")){
                        val returnCode = json["return_code"].asInt
                        // Success needs return_code 0 and a return_ob object; return_code 0
                        // without return_ob is reported as 300002 below.
                        if ( returnCode == 0 && json.has("return_ob")) {
                            val innerJson = json["return_ob"].asJsonObject
                            Log.d(TAG, "discover instance success will load")
                            var loc = ""
                            // Location comes from the X-AK-Loc header, defaulting to "CN" when
                            // absent or empty; it is kept separate from the geo header read above.
                            loc = if (!TextUtils.isEmpty(response.headers()["X-AK-Loc"])) {
                                response.headers()["X-AK-Loc"]!!
                            } else {
                                "CN"
                            }
                            Log.d(TAG, "discover instance loc:${loc}")
                            innerJson.addProperty("location", loc)
                            innerJson.addProperty("geo", location)
                            // load receives an explicit overload = false when the server omits the
                            // field.
                            if (!innerJson.has("overload"))
                                innerJson.addProperty("overload", false)
                            // The cached instance for this searchKey is updated in place; the
                            // lambda builds a fresh one carrying searchKey, and the result is
                            // asserted non-null.
                            val discoverInstanceOld: AKCDiscoverInstance = AKCDiscoverGlobal.getDiscoverInstance(
                                AKCDiscoverGlobal.DISCOVERINSTANCE_CACHE_PERFIX + searchKey
                            ) {
                                val discoverInstance = AKCDiscoverInstance()
                                discoverInstance.searchKey = searchKey
                                discoverInstance
                            }!!

                            // Scored with policy 1 before load, so the best entry picked here
                            // reflects the instance as it was; that entry is kept for comparison
                            // after the reload.
                            discoverInstanceOld.scoreServerNetInfo(1);
                            var bestAccessServerNetInfo: ServerNetInfo? = null
                            if (discoverInstanceOld.getBestAccessServerNetInfo() != -1) {
                                bestAccessServerNetInfo =
                                    discoverInstanceOld.server_net_info[discoverInstanceOld.getBestAccessServerNetInfo()]
                            }

                            // The responding node id and the device address reported by the server
                            // travel inside the instance data.
                            innerJson.addProperty("nodeId", id)
                            innerJson.addProperty("deviceIp", deviceIp);

                            discoverInstanceOld.load(innerJson)
                            // first marks the instance as changed and second is the local copy
                            // logged beside it, whose entries supply old scores below.
                            val pair = discoverInstanceOld.isChange()
                            discoverInstanceOld.needRestartZt()
                            if (pair.first) {
                                Log.e(
                                    TAG,
                                    "instance changed,current:$discoverInstanceOld,local:${pair.second}"
                                )
                            }
                            // Entries are matched to the local copy by node_id; new entries with
                            // no match keep whatever load gave them.
                            if (pair.second != null) {
                                for (i: Int in 0 until discoverInstanceOld.server_net_info.size) {
                                    var serverNetInfoOld: ServerNetInfo? = null
                                    for (s: ServerNetInfo in pair.second!!.server_net_info) {
                                        if (s.node_id == discoverInstanceOld.server_net_info[i].node_id) {
                                            serverNetInfoOld = s
                                            break
                                        }
                                    }
                                    if (serverNetInfoOld != null) {
                                        // Scores are carried over first and may then be cleared: a
                                        // changed ip, discovery_port or detect_port always resets
                                        // the entry.
                                        discoverInstanceOld.server_net_info[i].copyScores(serverNetInfoOld);
                                        if ((discoverInstanceOld.server_net_info[i].ip()
                                                .equals(serverNetInfoOld.ip())
                                                        &&
                                                        discoverInstanceOld.server_net_info[i].discovery_port == serverNetInfoOld.discovery_port
                                                        &&
                                                (discoverInstanceOld.server_net_info[i].detect_port == serverNetInfoOld.detect_port))
                                        ) {
                                            // Epoch seconds on either API level, so reset_duration
                                            // is compared in seconds.
                                            val currentTimeSeconds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    Instant.now().epochSecond
                                                } else {
                                                    System.currentTimeMillis() / 1000
                                                }
                                            // With the address unchanged, the entry is reset only
                                            // while its reset_duration lies ahead of now, e.g.
                                            // reset_duration 1000 against now 900 resets, and
                                            // against now 1100 keeps the copied scores.
                                            if (discoverInstanceOld.server_net_info[i].reset_duration > currentTimeSeconds) {
                                                discoverInstanceOld.server_net_info[i].reSet(searchKey)
                                            }
                                        } else {
                                            discoverInstanceOld.server_net_info[i].reSet(searchKey)
                                        }
                                        // Policy flag 8 resets every matched entry regardless of
                                        // the checks above.
                                        if (policys.hasFlag(8))
                                            discoverInstanceOld.server_net_info[i].reSet(searchKey)
                                    }
                                }
                            }
                            //重新评分选出接入地址
                            if (bestAccessServerNetInfo != null) {
                                // Flag 4 is added when the entry that was best before the reload
                                // is still present by node_id and equal to it. This runs before
                                // the rescoring below, so it does not tell whether that entry wins
                                // again.
                                var bestAccessServerNetInfoNew: ServerNetInfo? = null;
                                for (s: ServerNetInfo in discoverInstanceOld.server_net_info) {
                                    if (s.node_id == bestAccessServerNetInfo!!.node_id) {
                                        bestAccessServerNetInfoNew = s
                                        break
                                    }
                                }
                                if (bestAccessServerNetInfoNew != null && bestAccessServerNetInfoNew == bestAccessServerNetInfo) {
                                    ret.status = ret.status.addFlag(4);
                                }
                            }
                            // Flag 2 reports that isChange saw a change.
                            if (pair.first) {
                                ret.status = ret.status.addFlag(2);
                            }
                            // Rescoring policy: base 2 with 16 added when the caller's policys has
                            // flag 4, otherwise with 8 added.
                            var policyTemp = 2;
                            if (policys.hasFlag(4)) {
                                policyTemp = policyTemp.addFlag(16);
                            } else {
                                policyTemp = policyTemp.addFlag(8);
                            }
                            if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                                AKCCheckPoint.actionPointStart("CHECKPOINT_LOGIN","as")
                            }
                            // The "as" checkpoint brackets the rescoring and the choice of the
                            // best access entry.
                            discoverInstanceOld.scoreServerNetInfo(policyTemp);
                            discoverInstanceOld.configBestAccessServerNetInfo();
                            if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                                AKCCheckPoint.actionPointEnd("CHECKPOINT_LOGIN","as")
                            }
                            // An offline box sets error 600000, but the instance is still saved
                            // and returned, so callers must check the error as well as the
                            // instance.
                            if (!(discoverInstanceOld.isBoxOnline())) {
                                ret.error.code = 600000;
                                ret.error.description = ResourceUtils.getString(
                                    BroadcastHelper.getResource(), R.string.boxtalk_scan_failed_hint,
                                    searchKey
                                )
                            }
                            discoverInstanceOld.save()
                            ret.instance = discoverInstanceOld
                        }else{
                            // A refusal by the server counts as a 5000 ms sample against this
                            // node, though detectFailedCount is left alone here.
                            calculateTheDetectScoreByRule(5000)
                            save()
                            // The code is the server's return_code, or 300002 when it was 0 but
                            // return_ob was missing.
                            ret.error.code =  if (returnCode == 0) {  300002 } else { returnCode }
                            // Local text is looked up under 1000000 plus the code, e.g. 42 looks
                            // up 1000042; when none exists, the server's description is used.
                            var errDesc : String? = AkeyChatUtils.getLocalErrorByReturnCode(1000*1000+returnCode,null)
                            ret.error.description = errDesc?:json["description"].asString
                        }
                    }else{
                        ret.error.code = 300003
                        ret.error.description = ResourceUtils.getString(
                            BroadcastHelper.getResource(), R.string.login_failed_hint_5
                        )
                    }
                } else {
                    Log.e(TAG, "discover instance err " + response.code())
                    // A non-200 reply counts as a failed probe, unlike the refusal branch above,
                    // and the response is closed because its body is never read.
                    detectFailedCount++
                    calculateTheDetectScoreByRule(5000)
                    save()
                    ret.error.code = 300001;
                    ret.error.description = ResourceUtils.getString(
                        BroadcastHelper.getResource(), R.string.login_failed_hint_20,
                        response.code().toString()
                    )
                    // The raw status is kept alongside the 300001 code so callers can tell
                    // statuses apart.
                    ret.error.httpStatusCode  = response.code()
                    response.close()
                }

            }
        } catch (e: Exception) {
            // Any exception from the request or from parsing lands here with the generic 300007,
            // which is then narrowed. No physical network gives 600001 and certificate problems
            // give 300005. An expired certificate, or a stream reset with PROTOCOL_ERROR while the
            // mTLS check reports expiry, gives 300006.
            e.printStackTrace()
            Log.e(TAG, "discover server err " + e.message)
            //判断当前是无网状态，还是请求失败
            ret.error.code = 300007;
            ret.error.description = ResourceUtils.getString(
                BroadcastHelper.getResource(), R.string.Login_failed_hint_23
            )

            // No physical network takes precedence, since the certificate checks are consulted
            // only when a physical network exists.
            if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
                ret.error.code = 600001;
                ret.error.description = ResourceUtils.getString(
                    BroadcastHelper.getResource(), R.string.login_failed_hint_8
                )
            } else {

                if (AkeyChatUtils.IsOrContainCertificateException(e)) {
                    ret.error.code = 300005;
                    // The certificate message differs for id lookups and for other search keys, as
                    // decided by isID.
                    if (searchKey.isID()) {
                        ret.error.description = ResourceUtils.getString(
                            BroadcastHelper.getResource(), R.string.certificate_failed
                        )
                    } else {
                        ret.error.description = ResourceUtils.getString(
                            BroadcastHelper.getResource(), R.string.certificate_failed_search
                        )
                    }
                } else if (AkeyChatUtils.IsCertificateDateValidException(e)
                    || (e is StreamResetException
                            && e.errorCode == ErrorCode.PROTOCOL_ERROR
                            && AKCAppConfiguration.mtlsIsExpires())
                ) {
                    ret.error.code = 300006;
                    ret.error.description = ResourceUtils.getString(
                        BroadcastHelper.getResource(), R.string.local_certificate_failed
                    )
                }
            }
        }

        return ret;
    }

    /**
     * Sends one log record with this node's id, current detectScore, current location and the type
     * code to the node-parse topic. Any failure is logged and swallowed, so reporting never
     * interrupts a probe.
     */
    fun report(type: Int) {
        try {
            AKCCheckPoint.aliyunLog(
                mapOf(
                    "id" to this.id,
                    "s" to this.detectScore.toString(),
                    "l" to AKCDiscoverInstance.getCurrentLocation().toString(),
                    "t" to type.toString()

                ), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
            )
        } catch (e: Throwable) {
            Log.i(TAG, "report " + type + " failed,e is " + e.message)
        }
    }

    /**
     * Writes the whole node, probe counters included, as Gson JSON under NODE_CACHE_PERFIX plus
     * id, after passing the ip to HttpURLTools.initIdNodeHosts. It does not touch the id list, so
     * loadNodesSync finds a node only if its id is also in that list.
     */
    fun save() {
        HttpURLTools.initIdNodeHosts(ip)
        KV().putString(

            AKCDiscoverGlobal.NODE_CACHE_PERFIX + this.id, Gson().toJson(this)
        )
    }


    /**
     * This is the text the node-list log in loadNodesSync prints; ports and vendor are left out.
     */
    override fun toString(): String {
        return "AKCDiscoverNode(location=$location, id=$id, ip=$ip, detectScore=$detectScore, detectSuccessCount=$detectSuccessCount, detectSuccessLastTime=$detectSuccessLastTime, detectCount=$detectCount, detectFailedCount=$detectFailedCount, nodeName=$nodeName, nodeType=$nodeType)"
    }

    companion object {
        const val TAG = "DISCOVER|AKCDiscoverNode"

        const val INDEBUG = false

        /**
         * Built-in node list returned by defaultNode when changeToMainForBn() is true.
         */
        private const val DEFAULT_NODES_JSON_CN = """[{
	"nodeId": "1466332767924150273",
	"nodeParentId": "0",
	"nodeType": "loadBalance",
	"nodeName": "香港CLB",
	"nodeIp": "203.0.113.1",
	"nodePort": "8336/8663",
	"nodeManageIp": "",
	"nodeManagePort": "",
	"nodeLocation": "APAC",
	"nodeVendor": "aliyun",
	"nodeStatus": "",
	"dataValid": 1,
	"createTime": "2021-12-02 17:05:49",
	"updateTime": "2021-12-02 17:05:49",
	"discoveryServerNodePort": {
		"http": "8336",
		"https": "8663"
	},
	"nodeParentName": null
},{
	"nodeId": "1466333754919378946",
	"nodeParentId": "0",
	"nodeType": "loadBalance",
	"nodeName": "华东CLB",
	"nodeIp": "203.0.113.2",
	"nodePort": "8336/8663",
	"nodeManageIp": "",
	"nodeManagePort": "",
	"nodeLocation": "CN",
	"nodeVendor": "aliyun",
	"nodeStatus": "",
	"dataValid": 1,
	"createTime": "2021-12-02 17:09:44",
	"updateTime": "2021-12-02 17:09:44",
	"discoveryServerNodePort": {
		"http": "8336",
		"https": "8663"
	},
	"nodeParentName": null
},{
	"nodeId": "1466333852801851394",
	"nodeParentId": "0",
	"nodeType": "loadBalance",
	"nodeName": "华北CLB",
	"nodeIp": "203.0.113.3",
	"nodePort": "8336/8663",
	"nodeManageIp": "",
	"nodeManagePort": "",
	"nodeLocation": "CN",
	"nodeVendor": "aliyun",
	"nodeStatus": "",
	"dataValid": 1,
	"createTime": "2021-12-02 17:10:08",
	"updateTime": "2021-12-02 17:10:08",
	"discoveryServerNodePort": {
		"http": "8336",
		"https": "8663"
	},
	"nodeParentName": null
},{
	"nodeId": "1466334005306744834",
	"nodeParentId": "0",
	"nodeType": "loadBalance",
	"nodeName": "华南CLB",
	"nodeIp": "203.0.113.4",
	"nodePort": "8336/8663",
	"nodeManageIp": "",
	"nodeManagePort": "",
	"nodeLocation": "CN",
	"nodeVendor": "aliyun",
	"nodeStatus": "",
	"dataValid": 1,
	"createTime": "2021-12-02 17:10:44",
	"updateTime": "2021-12-02 17:10:44",
	"discoveryServerNodePort": {
		"http": "8336",
		"https": "8663"
	},
	"nodeParentName": null
},{
	"nodeId": "1466334065750859778",
	"nodeParentId": "0",
	"nodeType": "loadBalance",
	"nodeName": "新加坡CLB",
	"nodeIp": "203.0.113.5",
	"nodePort": "8336/8663",
	"nodeManageIp": "",
	"nodeManagePort": "",
	"nodeLocation": "APAC",
	"nodeVendor": "aliyun",
	"nodeStatus": "",
	"dataValid": 1,
	"createTime": "2021-12-02 17:10:59",
	"updateTime": "2021-12-02 17:10:59",
	"discoveryServerNodePort": {
		"http": "8336",
		"https": "8663"
	},
	"nodeParentName": null
},{
            "nodeId": "1788108077327896577",
            "nodeParentId": "0",
            "nodeType": "loadBalance",
            "nodeName": "北美节点-1",
            "nodeIp": "203.0.113.6",
            "nodePort": "8336/8663",
            "nodeManageIp": "",
            "nodeManagePort": "",
            "nodeLocation": "NA",
            "nodeVendor": "aliyun",
            "nodeStatus": "",
            "dataValid": 1,
            "createTime": "2024-05-08 15:26:01",
            "updateTime": "2024-05-08 15:26:01",
            "discoveryServerNodePort": {
                "http": "8336",
                "https": "8663"
            },
            "nodeParentName": null
        },{
	"nodeId": "1466334378952122370",
	"nodeParentId": "0",
	"nodeType": "loadBalance",
	"nodeName": "迪拜CLB",
	"nodeIp": "203.0.113.7",
	"nodePort": "8336/8663",
	"nodeManageIp": "",
	"nodeManagePort": "",
	"nodeLocation": "MENA",
	"nodeVendor": "aliyun",
	"nodeStatus": "",
	"dataValid": 1,
	"createTime": "2021-12-02 17:12:13",
	"updateTime": "2021-12-02 17:12:13",
	"discoveryServerNodePort": {
		"http": "8336",
		"https": "8663"
	},
	"nodeParentName": null
}]"""


        /**
         * Built-in list returned by defaultNode for any other configuration.
         */
        private const val DEFAULT_NODES_JSON_OTHER = """[{"nodeId": 1440871486259769300,"nodeParentId": 0,"nodeType": "loadBalance","nodeName": "负载均衡1","nodeIp": discovery.node.example,"nodePort": "8000/8443","nodeManageIp": "string","nodeManagePort": "string","nodeLocation": "CN","nodeVendor": "aliyun","nodeStatus": "normal","dataValid": 1,"creatTime": "2021-09-23T10:51:46.785","updateTime": "2021-09-23T10:51:46.785","discoveryServerNodePort": {"http":33150,"https":33150}}]"""

        fun defaultNode(): String {
            return if (!AKCAppConfiguration.changeToMainForBn()) {
                DEFAULT_NODES_JSON_OTHER
            } else
                DEFAULT_NODES_JSON_CN
        }

        private fun init(json: String): AKCDiscoverNode {
            return Gson().fromJson(json, AKCDiscoverNode::class.java)
        }

        /**
         * Removes the id list first and then each node entry it named; afterwards loadNodesSync
         * finds no ids and rebuilds from defaultNode.
         */
        fun clearNodesCache() {
            val idsJson = KV().getString(
                AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, ""
            )
            val idsTemp: List<String> = if (!TextUtils.isEmpty(idsJson)) {
                Gson().fromJson(idsJson, List::class.java) as List<String>
            } else {
                listOf()
            }
            KV().remove(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY)
            idsTemp.forEach {
                KV().remove(AKCDiscoverGlobal.NODE_CACHE_PERFIX + it)
            }
        }

        /**
         * Probes every loaded node in the background, staggered by delay seconds; once all have
         * answered, it uploads the failed ones and may refresh the node list. updateNodes,
         * offlineNodes and finishedNodes are shared by the per-node callbacks, which run on io
         * threads, so each callback touches them only inside synchronized(offlineNodes).
         */
        @SuppressLint("CheckResult")
        fun detectBackground(delay: Int, isLogined: Boolean = false) {
            var updateNodes = false
            val offlineNodes: MutableList<NodeData> = mutableListOf()
            var finishedNodes = 0
            loadNodes()
                .subscribeOn(Schedulers.io())
                .map {
                    // Nodes with the fewest successes are probed first; with delay 3 and four
                    // nodes, the probes start at 0, 3, 6 and 9 seconds.
                    val sortedList = it.sortedBy { it.detectSuccessCount }
                    var index = 0
                    for (node in sortedList) {
                        Observable.timer(
                            (index * delay).toLong(), TimeUnit.SECONDS,
                            Schedulers.io()
                        )
                            .subscribe {
                                Log.d(TAG, "detectBackground:" + node.id + "，IN THREAD:" + Thread.currentThread().name)
                                // When changeToMainForBn() is false, detect gets need = false and
                                // every node reports true at once without a request.
                                node.detect(AKCAppConfiguration.changeToMainForBn())
                                    .subscribe({ synchronized(offlineNodes) {
                                        if (!it) {
                                            // A refresh is wanted once any failed node has 5 or
                                            // more consecutive failures; once set, the flag stays
                                            // set for this run.
                                            if (!updateNodes) {
                                                updateNodes = node.detectFailedCount >= 5
                                            }
                                            offlineNodes.add(NodeData(node.id, node.detectScore))
                                        }
                                        // The last node to answer, counted across both handlers,
                                        // triggers the upload of the failed-node list under the
                                        // enterprise id, or under the server id when there is no
                                        // server.
                                        if (++finishedNodes == sortedList.size) {
                                            AKCDiscoverManager.upLoadDiscoverError(
                                                if (AccountManager2.getInstance().server != null) AccountManager2.getInstance().server.enterpriseId else AccountManager2.getInstance().serverId,
                                                "detect",
                                                offlineNodes
                                            )
                                            offlineNodes.clear()

                                            // The refresh needs a physical network, a logged-in
                                            // caller and at least one node past the failure
                                            // threshold.
                                            if (NetworkUtils.isNetWorkAvailableInPhysical() && isLogined && updateNodes)
                                                updateNodesOnline()
                                        }
                                    } }, { synchronized(offlineNodes) {
                                        // The error handler treats the node like a false result,
                                        // with the same steps in a slightly different order.
                                        offlineNodes.add(
                                            NodeData(
                                                node.id,
                                                node.detectScore
                                            )
                                        )

                                        if (!updateNodes) {
                                            updateNodes = node.detectFailedCount >= 5
                                        }

                                        if (++finishedNodes == sortedList.size) {
                                            AKCDiscoverManager.upLoadDiscoverError(
                                                if (AccountManager2.getInstance().server != null) AccountManager2.getInstance().server.enterpriseId else AccountManager2.getInstance().serverId,
                                                "detect",
                                                offlineNodes
                                            )
                                            offlineNodes.clear()
                                            if (NetworkUtils.isNetWorkAvailableInPhysical() && isLogined && updateNodes)
                                                updateNodesOnline()
                                        }
                                    } })
                            }
                        index++
                    }
                }
                .subscribe()
        }

        /**
         * Wraps loadNodesSync so the cache read runs on whatever scheduler the subscriber picks;
         * it emits the list once.
         */
        fun loadNodes(): Observable<MutableList<AKCDiscoverNode>> {
            return Observable.create<MutableList<AKCDiscoverNode>> {
                Log.d(TAG, "loadNotes IN: " + Thread.currentThread().name)
                it.onNext(loadNodesSync())
            }
        }

        /**
         * Rebuilds the node list from the cached id list and the per-node entries, skipping ids
         * whose entry is missing or empty. With no ids, or when no entry loads, it parses
         * defaultNode() through the string saveNodes overload, which also rewrites the id list.
         */
        fun loadNodesSync(): MutableList<AKCDiscoverNode> {
            val idsJson = KV().getString(
                AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, ""
            )
            val idsTemp: List<String> = if (!TextUtils.isEmpty(idsJson)) {
                Gson().fromJson(idsJson, List::class.java) as List<String>
            } else {
                listOf()
            }
            val ret = mutableListOf<AKCDiscoverNode>()
            if (idsTemp.isEmpty()) {
                Log.d(TAG, "init nodes use def config")
                saveNodes(defaultNode(), ret)
            } else {
                Log.d(TAG, "init nodes use cache")
                idsTemp.forEach {
                    val nodeJson = KV().getString(AKCDiscoverGlobal.NODE_CACHE_PERFIX + it, "")
                    if (!TextUtils.isEmpty(nodeJson)) {

                        val node = Gson().fromJson<AKCDiscoverNode>(nodeJson, AKCDiscoverNode::class.java)
                        if (node != null) {
                            ret.add(node)
                        }
                    }
                }
                // Ids were cached but none of their entries loaded, e.g. when only the id list was
                // written earlier, so the defaults are parsed again.
                if (ret.isEmpty()) {
                    saveNodes(defaultNode(), ret)
                }
            }
            Log.d(TAG, "nodes size is " + ret.size + ",nodes:" + ret)
            return ret
        }

        /**
         * 返回新旧 nodes ids 是否一致
         */
        fun saveNodes(nodejsons: String, nodes: MutableList<AKCDiscoverNode>): Boolean {
            // Appends the parsed nodes to the caller's list, then stores the ids of that whole
            // list, not just the parsed ones; per-node entries are not written here.
            val parsedNodes: MutableList<AKCDiscoverNode> = Gson().fromJson<MutableList<AKCDiscoverNode>>(
                nodejsons,
                object :
                    TypeToken<MutableList<AKCDiscoverNode>>() {}.type
            )
            nodes.addAll(parsedNodes)
            val nodesIdsOLd: String = KV().getString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, "")
            val nodesIdsNew: String =
                Gson().toJson(nodes.map { it.id })
            KV().putString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, nodesIdsNew)
            // The id lists are compared as JSON text, so the same ids in another order count as
            // different, e.g. ["a","b"] versus ["b","a"].
            return nodesIdsOLd == nodesIdsNew
        }

        /**
         * Replaces the first default node's host with ip and stores the list through
         * saveNodes(list). Text after the first colon becomes both port strings, e.g. "host:9443"
         * sets ip to "host" and http and https to "9443"; without a colon the ports stay as
         * defaultNode gave them.
         */
        fun saveTestDiscoveryNodeIpForBnet(ip: String) {
            var nodes = Gson().fromJson<MutableList<AKCDiscoverNode>>(
                defaultNode(),
                object :
                    TypeToken<MutableList<AKCDiscoverNode>>() {}.type
            )
            // Index 0 is read directly, so the default list must hold at least one node.
            Log.i(TAG, "nodes ip is " + nodes[0].ip)
            if (ip.contains(":")) {
                val virArry = ip.split(":")
                nodes[0].ip = virArry[0]
                nodes[0].discoveryServerNodePort.http = virArry[1]
                nodes[0].discoveryServerNodePort.https = virArry[1]
            } else {
                nodes[0].ip = ip
            }
            saveNodes(nodes);
        }



        /**
         * 只更新缓存,不做其余判断
         */
        fun updateNodesOnline(
            nextF: () -> Unit = {
                Log.debug(TAG, "updateNodesOnline default next")
            },
            errorF: (Throwable) -> Unit = {
                Log.debug(TAG, "updateNodesOnline default error")
            }
        ) {
            // Test ids skip the refresh entirely, and neither nextF nor errorF is called.
            if (AccountManager2.getInstance().isTestId) {
                return
            }
            // The request body asks for top-level load-balance nodes: nodeParentId 0 and nodeType
            // loadBalance.
            val body = JsonObject();
            body.addProperty("nodeParentId", 0)
            body.addProperty("nodeType", "loadBalance")
            val requestPayload = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), body.toString()
            )
            AkApiFactory("https://" + AccountManager2.getInstance().getOssCenterHost() + "/", false,false)
                .getAKAPI(10).updateNodes(requestPayload)
                .subscribe(object :
                    ApiObserver<DiscoverNodeResponse>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        e.printStackTrace()
                        Log.i(TAG, "updateNodesOnline error is " + e.message)
                        // If changeNewOssCenterHost() returns true, the same request is retried
                        // against the new center host with the same callbacks, and this attempt
                        // ends without calling errorF; this repeats for as long as that call keeps
                        // returning true.
                        if (NetworkUtils.isNetWorkAvailableInPhysical() && AccountManager2.getInstance()
                                .changeNewOssCenterHost()
                        ) {
                            Log.debug(TAG, "do again")
                            updateNodesOnline(nextF, errorF)
                            return
                        }
                        Log.debug(TAG, "do errorF")
                        //server 返回异常,没有返回nodes数据
                        var err = AKCDiscoverGlobal.DiscoverError(
                            200007,
                            ResourceUtils.getString(
                                BroadcastHelper.getResource(), R.string.login_failed_hint_17
                            )
                        )
                        // Error mapping, first match wins: no physical network 600001,
                        // HttpException 210000, certificate 200005, certificate date 200006,
                        // otherwise the default 200007. Every case except no network also sends a
                        // log record.
                        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
                            err.code = 600001
                            err.description = ResourceUtils.getString(
                                BroadcastHelper.getResource(), R.string.login_failed_hint_8
                            )
                        } else if (e is HttpException) {
                            err.code = 210000
                            err.description = ResourceUtils.getString(
                                BroadcastHelper.getResource(), R.string.login_failed_hint_20,
                                e.code().toString()
                            )
                            AKCCheckPoint.aliyunLog(
                                mapOf(
                                    "l" to AKCDiscoverInstance.getCurrentLocation().toString(),
                                    "t" to "200002",
                                ),
                                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                            )//节点服务端错误
                        } else if (AkeyChatUtils.IsOrContainCertificateException(e)) {
                            err.code = 200005
                            err.description = ResourceUtils.getString(
                                BroadcastHelper.getResource(), R.string.certificate_failed_node
                            )
                            AKCCheckPoint.aliyunLog(
                                mapOf(
                                    "l" to AKCDiscoverInstance.getCurrentLocation().toString(),
                                    "t" to "200005"
                                ),
                                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                            )//证书错误
                        } else if (AkeyChatUtils.IsCertificateDateValidException(e)) {
                            err.code = 200006
                            err.description = ResourceUtils.getString(
                                BroadcastHelper.getResource(), R.string.local_certificate_failed
                            )
                            AKCCheckPoint.aliyunLog(
                                mapOf(
                                    "l" to AKCDiscoverInstance.getCurrentLocation().toString(),
                                    "t" to "200006"
                                ),
                                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                            )//证书过期
                        } else {
                            AKCCheckPoint.aliyunLog(
                                mapOf(
                                    "l" to AKCDiscoverInstance.getCurrentLocation().toString(),
                                    "t" to "200007"
                                ),
                                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                            )
                        }
                        errorF(
                            AKCDiscoverGlobal.DiscoverGlobalException(
                                err
                            )
                        )
                    }

                    override fun onNext(t: DiscoverNodeResponse) {
                        // Success needs code 200 and a non-empty data list, which is stored
                        // through saveNodes(list) before nextF runs; a mismatch between old and
                        // new ids is only logged.
                        if (t.code == 200 && t.data.size > 0) {
                            val nodesRet = AKCDiscoverNode.saveNodes(t.data)
                            Log.i(TAG, "updateNodesOnline need retry is ${!nodesRet}")
                            nextF()
                        } else {
                            // Failure keeps the server message under 200002; code 500 swaps in a
                            // local text, and an empty message or a 200 with no data becomes
                            // 200004.
                            var err = AKCDiscoverGlobal.DiscoverError(200002, t.message)
                            if (t.code == 500) {
                                err.description = ResourceUtils.getString(
                                    BroadcastHelper.getResource(), R.string.login_failed_hint_18
                                )
                            } else if (t.message.isNullOrEmpty() || t.code == 200) {
                                err.code = 200004
                                err.description = ResourceUtils.getString(
                                    BroadcastHelper.getResource(), R.string.login_failed_hint_4
                                )
                            }
                            // The log type is 210000 plus a positive code, e.g. 500 logs 210500;
                            // otherwise it is 200002.
                            if (t.code > 0)
                                AKCCheckPoint.aliyunLog(
                                    mapOf(
                                        "l" to AKCDiscoverInstance.getCurrentLocation().toString(),
                                        "t" to (210000 + t.code).toString()
                                    ),
                                    AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                                )//服务器异常http返回
                            else
                                AKCCheckPoint.aliyunLog(
                                    mapOf(
                                        "l" to AKCDiscoverInstance.getCurrentLocation().toString(),
                                        "t" to "200002"
                                    ),
                                    AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
                                )
                            errorF(
                                AKCDiscoverGlobal.DiscoverGlobalException(
                                    err
                                )
                            )
                        }
                        // Runs for every onNext, success or not, but never from onError.
                        AccountManager2.getInstance().saveNewOssCenterHost()
                    }
                })
        }

        /**
         * 存储各 node,返回新旧 nodes ids 是否一致
         */
        fun saveNodes(list: MutableList<AKCDiscoverNode>): Boolean {
            // The old id list is read before anything is written, so the returned equality
            // compares against the previous state; each node is saved in full, then the id list is
            // replaced.
            val nodesIdsOLd: String = KV().getString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, "")
            val nodesIdsNew: String =
                Gson().toJson(list.map { it.id })
            Log.i("nodesdate", "odl is :${nodesIdsOLd}")
            Log.i("nodesdate", "new is :${nodesIdsNew}")

            list.forEach {
                it.save()
            }
            KV().putString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, nodesIdsNew)
            return nodesIdsOLd == nodesIdsNew
        }
    }

    /**
     * Port pair held as strings; Gson also fills them from JSON numbers, and getServerNodePort
     * parses them with toLong.
     */
    class DiscoverPort {
        var http: String = ""
        var https: String = ""
    }

}
