package ak.im.module

import com.google.gson.annotations.SerializedName as c_2

/**
 * All four properties default to an empty string. Only nick and thumbkey can be reassigned.
 */
open class RemoteUser(@c_2("nick") var nick: String = "", @c_2("akeyid") val akeyid: String = "", @c_2("thumbkey") var thumbkey: String = "", @c_2("serverId") val serverId: String = "")
