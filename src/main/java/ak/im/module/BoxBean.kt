package ak.im.module

import com.google.gson.annotations.SerializedName

/**
 * Answer of a box's discovery: its server id, network type ("boxnet" for a box on the box
 * network) and whether it is online.
 */
class BoxBean {
    var return_code = 0
    var description = ""
    var return_ob = ReturnOb()

    class ReturnOb {
        var server_id = ""
        var network_type = ""
        var server_net_info = ServerNet()
    }

    class ServerNet {
        @SerializedName(value = "is_online", alternate = ["isOnline", "online"])
        var isOnline = false
    }
}
