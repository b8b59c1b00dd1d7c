package ak.im.uitls

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonUtil {
    private val gson: Gson by lazy { GsonBuilder().disableHtmlEscaping().create() }

    /** The one Gson of the app (HTML characters are kept as they are). */
    @JvmStatic
    fun akGson(): Gson = gson
}
