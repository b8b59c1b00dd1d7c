package app.redpacket

/**
 * One page of red packet records; pages count from 0 up to totalPage.
 */
class PageData {
    var currentPage = 0
    var totalPage = 0
    var list = ArrayList<RedPacketRecord>()
}
