package ak.im.uitls

import ak.im.module.LanResourceData
import ak.im.module.LanResourceDiffData
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.LocaleHelper
import ak.im.utils.Log
import android.util.Patterns
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.doAsync
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * The app configuration: the key/value object that InitConfigTask fetches (and caches) for this
 * version of the app, and the banner hints of InitHintConfigTask. Each setting is read under its
 * own name; a setting the configuration does not hold takes the default written here. Keys and
 * secrets have no default: without the setting they are null.
 */
object AKCAppConfiguration {
    private const val TAG = "AKCAppConfiguration"

    val config: MutableMap<String, Any> = ConcurrentHashMap()
    val hintConfig: MutableMap<String, Any> = ConcurrentHashMap()

    @Volatile
    var configed = false
    @Volatile
    var hintConfigSuccess = false
    /** Cleared while InitConfigTask updates the language files, so that two runs do not overlap. */
    @Volatile
    var canDealLan = true

    /**
     * The host (host:port) of the configuration files: the system property app.config.host, else the app's own;
     * accepted for the server's certificate as the server's hosts are.
     */
    val configHost: String by lazy {
        (System.getProperty("app.config.host") ?: "config.example").also { HttpURLTools.initConfigHosts(it) }
    }

    @JvmStatic
    fun initConfig() {
        doAsync(task = InitConfigTask.instance)
    }

    @JvmStatic
    fun initHintConfig() {
        doAsync(task = InitHintConfigTask.instance)
    }

    private fun bool(key: String, default: Boolean): Boolean = when (val v = config[key]) {
        is Boolean -> v
        is String -> v.toBoolean()
        is Number -> v.toInt() != 0
        else -> default
    }

    private fun long(key: String, default: Long): Long = when (val v = config[key]) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull() ?: default
        else -> default
    }

    private fun string(key: String): String? = config[key]?.toString()

    private fun list(key: String): List<String> = (config[key] as? List<*>)?.map { it.toString() } ?: emptyList()

    private inline fun <reified T> parse(key: String): T? {
        val v = config[key] ?: return null
        return try {
            val gson = Gson()
            gson.fromJson<T>(gson.toJson(v), object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            Log.e(TAG, "bad $key:${e.message}")
            null
        }
    }

    /** The file of the network check that InitConfigTask downloads; "" for none. */
    val netCheck: String get() = string("netCheck") ?: ""

    val countryDownloadUrl: String get() = string("countryDownloadUrl") ?: ""

    /** Language files that changed on the server. */
    val lngPatch: List<LanResourceData>? get() = parse<List<LanResourceData>>("lngPatch")

    val lngDiffPatch: List<LanResourceDiffData>? get() = parse<List<LanResourceDiffData>>("lngDiffPatch")

    /** Saves the language file at url to path; false when it could not be fetched or written. */
    @JvmStatic
    fun downloadLanResource(url: String?, path: String?): Boolean {
        if (url.isNullOrEmpty() || path.isNullOrEmpty()) return false
        val bytes = HttpURLTools.getBytesFromHttpsUrl(url, 10 * 1000, null, null) ?: return false
        return try {
            val file = File(path)
            FileUtil.createDir(file.parentFile)
            file.writeBytes(bytes)
            true
        } catch (e: Exception) {
            Log.e(TAG, "save $path failed:${e.message}")
            false
        }
    }

    /** A banner hint; with byLanguage a hint given per language tag answers for the current one. */
    @JvmStatic
    fun getFromHint(key: String, byLanguage: Boolean): Any? {
        val v = hintConfig[key]
        if (!byLanguage || v !is Map<*, *>) return v
        val locale = LocaleHelper.getInstance(null).currentLocale
        return v[locale.toLanguageTag()] ?: v[locale.language] ?: v["en"]
    }

    /** Servers whose windows may be captured (no FLAG_SECURE). */
    @JvmStatic
    fun isSecure(serverId: String?): Boolean = serverId != null && list("isSecure").contains(serverId)

    /** The nickname contains a word the configuration bans. */
    @JvmStatic
    fun isNickBan(nickname: String?): Boolean =
        !nickname.isNullOrEmpty() && list("isNickBan").any { it.isNotEmpty() && nickname.contains(it, true) }

    @JvmStatic
    fun registEmailRegEx(): Pattern = string("registEmailRegEx")?.let { Pattern.compile(it) } ?: Patterns.EMAIL_ADDRESS

    /** Enterprises whose users may log in with the phone number of the SIM. */
    @JvmStatic
    fun canLoginByOneKey(enterpriseId: String?): Boolean = enterpriseId != null && list("canLoginByOneKey").contains(enterpriseId)

    /** Milliseconds that one-key login may take. */
    @JvmStatic
    fun oneKeyApiOutTime(): Long = long("oneKeyApiOutTime", 5000L)

    @JvmStatic
    fun changeToMainForBn(): Boolean = bool("changeToMainForBn", false)

    @JvmStatic
    fun mtlsIsExpires(): Boolean = bool("mtlsIsExpires", false)

    @JvmStatic
    fun mTLSIsValid(): Boolean = bool("mTLSIsValid", true)

    @JvmStatic
    fun hideScan(): Boolean = bool("hideScan", false)

    @JvmStatic
    fun canShowAccessInfo(): Boolean = bool("canShowAccessInfo", false)

    @JvmStatic
    fun informationOne(): String = string("informationOne") ?: ""

    @JvmStatic
    fun informationTwo(): String = string("informationTwo") ?: ""

    /** Where the list of discovery nodes is published (config "ossFile"). */
    fun ossFile(): String = string("ossFile") ?: ""

    /**
     * The node list is encrypted under a key split into shares; the share this app would add is not
     * in this build, so nothing is decrypted (null).
     */
    @Suppress("UNUSED_PARAMETER")
    fun decrypBySecretShares(kid: String, share: String, iv: String, data: String): ByteArray? = null

    fun canGroupMuc(): Boolean = bool("canGroupMuc", true)
    fun forwardResume(): Boolean = bool("forwardResume", true)
    fun getTranslateContentLengthLimit(): Int = long("translateContentLengthLimit", 5000L).toInt()
    fun canShowTest(): Boolean = bool("canShowTest", false)
    fun canInAppUpgrade(): Boolean = bool("canInAppUpgrade", true)
    fun hotline(): String = string("hotline") ?: ""

    /** A message older than this (ms) stops the sync that the app runs in front. */
    fun stopFrontTaskTime(): Long = long("stopFrontTaskTime", 30 * 60 * 1000L)
    fun canLeave(): Boolean = bool("canLeave", true)
    fun leaveTime(): Long = long("leaveTime", 30 * 1000L)
    fun canProxy(): Boolean = bool("canProxy", true)
    fun newTopMessageProvider(): Boolean = bool("newTopMessageProvider", false)
    fun useWebReport(): Boolean = bool("useWebReport", false)
    fun ReportSubmit(): String = string("ReportSubmit") ?: ""
    fun ReportPending(): String = string("ReportPending") ?: ""
    fun ReportPeerList(): String = string("ReportPeerList") ?: ""
    fun SupportViewFromLastSeqNo(): Boolean = bool("SupportViewFromLastSeqNo", true)
    fun getNotifyCheck(): String? = string("notifyCheck")
    fun supportCheckHead(): Boolean = bool("supportCheckHead", false)
    fun supportCheckNickName(): Boolean = bool("supportCheckNickName", false)
    fun forwardInterval(): Long = long("forwardInterval", 0L)
    fun needRecord(code: String): Boolean = list("needRecord").contains(code)
    fun CanLogBn(): Boolean = bool("CanLogBn", false)
    fun akeyidMin(): Int = long("akeyidMin", 6L).toInt()
    fun akeyidMax(): Int = long("akeyidMax", 20L).toInt()

    /* Keys: settings only. */
    fun getSurveillanceKey4(): String? = string("surveillanceKey4")
    fun getSurveillanceIv4(): String? = string("surveillanceIv4")
    fun ReportGCMKey(): String? = string("ReportGCMKey")
    fun ReportGCMNonce(): String? = string("ReportGCMNonce")
}
