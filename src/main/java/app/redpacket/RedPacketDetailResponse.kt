package app.redpacket

import ak.im.net.BaseResult

/**
 * The server's answer about one red packet: who sent it and with which title and theme, its sum
 * (money), how much was taken (toMoney), the number of packets, when it was made and last taken
 * ("yyyy-MM-dd HH:mm:ss"), spanTime above 0 once it is used up, and who took what (list).
 */
class RedPacketDetailResponse : BaseResult() {
    var data = Detail()

    class Detail {
        var from = ""
        var title = ""
        var money = "0"
        var toMoney = "0"
        var num = 0
        var spanTime = 0.0
        var createTime = ""
        var updateTime = ""
        var theme = RedPackageTheme()
        var list: List<RedPacketOpenRecord> = emptyList()
    }
}
