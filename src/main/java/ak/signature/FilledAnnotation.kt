package ak.signature

import com.alibaba.fastjson.JSONObject

/**
 * An annotation this user placed in the document (a "comment" area, a "handle_write_signature" or
 * a "stamp"), kept until it is submitted: its id, the user it is for, and its annotation JSON.
 */
class FilledAnnotation {
    var id: String = ""
    var name: String = ""
    var type: String = ""
    var annotationData: String = ""

    fun convertFiledToJson(): JSONObject {
        val json = JSONObject()
        json["id"] = id
        json["name"] = name
        json["type"] = type
        json["annotationData"] = annotationData
        return json
    }
}
