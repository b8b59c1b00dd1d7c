package app.redpacket

/**
 * One line of the red packet records: type 1 sent, 2 opened, other values returned (3: sent and
 * not all opened when it expired). money in yuan; spanTime above 0 once all were opened; num the
 * number of packets; time as the server writes it.
 */
class RedPacketRecord {
    var type = 0
    var money = ""
    var time = ""
    var spanTime = 0.0
    var num = 0
}
