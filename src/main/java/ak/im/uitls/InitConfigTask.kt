/*
 * Loads the app's remote configuration into AKCAppConfiguration.config on a background Anko async
 * context, then applies language resource patches. The config is first seeded from the JSON cached
 * in the key-value store, replaced by the freshly downloaded JSON when that is non-empty, and
 * written back to the cache. After that the task starts the net-check file download and hands the
 * country list to AccountManager2. It then polls for up to 30 seconds to claim the canDealLan
 * flag, which serves as a lock between runs, and only the run that claims it applies language
 * patches and sets the flag back to true at the end.
 */
package ak.im.uitls

import ak.application.AKApplication
import ak.db.KeyValueStore
import ak.im.module.LanResourceData
import ak.im.module.LanResourceDiffData
import ak.im.sdk.manager.AccountManager2
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.im.utils.LocaleHelper
import app.network.FileDownloader
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import org.jetbrains.anko.AnkoAsyncContext
import java.io.File

/**
 * A single shared instance is passed where a block taking an AnkoAsyncContext is expected; the
 * context argument is never read.
 */
internal class InitConfigTask private constructor() : Function1<AnkoAsyncContext<AKCAppConfiguration>, Unit> {

    companion object {
        /**
         * Created on first access under a lock, so concurrent first callers still get one
         * instance.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            InitConfigTask()
        }
    }

    /**
     * Test-and-clear under this instance's monitor, so only one caller sees true per release. For
     * example, if two runs arrive together, the first gets true and the flag becomes false, while
     * the second gets false and keeps polling.
     */
    private fun claimLan(): Boolean = synchronized(this) {
        if (AKCAppConfiguration.canDealLan) {
            AKCAppConfiguration.canDealLan = false
            true
        } else {
            false
        }
    }

    override fun invoke(asyncContext: AnkoAsyncContext<AKCAppConfiguration>) {
        try {
            // Seeding from the last saved config keeps values available when the download below
            // fails or returns nothing.
            val cache: String = KeyValueStore.KV().getString("AKCAppConfiguration1", "")
            if (cache.isNotEmpty()) {
                val c: Map<String, Any> = Gson().fromJson<Map<String, Any>>(cache, Map::class.java)
                if (c.isNotEmpty()) AKCAppConfiguration.config.putAll(c)
            }
            // The path depends on configHost and bigVersion, and the configdebug switch selects a
            // different directory on the same host.
            var fileUrl = "https://" + AKCAppConfiguration.configHost + "/apollo/android_app_" + AccountManager2.getInstance().bigVersion + ".json"
            if (KeyValueStore.KV().getBoolean("configdebug", false)) {
                fileUrl = "https://" + AKCAppConfiguration.configHost + "/apollodev/android_app_" + AccountManager2.getInstance().bigVersion + ".json"
            }
            Log.d("AKCAppConfiguration", "fileurl:" + fileUrl)
            // The request uses a 3000 ms timeout, and a null result skips replacement, so the
            // cached values stay in effect.
            HttpURLTools.getBytesFromHttpsUrl(fileUrl, 3 * 1000, null, null)?.let {
                val str = String(it)
                AKCAppConfiguration.config.apply {
                    //清掉之前的，仅以最新的配置为准
                    val c: Map<String, Any> = Gson().fromJson<Map<String, Any>>(str, Map::class.java)
                    // An empty JSON object leaves the current config as it is. Otherwise the
                    // config is cleared before putAll, so keys dropped on the server disappear
                    // locally.
                    if (c.isNotEmpty()) {
                        AKCAppConfiguration.config.clear()
                        AKCAppConfiguration.config.putAll(c)
                    }
                }
            }
            // Whatever config now holds is persisted, whether it was downloaded or only loaded
            // from the cache.
            KeyValueStore.KV().putString("AKCAppConfiguration1", Gson().toJson(AKCAppConfiguration.config))
            HttpURLTools.initOssServerHosts(null)
            // This is also set in the catch below, so configed becomes true whether loading
            // succeeded or threw.
            AKCAppConfiguration.configed = true

            val fileurl = AKCAppConfiguration.netCheck
            // The path is built before the emptiness check, but a download is only started when
            // the URL is non-empty.
            val path = FileUtil.getGlobalCachePath() + FileUtil.getFileName(fileurl)
            val file = File(path)
            Log.debug("AKCAppConfiguration", "save path is $path,\n ${FileUtil.getGlobalCachePath()}" + FileUtil.getFileName(fileurl))
            if (fileurl.isNotEmpty()) {
                val downloadManager = FileDownloader(fileurl, DownloadListener())
                downloadManager.startDownloadFile(file, DownloadResultCallback(file, path))
            }
            val countryUrl = AKCAppConfiguration.countryDownloadUrl
            Log.d("AKCAppConfiguration", "countryUrl:$countryUrl")
            HttpURLTools.getBytesFromHttpsUrl(countryUrl, 3 * 1000, null, null)?.let {
                // The whole fastjson object is handed to AccountManager2 as countryBean; a null
                // parse result leaves countryBean unchanged.
                val countryJsonObject: JSONObject? = JSON.parseObject(String(it))
                Log.debug("AKCAppConfiguration", "country json is " + countryJsonObject)
                countryJsonObject?.apply {
                    this.values.forEach {
                        val list = it as MutableList<MutableList<String>>

                    }
                    AccountManager2.getInstance().countryBean = this
                }
            }
        } catch (e: Exception) {
            // An exception here skips the remaining steps of this block, but the language-patch
            // part below still runs.
            Log.e("AKCAppConfiguration", "e:" + e.message)
            AKCAppConfiguration.configed = true
        }
        Log.d("AKCAppConfiguration","canDeal:${AKCAppConfiguration.canDealLan}")
        //等待canDealLan，最多30秒
        var claimed = false
        // The loop polls at most 30 times, one second apart. If another run holds the flag for 45
        // seconds, this run gives up after about 30 seconds without touching language data.
        for (item in 0 until 30) {
            if (claimLan()) {
                claimed = true
                break
            }
            try {
                Thread.sleep(1000)
            }catch (e:Throwable){}
        }
        if (!claimed){
            // Returning here leaves the flag alone, because this run never cleared it.
            return
        }
        try {
            // claimLan cleared the flag, so it stays false during the language work and another
            // run waits in the loop above. It is restored after the catch, even when an exception
            // is thrown.
            val lngPatch: List<LanResourceData>? = AKCAppConfiguration.lngPatch
            // The locale is captured before patching and used for reinitialising the strings once
            // files are replaced.
            val lastLocale = LocaleHelper.getInstance(null).currentLocale
            Log.d("AKCAppConfiguration", "lwxNewLan lngPatch:${lngPatch?.isEmpty()}")
            if (lngPatch != null && !lngPatch.isEmpty()) {
                var hasLan = false
                lngPatch.forEach { data ->
                    Log.i("AKCAppConfiguration", "lwxNewLan patch:$data")
                    val find = AccountManager2.getInstance().lanResourceDatas.find { s ->
                        s.lng_code == data.lng_code
                    }
                    // Files are downloaded only for a language code not yet known or whose hash
                    // differs; an equal hash skips the entry.
                    if (find == null || find.hash != data.hash) {
                        val resourceStr = data.lng_resource
                        val filePath = FileUtil.getLangResourceFilePathN(data.lng_code, AKApplication.appContext)
                        //先保存资源文件
                        val downloadLanResource = AKCAppConfiguration.downloadLanResource(resourceStr, filePath)
                        if (downloadLanResource) {
                            val resourceStrOem = data.lng_resource_oem
                            var downloadLanResourceOem = true
                            if (!resourceStrOem.isNullOrEmpty()) {
                                //先保存资源文件
                                val filePathOem = FileUtil.getLangResourceFilePathO(data.lng_code, AKApplication.appContext)
                                downloadLanResourceOem = AKCAppConfiguration.downloadLanResource(resourceStrOem, filePathOem)
                            }
                            if (downloadLanResourceOem) {
                                // A known code is replaced in place at its index, and a new code
                                // is appended. The list is saved only after its files were stored.
                                if (find != null) {
                                    val indexOfFirst = AccountManager2.getInstance().lanResourceDatas.indexOfFirst { it.lng_code == data.lng_code }
                                    if (indexOfFirst != -1)
                                        AccountManager2.getInstance().lanResourceDatas.set(indexOfFirst, data)
                                } else {
                                    AccountManager2.getInstance().lanResourceDatas.add(data)
                                }
                                //然后再存
                                AccountManager2.getInstance().saveLanResourceData()
                                hasLan = true
                            } else {
                                Log.e("AKCAppConfiguration", "lwxNewLan downloadLanResource oem failed")
                            }
                        } else {
                            Log.e("AKCAppConfiguration", "lwxNewLan downloadLanResource failed")
                        }
                    }
                }
                // Strings are reinitialised once after the loop, and only if at least one language
                // changed.
                if (hasLan) {
                    AccountManager2.getInstance().lanResourceDatas = AccountManager2.getInstance().lanResourceDatas
                    AKApplication.serverStrings.reInit(lastLocale)
                }
            }
            val lngDiffPatch: List<LanResourceDiffData>? = AKCAppConfiguration.lngDiffPatch
            Log.d("AKCAppConfiguration", "lwxNewLan lngPatch:${lngDiffPatch?.isEmpty()}")
            // Diff patches follow the same hash check but have one file per entry, their own list
            // and save call, and reinitDiff.
            if (lngDiffPatch!=null&&!lngDiffPatch.isEmpty()){
                var hasLan = false
                lngDiffPatch.forEach { data->
                    Log.i("AKCAppConfiguration", "lwxNewLan patch:$data")
                    val find = AccountManager2.getInstance().lanResourceDiffDatas.find { s ->
                        s.lng_code == data.lng_code
                    }
                    if (find==null||find.hash!=data.hash){
                        val resourceStr =  data.lng_diff_resource
                        val filePath = FileUtil.getLangResourceFilePathD(data.lng_code, AKApplication.appContext)
                        //先保存资源文件
                        val downloadLanResource = AKCAppConfiguration.downloadLanResource(resourceStr, filePath)
                        if (downloadLanResource) {
                            if (find!=null){
                                val indexOfFirst = AccountManager2.getInstance().lanResourceDiffDatas.indexOfFirst { it.lng_code == data.lng_code }
                                if (indexOfFirst != -1)
                                    AccountManager2.getInstance().lanResourceDiffDatas.set(indexOfFirst,data)
                            }else{
                                AccountManager2.getInstance().lanResourceDiffDatas.add(data)
                            }
                            //然后再存
                            AccountManager2.getInstance().saveLanResourceDiffData()
                            hasLan = true
                        }else{
                            Log.e("AKCAppConfiguration", "lwxNewLan downloadLanResource failed")
                        }

                    }
                }
                if (hasLan) {
                    AccountManager2.getInstance().lanResourceDiffDatas = AccountManager2.getInstance().lanResourceDiffDatas
                    AKApplication.serverStrings.reInitDiff(lastLocale)
                }
            }
        }catch (e:Throwable){
            e.printStackTrace()
            Log.e("AKCAppConfiguration","lwxNewLan init LanResource failed,e is ${e.message}")
        }
        AKCAppConfiguration.canDealLan = true
    }
}
