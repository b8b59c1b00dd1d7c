package ak.im.module

/**
 * One address by which an enterprise's server can be reached, as discovery lists it, with the
 * score kept for it on this phone. Two infos are equal when their addresses are; scores don't count.
 */
data class ServerNetInfo(
    var node_id: String = "",
    var node_type: String = "",
    var net_type: String = "",
    var server_id: String = "",
    var public_ip: String = "",
    var private_ip: String = "",
    var discovery_port: String = "",
    var detect_port: String = "",
    var boxnet_private_network_id: Long = 0,
    /**
     * Until when (epoch seconds) the kept score is to be thrown away on the next refresh.
     */
    var reset_duration: Long = 0
) {
    var failedCount: Int = 0
    var successCount: Int = 0
    /**
     * Mean answer time in milliseconds; lower is better.
     */
    var responseTime: Int = 0
    var score: Int = 0

    /**
     * The address to connect to: the public one when there is one.
     */
    fun ip(): String = if (public_ip.isNotEmpty()) public_ip else private_ip

    fun copyScores(other: ServerNetInfo) {
        failedCount = other.failedCount
        successCount = other.successCount
        responseTime = other.responseTime
        score = other.score
    }

    /**
     * Forgets what was learnt about this address.
     */
    fun reSet(searchKey: String) {
        failedCount = 0
        successCount = 0
        responseTime = 0
        score = 0
    }
}
