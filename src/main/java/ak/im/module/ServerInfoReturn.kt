package ak.im.module

import ak.im.net.BaseResult
import com.google.gson.annotations.SerializedName

/**
 * Answer of the other-box queries (other servers' info, the friend-server requests, clearing and
 * deleting them): the servers listed.
 */
class ServerInfoReturn : BaseResult() {
    @SerializedName("list")
    var list: MutableList<ServerInfo> = ArrayList()
}
