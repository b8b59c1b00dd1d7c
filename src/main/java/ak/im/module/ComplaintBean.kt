package ak.im.module

/**
 * One row of a complaint's detail list. type 0 is the head row (the handling result and status,
 * an Akeychat.ComplainStatus name), 1 the complaint itself and 2+ the information added later:
 * who it is about (userName, a user when isUser, else a group), the complaint type's text
 * (action), when it was made, the explanation (description) and image urls; remark is unused
 * ("").
 */
data class ComplaintBean(
    val type: Int,
    val userName: String,
    val action: String,
    val time: String,
    val description: String,
    val imgList: ArrayList<String>,
    val remark: String,
    val result: String,
    val status: String,
    val isUser: Boolean
)
