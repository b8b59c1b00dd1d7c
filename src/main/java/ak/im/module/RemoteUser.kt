/*
 * Gson-mapped user record in which every field defaults to an empty string; only nick and thumbkey
 * can be changed.
 */
package ak.im.module

import com.google.gson.annotations.SerializedName

open class RemoteUser(@SerializedName("nick") var nick: String = "", @SerializedName("akeyid") val akeyid: String = "", @SerializedName("thumbkey") var thumbkey: String = "", @SerializedName("serverId") val serverId: String = "")
