package app.redpacket

/**
 * Who opened one packet of a red packet, when (updateTime, "yyyy-MM-dd HH:mm:ss") and for how
 * much (money, yuan).
 */
class RedPacketOpenRecord {
    var userName = ""
    var updateTime = ""
    var money = ""
}
