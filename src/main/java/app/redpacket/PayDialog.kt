package app.redpacket

/**
 * The dialog that takes the wallet password to pay for a red packet.
 */
interface PayDialog {
    fun dismiss()

    /** The payment's result: true closes the dialog, false leaves it open. */
    fun handleResult(result: Boolean)
}
