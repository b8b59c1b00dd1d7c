package ak.comm

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.annotation.JSONField

/**
 * A signing area the approval's creator placed for one approver (name, kept as "username"): its
 * page index, position and size in document points, and the marker annotation that shows it
 * (annotId, annotData).
 */
class SignatureAreaConfig {
    var index = 0
    var x = 0f
    var y = 0f
    var width = 0f
    var height = 0f
    @get:JSONField(name = "username")
    @set:JSONField(name = "username")
    var name: String? = null
    var annotId: String? = null
    var annotData: String? = null

    fun generateAreaConfigJson(): JSONObject = JSON.toJSON(this) as JSONObject

    override fun toString() = JSON.toJSONString(this)

    companion object {
        @JvmStatic
        fun loadsDataAsAreaConfig(data: String): SignatureAreaConfig = JSON.parseObject(data, SignatureAreaConfig::class.java)

        @JvmStatic
        fun loadsDataAsList(data: String): List<SignatureAreaConfig> = JSON.parseArray(data, SignatureAreaConfig::class.java)
    }
}
