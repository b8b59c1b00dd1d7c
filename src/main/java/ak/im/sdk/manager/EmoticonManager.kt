package ak.im.sdk.manager

import ak.db.DatabaseHelper
import ak.im.module.Emoticon
import ak.im.module.UploadFileResult
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.network.RetrofitRequestBodies
import app.network.UploadFilesService
import com.asim.protobuf.Akeychat
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.File
import java.io.FileOutputStream

/**
 * The user's own emoticons (saved images), kept for the account by their id. A new one is uploaded
 * to the app server and then added on the server; deleting goes through the server too.
 */
class EmoticonManager private constructor() {
    val currentEmoticon = LinkedHashMap<String, Emoticon>()

    /** Loads the emoticons kept for the account. */
    fun initlize() {
        synchronized(currentEmoticon) {
        currentEmoticon.clear()
        val json = AccountManager2.getInstance().getSimpleData(KEY)
        if (!json.isNullOrEmpty()) {
            val list: List<Emoticon>? = DatabaseHelper.GSON.fromJson(json, object : TypeToken<List<Emoticon>>() {}.type)
            list?.forEach { e -> e.id?.let { currentEmoticon[it] = e } }
        }
        Log.i(TAG, "emoticons " + currentEmoticon.size)
        }
    }

    private fun save() {
        AccountManager2.getInstance().updateSimpleData(KEY, DatabaseHelper.GSON.toJson(currentEmoticon.values))
    }

    /** Uploads the image and adds it as an emoticon; the new emoticon, or null when it failed. Blocking. */
    fun addEmoticon(path: String): Emoticon? {
        try {
            val file = File(path)
            val baseUrl = AccountManager2.getInstance().baseURL
            val service = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(HttpURLTools.getOkHttpClientBuilder(baseUrl, AccountManager2.getInstance().accessToken, false).build())
                .build()
                .create(UploadFilesService::class.java)
            val body = RequestBody.create(MediaType.parse("application/octet-stream"), file)
            val result: UploadFileResult = service.uploadFiles("app/upload", MultipartBody.Part.createFormData("file", file.name, body))
                .blockingFirst()
            val url = result.url ?: return null
            val r = ManagerIQ.request("emoticon_add", mapOf("url" to url), Akeychat.JsonListResponse.parser())
            if (r == null || r.result.returnCode != 0 || r.itemsCount == 0) {
                Log.w(TAG, "emoticon not added," + r?.result?.description)
                return null
            }
            val e = DatabaseHelper.GSON.fromJson(r.getItems(0), Emoticon::class.java) ?: return null
            file.copyTo(File(ak.im.utils.FileUtil.getEmoticonPath(e.url)), true) // the panel and the manager show it from there
            synchronized(currentEmoticon) {
                e.id?.let { currentEmoticon[it] = e }
                save()
            }
            return e
        } catch (e: Exception) {
            Log.w(TAG, "add emoticon failed," + e.message)
            return null
        }
    }

    /** Adds the image as an emoticon in the background. */
    fun upLoadToServer(path: String) {
        Thread({ addEmoticon(path) }, "emoticon-upload").start()
    }

    /** Deletes the emoticons on the server and here; the server's code, 0 on success, null when it can't be asked. */
    fun deleteEmoticonIQ(ids: List<String?>): Int? {
        return try {
            val r = ManagerIQ.request("emoticon_delete", mapOf("ids" to ids.filterNotNull().joinToString(",")),
                Akeychat.OpBaseResult.parser())
            if (r.returnCode == 0) {
                synchronized(currentEmoticon) {
                    ids.forEach { currentEmoticon.remove(it) }
                    save()
                }
            }
            r.returnCode
        } catch (e: Exception) {
            Log.w(TAG, "delete emoticons failed," + e.message)
            null
        }
    }

    /** Writes the image scaled down to at most 150px on its larger side into target. */
    fun dealEmoticon(src: String, target: String) {
        val bmp = BitmapFactory.decodeFile(src) ?: return
        val scale = Math.min(1f, MAX_SIDE.toFloat() / Math.max(bmp.width, bmp.height))
        val small = Bitmap.createScaledBitmap(bmp, Math.max(1, (bmp.width * scale).toInt()), Math.max(1, (bmp.height * scale).toInt()), true)
        FileOutputStream(target).use { small.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private const val TAG = "EmoticonManager"
        private const val KEY = "emoticons"
        private const val MAX_SIDE = 150
        private val instance = EmoticonManager()

        /** The companion under the name some Java callers reach it by. */
        @JvmField
        val singleton = this

        @JvmStatic
        fun getInstance(): EmoticonManager = instance
    }
}
