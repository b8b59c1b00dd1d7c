package ak.im.event

/**
 * Carries an Int type, the Long values cur and total (both default to 0), and a uid string.
 */
class TransferProgress(val type: Int, val cur: Long = 0, val total: Long = 0, val uid: String)
