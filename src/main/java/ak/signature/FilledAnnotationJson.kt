package ak.signature

import android.content.Context
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.kinggrid.pdfservice.Annotation

/**
 * Writes the annotations of one author as the JSON array the signature screens read back (the
 * same keys as the signature info of other people: annotId, pageNo, X, Y, width, height,
 * annotContent, annotSignature, createTime).
 */
class FilledAnnotationJson(private val context: Context, private val userName: String?) {

    fun annotationToJson(annotationList: List<Annotation>?): String {
        val array = JSONArray()
        annotationList?.forEach {
            val json = JSONObject()
            json["annotId"] = it.annotId
            json["pageNo"] = it.pageNo
            json["X"] = it.x.toString()
            json["Y"] = it.y.toString()
            json["width"] = it.width.toString()
            json["height"] = it.height.toString()
            json["annotContent"] = it.annotContent
            json["annotSignature"] = it.annotSignature
            json["createTime"] = it.createTime
            json["author"] = userName
            array.add(json)
        }
        return array.toJSONString()
    }
}
