package ak.im.module

/**
 * An anti-fraud tip the server pushes: a title, a page to open and when it was issued (seconds).
 */
class SystemFraudTipData(val title: String?, val url: String?, val time: Long)
