package app.redpacket

/**
 * What the send-red-packet screen asks of its presenter: the themes to choose from, a check of the
 * sum and count before paying, and the sending itself (with the wallet password in params).
 */
interface SendRedPocketPresenter {
    fun getPocketTheme()

    fun checkRedPocket(sum: String, num: String)

    fun send(params: Map<String, String>)
}
