package app.redpacket

import ak.im.net.BaseResult

/**
 * The server's check of a red packet before paying: returnCode 0 when the wallet can pay it, and
 * the wallet's balance (dcnAmount, yuan) either way.
 */
class PayDialogParams : BaseResult() {
    var data: Balance? = null

    class Balance {
        var dcnAmount: String? = null
    }
}
