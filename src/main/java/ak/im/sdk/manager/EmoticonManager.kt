package ak.im.sdk.manager

import ak.db.DatabaseHelper
import ak.im.module.Emoticon
import ak.im.utils.Log
import com.google.gson.reflect.TypeToken

/** The user's own emoticons (saved images), kept for the account by their id. */
class EmoticonManager private constructor() {
    val currentEmoticon = LinkedHashMap<String, Emoticon>()

    /** Loads the emoticons kept for the account. */
    fun initlize() {
        currentEmoticon.clear()
        val json = AccountManager2.getInstance().getSimpleData("emoticons")
        if (!json.isNullOrEmpty()) {
            val list: List<Emoticon>? = DatabaseHelper.GSON.fromJson(json, object : TypeToken<List<Emoticon>>() {}.type)
            list?.forEach { currentEmoticon[it.id] = it }
        }
        Log.i("EmoticonManager", "emoticons " + currentEmoticon.size)
    }

    companion object {
        private val instance = EmoticonManager()

        @JvmStatic
        fun getInstance(): EmoticonManager = instance
    }
}
