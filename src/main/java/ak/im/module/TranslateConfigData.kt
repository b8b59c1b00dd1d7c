package ak.im.module

/**
 * The AI translation settings of one session (with = the session's JID): whether sent and
 * received messages are translated, the language messages are translated to, the source language
 * of the other side, and whether the user has chosen the language (hadSetLan) or it is still the
 * default.
 */
class TranslateConfigData(var with: String) {
    var openSent: Boolean = false
    var openRcv: Boolean = false
    var hadSetLan: Boolean = false
    var translateToLan: String? = null
    var sourceLan: String? = null

    override fun toString(): String =
        "TranslateConfigData(with=$with, openSent=$openSent, openRcv=$openRcv, hadSetLan=$hadSetLan, translateToLan=$translateToLan, sourceLan=$sourceLan)"
}
