/*
 * Downloads the banner hint JSON, replaces AKCAppConfiguration.hintConfig with it and sets
 * hintConfigSuccess. Any failure, whether network, missing bytes or parsing, is caught and logged,
 * and hintConfigSuccess is then not set by this run.
 */
package ak.im.uitls

import ak.db.KeyValueStore
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import com.google.gson.Gson
import org.jetbrains.anko.AnkoAsyncContext

internal class InitHintConfigTask private constructor() : Function1<AnkoAsyncContext<AKCAppConfiguration>, Unit> {

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            InitHintConfigTask()
        }
    }

    override fun invoke(asyncContext: AnkoAsyncContext<AKCAppConfiguration>) {
        try {
            // The configdebug switch picks the dev banner file on the same host.
            var fileUrl = "https://" + AKCAppConfiguration.configHost + "/configuration/app_banner.json"
            if (KeyValueStore.KV().getBoolean("configdebug",false)){
                fileUrl = "https://" + AKCAppConfiguration.configHost + "/configuration/dev_app_banner.json"
            }
            Log.d("AKCAppConfiguration","fileurl:" + fileUrl )
            val d: ByteArray = HttpURLTools.getBytesFromHttpsUrl(fileUrl,3 * 1000, null, null)
            val str = String(d)
            Log.i("AKCAppConfiguration", "getFromHint is $str")
            AKCAppConfiguration.hintConfig.apply {
                //清掉之前的，仅以最新的配置为准
                AKCAppConfiguration.hintConfig.clear()
                AKCAppConfiguration.hintConfig.putAll(Gson().fromJson<Map<String, Any>>(str, Map::class.java))
            }.also {
                AKCAppConfiguration.hintConfigSuccess = true
            }
        } catch (e: Throwable) {
            Log.e("AKCAppConfiguration", "bannner e:${e.message }")
        }
    }
}
